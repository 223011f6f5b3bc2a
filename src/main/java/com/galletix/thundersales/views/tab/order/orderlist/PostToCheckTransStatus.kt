/*
 * Asks the server for a transaction's status on the IO dispatcher and branches on the callback's
 * result. A failure shows an error dialog. Method 1 runs checkStatus with the returned ID and
 * JSON, then shows a send-status dialog. Any other method stores the transaction type and opens
 * the cart screen with the transaction. Afterwards the UI is reloaded and the progress dialog is
 * dismissed.
 */
package com.galletix.thundersales.views.tab.order.orderlist

import android.app.AlertDialog
import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.content.Intent.FLAG_ACTIVITY_SINGLE_TOP
import android.content.SharedPreferences
import android.os.Handler
import android.os.Looper
import com.galletix.thundersales.R
import com.galletix.thundersales.models.Trans
import com.galletix.thundersales.utils.MyUtils
import com.galletix.thundersales.views.tab.END_TRANS_REQUEST
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import com.galletix.thundersales.views.tab.order.summary.CartListingActivity

suspend fun OrderFragment.postToCheckTransStatus(pg: ProgressDialog, tHdr: Trans) {
    withContext(Dispatchers.IO) {
        api.checkServerData(tHdr.trans_no,tHdr.company_id,transTypeID,tHdr.id)
        { d, method, isSuccess ->
            if (!isSuccess) {
                // The callback may run off the main thread, so the error dialog is shown through
                // runOnUiThread.
                requireActivity().runOnUiThread {
                    MyUtils.showDialog(
                        requireActivity(),
                        "Failed to Check",
                        "Failed to check your transaction status. Please try again!"
                    )
                }
            } else {
                if (method == 1) {
                    // For method 1 the map must be non-null, with transID as a Long and jsonResult
                    // as a JSONObject, or these casts throw.
                    val transID=d!!["transID"] as Long
                    val jsonResult = d["jsonResult"] as JSONObject
                    checkStatus(true, transID, jsonResult, 1, tHdr, pg)
                    // The posted block runs after checkStatus has returned and reads sendMessage
                    // at that moment.
                    Handler(Looper.getMainLooper()).post {
                        val builder = AlertDialog.Builder(activity)
                        builder.setTitle(getString(R.string.order_str_send_status))
                            .setMessage(sendMessage)
                            .setCancelable(false)
                            .setPositiveButton(
                                getString(R.string.order_str_close)
                            ) { dialog, _ ->
                                dialog.dismiss()
                            }.setNegativeButton(
                                getString(R.string.order_str_notify_admin)
                            ) { _, _ ->
                                MyUtils.sendWhatsappMsg(requireContext(), sendMessage)
                            }

                        // The dialog is not cancelable, so the user leaves it through one of its
                        // two buttons, and a local notification repeats the message.
                        builder.create().show()
                        MyUtils.triggerLocalNotification(requireContext(), "Send Status", sendMessage)
                    }
                } else {
                    //CALL CART
                    val sharedPref: SharedPreferences = activity!!.getSharedPreferences(
                        "MyPref",
                        Context.MODE_PRIVATE
                    )
                    val editor = sharedPref.edit()
                    // transTypeID is saved to MyPref before the cart starts, and apply writes it
                    // asynchronously.
                    editor.putInt("transTypeID", transTypeID)
                    editor.apply()

                    // transM is reset through destroy before tHdr becomes its mTrans.
                    transM.destroy()
                    transM.mTrans = tHdr
                    val cartIntent = Intent(activity, CartListingActivity::class.java)
                    // SINGLE_TOP reuses the cart activity if it is already on top of the stack.
                    cartIntent.flags = FLAG_ACTIVITY_SINGLE_TOP
                    cartIntent.putExtra("trans", tHdr)
                    cartIntent.putExtra("isEditMode", true)
                    activity!!.startActivityForResult(cartIntent, END_TRANS_REQUEST)
                    activity!!.overridePendingTransition(
                        R.anim.anim_slide_in_left,
                        R.anim.anim_slide_in_right
                    )
                }
            }

        }

    }
    // These run on the caller's context once the withContext block has returned.
    reloadAllUI()
    pg.dismiss()
}
