/*
 * Runnable that shows a short toast confirming the photo has been uploaded.
 */
package com.galletix.thundersales.views.tab.order.customer

import android.widget.Toast

class UploadSuccessToastRunnable(private val activity: CustomerDtlActivity) : Runnable {
    override fun run() {
        Toast.makeText(activity, "The photo has been uploaded", Toast.LENGTH_SHORT).show()
    }
}
