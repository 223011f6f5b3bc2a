/*
 * Passes true to the callback on click; unlike the negative listeners, it never calls cancel.
 */
package com.galletix.thundersales.views.tab.order

import android.content.DialogInterface

class StkBalPositiveListener1(private val myCallback: (Boolean) -> Unit) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        myCallback(true)
    }
}
