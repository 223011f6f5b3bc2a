/*
 * Forwards to api.getStkBatchFromAPI() and returns its Boolean result unchanged.
 */
package com.galletix.thundersales.views.tab.home

internal fun HomeFragment.fetchStkBatch(): Boolean = api.getStkBatchFromAPI()
