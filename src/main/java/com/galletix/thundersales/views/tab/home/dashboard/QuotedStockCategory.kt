/*
 * Quotes a stock category for a JavaScript string, escaping backslashes before replacing double
 * quotes and less-than signs.
 */
package com.galletix.thundersales.views.tab.home.dashboard

import com.galletix.thundersales.models.Stock

internal object QuotedStockCategory : (Stock) -> CharSequence {
    override fun invoke(it: Stock): CharSequence {
        return "\"${it.stock_category.replace("\\", "\\\\").replace("\"", "&ldquo;").replace("<", "\\u003c")}\""
    }
}
