/*
 * Extracts the "data" array nested under "transaction" from a 200 response and passes it, possibly
 * null, to the supplied function. The latch is counted down at the end, so a waiting caller can
 * read what the function stored.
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
import org.json.JSONObject

class GetOrderStatusFromApiCallback(private val myCallback: (JSONArray?) -> Unit, private val countDownLatch: CountDownLatch): Callback{

    override fun onFailure(call: Call, e: IOException) {
        Log.i("Error", "Failed to connect: $e")
        myCallback(null)
        countDownLatch.countDown()
    }

    override fun onResponse(call: Call, response: Response) {
        if(response.code == 200){
            var str_response = response.body?.string()
            var resStr = str_response

            if (resStr != null) {
                // A body that is not a JSON object is logged and replaced with an empty one, which
                // lacks "transaction" and so leads to null.
                var res = try { JSONObject(resStr) } catch (e: JSONException) { Log.e("Error", "$e"); JSONObject() }
                // Without "transaction" the result is null. With it but without "data",
                // the result is null as well.
                if(res.has("transaction")){
                    // If "transaction" exists but is not an object, for example a string, the
                    // optional getters return null and null is passed on.
                    var jsonTran: JSONObject? = res.optJSONObject("transaction")
                    var jsonArray: JSONArray? = jsonTran?.optJSONArray("data")
                    try {
                        myCallback(jsonArray)
                    }
                    catch (e: JSONException){
                        Log.e("Error", "$e")
                        throw e
                    }
                }
                else{
                    myCallback(null)
                }
            }
            else{
                myCallback(null)
            }
        } else {
            response.close()
        }
        countDownLatch.countDown()
    }

}
