package com.galletix.thundersales.views.tab.home

/**
 * Returns whatever the api call returns, untouched.
 */
fun HomeFragment.fetchStockPageItem(): Boolean {
    return api.getStockPageItemFromAPI()
}
