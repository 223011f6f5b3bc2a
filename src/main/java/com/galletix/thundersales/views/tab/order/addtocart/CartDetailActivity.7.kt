package com.galletix.thundersales.views.tab.order.addtocart

import android.annotation.SuppressLint
import android.text.Editable
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.galletix.thundersales.R
import com.galletix.thundersales.models.Stock
import com.galletix.thundersales.models.TransDtl
import com.galletix.thundersales.utils.TransManager
import com.galletix.thundersales.views.modules.stock.image.ImageFragment

/**
 * This screen edits a single cart line held in dtl, checked against stk when stock balance
 * applies.
 */
class CartDetailActivity : AppCompatActivity(),
    ImageFragment.OnCardActionListener {
    private lateinit var claimOption: TextView
    private lateinit var discountEditTxt: EditText
    lateinit var dtl: TransDtl
    private lateinit var focMinusBtn: Button
    private lateinit var focOption: TextView
    private lateinit var focPlusBtn: Button
    private lateinit var focQtyEditTxt: EditText
    private lateinit var focRemark1EditTxt: EditText
    private lateinit var minusBtn: Button
    private lateinit var plusBtn: Button
    private lateinit var qtyEditTxt: EditText
    private lateinit var remark1EditTxt: EditText
    private lateinit var remark2EditTxt: EditText
    private lateinit var saveOrUpdateBtn: Button
    private lateinit var showHideLLayout: LinearLayout
    /**
     * This is subtracted from bal_qty in every van-sales balance check, alongside the change being
     * made.
     */
    private var soldQty: Double = 0.0
    var stk: Stock? = null
    private lateinit var stkAttachmentLLayout: LinearLayout
    private lateinit var stkBalQtLLayout: LinearLayout
    private lateinit var stkBatchLLayout: LinearLayout
    private lateinit var stkDeliveryDateLLayout: LinearLayout
    private lateinit var stkDesc2EditTxt: EditText
    private lateinit var stkDesc3LLayout: LinearLayout
    private lateinit var stkDescEditTxt: EditText
    private lateinit var stkLocationLLayout: LinearLayout
    private lateinit var stkPointLLayout: LinearLayout
    private lateinit var stkPriceInfoImgView: ImageView
    private lateinit var transM: TransManager
    private lateinit var unitPriceEditTxt: EditText

    /**
     * This wires every control to dtl, stk and transM. Those lateinit fields and views must be
     * assigned before the call, or the first access throws UninitializedPropertyAccessException.
     */
    @SuppressLint("SetTextI18n")
    private fun setupOnClickListener() {
        plusBtn.setOnClickListener {
            if (isVanSalesModule()) {
                val stock = stk
                // && binds tighter than ||, so an editable-quantity line skips the balance test
                // even when stk is null. Otherwise one more unit must still fit: bal_qty 10 with
                // soldQty 9 gives 10 - 10 = 0 and is allowed, while soldQty 9.5 gives -0.5 and is
                // refused.
                if (stock != null && stock.bal_qty - (1 + soldQty) >= 0.0 || dtl.isEditQty) {
                    if (qtyEditTxt.text.isNotEmpty()) {
                        val currentTxt: String = qtyEditTxt.text.trim().toString()
                        // The typed text is rounded to stock_decimal before adding 1, so the
                        // increment starts from the stored precision.
                        val currentQty = transM.numberFormatDouble(transM.mCompInfo.stock_decimal, currentTxt.toDouble()).toDouble()
                        refreshDisplayQty(true, currentQty + 1)
                        dtl.quantity = currentQty + 1
                        checkPriceRule()
                    } else {
                        // With an empty field, setting the text fires the quantity TextWatcher.
                        // The watcher, not this branch, updates dtl.quantity and the totals.
                        qtyEditTxt.setText(((dtl.quantity + 1).toString()))
                    }
                } else {
                    basicUtils.showMsgBox(this, "Reach Minimum Qty (${stk!!.bal_qty - soldQty})", false)
                }
            } else {
                if (qtyEditTxt.text.isNotEmpty()) {
                    val currentTxt: String = qtyEditTxt.text.trim().toString()
                    val currentQty = transM.numberFormatDouble(transM.mCompInfo.stock_decimal, currentTxt.toDouble()).toDouble()

                    refreshDisplayQty(true, currentQty + 1)
                    dtl.quantity = currentQty + 1
                    checkPriceRule()
                } else {
                    qtyEditTxt.setText(((dtl.quantity + 1).toString()))
                }
            }

            // After any increment, the stock count is refreshed when SO quantity control is on, in
            // both the van-sales and regular branches.
            if (transM.isSOQtyControl()) {
                setupStkQtyCount()
            }
        }

        qtyEditTxt.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun afterTextChanged(s: Editable) {}
            @SuppressLint("SetTextI18n")
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                if (qtyEditTxt.text.isNotEmpty()) {
                    val currentTxt: Double? = qtyEditTxt.text.toString().toDoubleOrNull()

                    if (currentTxt != null) {
                        val newValue = transM.numberFormatDouble(transM.mCompInfo.stock_decimal, currentTxt)

                        if (isVanSalesModule()){
                            // This holds the quantity before this edit. dtl.quantity is
                            // overwritten below, but the comparisons that follow need the old
                            // value.
                            val totalOrderedQty = dtl.quantity

                            // quantity difference against the previous order quantity
                            val changedQty = if (newValue.toDouble() > totalOrderedQty) {
                                newValue.toDouble() - totalOrderedQty
                            }else{
                                totalOrderedQty - newValue.toDouble()
                            }

                            // If the size of the change plus soldQty exceeds bal_qty, the quantity
                            // is clamped to bal_qty - soldQty + the previous quantity. For
                            // example, bal_qty 10, soldQty 6, previous 5, typed 10: 10 - (5 + 6) <
                            // 0, so the quantity becomes 10 - (6 - 5) = 9.
                            if( stk!!.bal_qty - (changedQty + soldQty) < 0 ) {
                                val qtyOnhand = dtl.quantity
                                val rankQty = (stk!!.bal_qty - (soldQty - qtyOnhand))
                                // setText re-enters this listener before dtl.quantity is assigned
                                // on the next line, so the nested pass still sees the old
                                // quantity.
                                qtyEditTxt.setText(rankQty.toString())
                                dtl.quantity = rankQty
                            }else{
                                dtl.quantity = newValue.toDouble()
                            }

                            // The direction comes from the typed value, but a decrease is measured
                            // against dtl.quantity, which may already be clamped.
                            if (newValue.toDouble() > totalOrderedQty) {
                                val qty: Double = newValue.toDouble() - totalOrderedQty
                                refreshDisplayQty(true, qty)
                            } else {
                                val qty: Double = totalOrderedQty - dtl.quantity
                                refreshDisplayQty(false, qty)
                            }
                        }else{
                            dtl.quantity = newValue.toDouble()
                        }



                        checkPriceRule()
                        if (transM.isSOQtyControl()) {
                            setupStkQtyCount()
                        }
                    } else {
                        // Text that is not a number, such as a lone ".", is treated like an empty
                        // field. The old quantity is removed from the display and the line
                        // quantity becomes 0.
                        refreshDisplayQty(false, dtl.quantity)
                        dtl.quantity = 0.0
                    }
                } else {
                    refreshDisplayQty(false, dtl.quantity)
                    dtl.quantity = 0.0
                }
                // Totals are recalculated on every change, including when the field is cleared or
                // unparsable.
                calculateTransDetail()
            }
        })

        qtyEditTxt.setOnKeyListener { _, _, keyEvent: KeyEvent ->
            if (keyEvent.action == KeyEvent.ACTION_DOWN) {
                // Reject the key when the quantity has more than two decimal places
                val remainingQty = dtl.quantity.toString().substringAfter('.')
                // This tests the stored quantity, not the key being pressed. Double.toString gives
                // 1.125 as "1.125", so the suffix has length 3 and the key is refused. Values of
                // 1e7 and above print as "1.0E7", and the suffix "0E7" also counts as three
                // places.
                if (remainingQty.length > 2) {
                    basicUtils.showMsgBox(this, "Only Max 2 decimal places", false)

                    return@setOnKeyListener true
                }
            }
            false
        }

        minusBtn.setOnClickListener {
            if (qtyEditTxt.text.isNotEmpty()) {
                val currentTxt: String = qtyEditTxt.text.trim().toString()
                var currentQty = transM.numberFormatDouble(transM.mCompInfo.stock_decimal, currentTxt.toDouble()).toDouble()
                // The quantity never goes below 0 through this button. From 0.5 it drops to 0, not
                // -0.5.
                if (currentQty - 1 < 0.0) {
                    currentQty = 0.0
                } else {
                    currentQty -= 1
                }
                // The amount removed is measured from the stored quantity. A stored 0.5 with text
                // 0.5 becomes 0, so 0.5 is deducted.
                val calculatedDeductQty = dtl.quantity - currentQty
                refreshDisplayQty(false, calculatedDeductQty)
                dtl.quantity = currentQty
                checkPriceRule()
            } else {
                // As with plus, an empty field goes through the TextWatcher, which parses the text
                // and updates dtl.quantity.
                qtyEditTxt.setText(((dtl.quantity - 1).toString()))
            }

            if (transM.isSOQtyControl()) {
                setupStkQtyCount()
            }
        }

        unitPriceEditTxt.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun afterTextChanged(s: Editable) {}
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                if (unitPriceEditTxt.text.isNotEmpty()) {
                    val currentTxt: Double? = unitPriceEditTxt.text.toString().toDoubleOrNull()
                    if (currentTxt != null) {
                        // The price is rounded to price_decimal. Empty or unparsable text stores
                        // 0.0, and the totals follow.
                        val newValue = transM.numberFormatDouble(transM.mCompInfo.price_decimal, currentTxt)
                        dtl.unit_price = newValue.toDouble()
                    } else {
                        dtl.unit_price = 0.0
                    }
                } else {
                    dtl.unit_price = 0.0
                }
                calculateTransDetail()
            }
        })

        unitPriceEditTxt.setOnKeyListener { _, _, keyEvent: KeyEvent ->
            if (keyEvent.action == KeyEvent.ACTION_DOWN) {
                // Reject the key when the quantity has more than two decimal places
                val remainingQty = dtl.quantity.toString().substringAfter('.')
                if (remainingQty.length > 2) {
                    basicUtils.showMsgBox(this, "Only Max 2 decimal places", false)

                    return@setOnKeyListener true
                }
            }
            false
        }

        discountEditTxt.setOnClickListener {
            showDiscountDialog()
        }

        stkPriceInfoImgView.setOnClickListener {
            showImageFullScreen()
        }

        stkDescEditTxt.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun afterTextChanged(s: Editable) {}
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                dtl.description = stkDescEditTxt.text.toString()
            }
        })

        stkDesc2EditTxt.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun afterTextChanged(s: Editable) {}
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                dtl.description2 = stkDesc2EditTxt.text.toString()
            }
        })

        remark1EditTxt.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun afterTextChanged(s: Editable) {}
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                dtl.remark_dtl1 = remark1EditTxt.text.toString()
                // The label title depends on the remarks, so it is rebuilt on every keystroke.
                setLabelTitle()
            }
        })

        remark2EditTxt.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun afterTextChanged(s: Editable) {}
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                dtl.remark_dtl2 = remark2EditTxt.text.toString()
                setLabelTitle()
            }
        })

