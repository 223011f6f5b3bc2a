/*
 * Runnable that shows a short toast reporting that the photo upload failed.
 */
package com.galletix.thundersales.views.tab.order.customer

import android.widget.Toast

class UploadFailureResponseToastRunnable(private val activity: CustomerDtlActivity) : Runnable {
    override fun run() {
        Toast.makeText(activity, "Failed to upload photo!", Toast.LENGTH_SHORT).show()
    }
}
