/*
 * Runnable that shows an out-of-stock send failure alert on the activity, with a single Close
 * button that cancels it through CloseDialogClickListener.
 */
package com.galletix.thundersales.views.tab.order.summary

import android.app.AlertDialog

class ShowSendFailedRunnable(
    private val activity: CartListingActivity
) :
    Runnable {
    /**
     * The builder uses the activity as its context, so this must run on the UI thread while the
     * activity is still showing.
     */
    override fun run() {
        val builder = AlertDialog.Builder(activity)
        builder.setTitle("Failed to Send")
        builder.setMessage("Out of Stock, please edit your item quantity & resend it again.")
            .setNegativeButton("Close", CloseDialogClickListener)
        val alert = builder.create()
        alert.show()
    }
}
