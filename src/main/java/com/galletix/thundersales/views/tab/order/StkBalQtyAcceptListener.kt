/*
 * Confirms the stock-balance prompt by passing true to the callback; the dialog is not cancelled.
 */
package com.galletix.thundersales.views.tab.order

import android.content.DialogInterface

class StkBalQtyAcceptListener(private val myCallback: (result: Boolean) -> Unit) : DialogInterface.OnClickListener {

    override fun onClick(di: DialogInterface?, which: Int) {
        myCallback(true)
    }
}
