/*
 * HomeFragment extension that returns api.getStkMISCOnlyFromAPI's Boolean to its caller unchanged.
 */
package com.galletix.thundersales.views.tab.home

fun HomeFragment.fetchStkMiscOnly(): Boolean {
    return api.getStkMISCOnlyFromAPI()
}
