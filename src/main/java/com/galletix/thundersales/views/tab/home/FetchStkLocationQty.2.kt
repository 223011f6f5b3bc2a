package com.galletix.thundersales.views.tab.home

/**
 * The only wrapper here that passes an argument, and it is always true.
 */
fun HomeFragment.fetchStkLocationQty(): Boolean {
    return api.getStkLocationQtyFromAPI(true)
}
