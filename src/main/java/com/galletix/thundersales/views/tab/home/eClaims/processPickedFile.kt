/*
 * Registers a document picked through an Intent. On the IO dispatcher it takes the display name
 * from a content URI for oriFileNameList and makes a timestamped .pdf name for fileNameList, so
 * both lists grow together. It then posts an adapter refresh to the UI thread and copies the
 * content with makePdfCopy into the app's E-Claims documents folder. The progress dialog is
 * dismissed last.
 */
package com.galletix.thundersales.views.tab.home.eClaims

import android.app.ProgressDialog
import android.content.Intent
import android.os.Environment
import android.provider.OpenableColumns
import android.view.View
import java.text.SimpleDateFormat
import java.util.Date
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

suspend fun EClaimDtlActivity.processPickedFile(pg:ProgressDialog,intent:Intent){
    delay(300L) // 300 milliseconds delay before loading
    withContext(Dispatchers.IO) { // Run the process on the IO thread
        val data = intent.data!!
        // Other URI schemes add nothing to either list; only the dialog is dismissed.
        if (data.toString().startsWith("content://")) {
            val cr = applicationContext!!.contentResolver
            val c = cr.query(data, null, null, null, null)
            try {
                if (c!= null && c.moveToFirst()) {
                    val idx = c.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                    val oriFileName = c.getString(idx)
                    oriFileNameList.add(oriFileName)
                } else {
                    // With no readable row, the URI's last path segment is used as the display
                    // name.
                    oriFileNameList.add(data.lastPathSegment ?: "")
                }
            } finally {
                c?.close()
            }
            val mediaDir = this@processPickedFile.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS + "/E-Claims")
            val startDate = Date()
            val dateFormat = SimpleDateFormat("yyMMddHHmmss")
            val formattedDate = dateFormat.format(startDate)
            // The yyMMddHHmmss pattern gives twelve digits, so a name looks like 250314093005.pdf.
            val fileName = "$formattedDate.pdf"
            val file = "${mediaDir}/$fileName"
            fileNameList.add(fileName)
            //Upload Data
            this@processPickedFile.runOnUiThread {
                uploadAdapter.reloadRecData()
                if(fileNameList.size == 5){
                    this@processPickedFile.uploadFileBtn.visibility=View.GONE
                }
            }

            makePdfCopy(data,file)
        }
    }
    pg.dismiss()
}
