/*
 * Suspending HomeFragment extension that runs api.callAndWaitStockAPI and returns nothing.
 */
package com.galletix.thundersales.views.tab.home

suspend fun HomeFragment.syncStockStep2() {
    api.callAndWaitStockAPI()
}
