/*
 * Handles the choice in the transaction option dialog. Only index 0, the cancel or delete item,
 * acts; index 1, Cancel, does nothing. Confirmed transactions are blocked first with a notice.
 * Otherwise the long-press listener's type test is repeated, and the matching cancel or delete
 * confirmation opens, wired to its own listeners.
 */
package com.galletix.thundersales.views.tab.order

import android.app.AlertDialog
import android.content.DialogInterface

class TransactionOptionListener(val longClick :TransactionLongClickListener) : DialogInterface.OnClickListener {

    override fun onClick(di: DialogInterface, i: Int) {
        if(i==0) {
            val trxNo = longClick.tHdr.trans_no
            // The block needs both a trans_no and is_confirm 1; for example, is_confirm 1 with an
            // empty trans_no falls through to the delete prompt.
            if (trxNo.isNotEmpty() && longClick.tHdr.is_confirm == 1) {
                val builder = AlertDialog.Builder(longClick.adapter.fragment.activity!!)
                builder.setTitle("Confirmed Transaction")
                builder.setMessage("You can't delete or cancel confirmed transaction.")
                        .setCancelable(false)
                        .setPositiveButton("Ok", ConfirmedTransactionOkListener())
                builder.create().show()
            } else {
                // This must stay in step with the condition in TransactionLongClickListener, or
                // the prompt shown would not match the item the user picked.
                if ((longClick.tHdr.trans_type == 3 || longClick.tHdr.trans_type == 4) && longClick.tHdr.trans_no.isNotEmpty()) {
                    val builder = AlertDialog.Builder(longClick.adapter.fragment.activity!!)
                    builder.setTitle("Cancel Transaction")
                    builder.setMessage("Are you sure you want to cancel this?")
                            .setCancelable(false)
                            .setNegativeButton("Cancel", CancelTransactionCancelListener(di))
                            .setPositiveButton("Ok", CancelTransactionConfirmListener(this))
                    builder.create().show()
                } else {
                    val builder = AlertDialog.Builder(longClick.adapter.fragment.activity!!)
                    builder.setTitle("Delete Transaction")
                    builder.setMessage("Are you sure you want to delete this?")
                            .setCancelable(false)
                            .setNegativeButton("Cancel", DeleteTransactionCancelListener(di))
                            .setPositiveButton("Ok", DeleteTransactionConfirmListener(this))
                    builder.create().show()
                }
            }
        }
    }

}
