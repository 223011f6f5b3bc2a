/*
 * Result callback for sending a new customer: it writes one debug line under the devlog tag,
 * chosen only by the success flag, and ignores the message and JSON result.
 */
package com.galletix.thundersales.views.tab.order.summary

import android.util.Log

import org.json.JSONObject

object CustomerSentLogger : (String, Boolean, JSONObject) -> Unit {
    override fun invoke(message: String, success: Boolean, jsonResult: JSONObject) {
        if (success) {
            Log.d("devlog", "New customer sent successfully")
        } else {
            Log.d("devlog", "Failed to send new customer")
        }
    }
}
