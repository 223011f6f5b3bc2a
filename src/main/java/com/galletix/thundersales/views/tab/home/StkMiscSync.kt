/*
 * Suspending HomeFragment extension that returns the Boolean from api.getStkMISCOnlyFromAPI
 * unchanged.
 */
package com.galletix.thundersales.views.tab.home

suspend fun HomeFragment.syncStkMisc(): Boolean {
    return api.getStkMISCOnlyFromAPI()
}
