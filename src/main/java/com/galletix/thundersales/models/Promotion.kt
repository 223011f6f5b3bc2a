/*
 * Serializable promotion record whose comma-separated price_setting text is turned into the
 * boolean flags in promoPriceSet by filterPriceSetting, so those flags reflect the text only after
 * that call.
 */
package com.galletix.thundersales.models

import java.io.Serializable

class Promotion : Serializable {
    var id = 0
    var group_price_tag_id = 0
    var company_id = 0
    var name = ""
    var price_setting = ""
    var item_count = 0
    var promoPriceSet = PromotionPriceSetting()

    /**
     * For example "1,0,1" sets isQuantity true, isPrice false and isDiscount true, and leaves
     * isSalesTarget unchanged. Entries after the fourth are ignored, and a non-integer entry
     * throws NumberFormatException.
     */
    fun filterPriceSetting() {
        if (price_setting.isNotEmpty() && price_setting!="null") {
            val strAry = price_setting.split(",").toTypedArray()
            for ((index, it) in strAry.withIndex()) {
                when (index) {
                    0 -> promoPriceSet.isQuantity = it.toInt() == 1
                    1 -> promoPriceSet.isPrice = it.toInt() == 1
                    2 -> promoPriceSet.isDiscount = it.toInt() == 1
                    3 -> promoPriceSet.isSalesTarget = it.toInt() == 1
                }
            }
        }
    }
}
