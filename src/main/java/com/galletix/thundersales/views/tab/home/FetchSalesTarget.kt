/*
 * Suspending HomeFragment extension that only hands the sales-target request to api.
 */
package com.galletix.thundersales.views.tab.home

suspend fun HomeFragment.fetchSalesTarget(){
    api.getSalesTargetFromAPI()
}
