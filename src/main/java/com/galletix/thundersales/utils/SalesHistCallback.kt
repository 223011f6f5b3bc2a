/*
 * Turns an asynchronous sales history reply into a callback carrying the raw JSON text and the
 * next page link, then releases the waiting thread through the latch. A connection failure, a
 * non-200 status, or a read or parse error gives the callback two empty strings, so an empty body
 * means no data.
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

class SalesHistCallback(private val myCallback: (String, String) -> Unit, private val countDownLatch: CountDownLatch):
    Callback {

    override fun onFailure(call: Call, e: IOException) {
        Log.i("Error", "Failed to connect: $e")
        myCallback("", "")
        countDownLatch.countDown()
    }

    override fun onResponse(call: Call, response: Response) {
        // Only status 200 is parsed; any other code closes the response without reading it.
        if (response.code == 200) {
            try {
                val jsonResponse = response.body!!.string()
                val jResObj = JSONObject(jsonResponse)
                val salesHist = jResObj.getJSONObject("sales_history")

                var link = ""
                if (salesHist != null) {
                    link = salesHist.optString("next_page_url") ?: ""
                    // optString returns the text "null" for a JSON null, so that value and an
                    // empty one both mean there is no further page.
                    if (link.isEmpty() || link == "null") {
                        link = ""
                    }
                }
                myCallback(jsonResponse, link)
            } catch (e: JSONException){
                Log.e("Error", e.toString())
                myCallback("", "")
            } catch (e: IOException){
                Log.e("Error", e.toString())
                myCallback("", "")
            }
        } else {
            response.close()
            myCallback("", "")
        }
        // Counted down after every handled outcome so a thread awaiting the latch resumes.
        countDownLatch.countDown()
    }

}
