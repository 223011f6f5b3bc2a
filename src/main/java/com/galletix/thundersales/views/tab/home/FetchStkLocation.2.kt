package com.galletix.thundersales.views.tab.home

/**
 * Returns the api result as is, so callers decide how to treat false.
 */
fun HomeFragment.fetchStkLocation(): Boolean {
    return api.getStkLocationFromAPI()
}
