package com.galletix.thundersales.views.tab.order.summary.printer

object PrinterConstant {
    const val ACTION_USB_PERMISSION = "com.android.example.USB_PERMISSION"

    /** Request code of BluetoothDeviceListActivity, whose result carries the extra "address". */
    const val BLUETOOTH_REQUEST_CODE = 0x001

    /** A message carrying "Ip" and "Port" for a WiFi printer. */
    const val MESSAGE_UPDATE_PARAMETER = 0x009
}
