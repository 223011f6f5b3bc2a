/*
 * A dialog button listener that passes false to the callback before cancelling the dialog.
 */
package com.galletix.thundersales.views.tab.order

import android.content.DialogInterface

class StkBalNegativeListener4(private val myCallback: (Boolean) -> Unit) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        myCallback(false)
        dialog.cancel()
    }
}
