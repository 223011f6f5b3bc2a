/*
 * Callback for sending new customer data that only logs whether the send succeeded and ignores the
 * name and response.
 */
package com.galletix.thundersales.views.tab.order.orderlist

import android.util.Log
import org.json.JSONObject

class PostNewCustDataCallback :
    ((String, Boolean, JSONObject) -> Unit) {
    override fun invoke(name: String, success: Boolean, response: JSONObject) {
        if (success) {
            Log.d("quinn", "New customer sent successfully")
        } else {
            Log.d("quinn", "Failed to send new customer")
        }
    }
}
