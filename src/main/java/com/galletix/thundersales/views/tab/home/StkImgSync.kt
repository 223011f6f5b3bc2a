/*
 * Suspending HomeFragment extension that returns the Boolean from api.getStkImgFromAPI unchanged.
 */
package com.galletix.thundersales.views.tab.home

suspend fun HomeFragment.syncStkImg(): Boolean {
    return api.getStkImgFromAPI()
}
