/*
 * Streams an HTTP response body into a file on the IO dispatcher, advancing a progress dialog as
 * bytes arrive. The input and output streams are closed before the dialog is dismissed and
 * myCallback reports true. An unsuccessful response or a missing body dismisses the dialog and
 * reports false. The callback runs on an IO dispatcher thread, not the caller's.
 */
package com.galletix.thundersales.utils

import android.app.ProgressDialog
import android.util.Log
import java.io.File
import java.io.FileOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

suspend fun downloadDB(client: OkHttpClient, request: Request, destinationPath: File, progressDialog: ProgressDialog, myCallback: (responses:Boolean) -> Unit) {

    withContext(Dispatchers.IO) {
        // execute blocks the thread, which is why it runs inside withContext(Dispatchers.IO); use
        // closes the response on every exit, including exceptions.
        client.newCall(request).execute().use { response ->

        if (response.isSuccessful) {
            val contentLength = response.header("Content-Length")?.toLongOrNull()
            val inputStream = response.body?.byteStream()

            if (inputStream != null) {
                response.message
                // FileOutputStream without append truncates any existing file at destinationPath.
                FileOutputStream(destinationPath).use { outputStream ->
                // The buffer is sized from the Content-Length header when present. It is capped at 8192
                // bytes; a 500-byte body gets a 500-byte buffer.
                val buffer = ByteArray(if (contentLength != null && contentLength < 8192) contentLength.toInt() else 8192)
                var bytesRead: Int
                var totalBytesRead: Long = 0
                while (inputStream.read(buffer).also { bytesRead = it } != -1) {
                    outputStream.write(buffer, 0, bytesRead)
                    totalBytesRead += bytesRead
                    // Update download progress
                    if (contentLength != null) {
                    // Progress is a percentage of Content-Length. With a 20000-byte body, 8192
                    // bytes read gives 40. Without the header the dialog never advances.
                    val progress = ((totalBytesRead.toDouble() / contentLength) * 100).toInt()
                    progressDialog.progress = progress
                    }
                }
                }
                inputStream.close()

                progressDialog.dismiss()
                myCallback(true)
            } else {
                Log.d("Kestrel", "Response body empty !")
                progressDialog.dismiss()
                myCallback(false)
            }
        } else {
            Log.d("Kestrel", response.message)
            progressDialog.dismiss()
            myCallback(false)
        }
        }
    }

}
