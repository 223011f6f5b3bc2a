/*
 * Negative-button handler for the delete-check-in prompt; it cancels the dialog given at
 * construction, not the clicked one.
 */
package com.galletix.thundersales.views.tab.order

import android.content.DialogInterface

class DeleteCheckInCancelListener(private val dialog: DialogInterface) : DialogInterface.OnClickListener {

    override fun onClick(di: DialogInterface, i: Int) {
        this.dialog.cancel()
    }

}
