/*
 * Binds one stock row of the add-to-cart list and turns taps, the plus and minus buttons and typed
 * quantities into cart changes made through the hosting AddToCartActivity. The context must be
 * that activity, because every handler casts to it. Callers set transM, idxDtl and isAdd before
 * bindView; isAdd chooses between creating a new detail line and editing the existing one at
 * idxDtl in transM.mTransDtlList. Each change runs in the same order: a stock balance check with a
 * callback, then sold-qty and total updates, then reloadData. If the quantity field is focused,
 * the first tap only commits the typed value.
 */
package com.galletix.thundersales.views.components.holder

import android.app.Dialog
import android.text.Editable
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.galletix.thundersales.R
import com.galletix.thundersales.models.Stock
import com.galletix.thundersales.utils.TransManager
import com.galletix.thundersales.utils.extension.currency
import com.galletix.thundersales.views.tab.order.addtocart.AddToCartActivity
import com.galletix.thundersales.views.tab.order.addtocart.CustomAlertDialogAdapter

class AddToCartTableViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    /**
     * Must be assigned before bindView's listeners fire, or reading it throws
     * UninitializedPropertyAccessException.
     */
    lateinit var transM: TransManager
    /**
     * Position of this stock's line in transM.mTransDtlList; handlers read it only when isAdd is
     * true.
     */
    var idxDtl: Int = 0
    /**
     * True when the stock already has a cart line at idxDtl, so plus, minus and typed quantities
     * edit that line instead of adding a new one.
     */
    var isAdd: Boolean = false
    var isShowPageTitle: Boolean = false
    var stkDescTxtView: TextView = itemView.findViewById(R.id.stkDescTxtView)
    var stkCodeTxtView: TextView = itemView.findViewById(R.id.stkCodeTxtView)
    var stkPriceTxtView: TextView = itemView.findViewById(R.id.stkPriceTxtView)
    var stkBalQtyTxtView: TextView = itemView.findViewById(R.id.stkBalQtyTxtView)
    var stkBarcodeTxtView: TextView = itemView.findViewById(R.id.stkBarcodeTxtView)
    var plusBtn: Button = itemView.findViewById(R.id.plusBtn)
    var qtyEditTxt : EditText = itemView.findViewById(R.id.qtyEditTxt)
    var minusBtn: Button = itemView.findViewById(R.id.minusBtn)
    var addViewCartBtn: Button = itemView.findViewById(R.id.addViewCartBtn)
    var stkImgView: ImageView = itemView.findViewById(R.id.stkImgView)
    var stkPriceInfoImgView: ImageView = itemView.findViewById(R.id.stkPriceInfoImgView)
    var stkSoldQtyLinearLayout: LinearLayout = itemView.findViewById(R.id.stkSoldQtyLinearLayout)
    var stkSoldQtyTxtView: TextView = itemView.findViewById(R.id.stkSoldQtyTxtView)
    /**
     * Replaced by a new Dialog and adapter on every tap of the cart button.
     */
    private lateinit var dialogBox: Dialog
    private lateinit var itemListAdapter: CustomAlertDialogAdapter
    /**
     * Kept so that a rebind can remove the previous watcher, since addTextChangedListener adds to
     * a list instead of replacing.
     */
    private var qtyTextWatcher: TextWatcher? = null

    /**
     * Inflates list_stock_table without attaching it; the RecyclerView attaches the row itself.
     */
    constructor(parent: ViewGroup) : this(
        LayoutInflater.from(parent.context)
            .inflate(R.layout.list_stock_table, parent, false)
    )

    // Returns false when the qty field had focus and was only cleared
    private fun clearQtyFocusHideKeyboard() : Boolean {
        // clearFocus fires the focus-change listener from bindView, which commits the typed
        // quantity. The caller then stops, so one tap does not also act on a quantity that has
        // just changed.
        if (qtyEditTxt.isFocused) {
            qtyEditTxt.clearFocus()

            (itemView.context as AddToCartActivity).hideKeyboard(itemView )

            return false
        }

        return true
    }

    private fun viewItemDetail(stk: Stock) {
        if (!clearQtyFocusHideKeyboard()) {
            return
        }

        // if multi uom not activate
        if (transM.mCompInfo.is_show_multi_uom == 0) {
            isAdd = false
        }

        (itemView.context as AddToCartActivity).viewDetail(stk, idxDtl, isAdd, true)
    }

    /**
     * setOnClickListener replaces any earlier listener, so rebinding captures the new stk without
     * stacking handlers.
     */
    fun bindView(stk: Stock) {
        stkImgView.setOnClickListener {
            viewItemDetail(stk)
        }

        stkDescTxtView.setOnClickListener {
            viewItemDetail(stk)
        }

        stkCodeTxtView.setOnClickListener {
            viewItemDetail(stk)
        }

        stkPriceInfoImgView.setOnClickListener {
            if (!clearQtyFocusHideKeyboard()) {
                return@setOnClickListener
            }

            // if multi uom not activate
            if (transM.mCompInfo.is_show_multi_uom == 0) {
                isAdd = false
            }

            (it.context as AddToCartActivity).viewPriceInfo(stk, idxDtl, isAdd)
        }

        // Plus adds one unit, either as a new line or onto the existing line.
        plusBtn.setOnClickListener {
            if (!clearQtyFocusHideKeyboard()) {
                return@setOnClickListener
            }

            // New line: the check uses quantity 1 at the transaction's location and id 0L.
            // reloadData runs in the callback even when the check fails, so the row is redrawn
            // either way.
            if (!isAdd) {
                if ((it.context as AddToCartActivity).checkCartItemLimit()) {
                    val inputQty = 1.0
                    (it.context as AddToCartActivity).checkStkBalQtyCtrl(stk, inputQty,
                        transM.mTrans!!.location, 0L) { isOkay ->
                        if (isOkay) {
                            // add on detail: calculated, saved and set in the transaction details
                            (it.context as AddToCartActivity).addNewItem(stk, inputQty)

                            // update sold qty in stock table
                            (it.context as AddToCartActivity).updateSoldQty(stk, inputQty, true)
                            (it.context as AddToCartActivity).updateCartBadge()
                        }

                        // update data and sort
                        (it.context as AddToCartActivity).reloadData()
                    }
                }
            } else {
                // Existing line: the check gets the new total, not the step. For example, a
                // quantity of 3 is checked as 4 at the line's own location and id. The sold qty
                // grows by the step of 1.
                var dtl = transM.mTransDtlList[idxDtl]
                (it.context as AddToCartActivity).checkStkBalQtyCtrl(stk, dtl.quantity + 1,
                    dtl.location, dtl.id) { isOkay ->
                    if (isOkay) {
                        // update sold qty
                        (it.context as AddToCartActivity).updateSoldQty(stk, 1.0, true)

                        // calculate dtl
                        dtl.quantity += 1
                        // checkPriceRule may return a different object, so its result is the one
                        // recalculated at idxDtl.
                        dtl = (it.context as AddToCartActivity).checkPriceRule(dtl)

                        // calculate quantity, sub total, amount after discount and tax
                        (it.context as AddToCartActivity).calculateTransHdrAndDtl(dtl, idxDtl)
                    }

                    (it.context as AddToCartActivity).reloadData()
                }
            }
        }

        // Minus does nothing unless the line exists and the field holds text.
        minusBtn.setOnClickListener {
            if (!clearQtyFocusHideKeyboard()) {
                return@setOnClickListener
            }

            val qty = qtyEditTxt.text.toString()

            if (isAdd && qty.isNotEmpty()) {
                val inputQty = qty.toDoubleOrNull()

                // The decision uses the field text, but the decrement uses dtl.quantity. For
                // example, "3" lowers the quantity 3 to 2. A value of 1 or less, or text that is
                // not a number, falls to the removal branch. A decrease is not checked against the
                // stock balance.
                if (inputQty != null && inputQty > 1.0) {
                    val dtl = transM.mTransDtlList[idxDtl]
                    dtl.quantity -= 1

                    // The field and the price text are refreshed here directly, formatted with
                    // stock_decimal and price_decimal from the price-rule result.
                    qtyEditTxt.setText(
                        transM.numberFormatDouble(transM.mCompInfo.stock_decimal, dtl.quantity)
                    )

                    var newDtl = (it.context as AddToCartActivity).checkPriceRule(dtl)

                    stkPriceTxtView.text = currency(transM.priceFormatDouble(transM.mCompInfo.price_decimal, newDtl.unit_price))

                    // update sold qty
                    (it.context as AddToCartActivity).updateSoldQty(stk, 1.0, false)

                    // calculate dtl
                    (it.context as AddToCartActivity).calculateTransHdrAndDtl(newDtl, idxDtl)

                    // update data
                    (it.context as AddToCartActivity).reloadData()
                } else {
                    // Read before the delete call, because updateSoldQty afterwards needs the full
                    // quantity that the line held.
                    val oldQty = transM.mTransDtlList[idxDtl].quantity

                    (it.context as AddToCartActivity).deleteDtlFromCart(idxDtl)

                    (it.context as AddToCartActivity).updateSoldQty(stk, oldQty, false)

                    (it.context as AddToCartActivity).updateCartBadge()

                    Toast.makeText(it.context, "1 item has been removed from cart", Toast.LENGTH_SHORT).show()

                    (it.context as AddToCartActivity).reloadData()
                }
            }
        }

        // edit text view (input qty)
        qtyEditTxt.setOnFocusChangeListener { v, hasFocus ->
            if (!hasFocus) {
                // Losing focus applies the typed value as an absolute quantity, not a step.
                val qty = qtyEditTxt.text.toString()

                // Text that cannot be parsed counts as 0.0, so it takes the removal or clear
                // branch, just like zero or a negative number.
                if (qty.isNotEmpty() && (qty.toDoubleOrNull() ?: 0.0) > 0.0) {
                    val inputQty = qty.toDoubleOrNull() ?: 0.0

                    if (!isAdd) {
                        if ((v.context as AddToCartActivity).checkCartItemLimit()) {
                            (v.context as AddToCartActivity).checkStkBalQtyCtrl(stk, inputQty,
                                transM.mTrans!!.location, 0L) { isOkay ->
                                if (isOkay) {
                                    // add on detail: calculated, saved and set in the transaction details
                                    (v.context as AddToCartActivity).addNewItem(stk, inputQty)

                                    // update sold qty in stock table
                                    (v.context as AddToCartActivity).updateSoldQty(stk, inputQty, true)
                                    (v.context as AddToCartActivity).updateCartBadge()
                                }

                                // update data and sort
                                (v.context as AddToCartActivity).reloadData()
                            }
                        }
                    } else {
                        // Sold qty swaps the old amount for the new one. For example, old 2 and
                        // typed 5 gives -2 then +5, a net +3, and the balance check gets 5.
                        var dtl = transM.mTransDtlList[idxDtl]
                        val oldQty = dtl.quantity

                        (v.context as AddToCartActivity).checkStkBalQtyCtrl(stk, inputQty,
                            dtl.location, dtl.id) { isOkay ->
                            if (isOkay) {
                                // update sold qty
                                (v.context as AddToCartActivity).updateSoldQty(stk, oldQty, false)
                                (v.context as AddToCartActivity).updateSoldQty(stk, inputQty, true)

                                // calculate dtl
                                dtl.quantity = inputQty
                                dtl = (v.context as AddToCartActivity).checkPriceRule(dtl)

                                // calculate quantity, sub total, amount after discount and tax
                                (v.context as AddToCartActivity).calculateTransHdrAndDtl(dtl, idxDtl)
                            }

                            // update data
                            (v.context as AddToCartActivity).reloadData()
                        }
                    }
                } else {
                    // An empty or non-positive entry on an existing line deletes that whole line
                    // and resets isAdd. On a stock with no line, the field is just emptied.
                    if (isAdd) {
                        val dtl = transM.mTransDtlList[idxDtl]
                        val oldQty = dtl.quantity

                        (v.context as AddToCartActivity).deleteDtlFromCart(idxDtl)

                        (v.context as AddToCartActivity).updateSoldQty(stk, oldQty, false)

                        (v.context as AddToCartActivity).updateCartBadge()

                        isAdd = false

                        Toast.makeText(v.context, " 1 item has been removed from cart", Toast.LENGTH_SHORT).show()

                        (v.context as AddToCartActivity).reloadData()
                    } else {
                        qtyEditTxt.setText("")
                    }
                }
            }
        }

        // Removes the watcher from the previous bind before adding a new one.
        qtyTextWatcher?.let { qtyEditTxt.removeTextChangedListener(it) }
        // All callbacks are empty, so typing alone changes nothing; the quantity is applied only
        // on focus loss.
        qtyTextWatcher = object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }

            override fun afterTextChanged(s: Editable?) {
            }
        }
        qtyEditTxt.addTextChangedListener(qtyTextWatcher)

        // On Enter key-up, clearing focus triggers the focus listener's commit before reloadData.
        // Returning true consumes only the up event, and key-down passes through.
        qtyEditTxt.setOnKeyListener { v, keyCode, event ->
            if ((keyCode == KeyEvent.KEYCODE_ENTER) && (event.action == KeyEvent.ACTION_UP)) {
                clearQtyFocusHideKeyboard()

                (v.context as AddToCartActivity).reloadData()

                true
            } else {
                false
            }
        }

        addViewCartBtn.setOnClickListener {
            // Compares the label with the exact literal, so any other label opens the cart dialog
            // instead of the detail view.
            if (addViewCartBtn.text == "Add To Cart") {
                viewItemDetail(stk)
            } else {
                // The cart lines are fetched by stock code. The title shows their count, so three
                // lines show "Cart (3)".
                val items = (it.context as AddToCartActivity).getCartListItem(stk.stock_code)

                // The adapter is given the dialog itself along with the items, the stock and the
                // activity.
                dialogBox = Dialog(it.context as AddToCartActivity)
                dialogBox.setContentView(R.layout.custom_alertdialog)
                itemListAdapter = CustomAlertDialogAdapter(items, stk, it.context as AddToCartActivity,
                    dialogBox)

                val rv = dialogBox.findViewById<RecyclerView>(R.id.dialog_recycler_view)
                val title = dialogBox.findViewById<TextView>(R.id.titleTxtView)

                title.text = "Cart (" + items.size + ")"

                rv.layoutManager = LinearLayoutManager(it.context as AddToCartActivity)
                rv.adapter = itemListAdapter
                dialogBox.show()
            }
        }
    }
}
