/*
 * Dialog button listener that empties the fragment's sendMessage, whichever dialog or button index
 * invoked it.
 */
package com.galletix.thundersales.views.tab.order.orderlist

import android.content.DialogInterface

internal class ClearSendMessageListener(private val fragment: OrderFragment) :
    DialogInterface.OnClickListener {
    override fun onClick(p0: DialogInterface?, p1: Int) {
        fragment.sendMessage = ""
    }
}
