/*
 * Stops the flow: passes false to the callback before cancelling the dialog if present.
 */
package com.galletix.thundersales.views.tab.order

import android.content.DialogInterface

class StkBalQtyStopListener(private val myCallback: (result: Boolean) -> Unit) : DialogInterface.OnClickListener {

    override fun onClick(di: DialogInterface?, which: Int) {
        myCallback(false)
        di?.cancel()
    }
}
