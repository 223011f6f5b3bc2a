/*
 * Replaces the local price_encoding table with the rows from a 200 response, writing through the
 * database owned by the given APIManager, and counts down the latch when finished. Nothing is
 * returned to the caller; the table itself is the result.
 */
package com.galletix.thundersales.utils

import android.util.Log
import com.galletix.thundersales.models.PriceEncoding
import java.io.IOException
import java.util.concurrent.CountDownLatch
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class GetPriceEncryptCallback(private val countDownLatch: CountDownLatch, private val apiManager: APIManager): Callback{
    override fun onFailure(call: Call, e: IOException) {
        Log.i("Error", "Failed to connect: $e")
        countDownLatch.countDown()
    }

    override fun onResponse(call: Call, response: Response) {
        if(response.code == 200){

            var reqStr = response.body?.string()
            try{
                var res = JSONObject(reqStr!!)
                if(res.has("status")){
                    // get returns the raw value, so only a numeric status of 200 matches. A string
                    // "200" does not match and leaves the table untouched.
                    if(res.get("status") == 200){
                        if(res.has("data") ){
                            val jsonArray: JSONArray = res.getJSONArray("data")
                            // The table is cleared only when new rows arrived, so an empty array
                            // keeps the previous encodings. A parse error after the delete leaves
                            // only the rows inserted so far.
                            if(jsonArray.length() != 0){
                                apiManager.db.deleteTable("price_encoding")
                                for(i in 0 until jsonArray.length()){

                                    val pEncoding = PriceEncoding()
                                    pEncoding.id = jsonArray.getJSONObject(i).getInt("id")
                                    pEncoding.company_id = jsonArray.getJSONObject(i).getInt("company_id")
                                    pEncoding.column_encode = jsonArray.getJSONObject(i).getString("column_encode")
                                    pEncoding.price_dtl = jsonArray.getJSONObject(i).getString("price_dtl")

                                    apiManager.db.insertIntoPriceEncoding(pEncoding)
                                }
                            }
                        }
                    }
                }

            }
            catch (e: JSONException){
                Log.e("Error", "$e")
            }

        }
        response.close()
        countDownLatch.countDown()
    }

}
