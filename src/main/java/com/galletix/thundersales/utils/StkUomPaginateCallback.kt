/*
 * Parses a Stock UOM page reply and gives the callback the JSON text, the next page link and a
 * success flag. A 200 reply that parses yields the link and true. A connection failure, another
 * status, or a read or parse error yields two empty strings and false. The latch is counted down
 * once per handled outcome.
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

// The Class to be used as listener for getting the value from Stock UOM api call
class StkUomPaginateCallback(private val myCallback: (String, String, Boolean) -> Unit, private val countDownLatch: CountDownLatch):
    Callback {

    override fun onFailure(call: Call, e: IOException) {
        Log.i("Error", "Failed to connect: $e")
        myCallback("", "", false)
        countDownLatch.countDown()
    }

    override fun onResponse(call: Call, response: Response) {
        if (response.code == 200) {
            try {
                val jsonResponse = response.body!!.string()
                val jResObj = JSONObject(jsonResponse)

                var link = ""
                // For example, a next_page_url of null reads back as the text "null" and is reset
                // to an empty link, meaning there are no more pages.
                if (jResObj.has("next_page_url")) {
                    link = jResObj.optString("next_page_url") ?: ""
                    if (link.isEmpty() || link == "null") {
                        link = ""
                    }
                }
                myCallback(jsonResponse, link, true)
            } catch (e: IOException) {
                Log.e("Error", e.toString())
                myCallback("", "", false)
            } catch (e: JSONException){
                Log.e("Error", e.toString())
                myCallback("", "", false)
                // Released here because throwing skips the countDown below, so the waiting thread
                // does not block.
                countDownLatch.countDown()
                throw e
            }
        } else {
            // Closing frees the connection, since the body of a failed status is never read.
            response.close()
            myCallback("", "", false)
        }

        countDownLatch.countDown()
    }

}
