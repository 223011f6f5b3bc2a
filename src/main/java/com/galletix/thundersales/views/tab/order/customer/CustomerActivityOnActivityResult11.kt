/*
 * Reloads the activity's customer list and does nothing else.
 */
package com.galletix.thundersales.views.tab.order.customer

internal class CustomerActivityOnActivityResult11(private val activity: CustomerActivity) {
    operator fun invoke() {
        activity.loadCustomerList()
    }
}
