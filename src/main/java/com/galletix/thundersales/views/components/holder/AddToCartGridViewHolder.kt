/*
 * A grid cell shows one stock item on the add-to-cart screen and turns its taps, buttons and typed
 * quantity into cart changes made through AddToCartActivity. The holder keeps two pieces of state:
 * isAdd marks whether the cell's stock already has a cart line, and idxDtl is that line's index in
 * transM.mTransDtlList. transM must be assigned before any listener fires. Additions and quantity
 * edits first go through the activity's stock balance check, and one of the callback classes below
 * then applies the change and reloads the list. Removals and the minus step change the cart
 * directly.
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
import com.galletix.thundersales.models.TransDtl
import com.galletix.thundersales.utils.TransManager
import com.galletix.thundersales.utils.extension.currency
import com.galletix.thundersales.views.tab.order.addtocart.AddToCartActivity
import com.galletix.thundersales.views.tab.order.addtocart.CustomAlertDialogAdapter

/**
 * Binds one Stock per cell, and its listeners call back into the hosting AddToCartActivity by
 * casting the view's context, so the holder only works inside that activity.
 */
class AddToCartGridViewHolder : RecyclerView.ViewHolder {
    var stkImgView: ImageView
    var stkDescTxtView: TextView
    var stkCodeTxtView: TextView
    var stkPriceTxtView: TextView
    var stkBalQtyTxtView: TextView
    var stkBarcodeTxtView: TextView
    var plusBtn: Button
    var qtyEditTxt: EditText
    var minusBtn: Button
    var addViewCartBtn: Button
    var stkPriceInfoImgView: ImageView
    var stkSoldQtyTxtView: TextView
    var stkSoldQtyLinearLayout: LinearLayout
    /**
     * Replaced with a new Dialog each time the cart list is opened from addViewCartBtn.
     */
    private lateinit var dialogBox: Dialog
    /**
     * Lateinit, so any listener that reads it before it is assigned throws; it supplies the cart
     * lines, company settings and number formatting.
     */
    lateinit var transM: TransManager
    private lateinit var itemListAdapter: CustomAlertDialogAdapter
    /**
     * When true, idxDtl must point at this stock's line in transM.mTransDtlList, because the
     * minus, plus and quantity handlers index the list with it.
     */
    var isAdd: Boolean = false
    /**
     * Only meaningful while isAdd is true; the new-item callbacks set it from
     * activity.getItemPosition.
     */
    var idxDtl: Int = 0

    /**
     * Looks up every child view once, so later binds only swap listeners and never search the
     * layout again.
     */
    constructor(itemView: View) : super(itemView) {
        stkDescTxtView = itemView.findViewById(R.id.stkDescTxtView)
        stkCodeTxtView = itemView.findViewById(R.id.stkCodeTxtView)
        stkPriceTxtView = itemView.findViewById(R.id.stkPriceTxtView)
        stkBalQtyTxtView = itemView.findViewById(R.id.stkBalQtyTxtView)
        stkBarcodeTxtView = itemView.findViewById(R.id.stkBarcodeTxtView)
        plusBtn = itemView.findViewById(R.id.plusBtn)
        qtyEditTxt = itemView.findViewById(R.id.qtyEditTxt)
        minusBtn = itemView.findViewById(R.id.minusBtn)
        addViewCartBtn = itemView.findViewById(R.id.addViewCartBtn)
        stkImgView = itemView.findViewById(R.id.stkImgView)
        stkPriceInfoImgView = itemView.findViewById(R.id.stkPriceInfoImgView)
        stkSoldQtyLinearLayout = itemView.findViewById(R.id.stkSoldQtyLinearLayout)
        stkSoldQtyTxtView = itemView.findViewById(R.id.stkSoldQtyTxtView)
    }

