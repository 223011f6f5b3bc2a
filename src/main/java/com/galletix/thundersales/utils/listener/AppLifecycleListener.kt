/*
 * Watches lifecycle events and, on each start, checks a session expiry date stored in shared
 * preferences. When today is on or past that date, it shows a dialog that cannot be cancelled and
 * asks the user to sync. It acts only when the context is a MainActivity that is not finishing and
 * the top-level isSyncing flag is false. The dialog's button refuses to dismiss while offline;
 * when online it dismisses, sets isSyncing and calls callHomeFragment(3). Stop events are only
 * logged.
 */
package com.galletix.thundersales.utils.listener

import android.content.Context
import android.os.Build
import android.util.Log
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import com.galletix.thundersales.R
import com.galletix.thundersales.utils.MyUtils
import com.galletix.thundersales.utils.NetworkManager
import com.galletix.thundersales.views.tab.MainActivity
import com.galletix.thundersales.views.tab.isSyncing
import java.text.SimpleDateFormat
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Date
import java.util.Locale

class AppLifecycleListener(private var ctx: Context) : LifecycleObserver {

    /**
     * Holds the last dialog created so that a second start event while it is still showing returns
     * early instead of stacking another prompt.
     */
    private var mDialog: AlertDialog? = null

    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    fun onAppBackgrounded() {
        //App in background
        Log.d("rowan", "App in background")
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    fun onAppForegrounded() {
        // App in foreground
        Log.d("rowan", "App in foreground")
        checkSyncDataDate()
    }

    // Asks the user to sync once the stored session expiry date has been reached
    private fun checkSyncDataDate() {

        try {
            // The isFinishing check stops a dialog being built on an activity that is closing.
            // Because isSyncing is shared, a sync already running suppresses the prompt.
            if (
                ctx is MainActivity
                && !(ctx as MainActivity).isFinishing
                && !isSyncing
            ) {

                val sharedPreferences = ctx.getSharedPreferences(
                    "MyPref",
                    Context.MODE_PRIVATE
                )

                // A missing key falls back to the empty default, which skips the whole check, so
                // no stored expiry means no prompt.
                val session =
                    sharedPreferences.getString("sessionExpireTime", "")!!

                var mBool = false

                if (session.isNotEmpty()) {

                    // java.time needs API 26, so older devices take the SimpleDateFormat branch.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

                        val currentDate =
                            LocalDate
                                .now()

                        val dbFormat =
                            DateTimeFormatter
                                .ofPattern("yyyy-MM-dd HH:mm:ss")

                        val endFormat =
                            DateTimeFormatter
                                .ofPattern("yyyy-MM-dd")

                        // Parses the full timestamp, drops the time through toString() and parses
                        // the result again as a date only. A session ending late on some day
                        // therefore counts as that whole day. Text that does not match the pattern
                        // throws and is caught below.
                        val mDate =
                            LocalDate
                                .parse(
                                    LocalDate
                                        .parse(
                                            session,
                                            dbFormat
                                        )
                                        .toString(),
                                    endFormat
                                )

                        // Compares dates only, so the prompt appears from the start of the expiry
                        // day.
                        if (currentDate.isAfter(mDate) || currentDate.isEqual(mDate)) {
                            mBool = true
                        }

                    } else {

                        val currentDate = Date()

                        // this is locale dependent, pay attention to the Locale you choose
                        val mDate =
                            SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH).parse(session)

                        // parse(String) reads just the yyyy-MM-dd prefix and yields midnight of
                        // that day. On the expiry day the current time is almost always after it,
                        // so this branch gives the same outcome as the date-only branch.
                        if (currentDate.after(mDate) || currentDate == mDate) {
                            mBool = true
                        }

                    }

                    if (mBool) {

                        if (mDialog != null && mDialog!!.isShowing) {
                            return
                        }

                        if (!isSyncing) {

                            val alertDialogBuilder = AlertDialog.Builder(ctx)
                            alertDialogBuilder.setTitle(ctx.getString(R.string.txt_sync_data_required))
                            // The null click listener, with a handler attached after show(), keeps
                            // the button from dismissing the dialog automatically.
                            alertDialogBuilder
                                .setMessage(ctx.getString(R.string.txt_turn_on_wifi_or_mobile_data))
                                .setCancelable(false)
                                .setPositiveButton(ctx.getString(R.string.txt_sync_data), null)
                            mDialog = alertDialogBuilder.create()

                            // getButton returns the button only after show(), so the listener must
                            // be attached after this call.
                            mDialog!!.show()

                            mDialog!!.getButton(AlertDialog.BUTTON_POSITIVE)
                                .setOnClickListener {
                                    // When offline, a toast is shown and the dialog stays open, so
                                    // the user cannot go on until connected.
                                    if (!NetworkManager.isOnline(ctx)) {
                                        MyUtils.showToast(
                                            ctx,
                                            ctx.getString(R.string.txt_no_internet_connection)
                                        )
                                        return@setOnClickListener
                                    }
                                    mDialog!!.dismiss()
                                    // Setting the flag before navigating blocks further prompts
                                    // for as long as it stays true.
                                    isSyncing = true
                                    (ctx as MainActivity).callHomeFragment(3)
                                }

                        }

                    }

                }

            }

        } catch (e: Exception) {
            // Any parse or cast failure is logged, and the prompt is skipped for this start event.
            Log.e("mDate", e.toString())
        }
    }

}
