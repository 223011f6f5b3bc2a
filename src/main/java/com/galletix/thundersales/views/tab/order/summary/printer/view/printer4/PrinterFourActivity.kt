package com.galletix.thundersales.views.tab.order.summary.printer.view.printer4

import com.galletix.thundersales.R

private suspend fun PrinterFourActivity.updateConnectionState() {
    isPrinterConnected = Printer.getConnectState()
    runOnUiThread {
        // Only the disconnected state sets the label; when connected, its text is left unchanged.
        if (!isPrinterConnected) {
            tvConnState!!.text = getString(R.string.str_conn_state_disconnect)
        }
    }
}

private suspend fun PrinterFourActivity.renderReceiptHtml() {
    val html = recM.receiptToHtml(recM.printStr)
    runOnUiThread {
        // The base URL lets relative paths in the receipt HTML load from assets/html.
        rusterWebView.loadDataWithBaseURL("file:///android_asset/html/", html, "text/html", "utf-8", null)
        rusterWebView.loadDataWithBaseURL("file:///android_asset/html/", html, "text/html", "utf-8", null)
    }
}

private suspend fun PrinterFourActivity.runPdfReport() {
    generatePDFStr()
}
