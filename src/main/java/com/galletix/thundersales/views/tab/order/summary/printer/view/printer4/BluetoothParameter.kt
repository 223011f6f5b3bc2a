package com.galletix.thundersales.views.tab.order.summary.printer.view.printer4

/** A Bluetooth device as the device list shows it; the strength is the RSSI as text. */
class BluetoothParameter {
    var bluetoothName: String? = null
    var bluetoothMac: String? = null
    var bluetoothStrength: String? = null
}
