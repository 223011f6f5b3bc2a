/*
 * Reloads the transaction by calling loadTransDtlList, the same as reloadTransDtlList.
 */
package com.galletix.thundersales.views.tab.order.summary

internal fun CartListingActivity.reloadTransaction() {
    loadTransDtlList()
}