    /**
     * Inflates list_stock_grid without attaching it, which RecyclerView requires because it
     * attaches the cell itself.
     */
    constructor(parent: ViewGroup) : this(
        LayoutInflater.from(parent.context).inflate(R.layout.list_stock_grid, parent, false)
    )

    /**
     * Each call replaces every listener with ones that capture this stk, while isAdd and idxDtl
     * are read when a tap happens rather than at bind time.
     */
    fun bindView(stk: Stock) {
        stkImgView.setOnClickListener { v ->
            viewItemDetail(v, stk)
        }

        stkDescTxtView.setOnClickListener { v ->
            viewItemDetail(v, stk)
        }

        stkCodeTxtView.setOnClickListener { v ->
            viewItemDetail(v, stk)
        }

        stkPriceInfoImgView.setOnClickListener { v ->
            if (!clearQtyFocusHideKeyboard()) {
                return@setOnClickListener
            }

            // With multi-UOM display off, the price info always opens as a stock not in the cart.
            // isAdd also stays false on the holder until a new-item callback sets it again.
            if (transM.mCompInfo.is_show_multi_uom == 0) {
                isAdd = false
            }

            (v.context as AddToCartActivity).viewPriceInfo(stk, idxDtl, isAdd)
        }

        // The plus button adds a new line of 1 when the stock is not in the cart, and otherwise
        // asks the balance check for the current quantity plus one.
        plusBtn.setOnClickListener { v ->
            if (!clearQtyFocusHideKeyboard()) {
                return@setOnClickListener
            }
            // A new line is only attempted when checkCartItemLimit returns true. Otherwise the tap
            // does nothing.
            if (!isAdd) {
                //add new item
                if ((v.context as AddToCartActivity).checkCartItemLimit()) {
                    (v.context as AddToCartActivity).checkStkBalQtyCtrl(
                        stk,
                        1.toDouble(),
                        this.transM.mTrans!!.location,
                        0,
                        PlusNewItemCallback(v, stk, 1.toDouble(), this)
                    )
                }

            } else {
                //add existing item
                val dtl = transM.mTransDtlList[idxDtl]!!

                (v.context as AddToCartActivity).checkStkBalQtyCtrl(
                    stk,
                    (dtl.quantity + 1),
                    dtl.location,
                    dtl.id,
                    PlusExistingItemCallback(v, stk, dtl, this)
                )
            }
        }

        // The minus button lowers the cart line by one, or removes the line when one unit or less
        // would remain. It does nothing while isAdd is false or the field is empty.
        minusBtn.setOnClickListener { v ->
            if (!clearQtyFocusHideKeyboard()) {
                return@setOnClickListener
            }
            // The field's text decides between decrementing and removing, while the decrement
            // itself is applied to dtl.quantity.
            val qty = qtyEditTxt.text.toString()
            if (isAdd && qty.isNotEmpty()) {
                val num = qty.toDoubleOrNull()
                // Text "3" takes the decrement path and leaves 2. Text "1", "0.5" or non-numeric
                // text such as "abc" fails this test, so the else branch removes the whole line.
                if (num != null && num > 1) {
                    val dtl = transM.mTransDtlList[idxDtl]!!
                    dtl.quantity = dtl.quantity.minus(1)

                    qtyEditTxt.setText(
                        transM.numberFormatDouble(
                            transM.mCompInfo.stock_decimal,
                            dtl.quantity
                        )
                    )

                    // The line is repriced after its quantity changes, and the price shown and the
                    // totals both use the returned detail.
                    val finalStkTransDtl =
                        (v.context as AddToCartActivity).checkPriceRule(dtl)

                    stkPriceTxtView.text = currency(
                        transM.priceFormatDouble(
                            transM.mCompInfo.price_decimal,
                            finalStkTransDtl.unit_price
                        )
                    )
                    //unsoldQty
                    (v.context as AddToCartActivity).updateSoldQty(
                        stk,
                        1.toDouble(),
                        false
                    )
                    (v.context as AddToCartActivity).calculateTransHdrAndDtl(
                        finalStkTransDtl,
                        idxDtl
                    )
                    (v.context as AddToCartActivity).reloadData()
                } else {
                    // Read before deleteDtlFromCart so the sold count drops by the full quantity
                    // of the removed line, not by one.
                    val oldQty = transM.mTransDtlList[idxDtl].quantity
                    (v.context as AddToCartActivity).deleteDtlFromCart(idxDtl)
                    (v.context as AddToCartActivity).updateSoldQty(
                        stk,
                        oldQty,
                        false
                    )
                    (v.context as AddToCartActivity).updateCartBadge()
                    Toast.makeText(
                        v.context,
                        " 1 item has been removed from cart",
                        Toast.LENGTH_SHORT
                    )
                        .show()
                    (v.context as AddToCartActivity).reloadData()
                }
            }
        }

        // Typed quantities are committed only when the field loses focus, which the Enter key and
        // every button handler trigger by clearing focus.
        qtyEditTxt.setOnFocusChangeListener { v, hasFocus ->
            if (!hasFocus) {
                val qty = qtyEditTxt.text.toString()
                if (qty.isNotEmpty()) {
                    val num = qty.toDoubleOrNull()
                    // A positive number goes through the balance check. Zero, a negative value or
                    // unparseable text falls to the removal branch below.
                    if (num != null && num > 0) {
                        if (!isAdd) {
                            //add new item
                            if ((v.context as AddToCartActivity).checkCartItemLimit()) {
                                (v.context as AddToCartActivity).checkStkBalQtyCtrl(
                                    stk,
                                    num,
                                    this.transM.mTrans!!.location,
                                    0,
                                    QtyNewItemCallback(v, stk, num, this)
                                )
                            }

                        } else {
                            //edit existing item
                            val dtl = transM.mTransDtlList[idxDtl]!!
                            // Captured now because QtyExistingItemCallback overwrites dtl.quantity
                            // and still needs the old value to undo its sold count.
                            val oldQty = dtl.quantity

                            (v.context as AddToCartActivity).checkStkBalQtyCtrl(
                                stk,
                                num,
                                dtl.location,
                                dtl.id,
                                QtyExistingItemCallback(v, stk, num, oldQty, dtl, this)
                            )
                        }

                    } else { //zero or invalid qty count as remove
                        // The typed value was not a positive number, so an existing line is
                        // deleted and its whole quantity is returned to the sold count. For a
                        // stock not in the cart, the field is simply blanked.
                        if (isAdd) {
                            val delVal = transM.mTransDtlList[idxDtl]!!.quantity
                            (v.context as AddToCartActivity).deleteDtlFromCart(idxDtl)
                            (v.context as AddToCartActivity).updateSoldQty(
                                stk,
                                delVal,
                                false
                            )
                            (v.context as AddToCartActivity).updateCartBadge()
                            // The line is gone, so later taps must treat this stock as new.
                            // Without this reset, idxDtl would point at a deleted or shifted line.
                            isAdd = false
                            Toast.makeText(
                                v.context,
                                "1 item has been removed from cart",
                                Toast.LENGTH_SHORT
                            )
                                .show()
                            (v.context as AddToCartActivity).reloadData()
                        } else {
                            qtyEditTxt.setText("")
                        }
                    }
                } else {  //empty remove
                    // An empty field is handled like zero: it removes the cart line or leaves the
                    // field blank.
                    if (isAdd) {
                        val delVal = transM.mTransDtlList[idxDtl]!!.quantity
                        (v.context as AddToCartActivity).deleteDtlFromCart(idxDtl)
                        (v.context as AddToCartActivity).updateSoldQty(
                            stk,
                            delVal,
                            false
                        )
                        (v.context as AddToCartActivity).updateCartBadge()
                        isAdd = false
                        Toast.makeText(
                            v.context,
                            "1 item has been removed from cart",
                            Toast.LENGTH_SHORT
                        )
                            .show()
                        (v.context as AddToCartActivity).reloadData()
                    } else {
                        qtyEditTxt.setText("")
                    }
                }
            }
        }

        qtyEditTxt.addTextChangedListener(QtyTextWatcher())

        // Only the ACTION_UP of Enter is consumed, which drops focus and so runs the commit in the
        // focus listener. ACTION_DOWN and other keys return false and keep their default handling.
        qtyEditTxt.setOnKeyListener { _, keyCode, event ->
            if (keyCode == KeyEvent.KEYCODE_ENTER) {
                if (event.action == KeyEvent.ACTION_UP) {
                    clearQtyFocusHideKeyboard()
                    return@setOnKeyListener true
                }
            }
            false
        }

        // The button's current label picks the action. "Add To Cart" opens the item detail like a
        // tap on the image, and any other label opens a dialog listing this stock's cart lines.
        addViewCartBtn.setOnClickListener { v ->
            if (addViewCartBtn.text == "Add To Cart") {
                viewItemDetail(v, stk)
            } else {
                // Lines are fetched by stk.stock_code, so the dialog can list several lines of the
                // same stock.
                val cartItemsList =
                    (v.context as AddToCartActivity).getCartListItem(stk.stock_code)
                dialogBox =
                    Dialog((v.context as AddToCartActivity))
                dialogBox.setContentView(R.layout.custom_alertdialog)

                itemListAdapter =
                    CustomAlertDialogAdapter(
                        cartItemsList,
                        stk,
                        v.context as AddToCartActivity,
                        dialogBox
                    )

                val recyclerView: RecyclerView =
                    dialogBox.findViewById(R.id.dialog_recycler_view)
                // The title counts list entries, not quantities: three lines give "Cart (3)".
                dialogBox.findViewById<TextView>(R.id.titleTxtView).text =
                    "Cart (" + cartItemsList.size + ")"

                recyclerView.layoutManager =
                    LinearLayoutManager(v.context)

                recyclerView.adapter = itemListAdapter

                dialogBox.show()
            }
        }
    }


