/*
 * Sends stored check-ins to the server one at a time while updating the progress dialog. In
 * multi-select mode only check-ins whose id matches a selected entry are sent. When a post
 * succeeds with a positive id, the attached photos are uploaded while this thread waits on a
 * latch, and then the local record is updated. Outcomes accumulate in the shared sendMessage.
 */
package com.galletix.thundersales.views.tab.order.orderlist

import android.app.ProgressDialog
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.galletix.thundersales.R
import java.util.concurrent.CountDownLatch
import org.json.JSONObject

fun OrderFragment.sendCheckInData(pg: ProgressDialog) {
    var count = 1
    // In multi-select mode total counts the selected entries, so 3 selected out of 10 check-ins
    // shows progress as x/3.
    val total = (if (getSelMultiMode()) selectedList else checkinList).size
    checkinList.forEach { item ->
        var isSend = true
        if (getSelMultiMode()) {
            isSend = false
            selectedList.forEach { list ->
                if (item.id == list.toLong()) isSend = true
            }
        }

        if (isSend) {
            // Copied so the UI-thread lambda shows this iteration's number rather than a later
            // value of count.
            val current = count
            requireActivity().runOnUiThread { pg.setMessage(getString(R.string.order_str_sending_data) + "..." + current + "/" + total) }

            // Reset for each item so a check-in without photos doesn't report the previous item's
            // photo count.
            imgCount = 0
            if (item.trans_no.isNotEmpty()) {
                var checkinInfo = ""
                if (isShowNotifCustInfo)
                    checkinInfo = "(${item.cust_code}) ${item.cust_name}\n\n"

                api.postCheckInDataAPI(item) { result, newID, isSuccess ->
                    if (isSuccess) {
                        if (newID > 0) {
                            if (!item.image.isNullOrEmpty()) {
                                val imgObj = JSONObject(item.image)
                                val checkinImgArr = imgObj.getJSONArray("checkin_img")
                                val listArr = ArrayList<JSONObject>((0 until checkinImgArr.length()).map { checkinImgArr.getJSONObject(it) })

                                if (!listArr.isNullOrEmpty()) {
                                    requireActivity().runOnUiThread { pg.setMessage(getString(R.string.order_str_sending_data) + "...") }

                                    // A new latch is made for each upload, and await blocks the
                                    // calling thread until it is counted down.
                                    api.sendPhotoLatch = CountDownLatch(1)
                                    imgCount = api.uploadImage(listArr, "CheckIn")
                                    api.sendPhotoLatch.await()

                                    api.saveNotification("Check-in Photo", "${item.trans_no} - $imgCount Photo sent", 1)
                                }
                            }

                            item.updateCheckInInfo(requireActivity(), newID)
                            // count is read when the callback runs, not when the post was made.
                            sendMessage += if (imgCount > 0) "$count. $result \n  - $imgCount Photo sent \n$checkinInfo" else "$count. $result \n"

                        }
                    } else sendMessage += "$count. $result \n$checkinInfo"
                }
            }

            count++
        }
    }

    //Show result
    if (total > 1) api.saveNotification("Check-in List Status", sendMessage, 1)
}
