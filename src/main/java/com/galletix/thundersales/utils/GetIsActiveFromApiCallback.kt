/*
 * Decides from a response body whether the user should be flagged, reports a Boolean to the
 * supplied function, and then counts down the latch. Unlike the other callbacks, it parses the
 * body whatever the status code is.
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

class GetIsActiveFromApiCallback(private val myCallback: (Boolean) -> Unit, private val countDownLatch: CountDownLatch): Callback{
    override fun onFailure(call: Call, e: IOException) {
        Log.i("Error", "Failed to connect: $e")
        myCallback(false)
        countDownLatch.countDown()
    }

    override fun onResponse(call: Call, response: Response) {
        try{
            var req_str = response.body?.string()

            if (req_str != null) {
                var user: JSONObject = JSONObject(req_str)
                // True is reported for an "Unauthenticated." message or for an explicit is_active
                // of false. A body without is_active counts as active, so an empty object {} gives
                // false.
                if(user.optString("message", "") == "Unauthenticated."){
                    myCallback(true)
                }
                else if(!user.optBoolean("is_active", true)){
                    myCallback(true)
                }
                else{
                    myCallback(false)
                }

            }
            else{
                myCallback(false)
            }

        }
        catch (e: JSONException){
            Log.e("Error", "$e")
            myCallback(false)
        }
        countDownLatch.countDown()
    }

}
