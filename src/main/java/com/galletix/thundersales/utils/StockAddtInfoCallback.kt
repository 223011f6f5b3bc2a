/*
 * Passes the body of a successful stock additional info reply to APIManager, which inserts it. The
 * latch is counted down after each handled reply or connection failure, and no data is returned to
 * the caller.
 */
package com.galletix.thundersales.utils

import android.util.Log
import java.io.IOException
import java.util.concurrent.CountDownLatch
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import org.json.JSONException

class StockAddtInfoCallback(private val countDownLatch: CountDownLatch, private val apiManager: APIManager):
    Callback {

    override fun onFailure(call: Call, e: IOException) {
        Log.i("Error", "Failed to connect: $e")
        countDownLatch.countDown()
    }

    override fun onResponse(call: Call, response: Response) {
        if (response.code == 200) {
            val jsonResponse = response.body?.string()
            try {
               apiManager.insertStockAddtInfoFromAPI(jsonResponse!!)
            } catch (e: JSONException){
                Log.e("Error", e.toString())
                // The latch is released before rethrowing because the throw skips the countDown at
                // the end.
                countDownLatch.countDown()
                throw e
            }
        }
        // Closed for every status, including after the 200 body was read.
        response.close()
        countDownLatch.countDown()
    }

}
