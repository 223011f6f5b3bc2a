package com.galletix.thundersales.views.tab.home

import android.app.AlertDialog
import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.galletix.thundersales.R
import com.galletix.thundersales.utils.APIManager
import com.galletix.thundersales.utils.MyUtils
import com.galletix.thundersales.utils.NetworkManager
import com.galletix.thundersales.utils.SettingManager
import com.galletix.thundersales.views.modules.login.LoginActivity
import java.util.concurrent.CountDownLatch
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext

class HomeFragment : Fragment() {

    private lateinit var swipeRefresh: SwipeRefreshLayout
    private lateinit var myPref: SharedPreferences
    private lateinit var settM: SettingManager
    private lateinit var api: APIManager
    private lateinit var fragContext: Context

    private fun syncSalesHistory() {
        var n = 1.0
        val pd = ProgressDialog(fragContext)
        pd.setCancelable(false)
        pd.setCanceledOnTouchOutside(false)
        pd.setMessage(getString(R.string.txt_syncing) + "...")
        pd.show()

        // Runs on the main thread so the dialogs can be updated directly; each api call moves to
        // the IO dispatcher.
        GlobalScope.launch(Dispatchers.Main) {
            var isKick = false
            val count = CountDownLatch(0)

            withContext(Dispatchers.IO) {
                isKick = api.checkSalesHistory(count)
            }
            // A kicked session skips both sync parts and the result dialog.
            if (isKick) {
                kickUser()
            } else {
                // Shows step 1 of 2 before part 2, then step 2 of 2 before part 3.
                pd.setMessage(syncMessage(n, 2.0))
                withContext(Dispatchers.IO) { api.syncSalesHistoryPart2() }

                n++
                pd.setMessage(syncMessage(n, 2.0))
                withContext(Dispatchers.IO) { api.syncSalesHistoryPart3() }

                pd.dismiss()
                val builder = AlertDialog.Builder(fragContext)
                builder.setTitle(getString(R.string.txt_sync_complete))
                // Read only after both parts finish. The text is cleared on close so the next sync
                // does not show stale results.
                builder.setMessage(api.syncResult)
                    .setCancelable(false)
                    .setNegativeButton(
                        getString(R.string.order_str_close)
                    ) { dialog, _ ->
                        dialog.cancel()
                        api.syncResult = ""
                    }
                val alert = builder.create()
                alert.show()
            }
        }
    }

    private fun syncUserInfo(isShow: Boolean) {
        val pd = ProgressDialog(fragContext)
        pd.setCancelable(false)
        pd.setCanceledOnTouchOutside(false)
        pd.setMessage(getString(R.string.txt_syncing) + "...")
        pd.show()

        GlobalScope.launch(Dispatchers.Main) {
            var isKick = false
            val count = CountDownLatch(0)

            withContext(Dispatchers.IO) {
                isKick = api.checkUserInfo(count)
            }

            if (isKick) {
                kickUser()
            } else {
                // Parts 2 and 3 share one progress step, shown as 1/1.
                val n = 1.0
                val total = 1.0

                pd.setMessage(syncMessage(n, total))
                withContext(Dispatchers.IO) { api.syncUserInfoPart2() }

                withContext(Dispatchers.IO) { api.syncUserInfoPart3() }

                // Reloads user settings after both parts and before the adapters redraw from them.
                settM.getUserSettingList()

                pd.dismiss()
                swipeRefresh.isRefreshing = false
                updateBannerAdapter()
                updateDashAdapter()

                val i = Intent()
                // FLAG_INCLUDE_STOPPED_PACKAGES lets receivers in stopped packages get this
                // broadcast too.
                i.action = "com.thundersales.EnableService"
                i.flags = Intent.FLAG_INCLUDE_STOPPED_PACKAGES
                requireActivity().sendBroadcast(i)

                // With isShow false the result is discarded at once and only a toast confirms the
                // settings sync.
                if (isShow) {
                    val builder = AlertDialog.Builder(fragContext)
                    builder.setTitle(getString(R.string.txt_sync_complete))
                    builder.setMessage(api.syncResult)
                        .setCancelable(false)
                        .setNegativeButton(
                            getString(R.string.order_str_close)
                        ) { dialog, _ ->
                            dialog.cancel()
                            api.syncResult = ""
                        }
                    val alert = builder.create()
                    alert.show()
                } else {
                    api.syncResult = ""
                    MyUtils.showToast(
                        fragContext,
                        getString(R.string.txt_sync_setting_complete)
                    )
                }
            }
        }
    }

