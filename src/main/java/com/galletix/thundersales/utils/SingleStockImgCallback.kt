/*
 * Passes the raw body of a successful single stock image request to the callback as a string. A
 * connection failure, a non-200 status or a read error passes an empty string instead, and the
 * latch is counted down once for each handled reply.
 */
package com.galletix.thundersales.utils

import android.util.Log
import java.io.IOException
import java.util.concurrent.CountDownLatch
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import org.json.JSONException

class SingleStockImgCallback(private val myCallback: (String) -> Unit, private val countDownLatch: CountDownLatch):
    Callback {

    override fun onFailure(call: Call, e: IOException) {
        Log.e("Error", "Failed to connect: $e")
        myCallback("")
        countDownLatch.countDown()
    }

    override fun onResponse(call: Call, response: Response) {
        if (response.code == 200) {
            try {
                val jsonResponse = response.body?.string()
                // A missing body is passed on as an empty string, the same as a failure.
                myCallback(jsonResponse ?: "")
            } catch (e: JSONException) {
                Log.e("Error", e.toString())
                myCallback("")
                // Counted down here because the rethrow skips the countDown at the end of the
                // method.
                countDownLatch.countDown()
                throw e
            } catch (e: IOException) {
                Log.e("Error", e.toString())
                myCallback("")
            }
        } else {
            response.close()
            myCallback("")
        }

        countDownLatch.countDown()
    }

}
