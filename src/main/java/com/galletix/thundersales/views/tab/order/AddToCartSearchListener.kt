/*
 * Filters the add-to-cart list from a search view; typed text is debounced through a job kept on
 * the activity, while submitted text filters at once.
 */
package com.galletix.thundersales.views.tab.order

import android.util.Log
import androidx.appcompat.widget.SearchView
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class AddToCartSearchListener(private val activity: AddToCartActivity) : SearchView.OnQueryTextListener {

    override fun onQueryTextChange(newText: String): Boolean {
        // Cancelling the earlier job means only the last change within 300 ms reaches the filter;
        // returning false leaves default handling to the search view.
        activity.queryTextChangedJob?.cancel()
        activity.queryTextChangedJob = GlobalScope.launch(Dispatchers.Main) {
            // debounce typing before filtering
            delay(300)
            activity.addCartAdapter!!.filter.filter(newText)
            Log.d("cartdebug", newText)
        }
        return false
    }

    override fun onQueryTextSubmit(query: String): Boolean {
        activity.addCartAdapter!!.filter.filter(query)
        return false
    }

}
