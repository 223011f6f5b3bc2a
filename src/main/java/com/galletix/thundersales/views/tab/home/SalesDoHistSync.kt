/*
 * Suspending HomeFragment extension that runs api.callAndWaitSalesDoHistAPI and returns nothing.
 */
package com.galletix.thundersales.views.tab.home

suspend fun HomeFragment.syncSalesDoHist() {
    api.callAndWaitSalesDoHistAPI()
}
