/*
 * Reads an account setting from the server and stores or clears a session expiry time in the
 * MyPref shared preferences. A positive day count sets sessionExpireTime to now plus that many
 * days in server date format. Zero or a negative count removes the key. Missing fields, an empty
 * body or a non-200 reply leave the preferences unchanged, and the latch is counted down after any
 * edit.
 */
package com.galletix.thundersales.utils

import android.content.Context
import android.util.Log
import com.galletix.thundersales.utils.extension.addDays
import com.galletix.thundersales.utils.extension.formatToServerDateTimeDefaults
import java.io.IOException
import java.util.Date
import java.util.concurrent.CountDownLatch
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import org.json.JSONException
import org.json.JSONObject

class GetAccSettingCallback(private val countDownLatch: CountDownLatch, private val manager: APIManager) : Callback {

    override fun onFailure(call: Call, e: IOException) {
        Log.i("Error","Failed to connect: $e")
        countDownLatch.countDown()
    }

    override fun onResponse(call: Call, response: Response) {
        if(response.code == 200) {
            val bodyStr = response.body?.string()
            try{
                // An empty body skips parsing and leaves the preferences as they are.
                if(bodyStr!!.count() > 0){
                    val data: JSONObject = JSONObject(bodyStr)
                    if(data.has("setting")){
                        val settingObject : JSONObject = data.getJSONObject("setting")
                        if(settingObject.has("value")){
                            // The setting value is a number of days from now until the session expires
                            val value = settingObject.optString("value","0")
                            // For example, "30" gives 30 and sets the expiry thirty days ahead,
                            // while "0" removes the stored expiry.
                            val daysInt = value.toInt()
                            if(daysInt > 0){
                                val target = addDays(Date(), daysInt).formatToServerDateTimeDefaults()
                                val ctx = manager.ctx
                                val pref = ctx.getSharedPreferences("MyPref", Context.MODE_PRIVATE)
                                val editor = pref.edit()
                                editor.putString("sessionExpireTime",target)
                                // apply updates the in-memory preferences at once and writes to
                                // disk in the background.
                                editor.apply()
                            }else{
                                val ctx = manager.ctx
                                val pref = ctx.getSharedPreferences("MyPref", Context.MODE_PRIVATE)
                                val editor = pref.edit()
                                editor.remove("sessionExpireTime")
                                editor.apply()
                            }
                        }
                    }
                }
            } catch (e: JSONException) {
                Log.e("Error",e.toString())
                countDownLatch.countDown()
                // Counted down here because the rethrow skips the final countDown.
                throw e
            }
        } else {
            response.close()
        }
        countDownLatch.countDown()
    }
}
