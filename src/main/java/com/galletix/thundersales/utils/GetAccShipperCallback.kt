/*
 * Passes a successful response body to the manager's insertAccShipperFromAPI, then counts the
 * latch down. The latch is also counted down when the connection fails.
 */
package com.galletix.thundersales.utils

import android.util.Log
import java.io.IOException
import java.util.concurrent.CountDownLatch
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import org.json.JSONException

class GetAccShipperCallback(private val countDownLatch: CountDownLatch, private val manager: APIManager) : Callback {

    override fun onFailure(call: Call, e: IOException) {
        Log.i("Error","Failed to connect: $e")
        countDownLatch.countDown()
    }

    override fun onResponse(call: Call, response: Response) {
        if(response.code == 200) {
            val bodyStr = response.body?.string()
            try{
                // A JSONException from the insert is logged and rethrown after the latch is
                // counted, since the rethrow skips the final countDown.
                manager.insertAccShipperFromAPI(bodyStr!!)
            } catch (e: JSONException) {
                Log.e("Error",e.toString())
                countDownLatch.countDown()
                throw e
            }
        } else {
            // Non-200 replies are closed unread and nothing is stored.
            response.close()
        }
        countDownLatch.countDown()
    }
}
