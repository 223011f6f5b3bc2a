/*
 * Positive-button handler for the delete-transaction prompt. It deletes the long-pressed
 * transaction's temp_trans row and its temp_trans_dtl lines. For trans_type 4 it first deletes the
 * linked temp_payment row and that payment's temp_payment_dtl lines. Afterwards it calls destroy
 * on the fragment's transMgr, shows a toast, reloads the order tab and transaction list, and
 * refreshes MainActivity.
 */
package com.galletix.thundersales.views.tab.order

import android.content.DialogInterface
import android.widget.Toast
import com.galletix.thundersales.views.tab.MainActivity

class DeleteTransactionConfirmListener(private val owner: TransactionOptionListener) : DialogInterface.OnClickListener {

    override fun onClick(di: DialogInterface, i: Int) {
        if (owner.longClick.tHdr.trans_type == 4) {
            // The payment id is read before anything is deleted, because both payment deletes key
            // on it.
            val tempPayId = owner.longClick.adapter.fragment.db.getLongFromTable("id", "temp_payment", "WHERE doc_trans_id = ${owner.longClick.tHdr.id}")
            owner.longClick.adapter.fragment.db.deleteDataFromTable("temp_payment", "WHERE id = $tempPayId")
            owner.longClick.adapter.fragment.db.deleteDataFromTable("temp_payment_dtl", "WHERE trans_id = $tempPayId")
        }

        val whereClauseTrans = "WHERE id = ${owner.longClick.tHdr.id}"
        owner.longClick.adapter.fragment.db.deleteDataFromTable("temp_trans", whereClauseTrans)

        val whereClauseTransdtl = "WHERE trans_id = ${owner.longClick.tHdr.id}"
        owner.longClick.adapter.fragment.db.deleteDataFromTable("temp_trans_dtl", whereClauseTransdtl)

        // This is the same manager EditTransactionClickListener loads a transaction into as
        // mTrans.
        owner.longClick.adapter.fragment.transMgr.destroy()
        val msg = "Transaction no. ${owner.longClick.tHdr.trans_no} has been deleted from the list"
        Toast.makeText(owner.longClick.adapter.fragment.activity, msg, Toast.LENGTH_SHORT).show()

        owner.longClick.adapter.orderFrag.reloadOrderTab()
        owner.longClick.adapter.orderFrag.getTransList(owner.longClick.adapter.fragment.transTypeID)
        (owner.longClick.adapter.fragment.activity as MainActivity).callHomeFragment(1)
        (owner.longClick.adapter.fragment.activity as MainActivity).reloadBottomBarCount()
    }

}
