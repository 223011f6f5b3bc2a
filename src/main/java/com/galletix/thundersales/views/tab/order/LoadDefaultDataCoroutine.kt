/*
 * Loads stock, company, settings, price rules and, for type-4 transactions, payments on the IO
 * dispatcher, then builds the UI and closes the progress dialog.
 */
package com.galletix.thundersales.views.tab.order

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

suspend fun AddToCartActivity.loadDefaultDataCoroutine() {
    delay(200)

    withContext(Dispatchers.IO) {
        loadStockList(1, null)
        compInfoList = db.companyInfo
        // only the first company info is used
        for (comp in compInfoList) {
            transMgr.mCompInfo = comp
            break
        }

        // load setting data
        userHasSettingList = db.userHasSetting

        // load price rule
        priceRuleList = db.getPriceRule(10)

        // mTrans must be set before this runs, or the !! throws.
        if (transMgr.mTrans!!.trans_type == 4) {
            val whereClause = "temp_payment"
            val  conditionStr = "AND doc_trans_id = ${transMgr.mTrans!!.id}"
            val groupOrder = "ORDER BY ID ASC"
            payList = db.getAllPayment(whereClause, conditionStr, groupOrder)
        }

        if (isEditMode)
            loadTransDtlList()
    }

    // UI setup runs after withContext returns, back on the caller's dispatcher, so the views see
    // the loaded lists.
    setupSetting()
    setupView()
    updateCartBadge()
    passDataToAdapter()

    proDialog.dismiss()

    showPopupInfo()
}
