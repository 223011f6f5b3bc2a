/*
 * Handles the reply to one claim upload. On HTTP 200 it marks the claim as transmitted and stores
 * it through apiManager's database. On any other code it shows a failure toast and logs the body,
 * and a network failure also shows the toast. Each path that returns normally counts the shared
 * latch down once, so a thread waiting on the latch learns that this upload has finished.
 */
package com.galletix.thundersales.utils

import android.os.Handler
import android.os.Looper
import android.util.Log
import android.widget.Toast
import com.galletix.thundersales.models.EClaims
import java.io.IOException
import java.util.concurrent.CountDownLatch
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import org.json.JSONException

class EClaimsUploadCallback(private val countDownLatch: CountDownLatch,
                            private val apiManager:APIManager,
                            private val claim: EClaims // Claim to be updated
):Callback{
    override fun onFailure(call: Call, e: IOException) {
        // OkHttp runs callbacks off the main thread, so the toast is posted to the main looper.
        val handler = Handler(Looper.getMainLooper())
        handler.post {
            Toast.makeText(apiManager.ctx,"Failed to upload data!",Toast.LENGTH_SHORT).show()
        }
        Log.i("Error", "Failed to connect: $e");
        countDownLatch.countDown()
    }

    override fun onResponse(call: Call, response: Response) {
        when (response.code) {
            200 -> {
                val r: String? = response.body?.string()
                try {
                    // trans_status is set to 1 before the insert so the stored row carries the new
                    // status.
                    claim.trans_status = 1
                    apiManager.db.insertIntoEClaim(claim)
                    Log.d("Robin", r!!)
                }catch (err:JSONException){
                    Log.e("Error", err.toString())
                    throw err
                }
            }
            else -> {
                val handler = Handler(Looper.getMainLooper())
                handler.post {
                    Toast.makeText(apiManager.ctx,"Failed to upload data!",Toast.LENGTH_SHORT).show()
                }
                try{
                    val r: String = response.body!!.string()
                    Log.d("Robin", r)
                }catch (err:JSONException){
                    Log.e("Error", err.toString())
                    throw err
                }
            }
        }
        countDownLatch.countDown()
    }
}
