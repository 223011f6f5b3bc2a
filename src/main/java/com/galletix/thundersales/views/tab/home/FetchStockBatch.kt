/*
 * Suspending HomeFragment extension that returns the Boolean from api.getStkBatchFromAPI
 * unchanged.
 */
package com.galletix.thundersales.views.tab.home

suspend fun HomeFragment.fetchStockBatch() : Boolean {
    return api.getStkBatchFromAPI()
}
