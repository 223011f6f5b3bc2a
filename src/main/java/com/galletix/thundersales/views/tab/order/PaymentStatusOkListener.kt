/*
 * Dialog button listener that clears the shared send-status message, so the next send's report
 * starts empty.
 */
package com.galletix.thundersales.views.tab.order

import android.content.DialogInterface
import kotlin.jvm.internal.Ref

class PaymentStatusOkListener(private val sendMessage: Ref.ObjectRef<String>):
    DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        sendMessage.element = ""
    }
}
