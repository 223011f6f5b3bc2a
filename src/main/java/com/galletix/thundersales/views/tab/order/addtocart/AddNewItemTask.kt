/*
 * Clears isAdd on the cart detail screen, then calls createNewItem.
 */
package com.galletix.thundersales.views.tab.order.addtocart

internal suspend fun CartDetailActivity.addNewItem() {
    isAdd = false
    createNewItem()
}
