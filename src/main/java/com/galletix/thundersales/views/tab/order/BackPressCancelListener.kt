/*
 * Cancels the dialog on any button click; a null dialog is ignored.
 */
package com.galletix.thundersales.views.tab.order

import android.content.DialogInterface

object BackPressCancelListener : DialogInterface.OnClickListener {

    override fun onClick(di: DialogInterface?, which: Int) {
        di?.cancel()
    }
}
