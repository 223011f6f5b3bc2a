/*
 * Sends payment data in the background behind a progress dialog that cannot be cancelled. It then
 * shows the result in an alert and refreshes the payment list, the MainActivity fragments and the
 * bottom-bar count. The progress dialog is dismissed only after all of that has run.
 */
package com.galletix.thundersales.views.tab.order

import android.app.AlertDialog
import android.app.ProgressDialog
import com.galletix.thundersales.views.tab.MainActivity
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

//send trans to add payment info
suspend fun OrderFragment.sendPaymentDataToServer(pivotID: Ref.IntRef, sendMessage: Ref.ObjectRef<*>) {
    val dialog = ProgressDialog(
        activity
    )
    dialog.setCancelable(false)
    dialog.setCanceledOnTouchOutside(false)
    dialog.setMessage("Start Sending...")
    dialog.show()
    val builder: AlertDialog.Builder

    // withContext suspends here until the work ends, so the code below runs back on the caller's
    // dispatcher.
    withContext(Dispatchers.IO) {
        sendPaymentDataToServerWork(dialog)
    }

    builder = AlertDialog.Builder(activity)
    builder.setTitle("Send Status")
        .setMessage(sendMessage.element as String?)
        .setCancelable(false)
        .setPositiveButton("Ok",
            (OrderFragment.okClickListener(this)))
    val alert11 = builder.create()
    alert11.show()
    reloadPaymentOrTransList()
    (activity as MainActivity).callHomeFragment(1)
    (activity as MainActivity).callSettingFragment()

    (activity as MainActivity).callNotificationFragment()
    (activity as MainActivity).reloadBottomBarCount()

    dialog.dismiss()
}
