/*
 * Registers a captured image by adding image_name to both oriFileNameList and fileNameList on the
 * UI thread, then reloads the upload list and hides the upload button at five files; the progress
 * dialog is dismissed last.
 */
package com.galletix.thundersales.views.tab.home.eClaims

import android.app.ProgressDialog
import android.view.View
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

suspend fun EClaimDtlActivity.processImageResult(pg:ProgressDialog){
    delay(300L) // 300 milliseconds delay before loading
    withContext(Dispatchers.IO) { // Run the process on the IO thread
        this@processImageResult.runOnUiThread {
                oriFileNameList.add(image_name)
                fileNameList.add(image_name)
            uploadAdapter.reloadRecData()
            // The check is an equality, so the button is hidden only when the count is exactly
            // five.
            if(fileNameList.size == 5){
                this@processImageResult.uploadFileBtn.visibility=View.GONE
            }
        }
    }
    pg.dismiss()
}
