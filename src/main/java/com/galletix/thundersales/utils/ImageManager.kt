package com.galletix.thundersales.utils

import android.content.Context
import android.graphics.Bitmap
import android.os.Environment
import android.util.Log
import com.github.gcacace.signaturepad.views.SignaturePad
import java.io.File
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import okhttp3.OkHttpClient
import okhttp3.Request

/** Saves the app's images under its external files folders; each save returns null or false when it failed. */
class ImageManager(private val ctx: Context) {

    /** The signature as a PNG in Pictures + folder; returns its file name. */
    fun saveSignature(signaturePad: SignaturePad, createdBy: String, folder: String): String? {
        val dir = File(ctx.getExternalFilesDir(Environment.DIRECTORY_PICTURES), folder)
        val name = createdBy + "_" + SimpleDateFormat("yyMMddHHmmss", Locale.ENGLISH).format(Date()) + ".png"
        return try {
            dir.mkdirs()
            File(dir, name).outputStream().use { signaturePad.signatureBitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            name
        } catch (e: IOException) {
            Log.e("Error", "Signature not saved: $e")
            null
        }
    }

    /** A copy of the picked file in Documents + folder, named after date; returns the new name. */
    fun saveEClaimsImg(path: String, date: String, folder: String): String? {
        val src = File(path)
        val name = date + "." + src.extension
        return try {
            val dir = ctx.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS + folder)!!
            dir.mkdirs()
            src.copyTo(File(dir, name), true)
            name
        } catch (e: IOException) {
            Log.e("Error", "Claim file not saved: $e")
            null
        }
    }

    /** Downloads baseURL + imgPath into Pictures/Stock/imgPath, where the PDF pages read it. */
    fun savePdfImg(baseURL: String, imgPath: String): Boolean {
        val file = File(ctx.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "Stock/$imgPath")
        return try {
            OkHttpClient().newCall(Request.Builder().url(baseURL + imgPath).build()).execute().use { response ->
                if (!response.isSuccessful) return false
                file.parentFile?.mkdirs()
                file.outputStream().use { response.body!!.byteStream().copyTo(it) }
            }
            true
        } catch (e: IOException) {
            Log.e("Error", "Image not saved: $e")
            false
        }
    }
}