    private fun syncMessage(count: Double, total: Double): String {
        val percentage = MyUtils.calculatePercentage(count, total)
        // Falls back to fixed English text when the fragment has no context.
        val str = context?.getString(R.string.txt_syncing_data) ?: "Syncing data"
        // "%.0f" drops the fractions and "%%" prints a literal percent sign, so count 1 and total
        // 2 give "...1/2" on the first line.
        return String.format("$str...%.0f/%.0f\n%.0f%%", count, total, percentage)
    }

    private fun saveLastSyncNumber(n: Double) {
        val sharedPref = context?.getSharedPreferences("MyPref", Context.MODE_PRIVATE)
        val editor = sharedPref?.edit()
        if (editor != null) {
            // Stored as an Int, so 2.9 is saved as 2.
            editor.putInt("lastSyncNumber", n.toInt())
            editor.apply()
        }
    }

    private fun checkLastSyncNumber(n: Double): Boolean {
        val sharedPref = context?.getSharedPreferences("MyPref", Context.MODE_PRIVATE)
        // Defaults to 1 when nothing was stored or there is no context.
        val lastSyncNumber = sharedPref?.getInt("lastSyncNumber", 1) ?: 1
        // True when the truncated n is at or above the stored number. For example, n = 1.0 passes
        // against the default of 1.
        return n.toInt() >= lastSyncNumber
    }

    private fun kickUser() {
        val editor = myPref.edit()
        // Clears every entry in myPref before the login prompt appears.
        editor.clear()
        editor.apply()

        // The dialog cannot be cancelled, so Close is the only way out. It opens LoginActivity and
        // finishes the host activity.
        val builder = AlertDialog.Builder(requireActivity())
        builder.setTitle("Session Expired")
        builder.setMessage("You have been kicked out by system")
            .setCancelable(false)
            .setNegativeButton(
                getString(R.string.order_str_close)
            ) { dialog, _ ->
                startActivity(Intent(requireActivity(), LoginActivity::class.java))
                requireActivity().finish()
                dialog.cancel()
            }
        val alert = builder.create()
        alert.show()
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.homefragment_menu, menu)
        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {

            R.id.action_sync_data -> {
                if (NetworkManager.isOnline(fragContext)) {
                    // Resets the result text so a new sync starts from empty.
                    api.syncResult = ""
                    val options = ArrayList<String>()
                    options.add(getString(R.string.home_str_sync_all_data))
                    options.add(getString(R.string.home_str_sync_customer_data))
                    options.add(getString(R.string.home_str_sync_stock_data))
                    options.add(getString(R.string.home_str_sync_sales_history))
                    options.add(getString(R.string.home_str_sync_user_info))
                    options.add(getString(R.string.home_str_cancel))

                    val optArr = options.toTypedArray()
                    val builder = AlertDialog.Builder(fragContext)
                    builder.setTitle(getString(R.string.home_str_cloud_data_sync))
                    // Indices follow the order of the options list above
                    builder.setItems(optArr) { _, i ->
                        when (i) {
                            // Index 5 is the cancel entry and matches no branch, so picking it
                            // only closes the dialog.
                            0 -> {
                                // Waits for the whole sync before the click handler returns.
                                runBlocking {
                                    api.syncAllData()
                                }
                            }

                            1 -> {
                                runBlocking {
                                    api.syncCustomerOnly()
                                }
                            }

                            2 -> {
                                runBlocking {
                                    api.syncWarehouseOnly()
                                }

                            }

                            3 -> {
                                syncSalesHistory()
                            }

                            4 -> {
                                syncUserInfo(true)
                            }
                        }
                    }
                    builder.create().show()
                } else {
                    Toast.makeText(context, "No internet connection", Toast.LENGTH_SHORT).show()
                }
                // The item counts as handled even when offline.
                true
            }

            else -> super.onOptionsItemSelected(item)
        }
    }

}
