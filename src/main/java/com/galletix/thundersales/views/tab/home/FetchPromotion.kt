/*
 * Forwards to api.getPromotionFromAPI() and returns its Boolean result unchanged.
 */
package com.galletix.thundersales.views.tab.home

internal fun HomeFragment.fetchPromotion(): Boolean = api.getPromotionFromAPI()
