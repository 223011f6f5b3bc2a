package com.galletix.thundersales.views.tab.order.addtocart

import android.view.KeyEvent
import android.view.View
import android.widget.EditText
import androidx.appcompat.app.AppCompatActivity
import com.galletix.thundersales.models.Stock
import com.galletix.thundersales.models.TransDtl
import com.galletix.thundersales.utils.TransManager
import com.galletix.thundersales.utils.extension.hideKeyboard
import com.galletix.thundersales.views.modules.stock.image.ImageFragment

/**
 * Click and key handlers for the quantity and unit price fields, which adjust the cart line's
 * quantity and refresh the display.
 */
class CartDetailActivity : AppCompatActivity(), ImageFragment.OnCardActionListener {
    internal lateinit var dtl: TransDtl

    private lateinit var transM: TransManager

    private lateinit var qtyEditTxt: EditText
    private lateinit var unitPriceEditTxt: EditText
    private lateinit var discountEditTxt: EditText

    private var soldQty = 0.0

    internal var stk: Stock? = null


    private fun onQtyPlusClick(v: View) {
        if (qtyEditTxt.isFocused) {
            qtyEditTxt.clearFocus()
            hideKeyboard(qtyEditTxt)
        }

        val currentValue = qtyEditTxt.text.toString()
        if (currentValue.isNotEmpty()) {
            val currentQty = currentValue.toDoubleOrNull()
            if (currentQty != null) {
                val addQuantity = 1.0
                val newQty = currentQty + addQuantity
                if (isVanSalesModule()) {
                    // In van sales, the press is ignored when one more unit would take the balance
                    // below zero after what is already sold, and the quantity stays unchanged.
                    if (stk!!.bal_qty - soldQty - addQuantity < 0) {
                        return
                    }
                }
                // Rounded to the company's stock decimals before storing, so dtl.quantity matches
                // the text shown.
                val qty = transM.numberFormatDouble(transM.mCompInfo.stock_decimal, newQty)
                dtl.quantity = qty.toDouble()

                refreshDisplayQty(true, addQuantity)
                qtyEditTxt.setText(qty)
                // Runs after dtl.quantity is updated, so the price rule sees the new quantity.
                checkPriceRule()
                calculateTransDetail()

            } else {
                val addQuantity = 1.0
                dtl.quantity = addQuantity
                val qty = transM.numberFormatDouble(transM.mCompInfo.stock_decimal, dtl.quantity)

                refreshDisplayQty(true, addQuantity)
                qtyEditTxt.setText(qty)
                checkPriceRule()
                calculateTransDetail()
            }
        } else {
            // An empty field counts as zero, so the press sets the quantity to 1 if one unit is in
            // stock.
            if (isVanSalesModule()) {
                if (stk!!.bal_qty - soldQty - 1 < 0) {
                    return
                }
            }
            val addQuantity = 1.0
            dtl.quantity = addQuantity
            val qty = transM.numberFormatDouble(transM.mCompInfo.stock_decimal, dtl.quantity)

            refreshDisplayQty(true, addQuantity)
            qtyEditTxt.setText(qty)
            checkPriceRule()
            calculateTransDetail()
        }
    }

    private fun onQtyEnterKey(v: View, keyCode: Int, event: KeyEvent): Boolean {
        // Only key-up is handled, so one Enter press is processed once; returning true consumes
        // it.
        if (keyCode == KeyEvent.KEYCODE_ENTER && event.action == KeyEvent.ACTION_UP) {
            val currentValue = qtyEditTxt.text.toString()
            if (currentValue.isNotEmpty()) {
                val currentQty = currentValue.toDoubleOrNull()
                if (currentQty != null && currentQty > 0) {
                    val qty = transM.numberFormatDouble(transM.mCompInfo.stock_decimal, currentQty)
                    if (isVanSalesModule()) {
                        val quantity = dtl.quantity
                        // The size of the change from the previous quantity, e.g. previous 3,
                        // entered 5 gives 2.
                        var newQty: Double
                        if (qty.toDouble() > quantity) {
                            newQty = qty.toDouble() - quantity
                        } else {
                            newQty = quantity - qty.toDouble()
                        }
                        // Cap the quantity at the remaining stock balance
                        if (stk!!.bal_qty - (newQty + soldQty) < 0) {
                            // Uses the pre-edit dtl.quantity, e.g. bal_qty 10, soldQty 8, quantity
                            // 3 gives 10 - 5 = 5.
                            newQty = stk!!.bal_qty - (soldQty - dtl.quantity)
                            qtyEditTxt.setText(newQty.toString())
                            dtl.quantity = newQty
                        } else {
                            dtl.quantity = qty.toDouble()
                        }

                        // The display is refreshed by the change's size, with the flag giving its
                        // direction.
                        if (dtl.quantity > quantity) {
                            refreshDisplayQty(true, dtl.quantity - quantity)
                        } else {
                            refreshDisplayQty(false, quantity - dtl.quantity)
                        }
                    } else {
                        qtyEditTxt.setText(qty)
                        dtl.quantity = qty.toDouble()
                    }
                    checkPriceRule()

                    if (transM.isSOQtyControl) {
                        setupStkQtyCount()
                    }
                } else {
                    // Zero, negative or unparsable entries clear the line; the old quantity is
                    // passed before it is zeroed.
                    refreshDisplayQty(false, dtl.quantity)
                    dtl.quantity = 0.0
                    qtyEditTxt.setText("")
                }
            } else {
                refreshDisplayQty(false, dtl.quantity)
                dtl.quantity = 0.0
                qtyEditTxt.setText("")
            }
            calculateTransDetail()
            qtyEditTxt.clearFocus()
            hideKeyboard(qtyEditTxt)
            return true
        }
        return false
    }

    private fun onQtyMinusClick(v: View) {
        if (qtyEditTxt.isFocused) {
            qtyEditTxt.clearFocus()
            hideKeyboard(qtyEditTxt)
        }

        val currentValue = qtyEditTxt.text.toString()
        if (currentValue.isNotEmpty()) {
            val currentQty = currentValue.toDoubleOrNull()
            // At 1 or below, minus clears the line along with its discount pattern and discount
            // field.
            if (currentQty != null && currentQty > 1) {
                val newQty = currentQty - 1
                val qty = transM.numberFormatDouble(transM.mCompInfo.stock_decimal, newQty)
                dtl.quantity = qty.toDouble()
                refreshDisplayQty(false, 1.0)
                qtyEditTxt.setText(qty)
                checkPriceRule()
            } else {
                // Non-numeric text also refreshes, since null is not 0.0.
                if (currentQty != 0.0) refreshDisplayQty(false, 1.0)
                dtl.quantity = 0.0
                dtl.disc_pattern = ""
                qtyEditTxt.setText("")
                discountEditTxt.setText("")
            }
            // An empty field makes minus do nothing.
            calculateTransDetail()
        }
    }

    private fun onUnitPriceEnterKey(v: View, keyCode: Int, event: KeyEvent): Boolean {
        if (keyCode == KeyEvent.KEYCODE_ENTER && event.action == KeyEvent.ACTION_UP) {
            // Enter here only dismisses the keyboard and does not recalculate totals.
            unitPriceEditTxt.clearFocus()
            hideKeyboard(unitPriceEditTxt)
            return true
        }
        return false
    }

}
