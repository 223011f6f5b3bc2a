package com.galletix.thundersales.views.tab.setting

import android.app.AlertDialog
import android.app.ProgressDialog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun SettingFragment.resetHistoryDataCoroutine(pg: ProgressDialog) {
    // The temp and final inv history tables, header and detail, are all cleared on IO before the
    // dialog is dismissed.
    withContext(Dispatchers.IO){
        // delete all the inv history data from database
        db.deleteDataFromTable(
            "temp_sales_inv_history",
            ""
        )

        // delete all the inv history detail data from database
        db.deleteDataFromTable(
            "temp_sales_inv_history_dtl",
            ""
        )

        // delete all the inv history data from database
        db.deleteDataFromTable(
            "sales_inv_history",
            ""
        )

        // delete all the inv history detail data from database
        db.deleteDataFromTable(
            "sales_inv_history_dtl",
            ""
        )
    }

    // Runs only after all four deletes return, so the progress dialog covers the whole reset.
    pg.dismiss()

    // show reset done alert
    val builder = AlertDialog.Builder(activity)
    builder.setTitle("Reset Completed")
    builder.setMessage("all the history data has been reset")
        .setCancelable(false)
        .setNegativeButton("Ok"
        ) { dialog, _ -> dialog.cancel() }

    // Not cancelable, so Ok is the only way to close it.
    builder.create().show()
}
