/*
 * Reads the coin history of the activity's current customer from the database into the shared
 * reference, where CoinHistoryLoader reads it afterwards.
 */
package com.galletix.thundersales.views.tab.order.customer

import com.galletix.thundersales.models.CoinHistory

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.CoroutineScope

internal class CoinHistoryQuery(
    private val coinList: Ref.ObjectRef<java.util.ArrayList<CoinHistory>?>,
    private val activity: CustomerDtlActivity,
) {
    /**
     * Executes coin history query for the customer/company pair.
     */
    suspend operator fun invoke(scope: CoroutineScope) {
        // The two arguments fill the two placeholders in order, and the company id is converted
        // because the arguments form a string array.
        coinList.element = activity.db.getAllCoinHistory(
            "WHERE cust_code = ? AND company_id = ?",
            arrayOf(
                activity.cust.cust_code,
                activity.cust.company_id.toString(),
            ),
        )
    }
}
