/*
 * A Boolean callback that calls savePromotion on the held activity only when it is passed true.
 */
package com.galletix.thundersales.views.tab.order.addtocart.promotionitem

class PromotionSaveToggle(private val activity: PromotionItemDtlActivity) : (Boolean) -> Unit {
    override fun invoke(confirmed: Boolean) {
        if(confirmed){
            activity.savePromotion()
        }
    }
}
