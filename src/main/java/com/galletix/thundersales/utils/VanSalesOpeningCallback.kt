/*
 * Parses a successful response into a JSONObject for myCallback, then counts down the latch once.
 * myCallback gets null instead on connection failure, a non-2xx status, a missing body or
 * malformed JSON.
 */
package com.galletix.thundersales.utils

import android.util.Log
import java.io.IOException
import java.util.concurrent.CountDownLatch
import okhttp3.Call
import okhttp3.Response
import org.json.JSONException
import org.json.JSONObject

class VanSalesOpeningCallback(
    private val myCallback: (JSONObject?) -> Unit,
    private val countDownLatch: CountDownLatch
) : okhttp3.Callback {
    override fun onFailure(call: Call, e: IOException) {
        myCallback(null)
        countDownLatch.countDown()
    }

    @Throws(IOException::class)
    override fun onResponse(call: Call, response: Response){
        // isSuccessful accepts any 2xx code, such as 204, whereas the other callbacks check for
        // 200 only.
        if(response.isSuccessful){
            var responseString = response.body?.string()

            try {
                if (responseString!= null) {
                    val jsonObj = JSONObject(responseString)
                    myCallback(jsonObj)
                } else {
                    myCallback(null)
                }
            } catch (ex: JSONException) {
                Log.e("Error", ex.toString())
                myCallback(null)
                // Needed before rethrowing, since the throw skips the final countDown.
                countDownLatch.countDown()
                throw ex
            }
        }
        else
        {
            response.close()
            myCallback(null)
        }
        countDownLatch.countDown()
    }
}
