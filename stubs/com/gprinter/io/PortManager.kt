// Stand-in for the gprinter SDK's ports (the SDK is not served here). No device is opened: a
// port with an address opens at once and keeps each write, in order, in PortManager.written,
// where a run reads what was printed. A status query (DLE EOT n) is answered with one status
// byte, 0x12, as an idle ESC/POS printer answers it.
package com.gprinter.io

import android.os.Handler
import android.os.Looper
import com.gprinter.bean.PrinterDevices
import java.util.Vector

abstract class PortManager {
    protected var connected = false
    private var reply: Byte? = null

    abstract fun openPort(): Boolean

    fun closePort(): Boolean {
        connected = false
        return true
    }

    fun getConnectStatus() = connected

    fun writeDataImmediately(data: Vector<Byte>) = writeDataImmediately(data, 0, data.size)

    fun writeDataImmediately(data: Vector<Byte>, offset: Int, length: Int) {
        val bytes = data.subList(offset, offset + length).toByteArray()
        if (bytes.size == 3 && bytes[0] == 0x10.toByte() && bytes[1] == 0x04.toByte()) reply = 0x12 else written.add(bytes)
    }

    /** The number of bytes read into buffer, -1 when nothing is waiting. */
    fun readData(buffer: ByteArray): Int {
        val r = reply ?: return -1
        buffer[0] = r
        reply = null
        return 1
    }

    companion object {
        val written = ArrayList<ByteArray>()
    }
}

/**
 * Opened with PrinterDevices (the newer SDK), it tells their CallbackListener on the main thread;
 * opened with a MAC address (the older SDK), it only opens.
 */
class BluetoothPort private constructor(private val devices: PrinterDevices?, private val macAddress: String?) : PortManager() {
    constructor(devices: PrinterDevices) : this(devices, devices.macAddress)

    constructor(macAddress: String?) : this(null, macAddress)

    override fun openPort(): Boolean {
        connected = macAddress != null
        val listener = devices?.callbackListener ?: return connected
        Handler(Looper.getMainLooper()).post {
            listener.onConnecting()
            if (connected) {
                listener.onCheckCommand()
                listener.onSuccess(devices)
            } else listener.onFailure()
        }
        return connected
    }
}

class EthernetPort(private val ip: String?, private val port: Int) : PortManager() {
    override fun openPort(): Boolean {
        connected = ip != null && port > 0
        return connected
    }
}
