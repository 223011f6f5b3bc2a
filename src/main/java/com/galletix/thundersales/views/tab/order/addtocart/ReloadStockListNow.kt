/*
 * Passes the load mode and arguments straight through to loadStockList.
 */
package com.galletix.thundersales.views.tab.order.addtocart

fun AddToCartActivity.reloadStockListNow(loadBy: Int, args: Array<String>?) {
    loadStockList(loadBy , args)
}
