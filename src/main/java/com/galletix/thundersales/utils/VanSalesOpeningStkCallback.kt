/*
 * Replaces the locally stored stock location balances with the list the server returns. It acts
 * only on HTTP 200 with a JSON status of 200 and a data array. Each array element becomes a
 * StockLocationQty, then the stock_location_qty table is cleared and refilled, and isSuccess is
 * set to true. The finally block counts the latch down on every path, including a rethrown
 * JSONException.
 */
package com.galletix.thundersales.utils

import android.util.Log
import com.galletix.thundersales.models.StockLocationQty
import java.io.IOException
import java.util.ArrayList
import java.util.concurrent.CountDownLatch
import kotlin.jvm.internal.Ref
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import org.json.JSONException
import org.json.JSONObject

class VanSalesOpeningStkCallback(private val countDownLatch: CountDownLatch,
                                 private val apiManager: APIManager,
                                 private val isSuccess: Ref.BooleanRef
): Callback {
    override fun onFailure(call: Call, e: IOException) {
        Log.i(
            "Error",
            "Failed to connect: $e"
        );
        countDownLatch.countDown()
    }

    override fun onResponse(call: Call, response: Response) {
        try {
        if (response.code == 200) {
            val r = response.body?.string()
            try {
                val jsonObj: JSONObject = JSONObject(r!!)
                if (jsonObj.has("status") && jsonObj.get("status") == 200 && jsonObj.has("data")) {
                    val data = jsonObj.getJSONArray("data")
                    try {
                        val stockLocationQties = ArrayList<StockLocationQty>()
                        // An empty data array leaves the table untouched and isSuccess false, so
                        // an empty reply never wipes the stored quantities.
                        if (data.length() > 0) {
                            for (i in 0..data.length()-1) {
                                val qty = StockLocationQty()
                                qty.stock_code = data.getJSONObject(i).optString("stock_code")
                                qty.company_id = data.getJSONObject(i).optInt("company_id")
                                qty.uom = data.getJSONObject(i).optString("uom")
                                // location and bal_qty use getString, so a missing field throws a
                                // JSONException and aborts before the table is deleted. The other
                                // fields fall back to defaults through optString and optInt.
                                // bal_qty is parsed from text, so "12.5" becomes 12.5.
                                qty.location = data.getJSONObject(i).getString("location")
                                qty.bal_qty = data.getJSONObject(i).getString("bal_qty").toDouble()
                                stockLocationQties.add(qty)
                            }
                            apiManager.db.deleteTable("stock_location_qty")
                            apiManager.db.insertIntoStockLocationQty(stockLocationQties)
                            isSuccess.element = true
                        }
                    }catch (err:JSONException){
                        Log.e("Error", err.toString())
                        throw err
                    }
                }
            } catch (err:JSONException){
                Log.e("Error", err.toString())
                throw err
            }
        } else {
            response.close()
        }
        } finally {
        countDownLatch.countDown()
        }
    }
}
