/*
 * Reloads cart lines and totals on the IO dispatcher, then refreshes the badge and list and closes
 * the progress dialog.
 */
package com.galletix.thundersales.views.tab.order

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

suspend fun AddToCartActivity.reloadCartCoroutine() {
    delay(200)

    withContext(Dispatchers.IO) {
        loadTransDtlList()
        calculateTrans()
    }

    updateCartBadge()
    addCartAdapter!!.notifyDataSetChanged()
    proDialog.dismiss()

}
