/*
 * Button handler that cancels the clicked dialog, doing nothing when it is null.
 */
package com.galletix.thundersales.views.tab.order

import android.content.DialogInterface

class DialogCancelListener : DialogInterface.OnClickListener {
    override fun onClick(p0: DialogInterface?, p1: Int) {
        p0?.cancel()
    }
}
