/*
 * Posts the current check-in to the server and, in the response callback, uploads any attached
 * photos and updates the stored record. It then reports the outcome as both a local notification
 * and an on-screen message. The photo upload blocks the callback on a latch until the upload side
 * counts it down. A resend skips the record update, the broadcast and the return to the first
 * screen.
 */
package com.galletix.thundersales.views.modules.checkin

import android.app.ProgressDialog
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.galletix.thundersales.utils.MyUtils
import java.lang.reflect.Type
import java.util.concurrent.CountDownLatch
import org.json.JSONObject

internal suspend fun sendDataToServer(activity: CheckInActivity, isResend: Boolean, pg: ProgressDialog){
    val checkin = activity.checkin!!
    activity.apiManager.postCheckInDataAPI(checkin) { message, recordId, success ->
        var custInfo = ""
        // custInfo is appended to every message and stays empty unless customer info is enabled.
        if (activity.isShowNotifCustInfo)
            custInfo = "\n(${activity.checkin!!.cust_code}) ${activity.checkin!!.cust_name}\n\n"

        if (success) {

            if (recordId > 0) {
                if (!activity.checkin!!.image.isNullOrEmpty()) {
                    val imgStr = activity.checkin!!.image
                    // The image field holds a JSON object whose checkin_img array is parsed into a
                    // list of string maps, one per photo.
                    val imgJsonObject = JSONObject(imgStr)
                    val jsonString = imgJsonObject.getJSONArray("checkin_img").toString()
                    val gson = Gson()
                    val type: Type = object : TypeToken<ArrayList<HashMap<String, String>>>() {}.type
                    val imgArrayList: ArrayList<HashMap<String, String>>? = gson.fromJson(jsonString, type)


                    if (!imgArrayList.isNullOrEmpty()) {
                        activity.runOnUiThread {
                            pg.setMessage("Sending photo...")
                        }

                        // A fresh one-count latch is installed before uploadImage, and await
                        // blocks this callback until the upload side counts it down.
                        activity.apiManager.sendPhotoLatch = CountDownLatch(1)
                        activity.imgCount = activity.apiManager.uploadImage(imgArrayList, "CheckIn")
                        activity.apiManager.sendPhotoLatch.await()

                        //save notification
                        activity.apiManager.saveNotification(
                            "Check-in Photo",
                            activity.checkin!!.trans_no+" - ${activity.imgCount} Photo sent",1)
                    }
                }

                if (!isResend) {
                    activity.checkin!!.updateCheckInInfo(activity, recordId)
                }
            }

            // With photos sent, a count line is added to the message; for example, 2 photos gives
            // "message\n  - 2 Photo sent".
            if (activity.imgCount > 0) {
                MyUtils.triggerLocalNotification(
                    activity.applicationContext,
                    "Send Status",
                    "$message\n  - ${activity.imgCount} Photo sent$custInfo"
                )
                activity.showMessage("$message\n  - ${activity.imgCount} Photo sent$custInfo")
            } else {
                MyUtils.triggerLocalNotification(
                    activity.applicationContext,
                    "Send Status",
                    "$message$custInfo"
                )
                activity.showMessage("$message$custInfo")
            }

        } else {
            MyUtils.triggerLocalNotification(
                activity.applicationContext,
                "Send Status",
                "$message$custInfo"
            )
            activity.showMessage("$message$custInfo")
        }

        if (!isResend)
            activity.broadcastIntent()

        // Dismiss the progress dialog
        pg.dismiss()

        // The dialog is dismissed before the screen is left.
        if (!isResend)
            activity.backToFirstActivity()
    }
}
