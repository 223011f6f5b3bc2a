/*
 * Downloads one stock image into the Picasso cache after dropping any cached copy, and counts each
 * finished download whether it succeeded or failed. The fragment's downloadedCount, totalImgCount
 * and isDownloadingImg track the whole batch. The callback that completes the batch clears the
 * flag and shows an OK dialog that refreshes the setting list and cancels the timer passed in.
 */
package com.galletix.thundersales.views.tab.setting

import android.app.AlertDialog
import com.galletix.thundersales.models.StockImage
import com.squareup.picasso.Callback
import java.util.Timer

fun SettingFragment.showStockImage(imgUrl: String, i: StockImage, timer: Timer) {
    // The image path is concatenated onto imgUrl with no separator added.
    val path = imgUrl + i.img_path
    requireActivity().runOnUiThread {
        imgDownloader.invalidate(path) // invalidate the cache.
        // fetch only fills the cache and loads into no view.
        imgDownloader.load(path)
            .fetch(object : Callback {
                override fun onSuccess() {
                    // The check uses equality, so only the callback that brings the count exactly
                    // to totalImgCount shows the dialog, for example the third of three.
                    ++downloadedCount

                    //Check download completed
                    if (totalImgCount == downloadedCount) {
                        isDownloadingImg = false
                        activity!!.runOnUiThread {
                            val builder: AlertDialog.Builder =
                                AlertDialog.Builder(activity)
                            builder.setTitle("Download Image")
                            builder.setMessage("All available images downloaded")
                                .setCancelable(false)
                                .setNegativeButton("OK") { dialog, _ ->
                                    settingAdapter.notifyDataSetChanged()
                                    dialog.cancel()
                                    // The timer is cancelled only when the user taps OK, so it
                                    // keeps running until then.
                                    timer.cancel()
                                }
                            val alert: AlertDialog = builder.create()
                            alert.show()
                        }
                    }
                }

                // A failed download still counts toward downloadedCount, so the batch completes
                // and the same dialog appears regardless of failures.
                override fun onError(e: Exception) {
                    ++downloadedCount
                    //Check download completed
                    if (totalImgCount == downloadedCount) {
                        isDownloadingImg = false
                        activity!!.runOnUiThread {
                            val builder: AlertDialog.Builder =
                                AlertDialog.Builder(activity)
                            builder.setTitle("Download Image")
                            builder.setMessage("All available images downloaded")
                                .setCancelable(false)
                                .setNegativeButton("OK") { dialog, _ ->
                                    settingAdapter.notifyDataSetChanged()
                                    dialog.cancel()
                                    timer.cancel()
                                }
                            val alert: AlertDialog = builder.create()
                            alert.show()
                        }
                    }
                }
            })
    }
}
