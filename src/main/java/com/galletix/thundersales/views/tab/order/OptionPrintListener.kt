/*
 * Positive-button handler for the confirm-and-print dialog; its only action is to open the print
 * screen through the parent's activity.
 */
package com.galletix.thundersales.views.tab.order

import android.content.DialogInterface

class OptionPrintListener(private val parent: OptionAlertDialogListener) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        parent.activity.goToPrintActivity()
    }
}
