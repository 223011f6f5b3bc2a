/*
 * Loads app information (about-us text and link, office and email contacts, and store links for
 * iOS, Android and Huawei) once from a bundled JSON asset into plain string fields. Construction
 * does the parsing, and getInstance keeps one shared AppManager, so the fields hold what was read
 * on the first call.
 */
package com.galletix.thundersales.utils

import android.content.Context
import com.galletix.thundersales.constant.kAppID
import org.json.JSONException
import org.json.JSONObject

class AppManager(ctx: Context) {

    var storeUrliOS = ""
    var storeUrlAndroid = ""
    var storeUrlHuawei = ""

    var aboutUsDesc = ""
    var aboutUsUrl = ""
    var contactUsOffice = ""
    var contactUsEmail = ""

    /**
     * Parsing runs during construction, so every field is already filled, or left empty, before
     * the instance is returned.
     */
    init { getAppInfo(ctx) }

    private fun getAppInfo(ctx: Context) {
        val fileName = "json/app_info.json"
        var obj: JSONObject
        try {
            val file = ctx.assets.open(fileName)
            val inStream = file.bufferedReader().use { it.readText() }

            try {
                obj = JSONObject(inStream)
                // The top level is keyed by kAppID and its value is parsed again from text, so a
                // missing key or a non-object value throws JSONException and all fields stay
                // empty.
                obj = JSONObject(obj.get(kAppID).toString())

                //About us
                var aboutUs = obj.get("about_us")
                // Sections are read in the order about_us, contact_us, store_url, so if a later
                // section is missing, the earlier ones keep their values and the rest stay empty.
                aboutUs = JSONObject(aboutUs.toString())
                aboutUsDesc = aboutUs.optString("description", "")
                aboutUsUrl = aboutUs.optString("url", "")

                //Contact us
                var contactUs = obj.get("contact_us")
                contactUs = JSONObject(contactUs.toString())
                contactUsOffice = contactUs.optString("office", "")
                contactUsEmail = contactUs.optString("email", "")

                //Store url
                var storeUrl = obj.get("store_url")
                storeUrl = JSONObject(storeUrl.toString())
                storeUrliOS = storeUrl.optString("ios", "")
                storeUrlAndroid = storeUrl.optString("android", "")
                storeUrlHuawei = storeUrl.optString("huawei", "")
            } catch (ex: JSONException) {
                ex.printStackTrace()
            }
        } catch (ex: JSONException) {
            ex.printStackTrace()
            return
        }
    }

    companion object {
        private var instance: AppManager? = null
        @Synchronized fun getInstance(ctx: Context) = instance ?: AppManager(ctx).apply { instance = this }
    }
}
