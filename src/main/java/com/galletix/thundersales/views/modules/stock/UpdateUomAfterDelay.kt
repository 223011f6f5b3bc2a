/*
 * Waits 200 ms, then on the main thread sets the stock's uom from the chosen uomList entry,
 * reloads the adapter and activity data, and dismisses the dialog.
 */
package com.galletix.thundersales.views.modules.stock

import android.app.ProgressDialog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

suspend fun StockDetailActivity.updateUomAfterDelay(
    pg: ProgressDialog,
    currentPosition: Int,
    adapter: StockDetailActivity.UomAdapter
) {
    delay(200)
    withContext(Dispatchers.IO) {
        // Called from the IO thread, this only posts the block, so it may still be pending when
        // the dialog is dismissed.
        runOnUiThread {
            stk.uom = uomList[currentPosition].uom
            adapter.reload()
            reloadData()
        }
    }
    pg.dismiss()
}
