/*
 * Dialog button listener that cancels the dialog it was pressed in.
 */
package com.galletix.thundersales.views.tab.order

import android.content.DialogInterface

object CartDetailCancelClickListener : DialogInterface.OnClickListener {

    override fun onClick(di: DialogInterface, i: Int) {
        di.cancel()
    }

}
