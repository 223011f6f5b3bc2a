/*
 * Shows the transaction totals dialog when the discount control is tapped, and lets the user enter
 * a transaction-level discount when settings and state allow it. It reads settings 40, 41 and 42
 * from the activity and builds a summary text from mTrans and its detail lines. It then shows
 * either editable percent and amount fields with Save and Cancel handlers, or a read-only view
 * with a Close button.
 */
package com.galletix.thundersales.views.tab.order

import android.app.AlertDialog
import android.content.Context
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.TextView

import com.galletix.thundersales.R
import com.galletix.thundersales.utils.extension.toStringAsFixed

class DiscountClickListener(private val activity : CartListingActivity) : View.OnClickListener {

    override fun onClick(v: View?) {
        // Setting 40 must be "T" for editing; setting 41 picks the pattern label; setting 42 can
        // lock one of the two input fields.
        val allow_disc = activity.checkSettingOnly(40, "T")
        val fmt_disc = activity.getSettingValue(41)
        val lck_disc = activity.getSettingValue(42)
        var bef_disc = activity.transMgr.mTrans!!.bef_tax_amt
        var tot_disc = activity.transMgr.mTrans!!.disc_total_amt
        var tax_amt: Double = 0.0
        // Line-level discounts are summed into tax_amt and added to both the subtotal and the
        // total discount. For example, bef_tax_amt 90, disc_total_amt 5 and line discounts 3 and 2
        // display as Subtotal 95.00 and Total Disc. (10.00).
        activity.transMgr.mTransDtlList.forEach { tax_amt = tax_amt.plus(it.disc_total_amt.toDouble()) }
        bef_disc = bef_disc.plus(tax_amt)
        tot_disc = tot_disc.plus(tax_amt)
        val discountView = View.inflate(activity, R.layout.dialog_trans_discount, null)
        val discCurrentTxtView = discountView.findViewById<TextView>(R.id.discCurrentTxtView)
        val discPercentTxtView = discountView.findViewById<TextView>(R.id.discPercentTxtView)
        val discAmtTxtView = discountView.findViewById<TextView>(R.id.discAmtTxtView)
        val discPercentEditTxt = discountView.findViewById<EditText>(R.id.discPercentEditTxt)
        val discAmtEditTxt = discountView.findViewById<EditText>(R.id.discAmtEditTxt)
        // fmt_disc "2" labels the stored disc_pattern as ( $+% ); any other value labels it ( %+$
        // ).
        val pattern = if(fmt_disc == "2") { "( $+% )" } else { "( %+$ )" }
        val discCurrentDialog = "\n\nTotal Discount $pattern : ${activity.transMgr.mTrans!!.disc_pattern}"
        val message = "Subtotal : ${bef_disc.toStringAsFixed(2)}\nTotal Disc. - : (${tot_disc.toStringAsFixed(2)})\nTax Amount : ${activity.transMgr.mTrans!!.tax_amt.toStringAsFixed(2)}\nRounding : ${activity.transMgr.mTrans!!.five_cent_adj.toStringAsFixed(2)}\nTotal Amount : ${activity.transMgr.mTrans!!.total_amt.toStringAsFixed(2)}$discCurrentDialog"
        discCurrentTxtView.text = message
        val discountDialog = AlertDialog.Builder(activity)
        discountDialog.setTitle("Transaction Amount")
        discountDialog.setView(discountView)
        // Editing is offered only when discounts are allowed and the transaction is neither
        // cancelled nor confirmed; otherwise the input views are hidden.
        if (allow_disc && activity.transMgr.mTrans!!.is_cancelled == 0 && activity.transMgr.mTrans!!.is_confirm == 0) {
            // lck_disc "1" disables the percent field and "2" disables the amount field; any other
            // value leaves both editable.
            if (lck_disc == "1") {
                discPercentEditTxt.isEnabled = false
            } else if (lck_disc == "2") {
                discAmtEditTxt.isEnabled = false
            }
            // Both handlers receive this listener and the two input fields; only Save also
            // receives fmt_disc.
            discountDialog.setPositiveButton("Save", DiscountSaveListener(this, fmt_disc, discPercentEditTxt, discAmtEditTxt))
                    .setNegativeButton("Cancel", DiscountCancelListener(this, discPercentEditTxt, discAmtEditTxt))
            val dialog = discountDialog.create()
            dialog.show()
            // Focus moves to the percent field and the soft keyboard is forced open after show(),
            // so typing can start at once.
            discPercentEditTxt.requestFocus()
            val imm = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0)
        } else {
            discPercentTxtView.visibility = View.GONE
            discAmtTxtView.visibility = View.GONE
            discPercentEditTxt.visibility = View.GONE
            discAmtEditTxt.visibility = View.GONE
            discountDialog.setNegativeButton("Close", DiscountCloseListener)
            val dialog = discountDialog.create()
            dialog.show()
        }
    }
}
