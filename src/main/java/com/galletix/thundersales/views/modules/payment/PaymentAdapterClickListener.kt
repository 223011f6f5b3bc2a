/*
 * Forwards a dialog button press to PaymentActivity.PaymentAdapter.handleDialogClick, together
 * with the row's field, record, holder and position.
 */
package com.galletix.thundersales.views.modules.payment

import android.content.DialogInterface
import android.widget.EditText

import com.galletix.thundersales.models.CustPaymentKnockOff

class PaymentAdapterClickListener(
    private val adapter: PaymentActivity.PaymentAdapter,
    private val text: EditText,
    private val off: CustPaymentKnockOff,
    private val holder: PaymentActivity.PaymentViewHolder,
    private val position: Int
) : DialogInterface.OnClickListener {

    /**
     * The constructor captures these values, so the dialog needs no lookup.
     */
    override fun onClick(dialog: DialogInterface, which: Int) {
        adapter.handleDialogClick(text, off, holder, position, dialog, which)
    }
}
