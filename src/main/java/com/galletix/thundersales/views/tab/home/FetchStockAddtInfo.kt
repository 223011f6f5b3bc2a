package com.galletix.thundersales.views.tab.home

/**
 * HomeFragment extension that returns Unit and only calls api.getStockAddtInfoFromAPI.
 */
fun HomeFragment.fetchStockAddtInfo() {
    api.getStockAddtInfoFromAPI()
}
