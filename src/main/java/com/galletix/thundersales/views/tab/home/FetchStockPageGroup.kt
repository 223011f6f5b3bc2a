/*
 * Forwards to api.getStockPageGroupFromAPI() and returns its Boolean result unchanged.
 */
package com.galletix.thundersales.views.tab.home

internal fun HomeFragment.fetchStockPageGroup(): Boolean = api.getStockPageGroupFromAPI()
