/*
 * HomeFragment extension that returns api.getStkImgFromAPI's Boolean to its caller unchanged.
 */
package com.galletix.thundersales.views.tab.home

fun HomeFragment.fetchStkImg(): Boolean {
    return api.getStkImgFromAPI()
}
