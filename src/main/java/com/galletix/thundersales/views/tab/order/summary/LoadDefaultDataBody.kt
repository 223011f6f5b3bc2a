package com.galletix.thundersales.views.tab.order.summary

internal fun CartListingActivity.loadDefaultDataBody() {
    // If the list is empty, transM.mCompInfo keeps its previous value.
    compInfoList = db.getCompanyInfo()
    // Only the first company info is applied
    for (comp in compInfoList) {
        transM.mCompInfo = comp
        break
    }
    loadTransDtlList()
    getVanSalesSoldQty()
    priceRuleList = db.getPriceRule(10)
}
