package com.galletix.thundersales.utils

import android.app.ProgressDialog

// Forwards upload progress to the dialog
class UploadProgressListener(private val progressDialog: ProgressDialog):(Int) -> Unit{
    /**
     * Values are drawn against the dialog's max, which is 100 unless changed.
     */
    override fun invoke(progress: Int) {
        progressDialog.setProgress(progress)
    }
}
