/*
 * Dialog click handler with an empty body, for buttons that need no action.
 */
package com.galletix.thundersales.views.tab.order

import android.content.DialogInterface

class NoOpDialogListener : DialogInterface.OnClickListener {

    override fun onClick(dialog: DialogInterface, which: Int) {

    }
}
