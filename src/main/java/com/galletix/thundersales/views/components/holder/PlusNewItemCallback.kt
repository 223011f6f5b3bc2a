package com.galletix.thundersales.views.components.holder

import android.view.View
import com.galletix.thundersales.models.Stock
import com.galletix.thundersales.views.tab.order.addtocart.AddToCartActivity

/**
 * Runs after the stock balance check for the plus button of a stock not yet in the cart: adds a
 * new line of qty and points the holder at it. A refused check adds nothing.
 */
class PlusNewItemCallback(
    private val v: View,
    private val stk: Stock,
    private val qty: Double,
    private val holder: AddToCartGridViewHolder
) : (Boolean) -> Unit {

    override fun invoke(isOkay: Boolean) {
        val activity = v.context as AddToCartActivity
        if (isOkay) {
            val dtl = activity.addNewItem(stk, qty)
            // update sold qty in stock table
            activity.updateSoldQty(stk, qty, true)
            activity.updateCartBadge()
            holder.idxDtl = activity.getItemPosition(dtl)
            holder.isAdd = true
        }
        activity.reloadData()
    }
}
