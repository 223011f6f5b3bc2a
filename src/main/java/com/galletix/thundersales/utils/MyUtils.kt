/*
 * Groups app-wide helpers for dialogs, toasts, the keyboard and action bar, date and timestamp
 * text, local document numbers, opening stores and URLs, local notifications and switching locale.
 * The only shared state is the cached toast, and notifications take their ids from NotificationID.
 * Date helpers branch on API 26: newer devices use java.time and older ones use SimpleDateFormat
 * with the same pattern, so both paths give the same text. Local numbers join a type prefix from
 * getTransType, the creator and the current epoch milliseconds.
 */
package com.galletix.thundersales.utils

import android.app.AlertDialog
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.ProgressDialog
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.util.DisplayMetrics
import android.util.Log
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment

import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.huawei.hms.api.HuaweiApiAvailability
import com.galletix.thundersales.R
import com.galletix.thundersales.constant.kAppIcon
import com.galletix.thundersales.models.Payment
import com.galletix.thundersales.models.Trans
import com.galletix.thundersales.utils.extension.formatToServerDateDefaults
import com.galletix.thundersales.utils.extension.hideKeyboard

import java.text.ParseException
import java.text.SimpleDateFormat
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Calendar
import java.util.Date
import java.util.Locale
import kotlin.math.sqrt

/**
 * Because this is a singleton object, the toast field below is shared by every caller in the
 * process.
 */
object MyUtils {

    /**
     * Last toast created by showToast; it stays null until the first call.
     */
    private var toast: Toast? = null

    /**
     * Shows a modal spinner that back press and outside taps cannot close, so the caller must keep
     * the returned dialog and dismiss it itself. setProgressDialogMsg changes its text while it is
     * showing.
     */
    fun showLoading(context: Context, title: String): ProgressDialog {
        val progressDialog = ProgressDialog(context)
        progressDialog.setCancelable(false)
        progressDialog.setCanceledOnTouchOutside(false)
        progressDialog.setMessage(title)
        progressDialog.show()

        return progressDialog
    }

    fun setProgressDialogMsg(pg: ProgressDialog, msg: String) {
        pg.setMessage(msg)
    }

    fun showToast(context: Context, msg: String) {
        // Cancelling the previous toast first means rapid calls replace the message on screen
        // instead of queueing several toasts.
        toast?.cancel() ?: kotlin.run { toast = Toast(context) }
        toast = Toast.makeText(context, msg, Toast.LENGTH_SHORT)
        toast?.show()
    }

    /**
     * Builds and shows an alert whose OK button has an empty handler; the dialog closes itself
     * after the click. Back press and outside taps also close it.
     */
    fun showDialog(context: Context, title: String, msg: String) {
        AlertDialog.Builder(context).apply {
            setTitle(title)
            setMessage(msg)
            setCancelable(true)
            setPositiveButton(context.getString(R.string.txt_ok)) { _, _ -> }
        }.also { it.create().show() }
    }

    /**
     * Hides the soft keyboard of the window that view belongs to; a detached view has no window
     * token, so the call then has no effect.
     */
    fun hideKeyboard(view: View, context: Context) {
        val imm: InputMethodManager =
            context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(view.windowToken, 0)
    }

    /**
     * Member extension of MyUtils, so callers need MyUtils in scope. It registers whether the
     * fragment adds menu items, makes the host rebuild its options menu, then sets the title and
     * shows the up arrow when displayHome is true. If the host is not an AppCompatActivity or has
     * no support action bar, only setHasOptionsMenu takes effect.
     */
    fun Fragment.setupActionBar(
        title: String,
        displayHome: Boolean = false,
        hasOptionsMenu: Boolean = false
    ) {
        setHasOptionsMenu(hasOptionsMenu)
        (activity as? AppCompatActivity)?.invalidateOptionsMenu()
        (activity as? AppCompatActivity)?.supportActionBar?.also {
            it.title = title
            it.setDisplayShowHomeEnabled(displayHome)
            it.setDisplayHomeAsUpEnabled(displayHome)
            it.show()
        }
    }

