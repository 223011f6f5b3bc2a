/*
 * Suspending HomeFragment extension that calls the fragment's api.getAgingFromAPI and returns
 * nothing.
 */
package com.galletix.thundersales.views.tab.home

suspend fun HomeFragment.syncAging() {
    api.getAgingFromAPI()
}
