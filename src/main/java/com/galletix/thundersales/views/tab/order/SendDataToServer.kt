/*
 * Sends each transaction in transList to the server on the IO dispatcher and appends one success
 * or failure line per posted transaction to the shared message. Then it shows that message in a
 * status alert and refreshes the main activity's views. Transactions with an empty trans_no are
 * skipped but still counted in the progress text. The caller creates the progress dialog, and it
 * is dismissed here at the end.
 */
package com.galletix.thundersales.views.tab.order

import android.app.AlertDialog
import android.app.ProgressDialog
import com.galletix.thundersales.views.tab.MainActivity
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun OrderFragment.sendDataToServer(pg: ProgressDialog, pivotID: Ref.IntRef, sendMessage: Ref.ObjectRef<String>) {
    withContext(Dispatchers.IO) {
        var i = 1
        val size = transList.size
        for (trans in transList) {
            activity!!.runOnUiThread {
                pg.setMessage("Sending data...$i/$size")
            }
            if (trans.trans_no.length > 0) {
                // For trans_type 3 and pivot 7 this builds "WHERE trans_type_id = 3 AND pivot_id =
                // 7"; if no row matches, nextNo stays 0.
                val where =
                    "WHERE trans_type_id = " + trans.trans_type + " AND pivot_id = " + pivotID.element
                var nextNo = 0
                // only the first matching number is used
                for (transNo in db.getTransNumber(where)) {
                    nextNo = transNo.next_number
                    break
                }
                apiManager.postTransDataAPI(trans, nextNo, pivotID.element) { message, tranID, isSuccess, jsonReutslt ->
                    if (isSuccess) {
                        sendMessage.element =
                            sendMessage.element + trans.trans_no + " - Sent successful \n"

                        // Types 3 and 4 also write the server result into payment history before
                        // the transaction info is updated.
                        if (trans.trans_type == 3 || trans.trans_type == 4) {
                            trans.updatePaymentToHistory(activity!!, jsonReutslt, tranID)
                        }

                        trans.updateTransactionInfo(activity!!, tranID)


                    } else {
                        sendMessage.element = sendMessage.element + trans.trans_no + " - Failed \n"
                    }
                }
            }
            i++
        }//for list

    } //withContext

    val builder = AlertDialog.Builder(activity)
    builder.setTitle("Send Status")
        .setMessage(sendMessage.element)
        .setCancelable(false).setPositiveButton("Ok", { _, _ ->
            sendMessage.element = ""
        })
    builder.create().show()

    reloadPaymentOrTransList()
    (activity as MainActivity).callHomeFragment(1)
    (activity as MainActivity).callSettingFragment()
    (activity as MainActivity).callNotificationFragment()
    (activity as MainActivity).reloadBottomBarCount()
    pg.dismiss()
}
