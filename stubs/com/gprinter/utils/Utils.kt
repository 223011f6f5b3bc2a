// Stand-in for the gprinter SDK's connection types and callbacks (the SDK is not served here).
package com.gprinter.utils

import com.gprinter.bean.PrinterDevices

enum class ConnMethod { BLUETOOTH }

enum class Command { ESC }

interface CallbackListener {
    fun onConnecting()
    fun onCheckCommand()
    fun onSuccess(p0: PrinterDevices?)
    fun onReceive(p0: ByteArray?)
    fun onFailure()
    fun onDisconnect()
}
