/*
 * Reports false to the callback and, unlike MinPriceRejectListener, leaves the dialog uncancelled.
 */
package com.galletix.thundersales.views.tab.order

import android.content.DialogInterface

class MinPriceDeclineListener(private val myCallback: (result: Boolean) -> Unit) : DialogInterface.OnClickListener {

    override fun onClick(di: DialogInterface?, which: Int) {
        myCallback(false)
    }
}
