/*
 * Shows a non-cancelable progress dialog while stock images are fetched on the IO dispatcher. It
 * then starts a one-second refresh timer and hands each stored stock image, with that timer, to
 * showStockImage one after another.
 */
package com.galletix.thundersales.views.tab.setting

import android.app.ProgressDialog
import java.util.Timer
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun SettingFragment.downloadImagesCoroutine(imgUrl: String) {
    // create ProgressDialog
    val pg = ProgressDialog(activity)
    pg.setCancelable(false)
    pg.setCanceledOnTouchOutside(false)
    pg.setMessage("Syncing stock image...")

    // show it
    pg.show()

    withContext(Dispatchers.IO){
        fetchStockImages
    }

    pg.dismiss()

    val timer = Timer()
    // Runs immediately and then every 1000 ms; here it is cancelled only when there are no images.
    timer.scheduleAtFixedRate(RefreshAdapterTask(this@downloadImagesCoroutine), 0, 1000)

    val data = db.getAllStkImg()
    totalImgCount =  data.size
    downloadedCount = 0

    if (data.size == 0){
        // stop the timer cuz no image to download
        timer.cancel()

        print("There are no image to download")
    }

    for (image in data){
        withContext(Dispatchers.IO){
            showStockImage(imgUrl, image, timer)
        }
    }
}