//        quantity + foc
        focPlusBtn.setOnClickListener {
            // Unlike the quantity plus button, the FOC quantity is not checked against bal_qty,
            // and no stock count refresh follows.
            if (focQtyEditTxt.text.isNotEmpty()) {
                val currentTxt: String = focQtyEditTxt.text.trim().toString()
                val currentQty = transM.numberFormatDouble(transM.mCompInfo.stock_decimal, currentTxt.toDouble()).toDouble()

                refreshDisplayQty(true, currentQty + 1)
                dtl.foc_qty = currentQty + 1
                checkPriceRule()
            } else {
                focQtyEditTxt.setText(((dtl.foc_qty + 1).toString()))
            }
        }

        focQtyEditTxt.setOnKeyListener { _, _, keyEvent: KeyEvent ->
            if (keyEvent.action == KeyEvent.ACTION_DOWN) {
                // Reject the key when the quantity has more than two decimal places
                val remainingQty = dtl.foc_qty.toString().substringAfter('.')
                if (remainingQty.length > 2) {
                    basicUtils.showMsgBox(this, "Only Max 2 decimal places", false)

                    return@setOnKeyListener true
                }
            }
            false
        }

        focMinusBtn.setOnClickListener {
            if (focQtyEditTxt.text.isNotEmpty()) {
                val currentTxt: String = focQtyEditTxt.text.trim().toString()
                var currentQty = transM.numberFormatDouble(transM.mCompInfo.stock_decimal, currentTxt.toDouble()).toDouble()
                // The FOC quantity is clamped at 0, the same way as the main quantity.
                if (currentQty - 1 < 0.0) {
                    currentQty = 0.0
                } else {
                    currentQty -= 1
                }
                val calculatedDeductQty = dtl.foc_qty - currentQty
                refreshDisplayQty(false, calculatedDeductQty)
                dtl.foc_qty = currentQty
                checkPriceRule()
            } else {
                focQtyEditTxt.setText(((dtl.foc_qty - 1).toString()))
            }
        }

        focRemark1EditTxt.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun afterTextChanged(s: Editable) {}
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                // This field only refreshes the label title; nothing here copies its text into
                // dtl.
                setLabelTitle()
            }
        })

        saveOrUpdateBtn.setOnClickListener {
            saveOrUpdateData()
        }

        showHideLLayout.setOnClickListener {
            // Both sections are hidden only when both are visible. Any mixed state is resolved by
            // showing both.
            if (stkDesc3LLayout.visibility == View.VISIBLE && focLLayout.visibility == View.VISIBLE) {
                stkDesc3LLayout.visibility = View.GONE
                focLLayout.visibility = View.GONE
                showHideArrowImgView.setImageResource(R.drawable.ic_chevron_down_16)
            } else {
                stkDesc3LLayout.visibility = View.VISIBLE
                focLLayout.visibility = View.VISIBLE
                showHideArrowImgView.setImageResource(R.drawable.ic_chevron_up_16)
            }
        }

        stkBatchLLayout.setOnClickListener {
            showDialog(getString(R.string.lbl_batch), "2")
        }

        stkDeliveryDateLLayout.setOnClickListener {
            showDialog(getString(R.string.lbl_delivery), "3")
        }

        stkLocationLLayout.setOnClickListener {
            showDialog(getString(R.string.lbl_location), "4")
        }

        stkAttachmentLLayout.setOnClickListener {
            showDialog(getString(R.string.lbl_attachment), "5")
        }

        // real time stock
        stkBalQtLLayout.setOnClickListener {
            showDialog(getString(R.string.lbl_real_time_stock), "6")
        }

        stkDesc3LLayout.setOnClickListener {
            showDialog(getString(R.string.msg_desc3), "7")
        }

        // loyalty point
        stkPointLLayout.setOnClickListener {
            showDialog(getString(R.string.lbl_loyalty_point), "8")
        }

        focOption.setOnClickListener {
            showDialog(getString(R.string.opt_foc), "9")
        }

        claimOption.setOnClickListener {
            showDialog(getString(R.string.opt_claim), "10")
        }
    } // setupOnClickListener

}
