package com.galletix.thundersales.views.tab.order.summary.printer.view

import com.galletix.thundersales.views.tab.order.summary.printer.view.printer4.BluetoothConnection

/** The device list of the printer screens: picks a device and returns its MAC as extra "address". */
typealias BluetoothDeviceListActivity = BluetoothConnection
