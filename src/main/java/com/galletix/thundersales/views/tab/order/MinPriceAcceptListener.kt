/*
 * Dialog button listener that reports acceptance by calling the callback with true.
 */
package com.galletix.thundersales.views.tab.order

import android.content.DialogInterface

class MinPriceAcceptListener(private val myCallback: (result: Boolean) -> Unit) : DialogInterface.OnClickListener {

    override fun onClick(di: DialogInterface?, which: Int) {
        myCallback(true)
    }
}
