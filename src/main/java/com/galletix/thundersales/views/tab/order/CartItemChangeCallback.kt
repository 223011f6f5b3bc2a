/*
 * On a true result, runs the activity's stock-balance check and chains a confirm callback that
 * adds a new line or updates an existing one.
 */
package com.galletix.thundersales.views.tab.order

import com.galletix.thundersales.models.Stock

class CartItemChangeCallback(
    val activity: AddToCartActivity,
    private val isAdd: Boolean,
    val stk: Stock,
    val qty: Double,
    val price: Double,
    val disc: String,
    val idxDtl: Int,
    val type: Int
) : (result: Boolean) -> Unit {

    override fun invoke(result: Boolean) {
        if (!result)
            return

        if (!isAdd) {
            // The add path stops here if the cart item limit check fails.
            if (activity.checkCartItemLimit())
                activity.checkStkBalQtyCtrl(stk, qty, ConfirmAddItemCallback(this))
        } else {
            val dtl = activity.transMgr.mTransDtlList[idxDtl]
            // Type 1 checks the new quantity; other types check the line's current one.
            val tempQty = if (type == 1) qty else dtl.quantity
            activity.checkStkBalQtyCtrl(
                stk, tempQty, ConfirmUpdateItemCallback(
                    this,
                    dtl,
                    tempQty
                )
            )
        }
    }
}
