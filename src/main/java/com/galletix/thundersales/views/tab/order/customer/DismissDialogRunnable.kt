/*
 * Dismisses a progress dialog when run, so it can be posted to the UI thread.
 */
package com.galletix.thundersales.views.tab.order.customer

import android.app.ProgressDialog

internal class DismissDialogRunnable(
    private val dialog: ProgressDialog,
) : Runnable {

    override fun run() {
        dialog.dismiss()
    }

}
