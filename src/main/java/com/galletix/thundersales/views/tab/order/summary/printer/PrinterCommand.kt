/*
 * Lists three printer command sets: ESC, TSC and CPCL.
 */
package com.galletix.thundersales.views.tab.order.summary.printer

enum class PrinterCommand {
    ESC, TSC, CPCL
}
