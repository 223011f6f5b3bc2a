/*
 * No-op handler for the confirmed-transaction notice; pressing the button just closes the dialog.
 */
package com.galletix.thundersales.views.tab.order

import android.content.DialogInterface

object ConfirmedOkListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) { }
}
