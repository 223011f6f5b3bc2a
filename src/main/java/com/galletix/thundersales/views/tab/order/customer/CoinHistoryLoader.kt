/*
 * Loads a customer's coin history off the main thread. After a short pause it runs
 * CoinHistoryQuery on the IO dispatcher, which fills the shared reference, and then it dismisses
 * the dialog and passes the list to the activity.
 */
package com.galletix.thundersales.views.tab.order.customer

import android.app.ProgressDialog

import com.galletix.thundersales.models.CoinHistory

import java.util.ArrayList

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

internal class CoinHistoryLoader(
    private val pg: ProgressDialog,
    private val activity: CustomerDtlActivity,
    private val coinList: Ref.ObjectRef<ArrayList<CoinHistory>?>,
) {
    /**
     * Loads coin history on the IO dispatcher and then presents it.
     */
    suspend operator fun invoke(scope: CoroutineScope) {
        delay(300)
        withContext(Dispatchers.IO) {
            CoinHistoryQuery(
                coinList = coinList,
                activity = activity,
            )(this)
        }
        // This runs only after withContext returns, so the query has finished before the dialog
        // closes.
        pg.dismiss()
        activity.presentCoinHistory(coinList.element)
    }
}
