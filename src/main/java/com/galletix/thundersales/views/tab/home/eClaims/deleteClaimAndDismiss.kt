package com.galletix.thundersales.views.tab.home.eClaims

import android.app.ProgressDialog
import android.os.Environment
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * Removes the named file from the app's external Documents/E-Claims folder on the IO thread.
 */
suspend fun EClaimDtlActivity.deleteClaimAndDismiss(pg:ProgressDialog,fileName:String){
    delay(300L) // 300 milliseconds delay before loading
    withContext(Dispatchers.IO) { // Run the process on the IO thread
        //For removing excess image
        val imgDir = getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS + "/E-Claims")
        val f = File(imgDir.toString() +"/"+ fileName)
        f.delete()
    }
    // Runs only after the delete finishes, so the dialog stays up until then.
    pg.dismiss()
}
