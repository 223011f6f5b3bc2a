/*
 * Forwards to api.getStockPageItemFromAPI() and returns its Boolean result unchanged.
 */
package com.galletix.thundersales.views.tab.home

internal fun HomeFragment.fetchStockPageItem(): Boolean = api.getStockPageItemFromAPI()
