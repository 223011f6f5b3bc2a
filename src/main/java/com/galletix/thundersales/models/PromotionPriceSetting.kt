/*
 * Serializable flags filled by Promotion.filterPriceSetting, each false by default.
 */
package com.galletix.thundersales.models

import java.io.Serializable

class PromotionPriceSetting : Serializable {
    var isQuantity = false
    var isPrice = false
    var isDiscount = false
    var isSalesTarget = false
}
