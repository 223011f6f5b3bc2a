/*
 * Dialog button handler that empties the shared message holder, so later appends start from
 * nothing.
 */
package com.galletix.thundersales.views.tab.order

import android.content.DialogInterface
import kotlin.jvm.internal.Ref

class ClearMessageListener(
    private val sendMessage: Ref.ObjectRef<String>,
) : DialogInterface.OnClickListener {
    override fun onClick(di: DialogInterface?, i: Int) {
        sendMessage.element = ""
    }
}
