/*
 * Reloads the activity's customer list and then calls getCustImage, always in that order.
 */
package com.galletix.thundersales.views.tab.order.customer

internal class CustomerActivityLoadDefaultData11(private val activity: CustomerActivity) {
    operator fun invoke() {
        activity.loadCustomerList()
        activity.getCustImage()
    }
}
