/*
 * Returns the Boolean from the fragment's api.getStockPageGroupFromAPI call unchanged.
 */
package com.galletix.thundersales.views.tab.home

internal suspend fun syncStockPageGroupCall(
    fragment: HomeFragment
) : Boolean {
    with(fragment) {
        return api.getStockPageGroupFromAPI()
    }
}
