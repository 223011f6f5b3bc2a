/*
 * Runnable that shows a toast confirming the new customer was sent successfully.
 */
package com.galletix.thundersales.views.tab.order.customer

import com.galletix.thundersales.utils.MyUtils

class SendCustomerSuccessRunnable(private val activity: CustomerDtlActivity) : Runnable {
    override fun run() {
        MyUtils.showToast(activity, "New customer sent successfully")
    }
}
