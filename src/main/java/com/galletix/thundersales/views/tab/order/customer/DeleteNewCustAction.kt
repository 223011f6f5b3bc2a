/*
 * Coroutine action that hands customer data deletion to the activity's performDeleteCustData.
 */
package com.galletix.thundersales.views.tab.order.customer

import kotlinx.coroutines.CoroutineScope

internal class DeleteNewCustAction(private val activity: CustomerDtlActivity) {
    suspend operator fun invoke(scope: CoroutineScope) {
        activity.performDeleteCustData()
    }
}
