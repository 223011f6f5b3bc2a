/*
 * Records recent search queries for suggestions under AUTHORITY in query mode. setupSuggestions
 * runs in init, so the configuration exists as soon as the provider is constructed.
 */
package com.galletix.thundersales.utils.provider

import android.content.SearchRecentSuggestionsProvider
import android.net.Uri

class MySuggestionProvider : SearchRecentSuggestionsProvider() {
    init {
        setupSuggestions(AUTHORITY, MODE)
    }

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int {
        return super.delete(uri, selection, selectionArgs)
    }

    companion object {
        const val AUTHORITY = "com.galletix.thundersales.MySuggestionProvider"
        const val MODE: Int = DATABASE_MODE_QUERIES
    }
}
