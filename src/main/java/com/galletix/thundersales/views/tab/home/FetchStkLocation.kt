/*
 * Forwards to api.getStkLocationFromAPI() and returns its Boolean result unchanged.
 */
package com.galletix.thundersales.views.tab.home

internal fun HomeFragment.fetchStkLocation(): Boolean = api.getStkLocationFromAPI()
