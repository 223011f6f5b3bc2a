/*
 * Drives VanSalesActivity and ClosingReportActivity under Robolectric against the server at
 * StandIn.url. Each test first runs loggedIn, which points the shared preferences at that server,
 * prepares the database for company 1 and logs in as demo, so the screens built afterwards find a
 * token and user info. The opening test clicks through the confirm dialog and reads the status
 * dialog's message twice. The report test connects a printer through the device list and compares
 * the bytes collected in PortManager.written with the on-screen preview.
 */
package com.galletix.thundersales.views.tab.home.vansales

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.widget.EditText
import com.galletix.thundersales.views.tab.order.summary.printer.DeviceConnFactoryManager
import com.gprinter.io.PortManager
import android.widget.Button
import android.widget.TextView
import com.galletix.thundersales.R
import com.galletix.thundersales.StandIn
import com.galletix.thundersales.database.DatabaseManager
import com.galletix.thundersales.utils.APIManager
import android.os.Looper
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

/** H7: the salesman opens his van for sales at the stand-in server; opening twice is refused. */
@RunWith(RobolectricTestRunner::class)
class VanSalesActivityTest {
    private val ctx = RuntimeEnvironment.getApplication()

    /**
     * Clicks Open, confirms, and returns the message of the dialog titled Sales Opening Status;
     * waiting on that title keeps the confirm dialog from being read in its place.
     */
    private fun open(activity: VanSalesActivity): String {
        activity.findViewById<Button>(R.id.openBtn).performClick()
        (ShadowAlertDialog.getLatestAlertDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Moves the main looper's clock on by a second, so delayed work posted by the confirm runs
        // before the wait.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000))
        StandIn.idleUntil { shadowOf(ShadowAlertDialog.getLatestAlertDialog()).title == "Sales Opening Status" }
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message.toString()
    }

    private fun loggedIn() {
        ctx.getSharedPreferences("MyPref", 0).edit().putString("serverAPIURL", StandIn.url).putString("username", "demo").commit()
        val db = DatabaseManager.getInstance(ctx)
        db.createDatabase()
        db.compID = 1
        val api = APIManager(ctx)
        // The callback stores the token only when ok is true; the next step reads it back from the
        // same preferences file and sets it on api before user info is fetched.
        api.postLoginAPI("demo", "demo123") { ok, token, _, _, _ -> if (ok) ctx.getSharedPreferences("MyPref", 0).edit().putString("accessToken", token).commit() }
        api.accessToken = ctx.getSharedPreferences("MyPref", 0).getString("accessToken", "")!!
        api.getUserInfoFromAPI()
    }

    @Test
    fun openingTheVanSetsItOpenAndASecondOpeningIsRefused() {
        loggedIn()
        val activity = Robolectric.buildActivity(VanSalesActivity::class.java).setup().get()
        val message = open(activity)
        println(message)
        // Both the status label and the isOpenStatus preference must show the van as open.
        assertEquals("OPEN", activity.findViewById<TextView>(R.id.statusTxtView).text.toString())
        assertTrue(ctx.getSharedPreferences("MyPref", 0).getBoolean("isOpenStatus", false))

        // Opening again on the same activity must be refused; only the end of the message is
        // checked.
        assertTrue(open(activity).endsWith("is already open"))
    }

    /** The closing report prints once on an ESC printer: its text is not sent a second time. */
    @Test
    fun closingReportPrintsItsTextOnce() {
        loggedIn()
        // Closes any port left open earlier, so the first Print below takes the not-connected
        // branch.
        DeviceConnFactoryManager.closeAllPort()
        shadowOf(ctx).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        val report = Robolectric.buildActivity(ClosingReportActivity::class.java,
            Intent(ctx, ClosingReportActivity::class.java).putExtra("userCode", "A01").putExtra("location", "VAN1")).setup().get()
        val preview = report.findViewById<EditText>(R.id.previewEditTxt).text.toString()

        // Not connected: Print opens the device list; once connected, Print sends the report.
        report.findViewById<Button>(R.id.printBtn).performClick()
        val picker = shadowOf(report).nextStartedActivityForResult
        shadowOf(report).receiveResult(picker.intent, Activity.RESULT_OK, Intent().putExtra("address", "00:11:22:33:44:55"))
        // Waits until the manager in slot 0 reports connState true.
        StandIn.idleUntil { DeviceConnFactoryManager.getDeviceConnFactoryManagers()[0]?.connState == true }
        // Clears whatever connecting wrote, so only the second Print's bytes are counted.
        PortManager.written.clear()
        report.findViewById<Button>(R.id.printBtn).performClick()
        StandIn.idleUntil { PortManager.written.isNotEmpty() }
        // single() fails unless exactly one write was made.
        val printed = String(PortManager.written.single())
        val title = preview.lines().first { it.contains("VAN1") }
        // split(title).size is one more than the number of times the title appears. With the title
        // once in the preview, both sides are 2; a report sent twice would make the printed side
        // 3.
        assertEquals(preview.split(title).size, printed.split(title).size)
    }
}
