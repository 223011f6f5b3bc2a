/*
 * Runnable that sets the progress dialog's message to the sending-data text followed by
 * count/total, for example ...3/7.
 */
package com.galletix.thundersales.views.tab.order.orderlist

import android.app.ProgressDialog
import com.galletix.thundersales.R
import kotlin.jvm.internal.Ref

internal class SendingProgressRunnable internal constructor(
    private val dialog: ProgressDialog,
    private val fragment: OrderFragment,
    private val count: Ref.IntRef,
    private val total: Ref.IntRef,
) : Runnable {
    override fun run() {
        // Both references are read when run, so later changes to them show up.
        dialog.setMessage(
            fragment.getString(R.string.order_str_sending_data) +
                "..." + count.element + "/" + total.element
        )
    }
}
