/*
 * Shows the stock list layout and, on creation or on each new intent, passes the query of a search
 * intent to doMySearch.
 */
package com.galletix.thundersales.views.modules.stock

import android.app.Activity
import android.app.SearchManager
import android.content.Intent
import android.os.Bundle
import com.galletix.thundersales.R

class OtherActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_stock_list)
        handleIntent(intent)
    }

    public override fun onNewIntent(intent: Intent) {
        // Storing the new intent makes later reads of the activity's intent see this one, not the
        // intent that first started the activity.
        setIntent(intent)
        handleIntent(intent)
    }

    private fun handleIntent(intent: Intent) {

        if (Intent.ACTION_SEARCH == intent.action) {
            // The query extra may be absent, so the search call runs only when a query string is
            // present.
            intent.getStringExtra(SearchManager.QUERY)?.also { query ->
                doMySearch(query)
            }
        }
    }

    private fun doMySearch(query: String) {

    }
}
