/*
 * Hands a successful response body to APIManager.insertUserInfoFromAPI and counts down a
 * CountDownLatch once per call. No result is passed back to the caller, so failures show only in
 * the log.
 */
package com.galletix.thundersales.utils

import android.util.Log
import java.io.IOException
import java.util.concurrent.CountDownLatch
import okhttp3.Call
import okhttp3.Response
import org.json.JSONException

class UserInfoCallback(
    private val countDownLatch: CountDownLatch,
    private val apiManager: APIManager
) : okhttp3.Callback {
    override fun onFailure(call: Call, e: IOException) {
        Log.i("Error", "Failed to connect: $e")

        countDownLatch.countDown()
    }

    @Throws(IOException::class)
    override fun onResponse(call: Call, response: Response){
        if(response.code == 200){
            var responseString = response.body?.string()

            try {
                apiManager.insertUserInfoFromAPI(responseString!!)
            } catch (ex: JSONException) {
                Log.e("Error", ex.toString())
                // Counted here because the rethrow skips the countDown at the end of onResponse.
                countDownLatch.countDown()
                throw ex
            }
        } else {
            response.close()
        }
        countDownLatch.countDown()
    }
}
