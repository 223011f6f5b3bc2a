package com.galletix.thundersales.views.tab.order.addtocart

import android.app.AlertDialog
import android.content.Context
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.galletix.thundersales.R
import com.galletix.thundersales.models.TransDtl
import com.galletix.thundersales.utils.TransManager
import com.galletix.thundersales.utils.extension.hideKeyboard
import com.galletix.thundersales.views.modules.stock.image.ImageFragment

// This file is an excerpt of the class CartDetailActivity. It holds the click, key and dialog
// handlers for the discount dialog, the focus quantity field, saving and the show-more toggle.
// Members used here but declared in other parts of the class:
//   private fun saveCartDetail()
//   private fun viewPriceInfo()
//   private fun checkMinPrice(oriPrice: Double, mode: Int, lastDisc: String): Boolean
//   private fun calculateTransDetail()
class CartDetailActivity : AppCompatActivity(), ImageFragment.OnCardActionListener {

    private lateinit var transM: TransManager
    private var isShowMoreInfo = false
    private var discountPattern = "1"
    private var disableDiscType = "0"
    private lateinit var showMoreTitleTxtView: TextView
    private lateinit var moreInfoTxtView: TextView
    private lateinit var stkBatchLLayout: LinearLayout
    private lateinit var stkDeliveryDateLLayout: LinearLayout
    private lateinit var stkLocationLLayout: LinearLayout
    private lateinit var stkAttachmentLLayout: LinearLayout
    private lateinit var discountEditTxt: EditText
    private lateinit var focQtyEditTxt: EditText
    internal lateinit var dtl: TransDtl


//------------------------------------------------------------------------------------------------------------------
    companion object {
        /**
         * Companion-object handlers get the activity as a parameter, because they reach its
         * private fields and methods without an instance of their own.
         */
        private fun onDiscountClick(activity: CartDetailActivity, view: View){
            val dView = View.inflate(activity, R.layout.dialog_discount, null)
            val discCurrentTxtView = dView.findViewById<TextView>(R.id.discCurrentTxtView)
            val discEditText = dView.findViewById<EditText>(R.id.discPercentEditTxt)
            val discAmtEditText = dView.findViewById<EditText>(R.id.discAmtEditTxt)
            // A disableDiscType of "1" locks the percent field and "2" locks the amount field. Any
            // other value leaves both fields editable.
            if (activity.disableDiscType == "1"){
                discEditText.isEnabled = false
            }else if (activity.disableDiscType == "2"){
                discAmtEditText.isEnabled = false
            }
            discCurrentTxtView.text = "Current Discount : ${activity.dtl.disc_pattern}"
            // The title shows the order in which discounts combine. discountPattern "2" puts the
            // amount first, and any other value puts the percent first. The same flag is passed to
            // discountChecking.
            val discInfo = if (activity.discountPattern == "2") "( $+% )" else "( %+$ )"
            val dialog = AlertDialog.Builder(activity)
                .setTitle("Set Discount $discInfo")
                .setView(dView)
                .setPositiveButton("Save") { d, i ->
                    val pattern = activity.transM.discountChecking(activity.discountPattern, discEditText.text.toString(), discAmtEditText.text.toString())
                    // The checked pattern replaces the stored one and is shown in the discount
                    // field before the totals are recalculated.
                    activity.dtl.disc_pattern = pattern
                    activity.discountEditTxt.setText(activity.dtl.disc_pattern)
                    activity.calculateTransDetail()
                    // The new discount is already stored and recalculated by the time this check
                    // runs. A failed check only skips the keyboard hiding below.
                    if (!activity.checkMinPrice(activity.dtl.unit_price, 3, "")) return@setPositiveButton

                    discEditText.clearFocus()
                    discAmtEditText.clearFocus()
                    val imm = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                    imm.hideSoftInputFromWindow(discEditText.windowToken, 0)
                    imm.hideSoftInputFromWindow(discAmtEditText.windowToken, 0)
                }
                .setNegativeButton("Cancel") { d, i ->
                    val imm = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                    imm.hideSoftInputFromWindow(discEditText.windowToken, 0)
                    imm.hideSoftInputFromWindow(discAmtEditText.windowToken, 0)
                    // Cancelling leaves dtl.disc_pattern unchanged.
                    d.cancel()
                }
            dialog.create().show()
            // Focus is requested after show(), so the keyboard opens on the percent field.
            discEditText.requestFocus()
            val imm = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            // SHOW_FORCED keeps the keyboard up until it is hidden explicitly. That is why both
            // buttons hide it for both fields.
            imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0)
        }

