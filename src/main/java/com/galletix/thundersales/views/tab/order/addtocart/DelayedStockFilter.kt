/*
 * Suspends 300 ms, then applies the text to the cart adapter's filter and logs it.
 */
package com.galletix.thundersales.views.tab.order.addtocart

import android.util.Log
import kotlinx.coroutines.delay

suspend fun AddToCartActivity.delayedStockFilter(newText: String) {
    delay(300L)
    addCartAdapter.getFilter().filter(newText)
    Log.d("devlog", newText)
}
