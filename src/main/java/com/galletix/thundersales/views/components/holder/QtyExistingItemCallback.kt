package com.galletix.thundersales.views.components.holder

import android.view.View
import com.galletix.thundersales.models.Stock
import com.galletix.thundersales.models.TransDtl
import com.galletix.thundersales.views.tab.order.addtocart.AddToCartActivity

/**
 * Runs after the stock balance check for a quantity typed on a stock already in the cart: the line
 * at holder.idxDtl takes qty, and the sold count moves from oldQty to qty (2 to 5 is +3). A refused
 * check keeps the line, and the reload shows its quantity again.
 */
class QtyExistingItemCallback(
    private val v: View,
    private val stk: Stock,
    private val qty: Double,
    private val oldQty: Double,
    private val dtl: TransDtl,
    private val holder: AddToCartGridViewHolder
) : (Boolean) -> Unit {

    override fun invoke(isOkay: Boolean) {
        val activity = v.context as AddToCartActivity
        if (isOkay) {
            dtl.quantity = qty
            activity.updateSoldQty(stk, oldQty, false)
            activity.updateSoldQty(stk, qty, true)
            activity.calculateTransHdrAndDtl(activity.checkPriceRule(dtl), holder.idxDtl)
        }
        activity.reloadData()
    }
}
