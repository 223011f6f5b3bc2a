package com.galletix.thundersales.views.tab.order.addtocart

import android.provider.SearchRecentSuggestions

class HandleIntentSuggestionProvider(private val activity: AddToCartActivity)
    : SearchRecentSuggestions(activity, "com.galletix.thundersales.MySuggestionProvider", 1) {

    override fun saveRecentQuery(queryString: String, line2: String) {
        // Keep only the most recent entries in the search history
        truncateHistory(activity.contentResolver, 5)
        // Trimming runs before the save, so history can hold five older entries plus this new one.
        super.saveRecentQuery(queryString, line2)
    }
}