    // Returns false when the quantity field only lost its focus on this tap
    private fun clearQtyFocusHideKeyboard(): Boolean {
        // A tap that ends editing must not act as well, because losing focus already starts the
        // commit with its own balance check.
        if (qtyEditTxt.isFocused()) {
            qtyEditTxt.clearFocus()
            (itemView.context as AddToCartActivity).hideKeyboard(itemView)
            return false
        }
        return true
    }

    /**
     * Shared by the image, description, code and "Add To Cart" taps. The last argument passed to
     * viewDetail is always true here.
     */
    private fun viewItemDetail(v: View, stk: Stock) {
        if (!clearQtyFocusHideKeyboard()) {
            return
        }
        // Applies the same multi-UOM rule as the price info tap, so with multi-UOM display off the
        // detail opens for a new line.
        if (transM.mCompInfo.is_show_multi_uom == 0) {
            isAdd = false
        }
        (itemView.context as AddToCartActivity).viewDetail(stk, idxDtl, isAdd, true)
    }
}

/**
 * Runs after the stock balance check for the plus button of a stock not yet in the cart: adds a
 * new line of qty and points the holder at it. A refused check adds nothing.
 */
class PlusNewItemCallback(
    private val v: View,
    private val stk: Stock,
    private val qty: Double,
    private val holder: AddToCartGridViewHolder
) : (Boolean) -> Unit {

    /**
     * The activity is taken from the view's context when the check answers, not when the callback
     * was built.
     */
    override fun invoke(isOkay: Boolean) {
        val activity = v.context as AddToCartActivity
        if (isOkay) {
            val dtl = activity.addNewItem(stk, qty)
            // update sold qty in stock table
            activity.updateSoldQty(stk, qty, true)
            activity.updateCartBadge()
            // Points later taps on this cell at the new line's position, as reported by the
            // activity.
            holder.idxDtl = activity.getItemPosition(dtl)
            holder.isAdd = true
        }
        // Runs on refusal too, so the cell is redrawn from cart data in both cases.
        activity.reloadData()
    }
}

