/*
 * Reloads the activity's transaction detail list by delegating to loadTransDtlList.
 */
package com.galletix.thundersales.views.tab.order.summary

internal fun CartListingActivity.reloadTransDtlList() {
    loadTransDtlList()
}
