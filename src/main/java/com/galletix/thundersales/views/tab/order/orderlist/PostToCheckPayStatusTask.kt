/*
 * Asks the server for the payment's status on the IO dispatcher, then acts in the callback. When
 * there is no connection, it shows an error dialog. When status is 1, it reports the send result
 * in a dialog and a local notification. When the payment has no linked document, it opens the
 * payment editor. Otherwise it tells the user to edit the payment from its invoice. After
 * withContext returns, the UI is reloaded and the progress dialog is closed.
 */
package com.galletix.thundersales.views.tab.order.orderlist

import android.app.AlertDialog
import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper

import com.galletix.thundersales.R
import com.galletix.thundersales.models.Payment
import com.galletix.thundersales.utils.MyUtils

import com.galletix.thundersales.views.modules.payment.PaymentSummaryActivity
import com.galletix.thundersales.views.tab.END_EDIT_PAY_REQUEST
import java.io.Serializable

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class PostToCheckPayStatusTask(
    private val fragment: OrderFragment,
    private val pg: ProgressDialog,
    private val pHdr: Payment
) {
    suspend fun run() {
        withContext(Dispatchers.IO) {
            fragment.api.checkServerData(
                pHdr.trans_no, pHdr.company_id,
                fragment.transTypeID, pHdr.id
            ) { hm, status, isConnected ->
                when {
                    // Connectivity is tested first, so status is ignored whenever isConnected is
                    // false.
                    !isConnected -> {
                        fragment.requireActivity().runOnUiThread {
                            MyUtils.showDialog(
                                fragment.requireActivity(),
                                "Failed to Check",
                                "Failed to check your payment status. Please try again!"
                            )
                        }
                    }
                    status == 1 -> {
                        // This branch requires a non-null map with a Long under "transID".
                        // Otherwise the `!!` or the cast throws.
                        val pTranSID = hm!!["transID"]
                        // The dialog below is posted after this call and reads
                        // fragment.sendMessage when it runs on the main looper.
                        fragment.checkPaymentStatus(true, pTranSID as Long, pHdr, 1, pg)

                        Handler(Looper.getMainLooper()).post {
                            val alertDialogBuilder = AlertDialog.Builder(fragment.activity)
                            // Close clears sendMessage through ClearSendMessageListener. Notify
                            // admin forwards the same text via WhatsApp.
                            alertDialogBuilder.setTitle(fragment.getString(R.string.order_str_send_status))
                                .setMessage(fragment.sendMessage)
                                .setCancelable(false)
                                .setPositiveButton(
                                    fragment.getString(R.string.order_str_close),
                                    ClearSendMessageListener(fragment)
                                )
                                .setNegativeButton(fragment.getString(R.string.order_str_notify_admin)) { _, _ ->
                                    MyUtils.sendWhatsappMsg(
                                        fragment.requireContext(),
                                        fragment.sendMessage
                                    )
                                }
                            alertDialogBuilder.create().show()

                            MyUtils.triggerLocalNotification(
                                fragment.requireContext(),
                                "Send Status", fragment.sendMessage
                            )
                        }
                    }
                    // A doc_trans_id of 0 means the payment is not tied to an invoice, so it can
                    // be edited directly.
                    pHdr.doc_trans_id == 0L -> {
                        // Stores the current transTypeID in "MyPref" before the editor opens.
                        val editor = fragment.activity!!.getSharedPreferences("MyPref", Context.MODE_PRIVATE).edit()
                        editor.putInt("transTypeID", fragment.transTypeID)
                        editor.apply()
                        val ih = Intent(fragment.activity, PaymentSummaryActivity::class.java)
                        ih.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
                        ih.putExtra("payHdr", pHdr as Serializable)
                        ih.putExtra("isNew", false)
                        // The editor's result returns to the activity under END_EDIT_PAY_REQUEST,
                        // not to this fragment.
                        fragment.activity!!.startActivityForResult(ih, END_EDIT_PAY_REQUEST)
                        fragment.activity!!.overridePendingTransition(R.anim.anim_slide_in_left,
                            R.anim.anim_slide_in_right)
                    }
                    else -> {
                        // The payment is linked to an invoice, so the user is pointed to
                        // doc_trans_no instead.
                        Handler(Looper.getMainLooper()).post {
                            val adb = AlertDialog.Builder(fragment.activity!!)
                            adb.setTitle("Invoice Payment")
                            adb.setMessage("Please go to Invoice (${pHdr.doc_trans_no}) to edit this payment")
                                .setCancelable(false)
                                .setPositiveButton("Ok") { _, _ -> }
                            adb.create().show()
                        }
                    }
                }
            }
        }
        // Runs on the caller's context once withContext has returned.
        fragment.reloadAllUI()
        pg.dismiss()
    }
}
