/*
 * Turns an HTTP response holding a "header" array and an "agents" array into lists of Trans and
 * SummaryReport rows, hands them to myCallback, then releases a CountDownLatch so a waiting thread
 * can continue. OkHttp calls either onFailure or onResponse. Each handled path of both calls
 * myCallback once and then counts the latch down once, so the waiter can read the lists after
 * await returns. The two lists are fields filled in place, so failed, non-200 or partly parsed
 * responses still reach myCallback with whatever rows were added, possibly none.
 */
package com.galletix.thundersales.utils

import android.util.Log
import com.galletix.thundersales.models.SummaryReport
import com.galletix.thundersales.models.Trans
import com.galletix.thundersales.utils.extension.clearNull
import java.io.IOException
import java.util.concurrent.CountDownLatch
import okhttp3.Call
import okhttp3.Response
import org.json.JSONException
import org.json.JSONObject

class SummaryHeaderCallback(
    private val myCallback: (ArrayList<Trans>, ArrayList<SummaryReport>) -> Unit,
    private val countDownLatch: CountDownLatch
) : okhttp3.Callback {
    /**
     * Filled by onResponse and never cleared, so a second response on the same instance appends to
     * the rows of the first.
     */
    var tempArr = ArrayList<Trans>()
    var tempAgentArr = ArrayList<SummaryReport>()
    /**
     * A connection failure sends the lists unchanged, usually empty, so the caller gets the same
     * callback shape as on success.
     */
    override fun onFailure(call: Call, e: IOException) {
        Log.i("Error", "Failed to connect: $e")
        myCallback(tempArr, tempAgentArr)
        // Counted down after myCallback returns, so a thread blocked in await resumes only once
        // the lists have been delivered.
        countDownLatch.countDown()
    }

    @Throws(IOException::class)
    override fun onResponse(call: Call, response: Response){
        if(response.code == 200){
            try {
                var responseString = response.body?.string()
                val responseObj = JSONObject(responseString)
                // Both arrays are fetched before any row is built. If "agents" is missing,
                // getJSONArray throws JSONException here and myCallback gets two empty lists.
                val jsonArray = responseObj.getJSONArray("header")
                val jsonAgent = responseObj.getJSONArray("agents")

                for (i in 0 until jsonArray.length()) {

                    val trans = Trans()
                    // Each opt call falls back to its default when the key is absent. A header
                    // object holding only {"trans_no":"A1"} still yields a Trans with company_id 0
                    // and total_amt 0.0, and the default "" is passed to clearNull for every
                    // string field.
                    trans.company_id = jsonArray.getJSONObject(i).optInt("company_id", 0)
                    val custCode = jsonArray.getJSONObject(i).optString("cust_code", "")
                    trans.cust_code = clearNull(custCode)
                    val custName = jsonArray.getJSONObject(i).optString("cust_name", "")
                    trans.cust_name = clearNull(custName)
                    val custName2 = jsonArray.getJSONObject(i).optString("cust_name2", "")
                    trans.cust_name2 = clearNull(custName2)
                    trans.total_amt = jsonArray.getJSONObject(i).optDouble("total_amt", 0.0)
                    val area = jsonArray.getJSONObject(i).optString("area", "")
                    trans.area = clearNull(area)
                    val transNo = jsonArray.getJSONObject(i).optString("trans_no", "")
                    trans.trans_no = clearNull(transNo)
                    trans.trans_type = jsonArray.getJSONObject(i).optInt("trans_type", 0)
                    trans.is_cancelled = jsonArray.getJSONObject(i).optInt("is_cancelled", 0)
                    val createdAt = jsonArray.getJSONObject(i).optString("created_at", "")
                    trans.created_at = clearNull(createdAt)
                    val sentAt = jsonArray.getJSONObject(i).optString("sent_at", "")
                    trans.sent_at = clearNull(sentAt)
                    val appVersion = jsonArray.getJSONObject(i).optString("app_version", "")
                    trans.app_version = clearNull(appVersion)
                    val address1 = jsonArray.getJSONObject(i).optString("address1", "")
                    trans.address1 = clearNull(address1)
                    val address2 = jsonArray.getJSONObject(i).optString("address2", "")
                    trans.address2 = clearNull(address2)
                    val address3 = jsonArray.getJSONObject(i).optString("address3", "")
                    trans.address3 = clearNull(address3)
                    val address4 = jsonArray.getJSONObject(i).optString("address4", "")
                    trans.address4 = clearNull(address4)
                    val dAddress1 = jsonArray.getJSONObject(i).optString("d_address1", "")
                    trans.d_address1 = clearNull(dAddress1)
                    val dAddress2 = jsonArray.getJSONObject(i).optString("d_address2", "")
                    trans.d_address2 = clearNull(dAddress2)
                    val dAddress3 = jsonArray.getJSONObject(i).optString("d_address3", "")
                    trans.d_address3 = clearNull(dAddress3)
                    val dAddress4 = jsonArray.getJSONObject(i).optString("d_address4", "")
                    trans.d_address4 = clearNull(dAddress4)
                    val agent = jsonArray.getJSONObject(i).optString("agent", "")
                    trans.agent = clearNull(agent)
                    val term = jsonArray.getJSONObject(i).optString("term", "")
                    trans.term = clearNull(term)
                    trans.bef_tax_amt = jsonArray.getJSONObject(i).optDouble("bef_tax_amt", 0.0)
                    trans.five_cent_adj = jsonArray.getJSONObject(i).optDouble("five_cent_adj", 0.0)
                    trans.tax_amt = jsonArray.getJSONObject(i).optDouble("tax_amt", 0.0)
                    val remark1 = jsonArray.getJSONObject(i).optString("remark1", "")
                    trans.remark1 = clearNull(remark1)
                    val transStatus = jsonArray.getJSONObject(i).optString("trans_status", "")
                    // "Imported" maps to status 4, anything else to status 3
                    if (clearNull(transStatus) == "Imported")
                    {
                        trans.trans_status_id = 4
                    }
                    else
                    {
                        trans.trans_status_id = 3
                    }
                    // Rows are appended one at a time. If the element at index 3 is not a JSON
                    // object, getJSONObject throws there, and rows 0 to 2 stay in tempArr for the
                    // catch block to deliver.
                    tempArr.add(trans)
                }

                for (i in 0 until jsonAgent.length()) {

                    val saveData = SummaryReport()

                    var code = jsonAgent.getJSONObject(i).optString("code", "")
                    // Only code and company_id are read from each agent entry. Every other
                    // SummaryReport field keeps whatever SummaryReport() set.
                    saveData.agent = clearNull(code)
                    saveData.company_id = jsonAgent.getJSONObject(i).optInt("company_id", 0)
                    tempAgentArr.add(saveData)
                }

                // On the success path, both lists are complete here, before the shared countDown
                // below.
                myCallback(tempArr, tempAgentArr)
            } catch (ex: IOException) {
                Log.e("Error", ex.toString())
                myCallback(tempArr, tempAgentArr)
            } catch (ex: JSONException) {
                // On malformed JSON, myCallback still gets the rows added before the error, and
                // the latch is still counted down below.
                Log.e("Error", ex.toString())
                myCallback(tempArr, tempAgentArr)
            }
        }
        else
        {
            // The body is never read on this path, so closing the response is what releases its
            // connection; myCallback still gets the lists unchanged.
            response.close()
            myCallback(tempArr, tempAgentArr)
        }
        // Every handled branch reaches this line, so the latch drops by exactly one per response.
        // A latch created with count N is released only after N such callbacks have finished.
        countDownLatch.countDown()
    }
}
