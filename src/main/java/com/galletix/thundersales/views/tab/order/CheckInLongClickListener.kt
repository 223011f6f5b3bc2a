/*
 * Long-press handler for a check-in row. It shows a "Check In Option" dialog with Delete and
 * Cancel, and CheckInOptionListener handles the choice. That listener reads the adapter and
 * check-in back through this object.
 */
package com.galletix.thundersales.views.tab.order

import android.app.AlertDialog
import android.view.View
import com.galletix.thundersales.models.CheckIn

class CheckInLongClickListener(val adapter : OrderFragment.OrderAdapter, val checkIn: CheckIn) : View.OnLongClickListener {

    override fun onLongClick(v: View?): Boolean {
        val optionList = mutableListOf<String>()
        optionList.add("Delete")
        optionList.add("Cancel")

        val options = optionList.toTypedArray()
        val builder = AlertDialog.Builder(adapter.fragment.activity!!)
        builder.setTitle("Check In Option")
        builder.setItems(options, CheckInOptionListener(this))
        builder.create().show()
        // Returning true consumes the long press.
        return true
    }

}
