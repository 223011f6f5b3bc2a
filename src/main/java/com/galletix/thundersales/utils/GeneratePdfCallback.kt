/*
 * Adapts PdfView.Callback to PDFManager.Callback, forwarding success with the file path and
 * failure unchanged.
 */
package com.galletix.thundersales.utils

import android.print.PdfView

class GeneratePdfCallback(private val callback: PDFManager.Callback): PdfView.Callback {
    override fun success(path: String) {
        callback.success(path)
    }

    override fun failure() {
        callback.failure()
    }
}
