/*
 * Reloads the transaction detail list, then recalculates the transaction.
 */
package com.galletix.thundersales.views.tab.order.addtocart

fun AddToCartActivity.reloadTransAndCalculate() {
    this.loadTransDtlList()
    this.calculateTrans()
}
