package com.galletix.thundersales.views.tab.home

/**
 * Hands back the api Boolean without inspecting it.
 */
fun HomeFragment.fetchPromotion(): Boolean {
    return api.getPromotionFromAPI()
}
