/*
 * Applies a chosen unit of measure to the current stock in a block posted to the UI thread. That
 * block sets stk's uom (stk must be non-null), refreshes the sold quantity only in the van sales
 * module, rebuilds the item, and reloads the uom list and page before pg is dismissed.
 */
package com.galletix.thundersales.views.tab.order.addtocart

import android.app.ProgressDialog

import com.galletix.thundersales.models.StockUOM

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

internal suspend fun CartDetailActivity.selectUom(pg: ProgressDialog, uom: StockUOM, adapter: CartDetailActivity.UomAdapter) {
    delay(200)
    withContext(Dispatchers.IO){
        runOnUiThread {
            stk!!.uom = uom.uom

            if(isVanSalesModule()) getSoldQty()
            createNewItem()

            adapter.reload()
            reloadPage()
        }
    }
    pg.dismiss()
}
