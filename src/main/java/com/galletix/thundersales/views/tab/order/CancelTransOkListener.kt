/*
 * Runs when the user confirms the cancel-transaction dialog. It sets is_cancelled to 1 on the open
 * transaction, both in memory and in its temp_trans row, then returns to the first activity. For
 * trans_type 4 it first flags the first entry of the activity's payList in temp_payment the same
 * way. Rows are only flagged, never deleted.
 */
package com.galletix.thundersales.views.tab.order

import android.content.ContentValues
import android.content.DialogInterface
import android.view.View
import android.widget.Toast

class CancelTransOkListener(private val parent: OptionAlertDialogListener) : DialogInterface.OnClickListener {

    override fun onClick(dialog: DialogInterface?, which: Int) {
        // Only type 4 touches temp_payment; if payList is empty, firstOrNull skips this block.
        if (parent.activity.transMgr.mTrans!!.trans_type == 4) {
            val paymnet = parent.activity.payList
            // Only the first payment in the list is marked as cancelled
            paymnet.firstOrNull()?.let {
                it.is_cancelled = 1
                val contentValues = ContentValues()
                contentValues.put("is_cancelled",1)
                parent.activity.db.updateTableRow("temp_payment", contentValues, "id = ?", it.id.toString()) }
        }
        // The flag is set both in memory and in the stored row, so mTrans and temp_trans agree
        // while the activity stays open.
        parent.activity.transMgr.mTrans!!.is_cancelled = 1
        val contentValues = ContentValues()
        contentValues.put("is_cancelled",1)
        parent.activity.db.updateTableRow("temp_trans", contentValues, "id = ?", parent.activity.transMgr.mTrans!!.id.toString())
        Toast.makeText(parent.activity, "The transaction has been cancelled successful", Toast.LENGTH_SHORT).show()
        parent.activity.addMoreBtn.visibility = View.INVISIBLE
        parent.activity.backToFirstActivity()
    }
}
