// Stand-in for the gprinter SDK's printer connection settings (the SDK is not served here): it
// only holds what the caller sets; the connection itself is the app's Printer.
package com.gprinter.bean

import android.content.Context
import com.gprinter.utils.CallbackListener
import com.gprinter.utils.Command
import com.gprinter.utils.ConnMethod

class PrinterDevices private constructor(
    val context: Context?,
    val connMethod: ConnMethod?,
    val macAddress: String?,
    val command: Command?,
    val callbackListener: CallbackListener?
) {
    class Build {
        private var context: Context? = null
        private var connMethod: ConnMethod? = null
        private var macAddress: String? = null
        private var command: Command? = null
        private var callbackListener: CallbackListener? = null

        fun setContext(context: Context) = apply { this.context = context }
        fun setConnMethod(connMethod: ConnMethod) = apply { this.connMethod = connMethod }
        fun setMacAddress(macAddress: String?) = apply { this.macAddress = macAddress }
        fun setCommand(command: Command) = apply { this.command = command }
        fun setCallbackListener(listener: CallbackListener) = apply { callbackListener = listener }
        fun build() = PrinterDevices(context, connMethod, macAddress, command, callbackListener)
    }
}
