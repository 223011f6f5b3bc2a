/*
 * Forwards to api.getStockPageFromAPI() and returns its Boolean result unchanged.
 */
package com.galletix.thundersales.views.tab.home

internal fun HomeFragment.fetchStockPage(): Boolean = api.getStockPageFromAPI()
