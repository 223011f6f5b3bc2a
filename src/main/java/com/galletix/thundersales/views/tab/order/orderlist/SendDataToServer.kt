/*
 * Sends queued transactions whose coin is zero or below to the server, filtered by selection in
 * multi-select mode. For each one, unsynced new customers with the same cust_code are posted
 * first. Then the next transaction number for its type and pivot is looked up, and the delivery
 * date may be moved before the transaction is marked with status 2 and posted. Results go through
 * checkStatus, which receives count as it stands when the callback runs.
 */
package com.galletix.thundersales.views.tab.order.orderlist

import android.app.ProgressDialog
import android.content.ContentValues
import com.galletix.thundersales.R
import com.galletix.thundersales.utils.MyUtils

fun OrderFragment.sendDataToServer(pivotID: Int, dayExtend: Int, pg: ProgressDialog)
{
    var count = 1
    val total = (if (getSelMultiMode()) selectedList else transList).size
    transList.forEach { item ->
        var isSend = true
        if (getSelMultiMode())
        {
            isSend = false
            selectedList.forEach {
                if (item.id == it.toLong()) isSend = true
            }
        }

        if (isSend)
        {
            if (item.coin <= 0)
            {
                db.getAllNewCust("", "AND cust_code = ? AND sync_status = 0", arrayOf(item.cust_code)).forEach {
                    postNewCustData(it)
                }

                val current = count
                requireActivity().runOnUiThread { pg.setMessage(getString(R.string.order_str_sending_data) + "..." + current + "/" + total) }

                if (item.trans_no.isNotEmpty())
                {
                    // Stays 0 when no number row matches the type and pivot.
                    var transNumber = 0
                    val sqlNumber = "WHERE trans_type_id = ${item.trans_type} AND pivot_id = $pivotID "
                    db.getTransNumber(sqlNumber).firstOrNull()?.let {
                        transNumber = it.next_number
                    }

                    //check current day extend
                    if (dayExtend > 0)
                    {
                        // The new date is written to both the header and detail tables so they
                        // stay consistent.
                        item.delivery_date = MyUtils.getTodayDate(dayExtend)

                        val v = ContentValues()
                        v.put("delivery_date", item.delivery_date)
                        db.updateTableRow("temp_trans", v, "id = ?", item.id.toString())
                        db.updateTableRow("temp_trans_dtl", v, "trans_id = ?", item.id.toString())
                    }

                    item.updateTransStatus(requireActivity(), 2)
                    api.postTransDataAPI(item, transNumber, pivotID) { result, newID, isSuccess, data ->
                        checkStatus(isSuccess, newID, data, count, item, pg)
                    }
                }

                // Only incremented for transactions actually processed, so skipped ones with coin
                // above zero don't advance the x/total display.
                count++
            }
        }
    }

    //Show result
    if (total > 1 || transHasPayment) api.saveNotification("Transaction List Status", sendMessage, 1)
}
