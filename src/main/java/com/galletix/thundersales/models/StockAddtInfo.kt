/*
 * Holds extra data for one stock code, whose attachment field is JSON array text that
 * parseAttachmentList turns into attachmentList, one JSONObject per element.
 */
package com.galletix.thundersales.models

import java.util.ArrayList

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class StockAddtInfo {
    var company_id: Int = 0
    var stock_code: String = ""
    var updated_at: String = ""
    var attachment: String = ""

    var attachmentList: ArrayList<JSONObject> = ArrayList()

    fun parseAttachmentList() {

        // A new list is made on each call, so calling again replaces the earlier result instead of
        // adding to it.
        attachmentList = ArrayList()

        val jsonArray: JSONArray
        try {
            jsonArray = JSONArray(this.attachment)
            val len = jsonArray.length()
            for (i in 0 until len) {
                attachmentList.add(jsonArray.getJSONObject(i))
            }
        } catch (e: JSONException) {
            // On a parse error the list keeps only the elements added before the failure, and the
            // error is just printed.
            e.printStackTrace()
        }

    }

}
