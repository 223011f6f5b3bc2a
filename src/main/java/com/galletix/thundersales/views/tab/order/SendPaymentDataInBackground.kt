/*
 * Posts each payList entry to the server, skipping entries with an empty trans_no or a total_amt
 * of zero or less, and appends a sent or failed line per posted entry to the shared message. Each
 * post uses the first next_number found for the entry's type and pivot, or 0 when none matches. It
 * does not switch dispatchers itself, so progress text is set through runOnUiThread.
 */
package com.galletix.thundersales.views.tab.order

import android.app.ProgressDialog
import kotlin.jvm.internal.Ref

suspend fun OrderFragment.sendPaymentDataInBackground(pg: ProgressDialog, pivotID: Ref.IntRef, sendMessage: Ref.ObjectRef<String>) {
    var i = 1
    val size = payList.size
    for (payment in payList) {
        // Copies the counter so the posted UI update shows this entry's position rather than a
        // later value.
        val current = i
        activity!!.runOnUiThread {
            pg.setMessage("Sending data...$current/$size")
        }
        if (payment.trans_no.length > 0 && payment.total_amt > 0) {
            val where =
                "WHERE trans_type_id = " + payment.trans_type + " AND pivot_id = " + pivotID.element
            var nextNo = 0
            // only the first matching number is used
            for (transNo in db.getTransNumber(where)) {
                nextNo = transNo.next_number
                break
            }
            apiManager.postPaymentDataAPI(payment, nextNo) { message, payID, isSuccess ->
                if (isSuccess) {
                    sendMessage.element = sendMessage.element + payment.trans_no + " - Sent successful \n"
                    payment.updatePaymentInfo(activity!!, payID)
                } else {
                    sendMessage.element =
                        sendMessage.element + payment.trans_no + " - Failed \n"
                }

            }
        }
        i++
    }
}
