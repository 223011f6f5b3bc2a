// Stand-in for the Sunmi printer util PrintMe (not served here): each text sent to the printer is
// kept, in order, in the in-memory list PrintMe.printed, where a run reads it.
package com.ahmedelsayed.sunmiprinterutill

import android.content.Context

class PrintMe(context: Context) {

    fun sendTextToPrinter(text: String, size: Float, bold: Boolean, underline: Boolean, option: Int) {
        printed.add(text)
    }

    companion object {
        val printed = ArrayList<String>()
    }
}
