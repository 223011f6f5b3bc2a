/*
 * Sends one cart transaction to the server and moves the screen on according to the result. New
 * customers are posted first. The trans is then set to status 2 and posted. The callback handles
 * success (signature upload, payment history for types 3 and 4, local records moved to the server
 * id) and failure (status back to 1, so_qty lines flagged). After the IO block the progress dialog
 * closes, and the sent flag chooses between the status screen, the first screen and reloading the
 * cart.
 */
package com.galletix.thundersales.views.tab.order.summary

import android.app.ProgressDialog
import android.content.Intent
import com.galletix.thundersales.models.NewCustomer
import com.galletix.thundersales.views.tab.order.summary.sentstatus.SentStatusActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import java.io.Serializable

/**
 * Posts the unsynced new customers, then the transaction and its signatures; once the server took
 * the transaction the status screen opens, unless the configuration turned it off.
 */
suspend fun performSendOrderCoroutine(newCustList: ArrayList<NewCustomer>, activity: CartListingActivity, nextNo: Int,
                                      pivotId: Int, isCustPosted: Boolean, isOrderSent: Boolean, pb: ProgressDialog) {
    // Starts from the caller's flag, so a trans that is already sent takes the sent path below
    // even if this post does not succeed.
    var orderSent = isOrderSent
    // Throws when the TransManager holds no trans, so the caller must have loaded one first.
    val trans = activity.transM.mTrans!!
    val apiM = activity.apiM

    withContext(Dispatchers.IO) {
        // Customers are posted before the trans, one call each, in list order.
        for (newCust in newCustList) {
            apiM.postNewCustDataAPI(newCust, CustomerSentLogger)
        }

        trans.updateTransStatus(activity, 2)
        apiM.postTransDataAPI(trans, nextNo, pivotId) { msg, newID, isSuccess, data ->
            if (isSuccess && newID > 0) {
                // signature holds a JSON array of file names under Pictures/Signature
                if (trans.signature.isNotEmpty()) {
                    val names = JSONArray(trans.signature)
                    activity.runOnUiThread(SetProgressMessageRunnable(pb))
                    // Example: a signature of ["a.png","b.png"] uploads Signature/a.png and
                    // Signature/b.png with the "Other" tag.
                    apiM.uploadImage(ArrayList((0 until names.length()).map { "Signature/" + names.getString(it) }), "Other")
                }
                // Only types 3 and 4 handle payments. Each returned payment is written to history
                // against the new id and then announced: as an invoice payment for type 3 and as a
                // cash sales payment for type 4.
                if ((trans.trans_type == 3 || trans.trans_type == 4) && data.has("payment")) {
                    val payment = data.getJSONArray("payment")
                    for (i in 0 until payment.length()) {
                        val payObj = payment.getJSONObject(i)
                        val payNo = payObj.optString("trans_no", "")
                        trans.updatePaymentToHistory(activity, newID, payNo, payObj.optLong("payment_id", 0))
                        apiM.saveNotification(if (trans.trans_type == 3) "Invoice Payment Sent" else "Cash Sales Payment Sent", "$payNo - Sent successful", 1)
                    }
                }
                // Runs before trans.id is replaced, so it is called with the local id.
                activity.transM.resetTransIsOverQty(activity, trans.id)
                trans.updateTransactionInfo(activity, newID)
                // the sent copy lives in history under the server's id
                trans.id = newID
                orderSent = true
            } else {
                trans.updateTransStatus(activity, 1)
                // so_qty: the server lacks stock for the lines it names; they are flagged over
                // quantity
                if (data.optString("type", "") == "so_qty" && data.has("data")) {
                    activity.transM.resetTransIsOverQty(activity, trans.id)
                    val overList = data.getJSONArray("data")
                    for (i in 0 until overList.length()) {
                        val o = overList.getJSONObject(i)
                        for (dtl in activity.transM.mTransDtlList) {
                            // A line is flagged only when its code, uom and location all match the
                            // server's entry; the same stock in another uom stays unflagged.
                            if (dtl.stock_code == o.optString("stock_code") && dtl.uom == o.optString("uom") && dtl.location == o.optString("location")) {
                                dtl.is_over_qty = 1
                                activity.transM.updateTransSOQty(activity, dtl.id)
                            }
                        }
                    }
                    activity.runOnUiThread(ShowSendFailedRunnable(activity))
                }
            }
            activity.runOnUiThread(ShowSendStatusRunnable(activity, msg))
        }
    }
    pb.dismiss()

    // On success the broadcast goes out first. When the status screen is turned off, the user
    // returns to the first activity and nothing else runs. On failure only the cart detail is
    // reloaded.
    if (orderSent) {
        activity.broadcastIntent()
        if (!activity.confM.configure.isShowTransSentStatusScreen) {
            activity.backToFirstActivity()
            return
        }
        val intent = Intent(activity, SentStatusActivity::class.java)
        intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
        intent.putExtra("trans", trans as Serializable)
        intent.putExtra("isFromHome", activity.isFromHome)
        activity.startActivity(intent)
    } else {
        activity.summaryDtl?.reloadAdapter()
    }
}
