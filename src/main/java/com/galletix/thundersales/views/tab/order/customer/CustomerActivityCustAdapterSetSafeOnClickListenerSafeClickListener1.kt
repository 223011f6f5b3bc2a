/*
 * Wraps a view callback in a function object whose invoke passes the view straight to it.
 */
package com.galletix.thundersales.views.tab.order.customer

import android.view.View

internal class CustomerActivityCustAdapterSetSafeOnClickListenerSafeClickListener1(
    private val onSafeClick: (View) -> Unit
) : (View) -> Unit {
    override fun invoke(view: View) {
        onSafeClick(view)
    }
}
