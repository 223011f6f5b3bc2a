/*
 * Looks up an attached USB device by name and shows short messages through one shared Toast.
 */
package com.galletix.thundersales.views.tab.order.summary.printer

import android.content.Context
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import android.widget.Toast

object Utils {
    private var toast: Toast? = null
    fun getUsbDeviceFromName(context: Context, usbName: String): UsbDevice? {
        val mUsbManager = context.getSystemService(Context.USB_SERVICE) as UsbManager
        val usbList: HashMap<String, UsbDevice> = mUsbManager.deviceList
        // Returns null when no attached device has this name in the manager's device map.
        return usbList[usbName]
    }

    fun toast(context: Context, message: String) {
        // One Toast is created and then reused, so repeated calls replace its text instead of
        // queuing new toasts.
        if (toast == null) {
            toast = Toast.makeText(context, message, Toast.LENGTH_SHORT)
        } else {
            toast!!.setText(message)
        }
        toast!!.show()
    }
}
