/*
 * Negative-button handler for the send dialog; cancelling dismisses it without calling
 * sendDataToServer.
 */
package com.galletix.thundersales.views.tab.order

import android.content.DialogInterface

object OptionSendCancelListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        dialog!!.cancel()
    }
}
