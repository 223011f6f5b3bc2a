/*
 * Suspending HomeFragment extension that only hands the user-info request to api.
 */
package com.galletix.thundersales.views.tab.home

suspend fun HomeFragment.fetchUserInfo(){
    api.getUserInfoFromAPI()
}
