/*
 * Options button handler that cancels its dialog; a null dialog does nothing.
 */
package com.galletix.thundersales.views.tab.order

import android.content.DialogInterface

class OptionsCancelListener : DialogInterface.OnClickListener{
    override fun onClick(di: DialogInterface?, i: Int) {
        di?.cancel()
    }
}
