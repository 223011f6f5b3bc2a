/*
 * Suspending HomeFragment extension that returns the Boolean from api.getStkPriceTagFromAPI
 * unchanged.
 */
package com.galletix.thundersales.views.tab.home

suspend fun HomeFragment.syncStkPriceTag(): Boolean {
    return api.getStkPriceTagFromAPI()
}
