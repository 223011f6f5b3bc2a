/*
 * Shows a loading dialog on the activity, then suspends while generateHTMLStr runs on the IO
 * dispatcher.
 */
package com.galletix.thundersales.views.tab.order

import android.app.ProgressDialog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun CartListingActivity.showPdfReportLoading() {
    pdfProgress = ProgressDialog(this).apply {
        // Both flags are off, so neither the back key nor a touch outside can close the dialog.
        setCancelable(false)
        setCanceledOnTouchOutside(false)
        setMessage("Loading....")
        show()
    }

    withContext(Dispatchers.IO) { generateHTMLStr() }
}
