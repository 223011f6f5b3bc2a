/*
 * Runs performUploadImg with the given images on the IO dispatcher behind a progress dialog that
 * cannot be cancelled, and dismisses the dialog once the upload call returns.
 */
package com.galletix.thundersales.views.tab.order

import android.app.ProgressDialog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun OrderFragment.uploadImage(imgList: ArrayList<Any>) {
    val dialog = ProgressDialog(activity)
    dialog.setCancelable(false)
    dialog.setCanceledOnTouchOutside(false)
    dialog.setMessage("Sending photo...")
    dialog.show()

    withContext(Dispatchers.IO) {
        performUploadImg(imgList)
    }
    dialog.dismiss()
}
