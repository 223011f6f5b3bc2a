/*
 * HomeFragment extension that returns api.getStkPriceTagFromAPI's Boolean to its caller unchanged.
 */
package com.galletix.thundersales.views.tab.home

fun HomeFragment.fetchStkPriceTag(): Boolean {
    return api.getStkPriceTagFromAPI()
}
