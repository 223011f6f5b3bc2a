/*
 * Runs as the result handler of an authorization check, doing nothing when it is denied. Otherwise
 * it either adds the stock as a new cart item or updates the detail at idxDtl. Each change is made
 * only after the stock balance check on the quantity approves it.
 */
package com.galletix.thundersales.views.tab.order.addtocart

import com.galletix.thundersales.models.Stock
import com.galletix.thundersales.models.TransDtl

class StockCartCallback(
    private val activity: AddToCartActivity,
    private val isAdd: Boolean,
    private val stk: Stock,
    private val qty: Double,
    private val idxDtl: Int,
    private val type: Int,
    private val price: Double,
    private val disc: String
) : (Boolean) -> Unit {

    override fun invoke(authorized: Boolean) {
        if (!authorized) return

        var qtyToValidate = qty

        // When isAdd is false, a new item is added, but only if the cart item limit check passes
        // first.
        if (!isAdd) {
            if (!activity.checkCartItemLimit()) return

            activity.checkStkBalQtyCtrl(stk, qtyToValidate, activity.transM.mTrans!!.location, 0L) { stillOkay ->
                if (stillOkay) {
                    activity.addNewItem(stk, qty, price, disc, false, true)
                    activity.updateCartBadge()
                }
            }
        } else {
            val dtl: TransDtl = activity.transM.mTransDtlList[idxDtl]
            // Type 1 validates and stores the passed qty. Any other type revalidates the detail's
            // current quantity and leaves it unchanged.
            if (type != 1) {
                qtyToValidate = dtl.quantity
            }

            activity.checkStkBalQtyCtrl(stk, qtyToValidate, dtl.location, dtl.id) { stillOkay ->
                if (stillOkay) {
                    if (type == 1) dtl.quantity = qtyToValidate
                    dtl.unit_price = price
                    dtl.disc_pattern = disc
                    activity.updateItemFromCartDtl(dtl, idxDtl)
                }
            }
        }
    }
}
