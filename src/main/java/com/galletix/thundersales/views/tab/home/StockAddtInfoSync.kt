/*
 * Suspending HomeFragment extension that calls api.getStockAddtInfoFromAPI and returns nothing.
 */
package com.galletix.thundersales.views.tab.home

suspend fun HomeFragment.syncStockAddtInfo() {
    api.getStockAddtInfoFromAPI()
}
