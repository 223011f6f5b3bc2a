/*
 * Runnable that reports one send status message twice: first as a local notification built from
 * the application context, then as a toast on the activity.
 */
package com.galletix.thundersales.views.tab.order.summary

import com.galletix.thundersales.utils.MyUtils

class ShowSendStatusRunnable(
    private val activity: CartListingActivity,
    private val message: String
) :
    Runnable {
    override fun run() {
        MyUtils.triggerLocalNotification(
            activity.applicationContext,
            "Send Status",
            message
        )

        MyUtils.showToast(activity, message)
    }
}
