/*
 * Shows a non-cancellable progress dialog, runs the check-in send on the IO dispatcher, then shows
 * the send message in an alert and refreshes the main activity's screens. The progress dialog is
 * passed to the background step so that step can update it, and it is dismissed only after the
 * refresh calls.
 */
package com.galletix.thundersales.views.tab.order

import android.app.AlertDialog
import android.app.ProgressDialog
import com.galletix.thundersales.views.tab.MainActivity
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun OrderFragment.sendCheckInDataToServer(sendMessage: Ref.ObjectRef<String>) {
    val pg = ProgressDialog(activity)
    pg.setCancelable(false)
    pg.setCanceledOnTouchOutside(false)
    pg.setMessage("Start Sending...")
    pg.show()

    // Suspends until the background send finishes, so the alert below reads the message after it
    // has been built.
    withContext(Dispatchers.IO) {
        sendCheckInDataInBackground(pg)
    }

    val builder = AlertDialog.Builder(activity)
    builder.setTitle("Send Status")
        .setMessage(sendMessage.element)
        .setCancelable(false).setPositiveButton("Ok", CheckInStatusOkListener(sendMessage)
    )
    builder.create().show()

    reloadPaymentOrTransList()
    (activity as MainActivity).callHomeFragment(1)
    (activity as MainActivity).callSettingFragment()
    (activity as MainActivity).callNotificationFragment()
    (activity as MainActivity).reloadBottomBarCount()
    pg.dismiss()
}