    /**
     * Does nothing when the fragment has no view or no activity; otherwise it hands the fragment's
     * root view to the Activity.hideKeyboard extension.
     */
    fun Fragment.hideKeyboard() {
        view?.let { activity?.hideKeyboard(it) }
    }

    /**
     * Returns true when the screen diagonal is under 7 inches. Each side in inches is pixels
     * divided by that axis's dpi: for example, 1080x2340 px at 440 dpi gives about 2.45 and 5.32
     * inches, a diagonal near 5.86, so the result is true.
     */
    fun checkIsPhoneOrTablet(app: AppCompatActivity): Boolean {
        val metrics = DisplayMetrics()
        app.windowManager.defaultDisplay.getMetrics(metrics)

        val yInches = metrics.heightPixels / metrics.ydpi
        val xInches = metrics.widthPixels / metrics.xdpi
        val diagonalInches = sqrt((xInches * xInches + yInches * yInches).toDouble())

        return diagonalInches < 7
    }

    /**
     * Builds a local document number as type prefix + creator + current epoch milliseconds. For
     * example, trans_type 2 with creator 7 gives "SO7" followed by the millis. Two calls in the
     * same millisecond for the same type and creator give the same number.
     */
    fun localNumber(trans: Trans): String {
        return getTransType(trans.trans_type) + trans.created_by + Calendar.getInstance()
            .apply { time = Date() }.timeInMillis
    }

    /**
     * Same scheme as localNumber, using the payment's type and creator.
     */
    fun localPayNumber(pay: Payment): String {
        return getTransType(pay.trans_type) + pay.created_by + Calendar.getInstance()
            .apply { time = Date() }.timeInMillis
    }