/**
 * Runs after the stock balance check for the plus button of a stock already in the cart: raises
 * the line at holder.idxDtl by one and re-applies the price rule. A refused check changes nothing.
 */
class PlusExistingItemCallback(
    private val v: View,
    private val stk: Stock,
    private val dtl: TransDtl,
    private val holder: AddToCartGridViewHolder
) : (Boolean) -> Unit {

    override fun invoke(isOkay: Boolean) {
        val activity = v.context as AddToCartActivity
        if (isOkay) {
            // Increments the detail captured at tap time. The totals are then recalculated at
            // holder.idxDtl as it stands when the callback runs.
            dtl.quantity = dtl.quantity + 1
            activity.updateSoldQty(stk, 1.toDouble(), true)
            // Repricing happens after the increment, so a quantity-based price rule sees the new
            // quantity.
            activity.calculateTransHdrAndDtl(activity.checkPriceRule(dtl), holder.idxDtl)
        }
        activity.reloadData()
    }
}

/**
 * Runs after the stock balance check for a quantity typed on a stock not yet in the cart: adds a
 * new line of qty and points the holder at it. A refused check adds nothing, and the reload clears
 * the typed quantity.
 */
class QtyNewItemCallback(
    private val v: View,
    private val stk: Stock,
    private val qty: Double,
    private val holder: AddToCartGridViewHolder
) : (Boolean) -> Unit {

    /**
     * Takes the same steps as PlusNewItemCallback, using the typed quantity instead of 1.
     */
    override fun invoke(isOkay: Boolean) {
        val activity = v.context as AddToCartActivity
        if (isOkay) {
            val dtl = activity.addNewItem(stk, qty)
            // update sold qty in stock table
            activity.updateSoldQty(stk, qty, true)
            activity.updateCartBadge()
            holder.idxDtl = activity.getItemPosition(dtl)
            holder.isAdd = true
        }
        activity.reloadData()
    }
}

