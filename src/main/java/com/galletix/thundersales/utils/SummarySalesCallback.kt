/*
 * Parses a sales summary response into SummaryReport rows plus parallel lists of user ids and
 * emails, and passes all three to myCallback before counting down the shared CountDownLatch. Rows
 * come from six arrays inside "summary", keyed "1" to "6", and are flattened in that key order;
 * the users block is optional. Failure, non-200 and malformed-JSON paths still call myCallback
 * once with whatever was collected, then count down once.
 */
package com.galletix.thundersales.utils

import android.util.Log
import com.galletix.thundersales.models.SummaryReport
import com.galletix.thundersales.utils.extension.clearNull
import java.io.IOException
import java.util.concurrent.CountDownLatch
import okhttp3.Call
import okhttp3.Response
import org.json.JSONException
import org.json.JSONObject

class SummarySalesCallback(
    private val myCallback: (ArrayList<SummaryReport>, ArrayList<String>, ArrayList<String>) -> Unit,
    private val countDownLatch: CountDownLatch
) : okhttp3.Callback {
    var tempArr = ArrayList<SummaryReport>()
    var idList: ArrayList<String> = arrayListOf()
    var emailList: ArrayList<String> = arrayListOf()
    override fun onFailure(call: Call, e: IOException) {
        Log.i("Error", "Failed to connect: $e")
        myCallback(tempArr,idList,emailList)
        countDownLatch.countDown()
    }

    @Throws(IOException::class)
    override fun onResponse(call: Call, response: Response){
        if(response.code == 200){
            var responseString = response.body?.string()

            try {
                val responseObj = JSONObject(responseString)

                val mainObj = responseObj.getJSONObject("summary")

                // All six keys are required. If "4" is absent, getJSONArray throws before the
                // loop, so no rows are added and myCallback receives an empty tempArr.
                val ja1 = mainObj.getJSONArray("1")
                val ja2 = mainObj.getJSONArray("2")
                val ja3 = mainObj.getJSONArray("3")
                val ja4 = mainObj.getJSONArray("4")
                val ja5 = mainObj.getJSONArray("5")
                val ja6 = mainObj.getJSONArray("6")

                val totalArr = arrayOf(ja1,ja2,ja3,ja4,ja5,ja6)

                for(arr in totalArr){
                    for (i in 0 until arr.length()) {
                        val saveData = SummaryReport()
                        val email = arr.getJSONObject(i).optString("email", "")
                        saveData.email = clearNull(email)
                        val agent = arr.getJSONObject(i).optString("agent", "")
                        saveData.agent = clearNull(agent)
                        saveData.company_id = arr.getJSONObject(i).optInt("company_id", 0)
                        // total is kept as a string and is not parsed as a number; a missing total
                        // passes "" to clearNull.
                        val total = arr.getJSONObject(i).optString("total", "")
                        saveData.total = clearNull(total)
                        saveData.trans_type = arr.getJSONObject(i).optInt("trans_type", 0)
                        val createdBy = arr.getJSONObject(i).optString("created_by", "")
                        saveData.created_by = clearNull(createdBy)
                        tempArr.add(saveData)
                    }
                }

                if (responseObj.has("users")){

                    val arr = responseObj.getJSONArray("users")
                    // leading "0" entry comes before the listed users
                    idList.add("0")
                    // With users [{"id":"7","email":"e7"}], the lists become ["0","7"] and
                    // ["0","e7"], so an index k above 0 refers to users[k-1].
                    emailList.add("0")

                    for (i in 0 until arr.length()) {
                        val jObject = arr.getJSONObject(i)
                        // Unlike the opt calls above, getString throws on a missing key. The catch
                        // then delivers the summary rows and any users already added.
                        idList.add(jObject.getString("id"))
                        emailList.add(jObject.getString("email"))
                    }
                }

                myCallback(tempArr,idList,emailList)
            } catch (ex: JSONException) {
                Log.e("Error", ex.toString())
                myCallback(tempArr,idList,emailList)
            }
        }
        else
        {
            response.close()
            myCallback(tempArr,idList,emailList)
        }
        countDownLatch.countDown()
    }
}
