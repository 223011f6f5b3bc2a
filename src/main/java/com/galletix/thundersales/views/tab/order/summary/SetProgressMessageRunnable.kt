/*
 * Runnable that replaces the given progress dialog's message with a fixed photo-sending text.
 */
package com.galletix.thundersales.views.tab.order.summary

import android.app.ProgressDialog

class SetProgressMessageRunnable(private val dialog: ProgressDialog) : Runnable {
    override fun run() {
        dialog.setMessage("Sending photo...")
    }
}
