/*
 * A click listener that only cancels the dialog it is attached to.
 */
package com.galletix.thundersales.views.tab.order

import android.content.DialogInterface

object CancelPaymentListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        dialog.cancel()
    }
}
