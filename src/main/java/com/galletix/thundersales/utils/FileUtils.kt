/*
 * Downloads a PDF over HTTP into the app's cache folder and opens it in an outside viewer app.
 * downloadPdfToCache blocks its caller while it writes the response body to cacheDir/name, then
 * reports the file, or null on an IOException, through the callback. openPdf takes such a file,
 * turns it into a content Uri through the FileProvider and starts a view intent.
 */
package com.galletix.thundersales.utils

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.util.Log
import androidx.core.content.FileProvider
import java.io.File
import java.io.IOException
import okhttp3.OkHttpClient
import okhttp3.Request

object FileUtils {

    /** Downloads url into the cache folder as name; myCallback gets the file, or null when it failed. */
    fun downloadPdfToCache(ctx: Context, url: String, name: String, myCallback: (File?) -> Unit) {
        // A file of the same name is overwritten, because outputStream() truncates it.
        val file = File(ctx.cacheDir, name)
        try {
            // execute() runs on the calling thread, so this must not be called from the main
            // thread.
            OkHttpClient().newCall(Request.Builder().url(url).build()).execute().use { response ->
                if (!response.isSuccessful) throw IOException("HTTP ${response.code}")
                file.outputStream().use { response.body!!.byteStream().copyTo(it) }
            }
        } catch (e: IOException) {
            Log.e("Error", "PDF download failed: $e")
            myCallback(null)
            return
        }
        // Reached only after both streams are closed, so the file is complete when the callback
        // reads it.
        myCallback(file)
    }

    /** Opens the PDF in a viewer app through the app's FileProvider. */
    fun openPdf(ctx: Context, file: File) {
        // The authority is the package name, so the manifest's FileProvider must be declared under
        // it, or getUriForFile throws.
        val uri = FileProvider.getUriForFile(ctx, ctx.packageName, file)
        val intent = Intent(Intent.ACTION_VIEW)
        intent.setDataAndType(uri, "application/pdf")
        intent.flags = Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_ACTIVITY_NEW_TASK
        try {
            ctx.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            Log.e("Error", "No PDF viewer: ${e.message}")
        }
    }
}
