/*
 * Calls getCustInfoFromAPI on the fragment's api, using the fragment as receiver.
 */
package com.galletix.thundersales.views.tab.home

internal suspend fun syncCustomerFetchInfo(
    fragment: HomeFragment
) {
    with(fragment) {
        api.getCustInfoFromAPI()
    }
}
