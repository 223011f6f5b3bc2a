package com.galletix.thundersales.views.tab.home

import android.app.AlertDialog
import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Build
import androidx.fragment.app.Fragment
import com.galletix.thundersales.R
import com.galletix.thundersales.utils.APIManager
import com.galletix.thundersales.utils.MyUtils
import com.galletix.thundersales.utils.SettingManager
import com.galletix.thundersales.views.tab.MainActivity
import com.galletix.thundersales.views.tab.setSyncing
import java.util.concurrent.CountDownLatch
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Home tab fragment. It runs the full cloud sync: a fixed sequence of numbered steps behind a
 * blocking progress dialog, then a summary dialog.
 */
class HomeFragment : Fragment() {

    lateinit var api: APIManager
    private lateinit var fragContext: Context
    /**
     * Cleared once a full sync finishes, along with the stored "fromLogin" flag.
     */
    private var isFromLogin = false
    private lateinit var settM: SettingManager
    private lateinit var myPref: SharedPreferences


    /**
     * Step 1 and step 42 always run. Steps 2 to 41 each run only when checkLastSyncNumber accepts
     * their progress number. Step 11 is also skipped in the van sales module. Runs on GlobalScope,
     * so it is not cancelled with the fragment, while getString, requireActivity and the
     * MainActivity cast still expect it to be attached.
     */
    fun syncAllDataFromCloud() {
        /********* SYNC DATA START *********/
        var syncText = 1.0
        // Total shown by the progress text. It is 40 gated steps, or 39 when step 11 is left out.
        // For example, in the van sales module step 41 is reached with syncText 39 rather than 40,
        // so the last message still shows the count equal to the total.
        var maxSyncText = 40.0
        if (settM.userSetting.isVanSalesModule) maxSyncText -= 1.0
        val progressDialog = ProgressDialog(fragContext)
        // The dialog cannot be dismissed by the user. It closes only after step 42, so the screen
        // stays blocked for the whole sequence.
        progressDialog.setCancelable(false)
        progressDialog.setCanceledOnTouchOutside(false)
        progressDialog.setMessage("${getString(R.string.txt_syncing)}...")

        progressDialog.show()
        // Dialog updates and preference writes run on the main thread. Each step's network or
        // database work is moved to Dispatchers.IO and awaited before the next number is tried, so
        // steps never overlap.
        GlobalScope.launch(Dispatchers.Main) {
            var exitLoop = false
            val latch = CountDownLatch(0)
            withContext(Dispatchers.IO) {
                // Step 1 is not gated by a progress number and runs on every sync.
                syncCloudStep1(latch, exitLoop)
            }
            if (exitLoop) {
                kickUser()
                return@launch
            }

            progressDialog.setMessage(syncMessage(syncText, maxSyncText))

            // This pattern repeats for every gated step. The number is saved before the step's
            // work starts, so the stored value names the step in progress rather than the last one
            // finished. syncText is incremented after the gate whether or not the step ran, so
            // each step keeps the same number across runs.
            if (checkLastSyncNumber(syncText)) {
                saveLastSyncNumber(syncText)
                withContext(Dispatchers.IO) {
                    syncCloudStep2()
                }
            }
            syncText++
            progressDialog.setMessage(syncMessage(syncText, maxSyncText))

            if (checkLastSyncNumber(syncText)) {
                saveLastSyncNumber(syncText)
                withContext(Dispatchers.IO) {
                    syncCloudStep3()
                }
            }
            syncText++
            progressDialog.setMessage(syncMessage(syncText, maxSyncText))

            if (checkLastSyncNumber(syncText)) {
                saveLastSyncNumber(syncText)
                withContext(Dispatchers.IO) {
                    syncCloudStep4()
                }
            }
            syncText++
            progressDialog.setMessage(syncMessage(syncText, maxSyncText))

            if (checkLastSyncNumber(syncText)) {
                saveLastSyncNumber(syncText)
                withContext(Dispatchers.IO) {
                    syncCloudStep5()
                }
            }
            syncText++
            progressDialog.setMessage(syncMessage(syncText, maxSyncText))

            if (checkLastSyncNumber(syncText)) {
                saveLastSyncNumber(syncText)
                withContext(Dispatchers.IO) {
                    syncCloudStep6()
                }
            }
            syncText++
            progressDialog.setMessage(syncMessage(syncText, maxSyncText))

            if (checkLastSyncNumber(syncText)) {
                saveLastSyncNumber(syncText)
                withContext(Dispatchers.IO) {
                    syncCloudStep7()
                }
            }
            syncText++
            progressDialog.setMessage(syncMessage(syncText, maxSyncText))

            if (checkLastSyncNumber(syncText)) {
                saveLastSyncNumber(syncText)
                withContext(Dispatchers.IO) {
                    syncCloudStep8()
                }
            }
            syncText++
            progressDialog.setMessage(syncMessage(syncText, maxSyncText))

            if (checkLastSyncNumber(syncText)) {
                saveLastSyncNumber(syncText)
                withContext(Dispatchers.IO) {
                    syncCloudStep9()
                }
            }
            syncText++
            progressDialog.setMessage(syncMessage(syncText, maxSyncText))

            if (checkLastSyncNumber(syncText)) {
                saveLastSyncNumber(syncText)
                withContext(Dispatchers.IO) {
                    syncCloudStep10()
                }
            }

            // In the van sales module step 11 and its increment are both skipped. From here on
            // every number is one lower than outside that module. Step 12 takes number 10 instead
            // of 11, which matches the 39 total set above.
            if (!settM.userSetting.isVanSalesModule) {
                syncText++
                progressDialog.setMessage(syncMessage(syncText, maxSyncText))

                if (checkLastSyncNumber(syncText)) {
                    saveLastSyncNumber(syncText)
                    withContext(Dispatchers.IO) {
                        syncCloudStep11()
                    }
                }
            }

            syncText++
            progressDialog.setMessage(syncMessage(syncText, maxSyncText))

            if (checkLastSyncNumber(syncText)) {
                saveLastSyncNumber(syncText)
                withContext(Dispatchers.IO) {
                    syncCloudStep12()
                }
            }
            syncText++
            progressDialog.setMessage(syncMessage(syncText, maxSyncText))

            if (checkLastSyncNumber(syncText)) {
                saveLastSyncNumber(syncText)
                withContext(Dispatchers.IO) {
                    syncCloudStep13()
                }
            }
            syncText++
            progressDialog.setMessage(syncMessage(syncText, maxSyncText))

            if (checkLastSyncNumber(syncText)) {
                saveLastSyncNumber(syncText)
                withContext(Dispatchers.IO) {
                    syncCloudStep14()
                }
            }
            syncText++
            progressDialog.setMessage(syncMessage(syncText, maxSyncText))

            if (checkLastSyncNumber(syncText)) {
                saveLastSyncNumber(syncText)
                withContext(Dispatchers.IO) {
                    syncCloudStep15()
                }
            }
            syncText++
            progressDialog.setMessage(syncMessage(syncText, maxSyncText))

            if (checkLastSyncNumber(syncText)) {
                saveLastSyncNumber(syncText)
                withContext(Dispatchers.IO) {
                    syncCloudStep16()
                }
            }

            syncText++
            progressDialog.setMessage(syncMessage(syncText, maxSyncText))

            if (checkLastSyncNumber(syncText)) {
                saveLastSyncNumber(syncText)
                withContext(Dispatchers.IO) {
                    syncCloudStep17()
                }
            }

            syncText++
            progressDialog.setMessage(syncMessage(syncText, maxSyncText))

            if (checkLastSyncNumber(syncText)) {
                saveLastSyncNumber(syncText)
                withContext(Dispatchers.IO) {
                    syncCloudStep18()
                }
            }

            syncText++
            progressDialog.setMessage(syncMessage(syncText, maxSyncText))

            if (checkLastSyncNumber(syncText)) {
                saveLastSyncNumber(syncText)
                withContext(Dispatchers.IO) {
                    syncCloudStep19()
                }
            }

            syncText++
            progressDialog.setMessage(syncMessage(syncText, maxSyncText))

            if (checkLastSyncNumber(syncText)) {
                saveLastSyncNumber(syncText)
                withContext(Dispatchers.IO) {
                    syncCloudStep20()
                }
            }

            syncText++
            progressDialog.setMessage(syncMessage(syncText, maxSyncText))

            if (checkLastSyncNumber(syncText)) {
                saveLastSyncNumber(syncText)
                withContext(Dispatchers.IO) {
                    syncCloudStep21()
                }
            }

            syncText++
            progressDialog.setMessage(syncMessage(syncText, maxSyncText))

            if (checkLastSyncNumber(syncText)) {
                saveLastSyncNumber(syncText)
                withContext(Dispatchers.IO) {
                    syncCloudStep22()
                }
            }

            syncText++
            progressDialog.setMessage(syncMessage(syncText, maxSyncText))

            if (checkLastSyncNumber(syncText)) {
                saveLastSyncNumber(syncText)
                withContext(Dispatchers.IO) {
                    syncCloudStep23()
                }
            }

            syncText++
            progressDialog.setMessage(syncMessage(syncText, maxSyncText))

            if (checkLastSyncNumber(syncText)) {
                saveLastSyncNumber(syncText)
                withContext(Dispatchers.IO) {
                    syncCloudStep24()
                }
            }

            syncText++
            progressDialog.setMessage(syncMessage(syncText, maxSyncText))

            if (checkLastSyncNumber(syncText)) {
                saveLastSyncNumber(syncText)
                withContext(Dispatchers.IO) {
                    syncCloudStep25()
                }
            }

            syncText++
            progressDialog.setMessage(syncMessage(syncText, maxSyncText))

            if (checkLastSyncNumber(syncText)) {
                saveLastSyncNumber(syncText)
                withContext(Dispatchers.IO) {
                    syncCloudStep26()
                }
            }

            syncText++
            progressDialog.setMessage(syncMessage(syncText, maxSyncText))

            if (checkLastSyncNumber(syncText)) {
                saveLastSyncNumber(syncText)
                withContext(Dispatchers.IO) {
                    syncCloudStep27()
                }
            }

            syncText++
            progressDialog.setMessage(syncMessage(syncText, maxSyncText))

            if (checkLastSyncNumber(syncText)) {
                saveLastSyncNumber(syncText)
                withContext(Dispatchers.IO) {
                    syncCloudStep28()
                }
            }

            syncText++
            progressDialog.setMessage(syncMessage(syncText, maxSyncText))

            if (checkLastSyncNumber(syncText)) {
                saveLastSyncNumber(syncText)
                withContext(Dispatchers.IO) {
                    syncCloudStep29()
                }
            }

            syncText++
            progressDialog.setMessage(syncMessage(syncText, maxSyncText))

            if (checkLastSyncNumber(syncText)) {
                saveLastSyncNumber(syncText)
                withContext(Dispatchers.IO) {
                    syncCloudStep30()
                }
            }

            syncText++
            progressDialog.setMessage(syncMessage(syncText, maxSyncText))

            if (checkLastSyncNumber(syncText)) {
                saveLastSyncNumber(syncText)
                withContext(Dispatchers.IO) {
                    syncCloudStep31()
                }
            }

            syncText++
            progressDialog.setMessage(syncMessage(syncText, maxSyncText))

            if (checkLastSyncNumber(syncText)) {
                saveLastSyncNumber(syncText)
                withContext(Dispatchers.IO) {
                    syncCloudStep32()
                }
            }

            syncText++
            progressDialog.setMessage(syncMessage(syncText, maxSyncText))

            if (checkLastSyncNumber(syncText)) {
                saveLastSyncNumber(syncText)
                withContext(Dispatchers.IO) {
                    syncCloudStep33()
                }
            }

            syncText++
            progressDialog.setMessage(syncMessage(syncText, maxSyncText))

            if (checkLastSyncNumber(syncText)) {
                saveLastSyncNumber(syncText)
                withContext(Dispatchers.IO) {
                    syncCloudStep34()
                }
            }

            syncText++
            progressDialog.setMessage(syncMessage(syncText, maxSyncText))

            if (checkLastSyncNumber(syncText)) {
                saveLastSyncNumber(syncText)
                withContext(Dispatchers.IO) {
                    syncCloudStep35()
                }
            }

            syncText++
            progressDialog.setMessage(syncMessage(syncText, maxSyncText))

            if (checkLastSyncNumber(syncText)) {
                saveLastSyncNumber(syncText)
                withContext(Dispatchers.IO) {
                    syncCloudStep36()
                }
            }

            syncText++
            progressDialog.setMessage(syncMessage(syncText, maxSyncText))

            if (checkLastSyncNumber(syncText)) {
                saveLastSyncNumber(syncText)
                withContext(Dispatchers.IO) {
                    syncCloudStep37()
                }
            }

            syncText++
            progressDialog.setMessage(syncMessage(syncText, maxSyncText))

            if (checkLastSyncNumber(syncText)) {
                saveLastSyncNumber(syncText)
                withContext(Dispatchers.IO) {
                    syncCloudStep38()
                }
            }

            syncText++
            progressDialog.setMessage(syncMessage(syncText, maxSyncText))

            if (checkLastSyncNumber(syncText)) {
                saveLastSyncNumber(syncText)
                withContext(Dispatchers.IO) {
                    syncCloudStep39()
                }
            }

            syncText++
            progressDialog.setMessage(syncMessage(syncText, maxSyncText))

            if (checkLastSyncNumber(syncText)) {
                saveLastSyncNumber(syncText)
                withContext(Dispatchers.IO) {
                    syncCloudStep40()
                }
            }

            syncText++
            progressDialog.setMessage(syncMessage(syncText, maxSyncText))

            if (checkLastSyncNumber(syncText)) {
                saveLastSyncNumber(syncText)
                withContext(Dispatchers.IO) {
                    syncCloudStep41()
                }
            }

            // The same date string is passed to step 42, stored as "lastSyncDate" and shown in the
            // completion message.
            val todayDate = MyUtils.getTodayDate()
            val deviceName = Build.MANUFACTURER + " " + Build.MODEL

            withContext(Dispatchers.IO) {
                // Final step, run unconditionally. It receives the date, the device make and
                // model, and the literal version string "3.2.7".
                syncCloudStep42(todayDate, deviceName, "3.2.7")
            }

            progressDialog.dismiss()

            // Stored only after step 42 returns. apply writes asynchronously. "lastSyncNumber"
            // goes back to 1, so a later sync starts its numbering from the first gated step.
            val mPref = myPref.edit()
            mPref.putBoolean("fromLogin", false)
            // The result text is copied into preferences before api.syncResult is cleared below.
            // The "show detail" button reads this stored copy, not the API field.
            mPref.putString("syncResult", api.syncResult)
            mPref.putString("lastSyncDate", todayDate)
            mPref.putInt("lastSyncNumber", 1)
            mPref.apply()

            updateDashAdapter()
            updateFeatures()
            (activity as MainActivity).resetTransFragment()
            settM.userSettingList
            // The syncing flag is cleared only here, after every step and the preference write
            // have finished.
            setSyncing(false)
            api.syncResult = ""
            isFromLogin = false
            updateBannerAdapter()

            // Broadcast sent after the sync completes. FLAG_INCLUDE_STOPPED_PACKAGES lets it also
            // reach receivers in apps that are in the stopped state.
            val enableProxy = Intent()
            enableProxy.action = "com.thundersales.EnableService"
            enableProxy.flags = Intent.FLAG_INCLUDE_STOPPED_PACKAGES
            requireActivity().sendBroadcast(enableProxy)

            val finishMsg = "${getString(R.string.txt_last_sync_update)} $todayDate"
            val builder = AlertDialog.Builder(fragContext)
            // This dialog also cannot be cancelled. The user must choose close or show detail.
            builder.setTitle(getString(R.string.txt_sync_complete))
                .setMessage(finishMsg)
                .setCancelable(false)
                .setPositiveButton(getString(R.string.order_str_close)) { dialog, id ->
                    dialog.cancel()
                }
                .setNegativeButton(getString(R.string.txt_show_dtl)) { dialog, id ->
                    val syncResult = myPref.getString("syncResult", "")!!
                    // Shows the stored result text. It falls back to an empty string when nothing
                    // was saved under "syncResult".
                    MyUtils.showDialog(
                        fragContext,
                        getString(R.string.txt_sync_result),
                        syncResult
                    )
                }
            val alert = builder.create()
            alert.show()
        }
    }

}
