/*
 * Handles the reply to one photo upload and tallies successes in imgCount, a counter passed in by
 * reference. A photo counts only when the HTTP code is 200 and the JSON body has a status of 200.
 * Connection failures and other codes show a toast on the main thread instead. Each call counts
 * the latch down exactly once, whichever path it takes.
 */
package com.galletix.thundersales.utils

import android.os.Handler
import android.os.Looper
import android.util.Log
import android.widget.Toast
import java.io.IOException
import java.util.concurrent.CountDownLatch
import kotlin.jvm.internal.Ref
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import org.json.JSONException
import org.json.JSONObject

class UploadImageCallback(private val countDownLatch: CountDownLatch,
                          private val apiManager: APIManager,
                          private val imgCount: Ref.IntRef):Callback{
    override fun onFailure(call: Call, e: IOException) {
        val handler = Handler(Looper.getMainLooper())
        handler.post {
            Toast.makeText(apiManager.ctx,"Failed to upload photo!",Toast.LENGTH_SHORT).show()
        }
        Log.i("Error", "Failed to connect: $e");
        countDownLatch.countDown()
    }

    override fun onResponse(call: Call, response: Response) {
        when (response.code) {
            200 -> {
                try {
                    val r: String = response.body!!.string()
                    val jsonObj: JSONObject = JSONObject(r)
                    // get returns the parsed value, so this matches an integer 200 but not the
                    // string "200". Only a body with status 200 under HTTP 200 increments the
                    // count.
                    if (jsonObj.has("status") && jsonObj.get("status") == 200) {
                        imgCount.element++;
                    }
                    Log.d("Robin", r)
                }catch (err:IOException){
                    Log.e("Error", err.toString())
                }catch (err:JSONException){
                    Log.e("Error", err.toString())
                    // The rethrow skips the countDown at the end, so the latch is counted down
                    // here first.
                    countDownLatch.countDown()
                    throw err
                }
            }
            else -> {
                val handler = Handler(Looper.getMainLooper())
                handler.post {
                    Toast.makeText(apiManager.ctx,"Failed to upload photo!",Toast.LENGTH_SHORT).show()
                }
                try{
                    val r: String = response.body!!.string()
                    Log.d("Robin", r)
                }catch (err:IOException){
                    Log.e("Error", err.toString())
                }catch (err:JSONException){
                    Log.e("Error", err.toString())
                    throw err
                }
            }
        }
        countDownLatch.countDown()
    }
}