    /**
     * Current local time as "yyyy-MM-dd HH:mm:ss" in 24-hour form. compareDateTime parses this
     * text back with the same pattern, so the two patterns must stay identical.
     */
    fun getTodayDate(): String {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val pattern = "yyyy-MM-dd HH:mm:ss"
            val dtf = DateTimeFormatter.ofPattern(pattern)
            LocalDateTime.now().format(dtf).toString()
        } else {
            val now = Date()
            val formatter = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
            formatter.format(now).toString()
        }
    }

    /**
     * Moves today by days (negative values go back) and formats it with the
     * formatToServerDateDefaults extension. Calendar.add on DATE keeps the clock time, so only the
     * date shifts.
     */
    fun getTodayDate(days: Int): String {
        val calendar = Calendar.getInstance().apply { time = Date() }
        calendar.add(Calendar.DATE, days)
        return calendar.formatToServerDateDefaults()
    }

    /**
     * Formats now with a pattern from the caller. The same string is handed to DateTimeFormatter
     * or SimpleDateFormat depending on API level, so it should use letters both read the same way.
     * An invalid pattern throws IllegalArgumentException.
     */
    fun getTodayWithFormat(format: String): String {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val dtf = DateTimeFormatter.ofPattern(format)
            LocalDateTime.now().format(dtf).toString()
        } else {
            val now = Date()
            val formatter = SimpleDateFormat(format)
            formatter.format(now).toString()
        }
    }

    fun getTimeStamp(): Long = getTimeStamp(0)

    fun getTimeStamp(minute: Int): Long = getTimeStamp(minute, 0)

    /**
     * Adds only positive offsets to the current time, so zero or negative minutes return now. For
     * example, getTimeStamp(5) gives now plus 300000 ms.
     */
    private fun getTimeStamp(minute: Int, hour: Int): Long {
        val time = Calendar.getInstance().apply { time = Date() }
        if (minute > 0)
            time.add(Calendar.MINUTE, minute)

        if (hour > 0)
            time.add(Calendar.HOUR, hour)

        return time.timeInMillis
    }

    /**
     * Returns true once the current time has reached expDateTime ("yyyy-MM-dd HH:mm:ss") and false
     * while it is still in the future. Both branches compare to the whole second: the newer one
     * parses getTodayDate, and the older one formats and reparses now to drop milliseconds. A
     * current time equal to the expiry to the second therefore counts as reached.
     */
    @Throws(ParseException::class)
    fun compareDateTime(expDateTime: String): Boolean {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val formatPattern = "yyyy-MM-dd HH:mm:ss"
            val dtf = DateTimeFormatter.ofPattern(formatPattern)
            val fromServer = LocalDateTime.parse(getTodayDate(), dtf)
            val fromExpiry = LocalDateTime.parse(expDateTime, dtf)

            // Only the before case returns false here; the after and equal cases log and fall
            // through to the final true.
            when {
                fromServer.isAfter(fromExpiry) -> Log.d("devlog", "todayDate is after expiryDate")
                fromServer.isBefore(fromExpiry) -> {
                    Log.d("devlog", "todayDate is before expiryDate")
                    return false
                }

                fromServer.isEqual(fromExpiry) -> Log.d("devlog", "todayDate is equal to expiryDate")

                else -> return false
            }
        } else {
            val format = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
            val date1 = format.parse(format.format(Date()))
            val date2 = format.parse(expDateTime)
            // This reduces to after-or-equal, because the second clause is true only when the two
            // instants are equal.
            return date1.after(date2) || !date1.before(date2) && date1 == date2
        }
        return true
    }

    /**
     * Takes epoch milliseconds, unlike dateTimeToTimestamp, which returns seconds. It formats them
     * in the device's default time zone and locale.
     */
    fun timestampToDate(timestamp: Long): String {
        val date = Date(timestamp)
        val dateFormat = "yyyy-MM-dd HH:mm:ss"
        val simple = SimpleDateFormat(dateFormat, Locale.getDefault())
        return simple.format(date)
    }

    /**
     * Reads a "yyyy-MM-dd HH:mm:ss.SSS" local time in the system zone and returns epoch seconds as
     * text. Integer division drops the milliseconds, so 1700000000999 ms becomes "1700000000".
     * Input that fails to parse is logged and returned unchanged, so callers can get the original
     * string back instead of a number.
     */
    fun dateTimeToTimestamp(dateTime: String): String {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val dtf = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS")
            try {
                LocalDateTime.parse(dateTime, dtf)
                    .atZone(ZoneId.systemDefault())
                    .toInstant()
                    .toEpochMilli()
                    .div(1000)
                    .toString()
            } catch (ex: Exception) {
                Log.d("devlog", ex.message.toString())
                dateTime
            }
        } else {
            val format = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS")
            try {
                format.parse(dateTime)?.time?.div(1000).toString()
            } catch (ex: Exception) {
                Log.d("devlog", ex.message.toString())
                dateTime
            }
        }
    }

    /**
     * Wraps orderMsg in a fixed greeting and opens a system chooser titled "Notify Admin", listing
     * any app that accepts a plain-text send.
     */
    fun sendWhatsappMsg(ctx: Context, orderMsg: String) {
        val emsg = "Hi, please check and confirm my orders based on the list.\n${orderMsg}"
        val whatsappIntent = Intent(Intent.ACTION_SEND).apply {
            type = "text/plain"
            putExtra(Intent.EXTRA_TEXT, emsg)
        }.also { ctx.startActivity(Intent.createChooser(it, "Notify Admin")) }
    }

    /**
     * Passes url to getPackageInfo as a package name; a NameNotFoundException means no such
     * package is installed and gives false.
     */
    fun appInstalledOrNot(ctx: Context, url: String): Boolean {
        val packageManager = ctx.packageManager
        return try {
            packageManager!!.getPackageInfo(url, PackageManager.GET_ACTIVITIES)
            true
        } catch (e: PackageManager.NameNotFoundException) {
            false
        }
    }

    /**
     * Chooses the store link by service availability. Google Play services is checked first, so a
     * device with both services uses storeUrlAndroid. Huawei Mobile Services alone uses
     * storeUrlHuawei, and neither falls back to storeUrlAndroid. Each branch shows a toast and
     * stops when NetworkManager reports no connection, and shows a toast when no app can open the
     * link.
     */
    fun openStore(ctx: Context, app: AppManager) {
        val isGMSavailable = GoogleApiAvailability.getInstance()
            .isGooglePlayServicesAvailable(ctx) == ConnectionResult.SUCCESS
        val isHMSavailable = HuaweiApiAvailability.getInstance()
            .isHuaweiMobileServicesAvailable(ctx) == ConnectionResult.SUCCESS

        when {
            isGMSavailable -> {
                if (!NetworkManager.isOnline(ctx))
                    Toast.makeText(ctx, "No internet connection", Toast.LENGTH_SHORT).show()
                else {
                    try {
                        ctx.startActivity(
                            Intent(
                                Intent.ACTION_VIEW,
                                Uri.parse(app.storeUrlAndroid)
                            )
                        )
                    } catch (e: ActivityNotFoundException) {
                        Toast.makeText(ctx, "No app available to open the store", Toast.LENGTH_SHORT).show()
                    }
                }
            }

            isHMSavailable -> {
                if (!NetworkManager.isOnline(ctx))
                    Toast.makeText(ctx, "No internet connection", Toast.LENGTH_SHORT).show()
                else {
                    try {
                        ctx.startActivity(
                            Intent(
                                Intent.ACTION_VIEW,
                                Uri.parse(app.storeUrlHuawei)
                            )
                        )
                    } catch (e: ActivityNotFoundException) {
                        Toast.makeText(ctx, "No app available to open the store", Toast.LENGTH_SHORT).show()
                    }
                }
            }

            else -> {
                if (!NetworkManager.isOnline(ctx))
                    Toast.makeText(ctx, "No internet connection", Toast.LENGTH_SHORT).show()
                else {
                    try {
                        ctx.startActivity(
                            Intent(
                                Intent.ACTION_VIEW,
                                Uri.parse(app.storeUrlAndroid)
                            )
                        )
                    } catch (e: ActivityNotFoundException) {
                        Toast.makeText(ctx, "No app available to open the store", Toast.LENGTH_SHORT).show()
                    }
                }
            }
        }
    }

    /**
     * Opens url with whatever app handles ACTION_VIEW. Unlike openStore, it does not catch
     * ActivityNotFoundException, so a URL that no app can open throws to the caller.
     */
    fun openUrl(ctx: Context, url: String) {
        val intent = Intent(Intent.ACTION_VIEW)
        intent.data = Uri.parse(url)
        ctx.startActivity(intent)
    }

    /**
     * Posts a notification that, when tapped, starts ctx's own class with CLEAR_TOP and
     * SINGLE_TOP, so an existing instance is brought forward instead of stacking a new one.
     */
    fun triggerLocalNotification(ctx: Context, title: String, msg: String) {
        val notifyManager = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val notificationIntent = Intent(ctx, ctx.javaClass).apply {
            action = Intent.ACTION_MAIN
            addCategory(Intent.CATEGORY_LAUNCHER)
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
        }

        // Android 12 and above need an explicit mutability flag, so one is given there. Older
        // versions get an immutable one-shot intent, and because the two flags are distinct bits,
        // + acts as OR. Request code 0 is used on every call.
        val pendingIntent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            PendingIntent.getActivity(
                ctx,
                0,
                notificationIntent,
                PendingIntent.FLAG_MUTABLE
            )
        } else {
            PendingIntent.getActivity(
                ctx,
                0,
                notificationIntent,
                PendingIntent.FLAG_IMMUTABLE + PendingIntent.FLAG_ONE_SHOT
            )
        }

        // Android 8 and above need a channel, so one is registered before building. Registering
        // the same channel id again on later calls does not create a second channel.
        val newBuilder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val notificationCategory = "App Notifications"
            val channel =
                NotificationChannel(
                    notificationCategory,
                    "Transaction Notification",
                    NotificationManager.IMPORTANCE_HIGH
                )
            channel.enableLights(true)
            channel.lightColor = Color.GREEN
            channel.enableVibration(false)
            notifyManager.createNotificationChannel(channel)
            Notification.Builder(ctx, notificationCategory)
                .setSmallIcon(kAppIcon)
                .setLargeIcon(
                    BitmapFactory.decodeResource(
                        ctx.resources,
                        kAppIcon
                    )
                )
                .setContentIntent(pendingIntent)
                .setContentTitle(title)
                .setContentText(msg)
                .setAutoCancel(true)
        } else {
            Notification.Builder(ctx)
                .setSmallIcon(kAppIcon)
                .setLargeIcon(
                    BitmapFactory.decodeResource(
                        ctx.resources,
                        kAppIcon
                    )
                )
                .setContentIntent(pendingIntent)
                .setContentTitle(title)
                .setContentText(msg)
                .setAutoCancel(true)
        }

        val notification = newBuilder.build()
        // Each call takes a new id from NotificationID's counter, so earlier notifications are not
        // replaced. The counter starts again when the process restarts.
        notifyManager.notify(NotificationID.getID(), notification)
    }

    /**
     * Sets the JVM default locale and the locale of ctx's resources, so later string lookups
     * through ctx use the new language; text already on screen is not reloaded here. On API 17 and
     * above, the existing configuration is edited in place and reapplied, which keeps its other
     * fields. The freshly built configuration is used only on older versions.
     */
    fun changeLanguage(ctx: Context, languageTag: String) {
        val locale = Locale.forLanguageTag(languageTag)
        Locale.setDefault(locale)

        val configuration = Configuration()
        configuration.setLocale(locale)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            ctx.resources.configuration.setLocale(locale)
            ctx.resources.updateConfiguration(ctx.resources.configuration, ctx.resources.displayMetrics)
        } else {
            ctx.resources.updateConfiguration(configuration, ctx.resources.displayMetrics)
        }
    }

    /**
     * Maps a transaction type id to the prefix used in local numbers; ids 7 to 9 and any other
     * unlisted value give "NONE".
     */
    private fun getTransType(typeID: Int): String {
        return when (typeID) {
            1 -> "QT"
            2 -> "SO"
            3 -> "IV"
            4 -> "CS"
            5 -> "CN"
            6 -> "OR"
            10 -> "GRN"
            11 -> "DO"
            else -> "NONE"
        }
    }

    /**
     * Returns value as a percentage of percentageVal, so (25, 200) gives 12.5. A percentageVal of
     * 0 gives Infinity or NaN from Double division rather than an exception.
     */
    fun calculatePercentage(value: Double, percentageVal: Double): Double {
        return value / percentageVal * 100
    }

    /**
     * Returns the title for stock sort types 1 to 12; any other value falls back to the code A-Z
     * title, the same as type 1.
     */
    fun getStockSortingTitle(type: Int): String {
        return when (type) {
            1 -> "Sort By Code A-Z"
            2 -> "Sort By Code Z-A"
            3 -> "Sort By Desc 1 A-Z"
            4 -> "Sort By Desc 1 Z-A"
            5 -> "Sort By Desc 2 A-Z"
            6 -> "Sort By Desc 2 Z-A"
            7 -> "Sort By Latest Stock"
            8 -> "Sort By Oldest Stock"
            9 -> "Sort By Seq Asc"
            10 -> "Sort By Seq Desc"
            11 -> "Sort By Sold Quantity Asc"
            12 -> "Sort By Sold Quantity Desc"
            else -> {
                "Sort By Code A-Z"
            }
        }
    }

}
