/*
 * Waits 200 ms and runs the database check on the IO dispatcher. Back on the caller's context, it
 * then dismisses the passed-in dialog and shows a completion toast.
 */
package com.galletix.thundersales.views.tab.setting

import android.app.ProgressDialog
import android.widget.Toast
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

internal suspend fun SettingFragment.runDatabaseCheckingCoroutine(pg: ProgressDialog) {
    // sleep 200 mills
    delay(200)

    // run the database checking
    withContext(Dispatchers.IO){
        db.runDatabaseChecking()
    }
    pg.dismiss()
    Toast.makeText(context, "Database checking completed", Toast.LENGTH_SHORT).show()
}
