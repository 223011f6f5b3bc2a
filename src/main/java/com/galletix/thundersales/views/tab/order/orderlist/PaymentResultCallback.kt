/*
 * Adapts a three-argument result callback into a call to the fragment's payment status check,
 * passing along the payment, progress dialog and a shared counter.
 */
package com.galletix.thundersales.views.tab.order.orderlist

import android.app.ProgressDialog
import com.galletix.thundersales.models.Payment
import kotlin.jvm.internal.Ref

internal class PaymentResultCallback internal constructor(
    private val fragment: OrderFragment,
    private val pay: Payment,
    private val count: Ref.IntRef,
    private val pg: ProgressDialog,
) : Function3<String, Long, Boolean, Unit> {
    override operator fun invoke(result: String, newID: Long, isSuccess: Boolean) {
        // The result string is ignored, and count.element is read when invoked, not when
        // constructed.
        fragment.checkPaymentStatus(isSuccess, newID, pay, count.element, pg)
    }
}
