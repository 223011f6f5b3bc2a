/*
 * Once the stock check is confirmed, writes the parent's price and discount, plus the quantity
 * when type is 1, into an existing cart line and saves it back.
 */
package com.galletix.thundersales.views.tab.order

import com.galletix.thundersales.models.TransDtl

class ConfirmUpdateItemCallback(
    private val parent: CartItemChangeCallback,
    private val dtl: TransDtl,
    private val tempQty: Double
) : (result: Boolean) -> Unit {

    override fun invoke(result: Boolean) {
        if (!result)
            return

        if (parent.type == 1)
            dtl.quantity = tempQty

        dtl.unit_price = parent.price
        dtl.disc_pattern = parent.disc
        parent.activity.updateItemFromCartDtl(dtl, parent.idxDtl)
    }
}
