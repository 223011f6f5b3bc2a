/*
 * Builds a new DatabaseManager for company 1, syncs the demo user's info through APIManager, and
 * inserts one transaction of type 3 dated today with a total of 31.8. The first row of
 * DailySalesActivity's report must start PrinterFourActivity. Its preview must show salesman A01
 * and a Draft Transaction line ending in 31.80 between the CREDIT SALES and CREDIT NOTE headings.
 * The printer screen is then recreated, a device address is returned to the picker its Print
 * button starts, and the same report must reach PortManager in exactly one write.
 */
package com.galletix.thundersales.views.tab.home.dailySales

import android.Manifest
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import com.galletix.thundersales.R
import com.galletix.thundersales.StandIn
import com.galletix.thundersales.database.DatabaseManager
import com.galletix.thundersales.models.Trans
import com.galletix.thundersales.utils.APIManager
import com.galletix.thundersales.utils.MyUtils
import com.galletix.thundersales.views.tab.order.summary.printer.view.printer4.PrinterFourActivity
import com.galletix.thundersales.views.tab.order.summary.printer.view.printer4.Printer
import com.gprinter.io.PortManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** H8: for the salesman synced from the stand-in, today's draft invoice shows in the Daily End Sales report the printer screen previews. */
@RunWith(RobolectricTestRunner::class)
class DailySalesActivityTest {
    @Test
    fun dailyEndSalesPrintsTodaysDraftInvoice() {
        // Nulls the singleton so getInstance builds a manager for this test's context.
        DatabaseManager::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        val ctx = RuntimeEnvironment.getApplication()
        ctx.getSharedPreferences("MyPref", 0).edit().putString("serverAPIURL", StandIn.url).putString("username", "demo").commit()
        val db = DatabaseManager.getInstance(ctx).apply { createDatabase(); compID = 1 }
        // The salesman's company and code come with the user info synced after login
        val api = APIManager(ctx)
        api.postLoginAPI("demo", "demo123") { ok, token, _, _, _ -> if (ok) api.accessToken = token }
        api.getUserInfoFromAPI()
        db.insertIntoTrans(Trans().apply {
            company_id = 1; trans_type = 3; trans_no = "IV-0001"; cust_code = "C1"; cust_name = "Shop"
            // created_at is stamped with the current date and time, which places the row in
            // today's report; the total of 31.8 is expected to print as 31.80.
            total_amt = 31.8; created_at = MyUtils.getTodayWithFormat("yyyy-MM-dd HH:mm:ss")
        })

        val activity = Robolectric.buildActivity(DailySalesActivity::class.java).setup().get()
        val list = activity.findViewById<RecyclerView>(R.id.reportRecView)
        list.measure(0, 0)
        list.layout(0, 0, 720, 2000)
        list.getChildAt(0).performClick()
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(PrinterFourActivity::class.java.name, intent.component!!.className)

        shadowOf(ctx).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        val printer = Robolectric.buildActivity(PrinterFourActivity::class.java, intent).setup()
        val preview = printer.get().findViewById<EditText>(R.id.previewEditTxt).text.toString()
        println(preview)
        assertTrue(preview.contains("Salesman : A01"))
        // Keeps only the text between the two headings, so the Draft Transaction line is looked
        // for in the credit sales section alone.
        val creditSales = preview.substringAfter("CREDIT SALES").substringBefore("CREDIT NOTE")
        // The whole preview is the failure message.
        assertTrue(preview, creditSales.lines().any { it.startsWith("Draft Transaction") && it.endsWith("31.80") })
        // Turning the device keeps the report: it is what prints afterwards.
        // No connection left open by an earlier test: Print must ask for the device first.
        Printer.close()
        val turned = printer.recreate().get()
        // Cleared after the recreate, so the check on a single write counts only what Print sends.
        PortManager.written.clear()
        turned.findViewById<android.widget.Button>(R.id.printBtn).performClick()
        // Print starts a device picker for a result; answering RESULT_OK with an address extra
        // lets printing go on.
        val picker = shadowOf(turned).nextStartedActivityForResult
        shadowOf(turned).receiveResult(picker.intent, android.app.Activity.RESULT_OK, android.content.Intent().putExtra("address", "00:11:22:33:44:55"))
        StandIn.idleUntil { PortManager.written.isNotEmpty() }
        // single() fails unless exactly one write reached the port.
        assertTrue(String(PortManager.written.single()).contains("Salesman : A01"))
    }
}
