/*
 * Copies the transaction at a list position into a given transaction type, then refreshes the
 * order tab, the home screen and the bottom-bar counts. The copy runs on the IO dispatcher. The
 * toast, the reloads and dismissing the progress dialog run afterwards on the caller's context, so
 * `run` should be launched from a main-thread scope.
 */
package com.galletix.thundersales.views.tab.order.orderlist

import android.app.ProgressDialog
import android.widget.Toast

import com.galletix.thundersales.models.TransType
import com.galletix.thundersales.views.tab.MainActivity

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

internal class CopyTransactionTask(
    private val fragment: OrderFragment,
    private val adapter: OrderFragment.OrderAdapter,
    private val pg: ProgressDialog,
    private val position: Int,
    private val tType: TransType
) {
    suspend fun run() {
        delay(150)
        withContext(Dispatchers.IO) {
            // The position must be a valid index into transList at the time this block runs.
            val trans = adapter.orderFrag.transList[position]
            trans.copyTrans(fragment.requireContext(), tType.id, false)
        }
        Toast.makeText(fragment.activity, "Copy Transaction Successful.", Toast.LENGTH_SHORT).show()
        adapter.orderFrag.reloadOrderTab()
        adapter.orderFrag.getTransList(fragment.transTypeID)
        (fragment.activity as MainActivity).callHomeFragment(1)
        (fragment.activity as MainActivity).reloadBottomBarCount()
        // The dialog is dismissed only after every reload has finished. If an earlier step throws,
        // it stays open.
        pg.dismiss()
    }
}
