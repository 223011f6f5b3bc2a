/*
 * Keeps one shared stock-take header and company info through a lazily created singleton. destroy
 * clears only the header and leaves mCompInfo and the instance in place.
 */
package com.galletix.thundersales.utils

import android.content.Context

import com.galletix.thundersales.models.CompanyInfo
import com.galletix.thundersales.models.OutletStockTake

class StockTakeManager(ctx: Context) {

    var mStHdr : OutletStockTake? = null
    var mCompInfo = CompanyInfo()

    fun destroy() {
        mStHdr = null
    }

    companion object {
        @Volatile
        private var instance: StockTakeManager? = null
        @Synchronized
        fun getInstance(ctx: Context) = instance ?: StockTakeManager(ctx).also { instance = it }
    }
}
