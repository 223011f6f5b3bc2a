/*
 * Delivers one page of a paginated stock request. On success the callback receives the JSON text,
 * the next page link and true. On a connection failure, another status, or a read or parse error
 * it receives two empty strings and false. The latch is counted down once per handled outcome, so
 * a thread waiting on it resumes after each reply.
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

class StkPaginateCallback(private val myCallback: (String, String, Boolean) -> Unit, private val countDownLatch: CountDownLatch):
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
                // A missing next_page_url key, an empty value or a JSON null all leave the link
                // empty, which marks the last page.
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
                // The latch is released before rethrowing, since the throw skips the final
                // countDown.
                countDownLatch.countDown()
                throw e
            }
        } else {
            response.close()
            myCallback("", "", false)
        }
        countDownLatch.countDown()
    }

}
