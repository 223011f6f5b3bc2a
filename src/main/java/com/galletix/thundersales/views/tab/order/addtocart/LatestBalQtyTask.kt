/*
 * After a 200 ms pause, fetches the stock's location quantity through apiM. It then reads
 * stkLocationQty back from db using company id, stock code, dtl.location and uom, reloads the page
 * on the UI thread, and dismisses pg.
 */
package com.galletix.thundersales.views.tab.order.addtocart

import android.app.ProgressDialog

import com.galletix.thundersales.models.Stock

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

internal suspend fun CartDetailActivity.getLatestBalQty(pg: ProgressDialog, stk: Stock) {

    delay(200)
    withContext(Dispatchers.IO) {
        apiM.getStkLocationQtyFromAPI(stk.stock_code, stk.company_id, stk.uom, dtl.location)
        stkLocationQty = db.getStockLocationQty(arrayOf(stk.company_id.toString(),stk.stock_code,dtl.location,stk.uom))

        runOnUiThread {
            reloadPage()
        }
    }

    pg.dismiss()
}
