/*
 * Calls api.getStkLocationQtyFromAPI with a fixed true argument, returning its Boolean.
 */
package com.galletix.thundersales.views.tab.home

internal fun HomeFragment.fetchStkLocationQty(): Boolean = api.getStkLocationQtyFromAPI(true)
