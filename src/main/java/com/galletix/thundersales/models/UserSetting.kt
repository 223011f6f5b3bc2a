/*
 * Holds feature switches, numeric options, price rules and a price encoding object that together
 * form one mutable settings record, each field starting at a declared default. resetSetting writes
 * those same defaults back field by field, so any new field needs a matching line there or its
 * current value will survive a reset.
 */
package com.galletix.thundersales.models

class UserSetting {
    var cartItemLimit: Int = 0 // Obtain limit for add to cart
    var stkBalQtyCtrl: String = "0"
    var isShowItemCost: Boolean = false
    var isShowBalQty: Boolean = true
    var isUploadStockImage: Boolean = false
    var isShowWaterMark: Boolean = false
    var isViewLocationQty: Boolean = false
    var isShowTempReceipt: Boolean = false
    var isEditDesc3: Boolean = false
    var isEditPrice: Boolean = true
    var isViewRemark: Boolean = true
    var isViewRemark2: Boolean = true
    var editPackageItemDisc: Boolean = false
    var isEditLocation: Boolean = false
    var isPriceRule: Boolean = false
    /**
     * This one list instance stays with the object for its whole life, since resetSetting empties
     * it in place instead of assigning a new list; code holding a reference sees it go empty.
     */
    var priceRuleList: ArrayList<PriceRule> = ArrayList()
    var isFOCControl: Boolean = false
    var isEditDesc1: Boolean = true
    var isEditDesc2: Boolean = true
    var isEditRemark1: Boolean = true
    var isEditRemark2: Boolean = true
    var disableDiscType: Int = 0
    var discountPattern: Int = 0
    var isEditDeliveryAddress: Boolean = true

    var isEditDeliveryDate: Boolean = false
    var isShowCNInPay: Boolean = false
    var isEditOrderDate: Boolean = false
    var isEditOrderTerm: Boolean = false
    var isEditBillingAddress: Boolean = false

    var stkPackageBalQtyCtrl: String = "0"

    var isEditPackageItemQty: Boolean = false

    var stkLocationQtyJobPeriod: Int = 0

    var syncStockInfoPeriod: Int = 0

    var isShowMinPrice: Boolean = true

    var isVanSalesModule: Boolean = false

    /**
     * Unlike priceRuleList, a reset swaps in a new PriceEncoding, so references taken earlier keep
     * pointing at the old object and its values.
     */
    var priceEncoding: PriceEncoding = PriceEncoding()

    var isEncodePrice: Boolean = false

    var isAllowSign: Boolean = false
    var isAllowClaim: Boolean = false
    var isDeductQty: Boolean = false

    var disableBalQtyControl: String = ""
    var applyPriceTagToItemType: Int = 0

    var isShowCheckin: Boolean = false

    /* Extra Feature Setting */
    var isEditProject: Boolean = false

    // Restores every setting to its default value
    fun resetSetting() {
        cartItemLimit = 0
        stkBalQtyCtrl = "0"
        isShowItemCost = false
        // Several edit and view switches default to true rather than false, and the reset keeps
        // that split so a reset object matches a freshly built one.
        isShowBalQty = true
        isUploadStockImage = false
        isShowWaterMark = false
        isViewLocationQty = false
        isShowTempReceipt = false
        isEditDesc3 = false
        isEditPrice = true
        isViewRemark = true
        isViewRemark2 = true
        editPackageItemDisc = false
        isEditLocation = false
        isPriceRule = false
        priceRuleList.clear()
        isFOCControl = false
        isEditDesc1 = true
        isEditDesc2 = true
        isEditRemark1 = true
        isEditRemark2 = true
        disableDiscType = 0
        discountPattern = 0
        isEditDeliveryDate = false
        isShowCNInPay = false
        isEditOrderDate = false
        isEditOrderTerm = false
        isEditBillingAddress = false
        // Reset order differs from declaration order here; since each assignment is independent,
        // the order has no effect.
        isEditDeliveryAddress = true
        isEditPackageItemQty = false
        stkPackageBalQtyCtrl = "0"
        stkLocationQtyJobPeriod = 0
        syncStockInfoPeriod = 0
        isShowMinPrice = true
        isVanSalesModule = false
        priceEncoding = PriceEncoding()
        isEncodePrice = false
        isAllowSign = false
        isAllowClaim = false
        isDeductQty = false
        disableBalQtyControl = ""
        applyPriceTagToItemType = 0
        isShowCheckin = false
        isEditProject = false
    }
}
