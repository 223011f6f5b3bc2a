/*
 * Handles the choice made in the cart's options list, keyed by item index 0 to 3: save as draft,
 * send, print, and cancel or discard. Each choice either acts on the activity at once or opens a
 * confirmation dialog whose buttons are wired to listener classes in this package. Those listeners
 * receive this instance so they can reach the activity. Every branch reads the open transaction
 * from activity.transMgr.mTrans, which must be non-null here.
 */
package com.galletix.thundersales.views.tab.order

import android.app.AlertDialog
import android.content.DialogInterface
import android.widget.Toast

import com.galletix.thundersales.utils.NetworkManager

class OptionAlertDialogListener(val activity: CartListingActivity) : DialogInterface.OnClickListener {

    override fun onClick(dialog: DialogInterface?, which: Int) {
        // Indexes other than 0 to 3 match no branch and do nothing.
        when(which) {
            0 -> {
                // Draft save generates a transaction number only when none exists yet, then leaves
                // the screen.
                if (activity.transMgr.mTrans!!.trans_no.isEmpty())
                    activity.generateTransNo(activity.transMgr.mTrans!!.trans_type, false)
                Toast.makeText(activity, "The transaction has been saved as draft", Toast.LENGTH_SHORT).show()
                activity.backToFirstActivity()
            }
            1 -> {
                // Sending needs a connection; when offline, the user only gets a toast and no
                // dialog opens.
                if (!NetworkManager.isOnline(activity)) {
                    Toast.makeText(activity, "No internet connection", Toast.LENGTH_SHORT).show()
                } else {
                    val messageDialog = AlertDialog.Builder(activity)
                    messageDialog.setTitle("Send Transaction")
                    messageDialog.setMessage("Do you want to send current transaction?")
                            .setCancelable(false)
                            .setPositiveButton("Ok", OptionSendListener(this))
                            .setNegativeButton("Cancel", OptionSendCancelListener)
                    val dialog = messageDialog.create()
                    dialog.show()
                }
            }
            2 -> {
                // An unconfirmed type 4 transaction asks for confirmation before printing, and a
                // confirmed one goes straight to the print screen. Any other type opens the PDF
                // report instead.
                if (activity.transMgr.mTrans!!.trans_type == 4) {
                    if (activity.transMgr.mTrans!!.is_confirm == 0) {
                        val messageDialog = AlertDialog.Builder(activity)
                        messageDialog.setTitle("Confirmation")
                        messageDialog.setMessage("Are you sure you want to confirm and print this transaction?")
                                .setCancelable(false)
                                .setPositiveButton("Ok", OptionPrintListener(this))
                                .setNegativeButton("Cancel", OptionPrintCancelListener)
                        val dialog = messageDialog.create()
                        dialog.show()
                    }
                    else
                        activity.goToPrintActivity()
                }
                else
                    activity.showPDFReport()
            }
            3 -> {
                // A numbered, confirmed transaction cannot be cancelled or discarded; only a
                // notice is shown.
                if ((activity.transMgr.mTrans!!.trans_no.isNotEmpty()) && (activity.transMgr.mTrans!!.is_confirm == 1)) {
                    val dialog = AlertDialog.Builder(activity)
                    dialog.setTitle("Confirmed Transaction")
                    dialog.setMessage("You can't cancel transaction due to this transaction has been confirmed.")
                            .setCancelable(false)
                            .setPositiveButton("Ok", ConfirmedOkListener)
                    dialog.create().show()
                } else {
                    // Numbered type 3 and type 4 transactions are cancelled, which keeps their
                    // flagged rows. Everything else, including any transaction without a number,
                    // is discarded, which deletes its rows.
                    if (((activity.transMgr.mTrans!!.trans_type == 3) || (activity.transMgr.mTrans!!.trans_type == 4)) && (activity.transMgr.mTrans!!.trans_no.isNotEmpty())) {
                        val dialog = AlertDialog.Builder(activity)
                        dialog.setTitle("Cancel Transaction")
                        dialog.setMessage("Are you sure you want to cancel transaction?")
                                .setCancelable(false)
                                .setPositiveButton("Ok", CancelTransOkListener(this))
                                .setNegativeButton("Cancel", CancelTransCancelListener)
                        dialog.create().show()
                    } else {
                        val dialog = AlertDialog.Builder(activity)
                        dialog.setTitle("Discard Transaction")
                        dialog.setMessage("Are you sure you want to discard transaction?")
                                .setCancelable(false)
                                .setPositiveButton("Discard", DiscardTransOkListener(this))
                                .setNegativeButton("Cancel", DiscardTransCancelListener)
                        dialog.create().show()
                    }
                }
            }
        }
    }
}
