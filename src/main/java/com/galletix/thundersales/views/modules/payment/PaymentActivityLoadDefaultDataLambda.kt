package com.galletix.thundersales.views.modules.payment

import kotlinx.coroutines.CoroutineScope

// Coroutine block that reloads the knock-off list of the payment screen
internal class PaymentActivityLoadDefaultDataLambda(
    private val activity: PaymentActivity
) {
    /**
     * Runs inside the caller's coroutine and only forwards to the activity's knock-list reload.
     */
    suspend operator fun invoke(scope: CoroutineScope) {
        activity.loadKnockList()
    }
}
