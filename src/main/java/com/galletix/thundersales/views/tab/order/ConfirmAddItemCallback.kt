/*
 * Once the stock check is confirmed, adds the parent's stock, quantity, price and discount as a
 * new cart line, then refreshes the badge.
 */
package com.galletix.thundersales.views.tab.order

class ConfirmAddItemCallback(private val parent: CartItemChangeCallback) : (result: Boolean) -> Unit {

    override fun invoke(result: Boolean) {
        if (!result)
            return

        parent.activity.addNewItem(parent.stk, parent.qty, parent.price, parent.disc, isEditDtl = false, isFinish = true)

        parent.activity.updateCartBadge()
    }
}
