package com.galletix.thundersales.views.tab.order.summary.printer.view.printer4

import com.gprinter.bean.PrinterDevices
import com.gprinter.io.BluetoothPort
import com.gprinter.io.PortManager
import com.gprinter.utils.ConnMethod
import com.galletix.thundersales.views.tab.order.summary.printer.ThreadPool

/**
 * The one printer connection of PrinterFourActivity. connect opens the port on the thread pool;
 * the outcome reaches the devices' CallbackListener.
 */
object Printer {
    private var portManager: PortManager? = null

    fun connect(devices: PrinterDevices) {
        ThreadPool.getInstantiation().addTask {
            synchronized(Printer) {
                portManager?.closePort()
                portManager = null
                if (devices.connMethod == ConnMethod.BLUETOOTH) portManager = BluetoothPort(devices).also { it.openPort() }
            }
        }
    }

    fun getPortManager() = portManager

    /** Closes the open port, if any; the printer setting screen calls it when the printer changes. */
    @Synchronized
    fun close() {
        portManager?.closePort()
        portManager = null
    }

    /** False when no port was opened. */
    fun getConnectState() = portManager?.getConnectStatus() ?: false
}
