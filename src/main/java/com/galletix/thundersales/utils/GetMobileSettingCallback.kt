/*
 * Parses a 200 response body as a top-level JSON array and passes it, or null, to the supplied
 * function before counting down the shared latch.
 */
package com.galletix.thundersales.utils

import android.util.Log
import java.io.IOException
import java.util.concurrent.CountDownLatch
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import org.json.JSONArray
import org.json.JSONException

class GetMobileSettingCallback(private val myCallback: (JSONArray?) -> Unit, private val countDownLatch: CountDownLatch): Callback{

    override fun onFailure(call: Call, e: IOException) {
        Log.i("Error", "Failed to connect: $e")
        myCallback(null)
        countDownLatch.countDown()
    }

    override fun onResponse(call: Call, response: Response) {
        if(response.code == 200){

            try{
                var str_response = response.body?.string()
                if (str_response != null) {
                    // The body must be an array at the top level. An object such as {"data":[]}
                    // throws here and goes to the catch below.
                    var jsonArray: JSONArray = JSONArray(str_response)
                    myCallback(jsonArray)
                }
                else{
                    myCallback(null)
                }
            }
            catch (e: JSONException){
                Log.e("Error", "$e")
                myCallback(null)
                countDownLatch.countDown()
                throw e
            }

        }
        else{
            // Non-200 responses are closed without being read and are reported as null.
            response.close()
            myCallback(null)
        }
        countDownLatch.countDown()
    }

}
