/*
 * Loads company info, user settings, the stock list, price rules and, for transaction types 3 and
 * 4, that transaction's temporary payments, then its details in edit mode.
 */
package com.galletix.thundersales.views.tab.order.addtocart

fun AddToCartActivity.loadDefaultDataDetails() {
    transM.mCompInfo = db.getOneCompanyInfo()
    userHasSettingList = db.getUserHasSetting()
    // With a selected group this loads by mode 2 with that group as the argument, otherwise by
    // mode 1 with no arguments.
    loadStockList(
        when (selectedGroup.isNotEmpty()) {
            true -> 2
            false -> 1
        } ,
        when (selectedGroup.isNotEmpty()) {
            true -> arrayOf(selectedGroup)
            false -> null
        })

    priceRuleList = db.getPriceRule(10)

    if(transM.mTrans!!.trans_type == 3 || transM.mTrans!!.trans_type == 4){
        val queryCon = "AND " +
                "doc_trans_id" + " = " + transM.mTrans!!.id
        transM.mPayList = db.getAllPayment("temp_payment", queryCon, "ORDER BY ID ASC")
    }

    // Reload details and display
    if(isEditMode) this.loadTransDtlList()
}
