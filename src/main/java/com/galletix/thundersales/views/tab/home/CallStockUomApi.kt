/*
 * HomeFragment extension that delegates straight to api.callAndWaitStockUOMAPI with no extra
 * logic.
 */
package com.galletix.thundersales.views.tab.home

fun HomeFragment.callStockUomApi() {
    api.callAndWaitStockUOMAPI()
}
