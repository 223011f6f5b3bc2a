/*
 * Reports the outcome of a database backup upload to the user. Every outcome dismisses the
 * progress dialog and shows a non-cancelable alert titled "Backup Database Status" with a success
 * or failure message. OkHttp calls onFailure and onResponse on its own worker thread, so all
 * dialog work is posted to the main looper through a Handler. This callback holds no latch, so
 * nothing waits on it, and completion is visible only through the alert.
 */
package com.galletix.thundersales.utils

import android.app.AlertDialog
import android.app.ProgressDialog
import android.os.Handler
import android.os.Looper
import android.util.Log
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import org.json.JSONException

class UploadDbCallback(private val progressDialog: ProgressDialog,
                       private val apiManager: APIManager,): Callback {
    override fun onFailure(call: Call, e: IOException) {
        val handler = Handler(Looper.getMainLooper())
        handler.post {
            progressDialog.dismiss()
            val alert = AlertDialog.Builder(apiManager.ctx)
            alert.setTitle("Backup Database Status").setMessage("Fail").setCancelable(false)
                .setPositiveButton("Close") { _, _ -> }
            alert.create().show()
        }
        Log.i("Error", "Failed to connect: $e")
    }

    override fun onResponse(call: Call, response: Response) {
        when (response.code) {
            200 -> {
                // The body is read here on the worker thread, before posting, because string()
                // does blocking I/O and a body can be read only once.
                val r: String? = response.body?.string()
                try {
                    val handler = Handler(Looper.getMainLooper())
                    handler.post {
                        progressDialog.dismiss()
                        val alert = AlertDialog.Builder(apiManager.ctx)
                        alert.setTitle("Backup Database Status").setMessage("Backup Successful").setCancelable(false)
                            .setPositiveButton("Close") { _, _ -> }
                        alert.create().show()
                    }
                    Log.d("Robin", r!!)
                }catch (err: JSONException){
                    Log.e("Error", err.toString())
                    throw err
                }
            }
            else -> {
                // Any code other than 200 is treated as a failed backup, including other 2xx
                // codes.
                val handler = Handler(Looper.getMainLooper())
                handler.post {
                    progressDialog.dismiss()
                    val alert = AlertDialog.Builder(apiManager.ctx)
                    alert.setTitle("Backup Database Status").setMessage("Backup Fail").setCancelable(false)
                        .setPositiveButton("Close") { _, _ -> }
                    alert.create().show()
                }
                try{
                    val r: String = response.body!!.string()
                    Log.d("Robin", r)
                }catch (err: JSONException){
                    Log.e("Error", err.toString())
                    throw err
                }
            }
        }
    }
}
