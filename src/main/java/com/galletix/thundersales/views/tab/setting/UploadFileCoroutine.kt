/*
 * Uploads a stream to Dropbox under the given file name while a progress dialog is shown. When the
 * call returns, it reports success or failure in a dialog.
 */
package com.galletix.thundersales.views.tab.setting

import android.app.ProgressDialog

import com.galletix.thundersales.utils.MyUtils
import com.galletix.thundersales.utils.service.DropboxApi
import com.galletix.thundersales.utils.service.DropboxUploadApiResponse

import java.io.InputStream

suspend fun SettingFragment.uploadFileCoroutine(pg: ProgressDialog, dropboxApi: DropboxApi, fileName:String, inputStream: InputStream){
    pg.show()
    // The progress dialog stays visible until this call returns.
    val response = dropboxApi.uploadFile(fileName, inputStream)
    pg.dismiss()

    // Failure and Success are the two response cases matched. Each one opens a dialog on the
    // fragment's activity.
    when (response) {
        is DropboxUploadApiResponse.Failure -> {
            MyUtils.showDialog(requireActivity(), "Failed to upload", "Error uploading file")
        }
        is DropboxUploadApiResponse.Success -> {
            MyUtils.showDialog(requireActivity(), "Uploaded Successful", "Your file uploaded successfully!")
        }
    }
}
