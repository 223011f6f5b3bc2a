/*
 * Positive-button handler for the cancel-transaction prompt. It sets is_cancelled to 1 on the
 * long-pressed transaction's temp_trans row. For trans_type 4 it also flags the temp_payment row
 * whose doc_trans_id points at that transaction. It then shows a toast with the trans_no and
 * reloads the fragment's list for its current transTypeID.
 */
package com.galletix.thundersales.views.tab.order

import android.content.ContentValues
import android.content.DialogInterface
import android.widget.Toast

class CancelTransactionConfirmListener(private val owner: TransactionOptionListener) : DialogInterface.OnClickListener {

    override fun onClick(di: DialogInterface, i: Int) {
        if (owner.longClick.tHdr.trans_type == 4) {
            // Reads the id of the payment linked to this transaction; only that single id is
            // flagged below.
            val tempPayId = owner.longClick.adapter.fragment.db.getLongFromTable("id", "temp_payment", "WHERE doc_trans_id = ${owner.longClick.tHdr.id}")
            val contentPayment = ContentValues()
            contentPayment.put("is_cancelled", 1)
            owner.longClick.adapter.fragment.db.updateTableRow("temp_payment", contentPayment, "id = ?", "$tempPayId")

        }

        val contentTrans = ContentValues()
        contentTrans.put("is_cancelled", 1)
        owner.longClick.adapter.fragment.db.updateTableRow("temp_trans", contentTrans, "id = ?", "${owner.longClick.tHdr.id}")

        val msg = "Transaction no. ${owner.longClick.tHdr.trans_no} has been cancelled"
        Toast.makeText(owner.longClick.adapter.fragment.activity, msg, Toast.LENGTH_SHORT).show()

        // Reloading makes the list show the row just flagged as cancelled.
        owner.longClick.adapter.orderFrag.getTransList(owner.longClick.adapter.fragment.transTypeID)
    }

}
