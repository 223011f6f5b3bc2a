package com.galletix.thundersales.views.tab.home

/**
 * Plain pass-through of the api Boolean result.
 */
fun HomeFragment.fetchCustGroup(): Boolean {
    return api.getCustGroupFromAPI()
}
