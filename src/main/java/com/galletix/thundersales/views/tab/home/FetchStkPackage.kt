/*
 * Forwards to api.getStkPackageFromAPI() and returns its Boolean result unchanged.
 */
package com.galletix.thundersales.views.tab.home

internal fun HomeFragment.fetchStkPackage(): Boolean = api.getStkPackageFromAPI()
