package com.galletix.thundersales.views.tab.home

/**
 * Thin pass-through, so the Boolean comes from api unchanged.
 */
fun HomeFragment.fetchStkPackage(): Boolean {
    return api.getStkPackageFromAPI()
}
