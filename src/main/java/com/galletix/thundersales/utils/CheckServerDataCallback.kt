/*
 * Handles the reply to an order-status check, either updating a local transaction row or passing
 * the server's transaction id back through myCallback. Each handled path calls myCallback with a
 * map or null, a handler code and a success flag, then counts the latch down, so a thread waiting
 * on the latch resumes only after the result is delivered. Handler 1 means a server transaction id
 * is attached. Handler 0 covers both the local status update and failures.
 */
package com.galletix.thundersales.utils

import android.content.ContentValues
import android.util.Log
import java.io.IOException
import java.util.concurrent.CountDownLatch
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import org.json.JSONException
import org.json.JSONObject

class CheckServerDataCallback(private val myCallback: (responses:HashMap<String,Any>?, handler: Int, status: Boolean) -> Unit, private val countDownLatch: CountDownLatch, private val transType: Int, private val manager: APIManager, private val tId: Long) : Callback {
    override fun onFailure(call: Call, e: IOException) {
        myCallback(null,0,false)
        Log.i("Error","Failed to connect: $e")
        countDownLatch.countDown()
    }
    override fun onResponse(call: Call, response: Response) {
        if(response.code == 200) {
            try{
                val bodyStr = response.body?.string()
                val jsonObj = JSONObject(bodyStr)
                if(jsonObj.has("status") && jsonObj.has("order_status")){
                    val code = jsonObj.get("status") ?: 0
                    val orderStatus = jsonObj.get("order_status") ?: 0
                    // Only an integer 200 matches, because get returns the parsed JSON value and a
                    // quoted "200" is a String that fails the equality.
                    if(code == 200){
                        // order_status 0 marks the local row tId with trans_status_id 1. transType
                        // 6 selects temp_payment, and every other value selects temp_trans.
                        if(orderStatus == 0){
                            if(transType == 6){
                                val cv = ContentValues()
                                cv.put("trans_status_id",1)
                                manager.db.updateTableRow("temp_payment", cv, "id = ?", tId.toString())
                            }else{
                                val cv = ContentValues()
                                cv.put("trans_status_id",1)
                                manager.db.updateTableRow("temp_trans", cv, "id = ?", tId.toString())
                            }
                            myCallback(null, 0, true)
                        }else if(orderStatus == 1){
                            // trans_id may arrive as a string or a number, so "57" and 57 both
                            // give 57L. Only a positive id is reported, with handler 1.
                            var orderId: Long = 0
                            if(jsonObj.get("trans_id") is String){
                                orderId = ((jsonObj.get("trans_id") ?: "0") as String).toLong()
                            }else{
                                orderId = ((jsonObj.get("trans_id") ?: 0) as Number).toLong()
                            }
                            val responses = hashMapOf<String, Any>()
                            responses["transID"] = orderId
                            responses["jsonResult"] = jsonObj
                            if(orderId > 0){
                                myCallback(responses, 1, true)
                            }else{
                                myCallback(null, 0,false)
                            }

                        }else {
                            myCallback(null, 0,false)
                        }

                    }else {
                        myCallback(null, 0,false)
                    }
                }else {
                    myCallback(null, 0,false)
                }
            } catch (e: JSONException) {
                myCallback(null, 0,false)
                Log.e("Error",e.toString())
                // The latch is counted here because the rethrow skips the final countDown.
                countDownLatch.countDown()
                throw e
            }
        }else{
            // The body was never read, so it is closed here to release the connection.
            response.close()
            myCallback(null, 0,false)
        }
        countDownLatch.countDown()
    }
}
