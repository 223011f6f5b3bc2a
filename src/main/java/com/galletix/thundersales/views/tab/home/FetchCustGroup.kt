/*
 * Forwards to api.getCustGroupFromAPI() and returns its Boolean result unchanged.
 */
package com.galletix.thundersales.views.tab.home

internal fun HomeFragment.fetchCustGroup(): Boolean = api.getCustGroupFromAPI()
