/*
 * Runnable that replaces the progress dialog's message with the fragment's localized sending-photo
 * text plus an ellipsis.
 */
package com.galletix.thundersales.views.tab.order.orderlist

import android.app.ProgressDialog
import com.galletix.thundersales.R

class CheckPaymentPhotoMessageRunnable(
    private val pg: ProgressDialog,
    private val fragment: OrderFragment
) : Runnable {
    override fun run() {
        pg.setMessage(fragment.getString(R.string.order_str_sending_photo) + "...")
    }
}
