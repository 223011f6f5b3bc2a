/*
 * Wraps a customer code in double quotes for a JavaScript string, escaping backslashes first, then
 * replacing quotes and less-than signs.
 */
package com.galletix.thundersales.views.tab.home.dashboard

import com.galletix.thundersales.models.SalesInvHist

internal object QuotedCustCode : (SalesInvHist) -> CharSequence {
    override fun invoke(it: SalesInvHist): CharSequence {
        return "\"${it.cust_code.replace("\\", "\\\\").replace("\"", "&ldquo;").replace("<", "\\u003c")}\""
    }
}