        private fun onViewPriceInfoClick(activity: CartDetailActivity, view: View){
            activity.viewPriceInfo()
        }

        private fun onFocQtyIncrementClick(activity: CartDetailActivity, view: View) {
            // Focus is dropped first because the button rewrites the text directly instead of
            // through typing.
            if (activity.focQtyEditTxt.isFocused){
                activity.focQtyEditTxt.clearFocus()
                activity.hideKeyboard(activity.focQtyEditTxt)
            }
            // An empty field becomes "1", and text that does not parse is cleared. For example,
            // "2" becomes 3, formatted with the company's stock_decimal.
            if (activity.focQtyEditTxt.text.toString().isNotEmpty()){
                val incre = activity.focQtyEditTxt.text.toString().toDoubleOrNull()?.plus(1)
                if (incre != null){
                    val new = activity.transM.let { it1 -> it1.numberFormatDouble(activity.transM.mCompInfo.stock_decimal, incre) }
                    activity.focQtyEditTxt.setText(new)
                }else{
                    activity.focQtyEditTxt.setText("")
                }
            }else{
                activity.focQtyEditTxt.setText("1")
            }
        }

        private fun onFocQtyKey(activity: CartDetailActivity, view: View, i: Int, event: KeyEvent): Boolean {
            // Enter is handled only on key release, so one press reformats once. Returning true
            // consumes it, and other keys pass through.
            if (i == KeyEvent.KEYCODE_ENTER && event.action == KeyEvent.ACTION_UP) {
                if (activity.focQtyEditTxt.text.toString().isNotEmpty()){
                    val foqQty = activity.focQtyEditTxt.text.toString().toDoubleOrNull()
                    if (foqQty != null){
                        val new = activity.transM.let { it1 -> it1.numberFormatDouble(activity.transM.mCompInfo.stock_decimal, foqQty) }
                        activity.focQtyEditTxt.setText(new)
                    }else{
                        activity.focQtyEditTxt.setText("")
                    }
                }else{
                    activity.focQtyEditTxt.setText("")
                }
                activity.focQtyEditTxt.clearFocus()
                activity.hideKeyboard(activity.focQtyEditTxt)
                return true
            }
            return false
        }

        private fun onFocQtyDecrementClick(activity: CartDetailActivity, view: View) {
            if (activity.focQtyEditTxt.isFocused){
                activity.focQtyEditTxt.clearFocus()
                activity.hideKeyboard(activity.focQtyEditTxt)
            }
            // An empty field stays empty here.
            if (activity.focQtyEditTxt.text.isNotEmpty()){
                if (activity.focQtyEditTxt.text.toString().isNotEmpty()){
                    val incre = activity.focQtyEditTxt.text.toString().toDoubleOrNull()
                    // Only values above 1 are decremented, so "3" becomes 2. A value of 1 or less,
                    // or unparseable text, clears the field instead of reaching zero.
                    if (incre != null && incre > 1){
                        val new = incre - 1
                        val decre = activity.transM.let { it1 -> it1.numberFormatDouble(activity.transM.mCompInfo.stock_decimal, new) }
                        activity.focQtyEditTxt.setText(decre)
                    }else{
                        activity.focQtyEditTxt.setText("")
                    }
                }
            }
        }

        private fun onSaveClick(activity: CartDetailActivity, view: View) {
            // Saving is refused when the unit price fails the minimum-price check. This uses mode
            // 1, while the discount dialog uses mode 3.
            if (!activity.checkMinPrice(activity.dtl.unit_price, 1, "")) return
            activity.saveCartDetail()
        }

        private fun onShowMoreClick(activity: CartDetailActivity, view: View) {
            // Each click flips the state. The labels and the batch, delivery date, location and
            // attachment sections change together.
            activity.isShowMoreInfo = !activity.isShowMoreInfo
            if (activity.isShowMoreInfo) {
                activity.showMoreTitleTxtView.text = "Show Less Info"
                activity.moreInfoTxtView.text = "Hide All"

                activity.stkBatchLLayout.visibility = View.VISIBLE
                activity.stkDeliveryDateLLayout.visibility = View.VISIBLE
                activity.stkLocationLLayout.visibility = View.VISIBLE
                activity.stkAttachmentLLayout.visibility = View.VISIBLE
            } else {
                activity.showMoreTitleTxtView.text = "Show More Info"
                activity.moreInfoTxtView.text = "See All"

                activity.stkBatchLLayout.visibility = View.GONE
                activity.stkDeliveryDateLLayout.visibility = View.GONE
                activity.stkLocationLLayout.visibility = View.GONE
                activity.stkAttachmentLLayout.visibility = View.GONE
            }
        }

    }


}
