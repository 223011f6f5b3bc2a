/*
 * Runs when the user confirms the discard dialog. It deletes the open transaction's temp_trans row
 * and its temp_trans_dtl rows, clears the transaction manager, then returns to the first activity.
 * For trans_type 4 it first deletes the first payment in payList and the temp_payment_dtl rows
 * linked to it. Unlike cancelling, this removes the rows instead of flagging them.
 */
package com.galletix.thundersales.views.tab.order

import android.content.DialogInterface
import android.widget.Toast

class DiscardTransOkListener(private val parent: OptionAlertDialogListener) : DialogInterface.OnClickListener {

    override fun onClick(dialog: DialogInterface?, which: Int) {
        if (parent.activity.transMgr.mTrans!!.trans_type == 4) {
            val paymnet = parent.activity.payList
            // Only the first payment in the list is deleted
            paymnet.firstOrNull()?.let {
                var selection = "WHERE id = " + it.id
                parent.activity.db.deleteDataFromTable("temp_payment", selection)
                // Detail rows are matched on trans_id equal to the payment's id.
                selection = "WHERE trans_id = " + it.id
                parent.activity.db.deleteDataFromTable("temp_payment_dtl", selection)
            }
        }
        var selection = "WHERE id = " + parent.activity.transMgr.mTrans!!.id
        parent.activity.db.deleteDataFromTable("temp_trans", selection)
        selection = "WHERE trans_id = " + parent.activity.transMgr.mTrans!!.id
        parent.activity.db.deleteDataFromTable("temp_trans_dtl", selection)
        // destroy runs only after both deletes, because their selections read mTrans's id.
        parent.activity.transMgr.destroy()
        Toast.makeText(parent.activity, "The transaction has been discarded successful", Toast.LENGTH_SHORT).show()
        parent.activity.backToFirstActivity()
    }
}
