/*
 * Turns a transaction number into a viewable PDF through nested callbacks: the server call yields
 * a URL, the download yields a cached file, and each failure path shows the same toast.
 */
package com.galletix.thundersales.views.tab.report.aging

import android.app.ProgressDialog
import android.widget.Toast
import com.galletix.thundersales.utils.FileUtils

/**
 * Generate the report on the server, download the PDF to the cache and open it
 */
internal suspend fun loadPdfReport(
    activity: AgingReportActivity,
    transNo: String,
    progressDialog: ProgressDialog
) {
    // The fixed table name picks the report type built on the server; the success flag is ignored,
    // and only a non-empty URL counts as success.
    activity.api.generateServerReport(transNo,
        activity.db.compID,
        "acc_sales_invoice",
        { pdfUrl, success ->
            if (!pdfUrl.isNullOrEmpty()) {
                FileUtils.downloadPdfToCache(
                    activity,
                    pdfUrl,
                    "$transNo.pdf"
                ) { pdfFile ->
                    if (pdfFile != null) {
                        FileUtils.openPdf(activity, pdfFile)
                        // Dialog work is posted to the UI thread because the callback thread is
                        // not known here; each callback outcome dismisses the dialog.
                        activity.runOnUiThread {
                            progressDialog.dismiss()
                        }
                    } else {
                        activity.runOnUiThread {
                            Toast.makeText(activity, "Failed to generate PDF", Toast.LENGTH_LONG)
                                .show()
                            progressDialog.dismiss()
                        }
                    }
                }
            } else {
                activity.runOnUiThread {
                    Toast.makeText(activity, "Failed to generate PDF", Toast.LENGTH_LONG)
                        .show()
                    progressDialog.dismiss()
                }
            }
        }
    )
}
