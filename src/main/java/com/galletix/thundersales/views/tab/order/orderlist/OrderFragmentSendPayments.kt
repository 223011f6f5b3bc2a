/*
 * Sends payments to the server, either every payment in payList or, in multi-select mode, only
 * those whose id appears in selectedList. Each payment that passes that filter posts a progress
 * runnable to the UI thread. It is posted even if the payment is not sent. Sendable payments are
 * marked with status 2 and posted through api with a PaymentResultCallback. counter and paySize
 * are passed as Ref.IntRef boxes to the runnable and the callback. Messages build up in
 * sendMessage, and a notification is saved only for batches larger than one.
 */
package com.galletix.thundersales.views.tab.order.orderlist

import android.app.ProgressDialog
import kotlin.jvm.internal.Ref

internal fun OrderFragment.sendPaymentDataToServerBody(
    pivotID: Int,
    pg: ProgressDialog
) {
    // Shared with the UI runnable and the API callback, which read the current values
    val counter = Ref.IntRef()
    counter.element = 1
    val paySize = Ref.IntRef()
    // Batch size, for example 2 when two of five payments are selected in multi mode, or 5
    // otherwise.
    paySize.element = if (getSelMultiMode()) selectedList.size else payList.size
    for (pay in payList) {
        if (getSelMultiMode()) {
            var isFound = false
            for (selItem in selectedList) {
                // The loop does not break on a match, so every selected entry is compared each
                // time.
                if (pay.id == selItem.toLong()) {
                    isFound = true
                }
            }
            if (!isFound) {
                continue
            }
        }
        requireActivity().runOnUiThread(
            SendingProgressRunnable(
                pg,
                this,
                counter,
                paySize
            )
        )
        imgCount = 0
        // Cancelled payments are sent even without a transaction number or a positive total.
        if ((pay.trans_no.isNotEmpty() && pay.total_amt > 0) || pay.is_cancelled == 1) {
            if (pay.doc_trans_id > 0) {
                val whereCond = "WHERE id = ${pay.doc_trans_id}"
                // A linked document still present in temp_trans blocks this payment, which is
                // reported instead of posted.
                if (db.getIntFromTable("COUNT(id)", "temp_trans", whereCond) > 0) {
                    // The counter is advanced here because the continue below skips the increment
                    // at the end of the loop.
                    sendMessage += "${counter.element}. ${pay.trans_no} - Please proceed to Invoice module to send \n"
                    counter.element++
                    continue
                }
            }

            var nextNumber = 0
            val sTransNumber = "WHERE trans_type_id = ${pay.trans_type} AND pivot_id = $pivotID"
            // nextNumber stays 0 when no entry matches this transaction type and pivot.
            val transNumberM = db.getTransNumber(sTransNumber)

            // Only the first matching entry is used
            val tnIterator = transNumberM.iterator()
            if (tnIterator.hasNext()) {
                nextNumber = tnIterator.next().next_number
            }

            pay.updatePaymentStatus(requireActivity(), 2)
            api.postPaymentDataAPI(
                pay,
                nextNumber,
                PaymentResultCallback(
                    this,
                    pay,
                    counter,
                    pg
                )
            )
        }

        // Counter advances for every payment that passed the selection filter, whether or not it
        // was posted.
        counter.element++
    }

    // A single-payment send saves no notification.
    if (paySize.element > 1) {
        api.saveNotification("Payment List Status", sendMessage, 1)
    }
}
