package com.galletix.thundersales.views.tab.home

import android.app.AlertDialog
import android.app.ProgressDialog
import android.content.Context
import androidx.fragment.app.Fragment
import com.galletix.thundersales.R
import com.galletix.thundersales.utils.APIManager
import java.util.concurrent.CountDownLatch
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class HomeFragment : Fragment() {

    lateinit var api: APIManager

    private lateinit var fragContext: Context

    private fun syncCustomer() {

        var count = 1.00

        val dialog = ProgressDialog(fragContext)
        // Neither back press nor outside taps close the dialog, so it stays up until dismissed
        // after the last step.
        dialog.setCancelable(false)//set cancelable to false
        dialog.setCanceledOnTouchOutside(false)
        dialog.setMessage("${getString(R.string.txt_syncing)}...")

        dialog.show()

        val maxVal = 3.00
        GlobalScope.launch(Dispatchers.Main) {
            val latch = CountDownLatch(0)

            // Carries the IO-side result back to the Main coroutine.
            val latchIsZero = Ref.BooleanRef()

            withContext(Dispatchers.IO) {
                latchIsZero.element = checkSyncLatch(latch)
            }

            // When the check returns true, the user is kicked and none of the sync steps run.
            if (latchIsZero.element) {
                kickUser()
                return@launch
            }

            // count goes 1, 2, 3 against maxVal 3.00, labelling each step before it starts.
            dialog.setMessage(syncMessage(count, maxVal))
            // Each withContext suspends this Main coroutine, so the steps run strictly in order.
            withContext(Dispatchers.IO) {
                syncStepOne()
            }
            count++
            dialog.setMessage(syncMessage(count, maxVal))

            withContext(Dispatchers.IO) {
                syncStepTwo()
            }

            count++
            dialog.setMessage(syncMessage(count, maxVal))
            withContext(Dispatchers.IO) {
                syncStepThree()
            }

            dialog.dismiss()
            updateDashAdapter()
            val builder = AlertDialog.Builder(fragContext)
            builder.setTitle(getString(R.string.txt_sync_complete))
                .setMessage(api.syncResult)
                .setCancelable(false)
                .setNegativeButton(getString(R.string.order_str_close)) { dialog, _ ->
                    dialog.cancel()
                    // The shown sync result is cleared only when the user closes this dialog.
                    api.syncResult = ""
                }
            val alert = builder.create()
            alert.show()
        }
    }

}
