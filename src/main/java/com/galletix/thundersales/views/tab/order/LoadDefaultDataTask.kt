/*
 * Loads company info, cart rows, user settings and price rules on the IO dispatcher, then applies
 * the settings, passes data to fragments and dismisses the progress dialog.
 */
package com.galletix.thundersales.views.tab.order

import android.app.ProgressDialog

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

internal class LoadDefaultDataTask(private val activity: CartListingActivity, private val pg: ProgressDialog) {
    suspend fun execute() {
        delay(200)

        withContext(Dispatchers.IO) {

            // Update Company Info
            activity.compInfoList = activity.db.companyInfo

            // Only the first record is used; with an empty list, mCompInfo keeps its previous
            // value.
            for (info in activity.compInfoList) {
                activity.transMgr.mCompInfo = info
                break
            }

            // Build Cart Data
            activity.loadTransDtlList()

            // Load Settings
            activity.userHasSettingList = activity.db.userHasSetting

            // load price rule
            activity.priceRuleList = activity.db.getPriceRule(10)

        }

        // These run only after every IO load has returned, so they see the filled lists.
        activity.setupSetting()
        activity.passDataToFragment()
        pg.dismiss()
    }
}
