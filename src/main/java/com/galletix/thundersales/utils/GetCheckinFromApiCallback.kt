/*
 * Parses an HTTP response body of check-in records into CheckIn objects and hands the list, or
 * null on any failure, to the supplied function. OkHttp delivers the result to onResponse or
 * onFailure. Each path that finishes normally ends by counting down the shared CountDownLatch, so
 * a caller blocked in await resumes only after the result function has run.
 */
package com.galletix.thundersales.utils

import android.util.Log
import com.galletix.thundersales.models.CheckIn
import java.io.IOException
import java.util.concurrent.CountDownLatch
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class GetCheckinFromApiCallback(private val myCallback: (ArrayList<CheckIn>?) -> Unit, private val countDownLatch: CountDownLatch): Callback{
    /**
     * Accumulates parsed records and is never cleared, so a second call on the same instance would
     * keep the first call's entries ahead of the new ones.
     */
    var locationList = ArrayList<CheckIn>()


    override fun onFailure(call: Call, e: IOException) {
        Log.i("Error", "Failed to connect: $e")
        // Null reports the transport failure. The latch is released after the function runs, so
        // the waiting thread sees whatever the function stored.
        myCallback(null)
        countDownLatch.countDown()
    }

    override fun onResponse(call: Call, response: Response) {
        if(response.code == 200){
            var str_response = response.body?.string()
            var resStr = str_response

            if (resStr != null) {
                // Malformed JSON becomes an empty object, which has no "data" key, so the code
                // falls through to the null result below.
                var res = try { JSONObject(resStr) } catch (ex: JSONException) { JSONObject() }
                if(res.optJSONArray("data") != null){
                    val jsonArray: JSONArray = res.getJSONArray("data")
                    // Every field is read with a strict getter, so one missing or mistyped key in
                    // any element aborts the loop. The partly filled list is then dropped and null
                    // is passed instead.
                    try {
                        for(i in 0 until jsonArray.length()){
                            val location = CheckIn()
                            location.coordinate_x = jsonArray.getJSONObject(i).getDouble("coordinate_x")
                            location.coordinate_y = jsonArray.getJSONObject(i).getDouble("coordinate_y")
                            location.checkin_address = jsonArray.getJSONObject(i).getString("checkin_address")
                            location.agent = jsonArray.getJSONObject(i).getString("agent")
                            location.company_id = jsonArray.getJSONObject(i).getInt("company_id")
                            location.cust_code = jsonArray.getJSONObject(i).getString("cust_code")
                            location.image = jsonArray.getJSONObject(i).getString("image")
                            location.remark1 = jsonArray.getJSONObject(i).getString("remark1")
                            location.remark2 = jsonArray.getJSONObject(i).getString("remark2")
                            location.remark3 = jsonArray.getJSONObject(i).getString("remark3")
                            location.cust_name = jsonArray.getJSONObject(i).getString("cust_name")
                            location.trans_no = jsonArray.getJSONObject(i).getString("trans_no")
                            location.checkin_date = jsonArray.getJSONObject(i).getString("checkin_date")
                            location.memo = jsonArray.getJSONObject(i).getString("memo")

                            locationList.add(location)
                        }

                        // The list is delivered only after every element parses. An empty "data"
                        // array yields an empty list, not null.
                        myCallback(locationList)
                    }
                    catch (ex: JSONException){
                        Log.e("Error", "$ex")
                        myCallback(null)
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
