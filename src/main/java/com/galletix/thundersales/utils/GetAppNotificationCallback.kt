/*
 * Fetches app notifications and inserts each one through manager.db.insertIntoNotification. A 200
 * reply whose "status" is 200 and which holds a "data" array is walked element by element. Each
 * element builds an AppNotification from id, title, description, type and created_at. Other
 * replies store nothing, and the latch is counted down after the inserts.
 */
package com.galletix.thundersales.utils

import android.util.Log
import com.galletix.thundersales.models.AppNotification
import java.io.IOException
import java.util.concurrent.CountDownLatch
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import org.json.JSONException
import org.json.JSONObject

class GetAppNotificationCallback(private val countDownLatch: CountDownLatch, private val manager: APIManager) : Callback {

    override fun onFailure(call: Call, e: IOException) {
        Log.i("Error","Failed to connect: $e")
        countDownLatch.countDown()
    }

    override fun onResponse(call: Call, response: Response) {
        if(response.code == 200) {
            val bodyStr = response.body?.string()
            try {
                val data: JSONObject = JSONObject(bodyStr!!)
                // Only an integer status of 200 matches, since get returns the parsed JSON value
                // and a quoted "200" is a String.
                if(data.has("status") && data.get("status") == 200) {
                    if(data.has("data")){
                        val dataArray = data.getJSONArray("data")

                        if(dataArray.length() > 0){
                            for (i in 0 until dataArray.length()){
                                val curAppNotif = AppNotification().apply {
                                    // A missing or mistyped field throws JSONException and stops
                                    // the loop. Notifications inserted before that element stay in
                                    // the database.
                                    id = dataArray.getJSONObject(i).getInt("id")
                                    title = dataArray.getJSONObject(i).getString("title")
                                    description = dataArray.getJSONObject(i).getString("description")
                                    type = dataArray.getJSONObject(i).getInt("type")
                                    created_at = dataArray.getJSONObject(i).getString("created_at")
                                }

                                manager.db.insertIntoNotification(curAppNotif)
                            }
                        }
                    }
                }
            } catch (e: JSONException) {
                Log.e("Error",e.toString())
                countDownLatch.countDown()
                // Counted here because the rethrow skips the final countDown.
                throw e
            }
        } else {
            response.close()
        }
        countDownLatch.countDown()
    }
}
