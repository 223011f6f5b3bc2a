package com.galletix.thundersales.views.components.holder

import android.view.View
import com.galletix.thundersales.models.Stock
import com.galletix.thundersales.models.TransDtl
import com.galletix.thundersales.views.tab.order.addtocart.AddToCartActivity

/**
 * Runs after the stock balance check for the plus button of a stock already in the cart: raises
 * the line at holder.idxDtl by one and re-applies the price rule. A refused check changes nothing.
 */
class PlusExistingItemCallback(
    private val v: View,
    private val stk: Stock,
    private val dtl: TransDtl,
    private val holder: AddToCartGridViewHolder
) : (Boolean) -> Unit {

    override fun invoke(isOkay: Boolean) {
        val activity = v.context as AddToCartActivity
        if (isOkay) {
            dtl.quantity = dtl.quantity + 1
            activity.updateSoldQty(stk, 1.toDouble(), true)
            activity.calculateTransHdrAndDtl(activity.checkPriceRule(dtl), holder.idxDtl)
        }
        activity.reloadData()
    }
}