/**
 * Runs after the stock balance check for a quantity typed on a stock already in the cart: the line
 * at holder.idxDtl takes qty, and the sold count moves from oldQty to qty (2 to 5 is +3). A refused
 * check keeps the line, and the reload shows its quantity again.
 */
class QtyExistingItemCallback(
    private val v: View,
    private val stk: Stock,
    private val qty: Double,
    private val oldQty: Double,
    private val dtl: TransDtl,
    private val holder: AddToCartGridViewHolder
) : (Boolean) -> Unit {

    /**
     * Applies the edit in place on the captured detail and keeps the sold count in step.
     */
    override fun invoke(isOkay: Boolean) {
        val activity = v.context as AddToCartActivity
        if (isOkay) {
            dtl.quantity = qty
            // The old quantity is taken off before the new one is added, so the net change equals
            // qty minus oldQty.
            activity.updateSoldQty(stk, oldQty, false)
            activity.updateSoldQty(stk, qty, true)
            // Uses the detail returned by checkPriceRule, as the minus button does, so the totals
            // reflect any price rule on the new quantity.
            activity.calculateTransHdrAndDtl(activity.checkPriceRule(dtl), holder.idxDtl)
        }
        activity.reloadData()
    }
}

/**
 * Watcher of the grid's quantity field. The quantity is committed when the field loses focus, so
 * typing itself does nothing.
 */
class QtyTextWatcher : TextWatcher {
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
    }

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
    }

    /**
     * Left empty on purpose. Committing here would act on every keystroke, while the focus
     * listener commits only the final value.
     */
    override fun afterTextChanged(s: Editable?) {
    }
}
