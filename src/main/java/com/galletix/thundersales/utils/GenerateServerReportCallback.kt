/*
 * Turns the reply to a report request into a URL string for myCallback, which receives the URL and
 * true only when a 200 response carries a non-empty "url" field. Other replies, connection
 * failures and malformed JSON report null and false, and the latch is counted down after the
 * callback.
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

class GenerateServerReportCallback(private val myCallback: (responses:String?, status: Boolean) -> Unit, private val countDownLatch: CountDownLatch) : Callback {
    override fun onFailure(call: Call, e: IOException) {
        myCallback(null,false)
        Log.i("Error","Failed to connect: $e")
        countDownLatch.countDown()
    }
    override fun onResponse(call: Call, response: Response) {
        if(response.code == 200) {
            try{
                val bodyStr = response.body?.string()
                val jsonObj = JSONObject(bodyStr!!)
                if(jsonObj.has("url")){

                    val url = jsonObj.get("url") as String

                    // An empty "url" string is reported as a failure, the same as a missing field.
                    if(url.count() > 0){
                        myCallback(url, true)
                    }else{
                        myCallback(null, false)
                    }

                }else {

                    myCallback(null, false)
                }
            } catch (e: JSONException) {

                myCallback(null, false)
                Log.e("Error",e.toString())
                // Counted here because the rethrow skips the final countDown.
                countDownLatch.countDown()
                throw e
            }
        }else{
            response.close()
            myCallback(null, false)
        }
        countDownLatch.countDown()
    }
}
