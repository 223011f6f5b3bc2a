/*
 * Suspending HomeFragment extension that runs api.callAndWaitStockUOMAPI and returns nothing.
 */
package com.galletix.thundersales.views.tab.home

suspend fun HomeFragment.syncStockUOM() {
    api.callAndWaitStockUOMAPI()
}
