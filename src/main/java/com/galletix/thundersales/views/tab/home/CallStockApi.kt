/*
 * HomeFragment extension that delegates straight to api.callAndWaitStockAPI with no extra logic.
 */
package com.galletix.thundersales.views.tab.home

fun HomeFragment.callStockApi() {
    api.callAndWaitStockAPI()
}
