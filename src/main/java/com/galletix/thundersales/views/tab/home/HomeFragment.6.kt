package com.galletix.thundersales.views.tab.home

import android.app.AlertDialog
import android.app.ProgressDialog
import android.content.Context
import androidx.fragment.app.Fragment
import com.galletix.thundersales.R
import com.galletix.thundersales.utils.APIManager
import com.galletix.thundersales.utils.SettingManager
import java.util.concurrent.CountDownLatch
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class HomeFragment : Fragment() {

    private lateinit var fragContext : Context
    private lateinit var settM       : SettingManager
    lateinit var api                 : APIManager

    /**
     * Stock sync - runs each sync step on the IO dispatcher and shows progress
     */
    private fun syncStock() {
        var step         = 1.0
        // Without the van sales module the messages count from 1 to 15, one per step from
        // syncStockStep2 to syncStockStep16.
        var totalSteps   = 15.0
        totalSteps      -= if (settM.userSetting.isVanSalesModule)  13.0 else 0.0
        val pd           = ProgressDialog(fragContext)
        // The dialog cannot be dismissed while the steps are still running.
        pd.setCancelable(false)
        pd.setCanceledOnTouchOutside(false)
        pd.setMessage("${getString(R.string.txt_syncing)}...")
        pd.show()

        // Runs on the main thread so the dialogs can be updated, while each step's work moves to
        // IO. Each withContext suspends until its step finishes, so the steps run strictly in
        // order.
        GlobalScope.launch(Dispatchers.Main) {
            var isKickUser = false
            // A latch created with a count of zero never blocks on await.
            val latch      = CountDownLatch(0)
            withContext(Dispatchers.IO) { isKickUser = syncStockStep1(latch) }
            // A kicked user ends the sync before any later step runs.
            if (isKickUser)        { kickUser(); return@launch }

            pd.setMessage(syncMessage(step, totalSteps))
            withContext(Dispatchers.IO) { syncStockStep2() }
            step++; pd.setMessage(syncMessage(step, totalSteps))
            withContext(Dispatchers.IO) { syncStockStep3() }
            step++; pd.setMessage(syncMessage(step, totalSteps))
            withContext(Dispatchers.IO) { syncStockStep4() }
            step++; pd.setMessage(syncMessage(step, totalSteps))
            withContext(Dispatchers.IO) { syncStockStep5() }

            // The step counter only advances when syncStockStep6 actually runs.
            if(!settM.userSetting.isVanSalesModule) {
                step++; pd.setMessage(syncMessage(step, totalSteps))
                withContext(Dispatchers.IO) { syncStockStep6() }
            }
            step++; pd.setMessage(syncMessage(step, totalSteps))
            withContext(Dispatchers.IO) { syncStockStep7() }
            step++; pd.setMessage(syncMessage(step, totalSteps))
            withContext(Dispatchers.IO) { syncStockStep8() }
            step++; pd.setMessage(syncMessage(step, totalSteps))
            withContext(Dispatchers.IO) { syncStockStep9() }
            step++; pd.setMessage(syncMessage(step, totalSteps))
            withContext(Dispatchers.IO) { syncStockStep10() }
            step++; pd.setMessage(syncMessage(step, totalSteps))
            withContext(Dispatchers.IO) { syncStockStep11() }
            step++; pd.setMessage(syncMessage(step, totalSteps))
            withContext(Dispatchers.IO) { syncStockStep12() }
            step++; pd.setMessage(syncMessage(step, totalSteps))
            withContext(Dispatchers.IO) { syncStockStep13() }
            step++; pd.setMessage(syncMessage(step, totalSteps))
            withContext(Dispatchers.IO) { syncStockStep14() }
            step++; pd.setMessage(syncMessage(step, totalSteps))
            withContext(Dispatchers.IO) { syncStockStep15() }
            step++; pd.setMessage(syncMessage(step, totalSteps))
            withContext(Dispatchers.IO) { syncStockStep16() }

            pd.dismiss()
            updateDashAdapter()

            val syncResDialog = AlertDialog.Builder(fragContext)
            syncResDialog.setTitle(getString(R.string.txt_sync_complete))
            syncResDialog.setMessage(api.syncResult).setCancelable(false)
            // Closing clears api.syncResult so the next sync's result starts empty.
            syncResDialog.setNegativeButton(getString(R.string.order_str_close))
            { dialogInterface, _ -> dialogInterface.cancel(); api.syncResult = "" }
                .create().show()
        }
    }

}
