/*
 * Runnable that shows a toast telling the user the new customer failed to send.
 */
package com.galletix.thundersales.views.tab.order.customer

import com.galletix.thundersales.utils.MyUtils

class SendCustomerFailedRunnable(private val activity: CustomerDtlActivity) : Runnable {
    override fun run() {
        MyUtils.showToast(activity, "Failed to send new customer")
    }
}
