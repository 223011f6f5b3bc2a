package com.galletix.thundersales.views.tab.order.printer

/**
 * Selects which printer command language output is built for.
 */
enum class PrinterCommand {
    ESC, TSC, CPCL
}
