/*
 * Opens a discount dialog for a cart line. One input may be locked by the activity's setting. On
 * Save, the activity's transaction manager builds a new pattern from the percent and amount
 * fields, then the line is recalculated and the keyboard hidden.
 */
package com.galletix.thundersales.views.tab.order

import android.app.AlertDialog
import android.content.Context
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.TextView
import com.galletix.thundersales.R

class CartDetailDiscountClickListener(private val activity: CartDetailActivity) : View.OnClickListener {

    override fun onClick(view: View) {
        val v = View.inflate(activity, R.layout.dialog_discount, null)
        val current = v.findViewById<TextView>(R.id.discCurrentTxtView)
        val discPercen = v.findViewById<EditText>(R.id.discPercentEditTxt)
        val discAmt = v.findViewById<EditText>(R.id.discAmtEditTxt)
        // A setting of "1" locks the percent field and "2" locks the amount field; any other value
        // leaves both editable.
        if (activity.disableDiscType == "1") {
            discPercen.isEnabled = false
        } else if (activity.disableDiscType == "2") {
            discAmt.isEnabled = false
        }
        current.text = "Current Discount : ${activity.dtl.disc_pattern}"
        // The title shows the symbol order for the activity's discount pattern: "$+%" for "2",
        // "%+$" for any other value.
        val discountTypeMessage = when (activity.discountPattern) {
            "2" -> "( \$+% )"
            else -> "( %+\$ )"
        }

        AlertDialog.Builder(activity).apply {
            setTitle("Set Discount $discountTypeMessage")
            setView(v)
            setPositiveButton("Save") { _, _ ->
                activity.dtl.disc_pattern = activity.transMgr.discountChecking(activity.discountPattern, discPercen.text.toString(), discAmt.text.toString())
                activity.discountEditTxt.setText(activity.dtl.disc_pattern)
                activity.calculateTransDetail()
                // The percent field loses focus only when checkMinPrice returns false for the
                // recalculated unit price; the amount field always loses it.
                if(!activity.checkMinPrice(activity.dtl.unit_price, 3)) {
                    discPercen.clearFocus()
                }
                discAmt.clearFocus()
                (activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager).apply {
                    hideSoftInputFromWindow(discPercen.windowToken, 0)
                    hideSoftInputFromWindow(discAmt.windowToken, 0)
                }
            }
            // Cancel hides the keyboard from both fields before closing, the same as Save does.
            setNegativeButton("Cancel") { di, _ ->
                (activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager).apply {
                    hideSoftInputFromWindow(discPercen.windowToken, 0)
                    hideSoftInputFromWindow(discAmt.windowToken, 0)
                }
                di.cancel()
            }
        }.create().show()

        // Focus and a forced keyboard are requested right after show, so the dialog opens ready
        // for a percent entry.
        discPercen.requestFocus()
        (activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager).toggleSoftInput(
            InputMethodManager.SHOW_FORCED,
            0
        )
    }

}
