/*
 * Turns an OkHttp reply into one call of myCallback. That call gets the parsed JSON object, or
 * null when the connection fails, the body is missing or the body is not valid JSON. The latch is
 * counted down on every path, after myCallback when it runs, so a waiter sees the callback's
 * effects.
 */
package com.galletix.thundersales.utils

import android.util.Log
import java.io.IOException
import java.util.concurrent.CountDownLatch
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import org.json.JSONException
import org.json.JSONObject

class PostClosingDataCallback(
    private val myCallback: (data: JSONObject?) -> Unit,
    private val countDownLatch: CountDownLatch
): Callback {
    override fun onFailure(call: Call, e: IOException) {
        myCallback(null)
        countDownLatch.countDown()
    }

    override fun onResponse(call: Call, response: Response) {
        // A non-success reply skips myCallback entirely; the response is closed and the latch counted down.
        if (response.isSuccessful) {
            try {
                val jsonObject = response.body?.string()?.let { JSONObject(it) }
                if(jsonObject != null){
                    myCallback(jsonObject)
                }else{
                    myCallback(null)
                }
            } catch (err: JSONException) {
                Log.e("Error", err.toString())
                myCallback(null)
            }
        }
        response.close()
        countDownLatch.countDown()
    }
}
