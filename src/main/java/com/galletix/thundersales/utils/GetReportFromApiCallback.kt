/*
 * Passes a successful response body to APIManager.insertReportFromAPI, logs any JSONException it
 * throws, and then counts down the shared latch.
 */
package com.galletix.thundersales.utils

import android.util.Log
import java.io.IOException
import java.util.concurrent.CountDownLatch
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import org.json.JSONException

class GetReportFromApiCallback(private val countDownLatch: CountDownLatch, private val apiManager: APIManager): Callback{
    override fun onFailure(call: Call, e: IOException) {
        Log.i("Error", "Failed to connect: $e")
        countDownLatch.countDown()
    }

    override fun onResponse(call: Call, response: Response) {
        if(response.code == 200){

            var reqStr = response.body?.string()
            try{
                apiManager.insertReportFromAPI(reqStr!!)
            }
            catch (e: JSONException){
                Log.e("Error", "$e")
            }

        }
        else response.close()
        // Counting down after the insert call means a thread blocked in await resumes only once
        // the report data has been handled or the error logged.
        countDownLatch.countDown()
    }

}
