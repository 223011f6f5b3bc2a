/*
 * Suspending HomeFragment extension that runs api.callAndWaitSalesDoHistDtlAPI and returns
 * nothing.
 */
package com.galletix.thundersales.views.tab.home

suspend fun HomeFragment.syncSalesDoHistDtl() {
    api.callAndWaitSalesDoHistDtlAPI()
}
