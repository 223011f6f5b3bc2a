/*
 * Stateless dialog button listener that cancels whatever dialog it is attached to, whichever
 * button was pressed.
 */
package com.galletix.thundersales.views.tab.order.summary

import android.content.DialogInterface

object CloseDialogClickListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        dialog.cancel()
    }
}
