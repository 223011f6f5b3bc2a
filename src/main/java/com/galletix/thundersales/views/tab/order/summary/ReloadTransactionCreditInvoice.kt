/*
 * The credit invoice reload also just calls loadTransDtlList, with no credit-specific step.
 */
package com.galletix.thundersales.views.tab.order.summary

internal fun CartListingActivity.reloadTransactionCreditInvoice() {
    loadTransDtlList()
}
