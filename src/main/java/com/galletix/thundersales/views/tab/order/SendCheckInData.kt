/*
 * Posts check-in records one by one and shows a running count in the progress dialog. For a
 * successful post with a positive log id, any photos listed in the record's image JSON are
 * uploaded, and the thread waits on a latch before the record is updated. Each result is appended
 * to the shared message.
 */
package com.galletix.thundersales.views.tab.order

import android.app.ProgressDialog
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.util.concurrent.CountDownLatch
import kotlin.jvm.internal.Ref
import org.json.JSONObject

internal fun OrderFragment.sendCheckInData(pg: ProgressDialog, sendMessage: Ref.ObjectRef<String>) {
    // 取得 checkinList 大小
    val total: Int = checkinList.size
    var sn = 1
    checkinList.forEach {
        activity!!.runOnUiThread { pg.setMessage("Sending data...$sn/$total") }
        // Reset for each record so that record's photo count starts at zero.
        imgCount = 0
        // Records with an empty trans_no are skipped, but sn still advances.
        if (it.trans_no.isNotEmpty()) {
            apiManager.postCheckInDataAPI(it) { msg, trans_log_id, status ->
                if (status) {
                    if (trans_log_id>0){
                        if(!it.image.isNullOrEmpty()){
                            val cjson = JSONObject(it.image).getJSONArray("checkin_img").toString()
                            val listType = object: TypeToken<ArrayList<HashMap<String?, String?>>?>() {}.type
                            val arrayList = Gson().fromJson<ArrayList<HashMap<String, String>>>(cjson, listType)
                            if(arrayList!==null && arrayList.isNotEmpty())
                            {
                                // A fresh single-count latch for each record; await blocks until
                                // something counts it down.
                                sendPhotoLatch = CountDownLatch(1)
                                uploadImage(arrayList)
                                // 等待照片上傳完成
                                sendPhotoLatch?.await()
                            }
                        }
                        it.updateCheckInInfo(activity!!, trans_log_id)
                    }
                    sendMessage.element +="$msg \n  - $imgCount photo sent \n"
                } else {
                    sendMessage.element +="$msg \n"
                }
            }
        }
        sn += 1
    }
}
