/*
 * Suspending HomeFragment extension that passes its three strings, in order, to
 * api.postSalesSyncLog and returns its Boolean.
 */
package com.galletix.thundersales.views.tab.home

suspend fun HomeFragment.postSalesSyncLog(lastSyncDate: String, phoneModel: String, appVersion: String): Boolean {
    return api.postSalesSyncLog(lastSyncDate, phoneModel, appVersion)
}
