/*
 * Handles the choice in the check-in option dialog. Index 0 (Delete) opens a non-cancellable
 * confirmation: its Ok runs DeleteCheckInConfirmListener, and its Cancel cancels the option
 * dialog. Any other index, such as Cancel, does nothing.
 */
package com.galletix.thundersales.views.tab.order

import android.app.AlertDialog
import android.content.DialogInterface

class CheckInOptionListener(val longClick: CheckInLongClickListener) : DialogInterface.OnClickListener {

    override fun onClick(di: DialogInterface, i: Int) {
        if(i==0) {
            val builder = AlertDialog.Builder(this.longClick.adapter.fragment.activity!!)
            builder.setTitle("Delete Check-in")
            builder.setMessage("Are you sure you want to delete this?")
                    .setCancelable(false)
                    .setNegativeButton("Cancel", DeleteCheckInCancelListener(di))
                    .setPositiveButton("Ok", DeleteCheckInConfirmListener(this))
            builder.create().show()
        }
    }

}
