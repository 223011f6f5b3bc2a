/*
 * Checks that sent documents reopen from the Setting tab's transaction history. openHistory logs
 * demo in, turns off the home sync, inserts an invoice with one line and a payment, marks both as
 * sent and opens TransHistoryActivity from the tab's "Transaction History" row. showTab selects a
 * history tab by label and advances the main looper until its list has rows. The tests follow a
 * row into the summary screens, reprint a payment and record PrintMe's output, and resend a
 * payment to count the copies on the server.
 */
package com.galletix.thundersales.views.tab.setting.transhistory

import android.Manifest
import android.app.AlertDialog
import android.os.Looper
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.galletix.thundersales.R
import com.galletix.thundersales.StandIn
import com.galletix.thundersales.database.DatabaseManager
import com.galletix.thundersales.models.Payment
import com.galletix.thundersales.models.Trans
import com.galletix.thundersales.models.TransDtl
import com.galletix.thundersales.utils.APIManager
import com.galletix.thundersales.utils.MyUtils
import com.galletix.thundersales.views.modules.login.LoginActivity
import com.galletix.thundersales.views.tab.MainActivity
import com.galletix.thundersales.views.tab.order.summary.printer.view.PrinterThreeActivity
import com.galletix.thundersales.views.tab.setting.SettingFragment
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.tabs.TabLayout
import com.ahmedelsayed.sunmiprinterutill.PrintMe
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

/** G1: sent documents reopen from the Setting tab's transaction history. */
@RunWith(RobolectricTestRunner::class)
class TransHistoryTest {

    private val app = RuntimeEnvironment.getApplication()
    /**
     * Set in openHistory and used afterwards to read the number counters and the payment table.
     */
    private lateinit var db: DatabaseManager

    /** Logs demo in, opens the Setting tab and its "Transaction History" row. */
    private fun openHistory(): TransHistoryActivity {
        // A fresh database manager: the one of an earlier test holds that test's files dir.
        DatabaseManager::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        app.getSharedPreferences("MyPref", 0).edit().putString("serverAPIURL", StandIn.url).commit()
        // The lines' pictures go through Picasso, which a device's provider starts.
        Robolectric.setupContentProvider(com.squareup.picasso.PicassoProvider::class.java)
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        login.findViewById<EditText>(R.id.usernameEditText).setText("demo")
        login.findViewById<EditText>(R.id.passwordEditText).setText("demo123")
        login.findViewById<Button>(R.id.loginBtn).performClick()
        StandIn.idleUntil { login.isFinishing }
        // Home's full sync after login would rewrite the user's tables while this test reads them.
        app.getSharedPreferences("MyPref", 0).edit().putBoolean("fromLogin", false).commit()
        // nextStartedActivity consumes the login's intent, so the tab's row click later yields the
        // history screen's intent.
        val main = Robolectric.buildActivity(MainActivity::class.java, shadowOf(app).nextStartedActivity).setup().get()
        APIManager(app).getUserInfoFromAPI()
        db = DatabaseManager.getInstance(app)
        // compID 1 matches the company_id given to the invoice and the payment.
        db.compID = 1
        // An invoice of one line and a payment, moved into the history tables as a successful send does.
        val inv = Trans().apply { company_id = 1; trans_type = 3; trans_no = "INA01-00901"; cust_code = "300-0101"; cust_name = "Ace Mart"
            total_amt = 20.0; bef_tax_amt = 20.0; created_at = MyUtils.getTodayDate() }
        // insertIntoTrans returns the new row id, which is kept so the line and the later update
        // refer to this invoice.
        inv.id = db.insertIntoTrans(inv)
        db.insertIntoTransDtl(TransDtl().apply { trans_id = inv.id; stock_code = "S1"; description = "Bolt"; uom = "PCS"; quantity = 2.0; unit_price = 10.0; sub_total = 20.0 })
        inv.updateTransactionInfo(app, 501)
        val pay = Payment().apply { company_id = 1; trans_type = 6; trans_no = "OR-00077"; cust_code = "300-0101"; cust_name = "Ace Mart"
            payment_method = "CASH"; total_amt = 20.0; created_at = MyUtils.getTodayDate() }
        // The payment's id is kept in the same way, before it is marked as sent.
        pay.id = db.insertIntoPayment(pay)
        pay.updatePaymentInfo(app, 601)

        main.findViewById<BottomNavigationView>(R.id.bottom_navigation).selectedItemId = R.id.navigation_setting
        val tab = main.supportFragmentManager.findFragmentByTag("tab4") as SettingFragment
        val rows = tab.requireView().findViewById<RecyclerView>(R.id.settingRecView)
        rows.measure(0, 0)
        rows.layout(0, 0, 1000, 5000)
        (0 until rows.childCount).map { rows.getChildAt(it) }
            .first { it.findViewById<TextView>(R.id.settingTitleTxtView)?.text == "Transaction History" }.performClick()
        // The row click starts the history screen, and it is built from that intent.
        return Robolectric.buildActivity(TransHistoryActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
    }

    /** Selects the history tab named name and waits for its list (the screen delays its loads). */
    private fun showTab(history: TransHistoryActivity, name: String): RecyclerView {
        val tabs = history.findViewById<TabLayout>(R.id.transHistoryTabLayout)
        (0 until tabs.tabCount).map { tabs.getTabAt(it)!! }.first { it.text == name }.select()
        val list = history.findViewById<RecyclerView>(R.id.transHistoryRView)
        // Each check advances the looper 100 ms, so the delayed load can run, until the adapter
        // holds a row.
        StandIn.idleUntil { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); (list.adapter?.itemCount ?: 0) > 0 }
        list.measure(0, 0)
        list.layout(0, 0, 720, 1280)
        return list
    }

    @Test
    fun sentInvoiceReopensWithItsLinesAndTotal() {
        val history = openHistory()
        val list = showTab(history, "Invoice")
        // Rows are numbered from 1, so the only invoice is shown as "1. INA01-00901".
        assertEquals("1. INA01-00901", list.getChildAt(0).findViewById<TextView>(R.id.transNoTxt).text.toString())

        list.getChildAt(0).performClick()
        // The row starts its summary for a result, so the intent is taken from
        // nextStartedActivityForResult.
        val summary = Robolectric.buildActivity(TransSummaryActivity::class.java,
            shadowOf(history).nextStartedActivityForResult.intent).setup().get()
        // The cart tab's list comes once the lines are read and the pager lays its pages out.
        var lines: RecyclerView? = null
        // lines is assigned inside the condition, because the list exists only once the pager has
        // built the cart page.
        StandIn.idleUntil { lines = summary.findViewById(R.id.summaryHisRecView); (lines?.adapter?.itemCount ?: 0) > 0 }
        lines!!.measure(0, 0)
        lines.layout(0, 0, 720, 1280)
        assertEquals("1. Bolt", lines.getChildAt(0).findViewById<TextView>(R.id.stkDescTxtView).text.toString())

        // The invoice's total_amt of 20.0 is shown with two decimals after "RM ".
        assertEquals("RM 20.00", summary.findViewById<Button>(R.id.totalAmtBtn).text.toString())
    }

    @Test
    fun sentPaymentReopensWithItsDetails() {
        val history = openHistory()
        val list = showTab(history, "Payment")
        list.getChildAt(0).performClick()
        val paySummary = Robolectric.buildActivity(HistoryPaySummaryActivity::class.java,
            shadowOf(history).nextStartedActivityForResult.intent).setup().get()
        // The screen shows a dialog while it loads, so its views are read only once no AlertDialog
        // is showing.
        StandIn.idleUntil { (ShadowAlertDialog.getLatestAlertDialog() as AlertDialog?)?.isShowing != true }
        // The customer's name and code share the button, on two lines.
        assertEquals("Ace Mart\n300-0101", paySummary.findViewById<Button>(R.id.custInfoBtn).text.toString())
        assertEquals("CASH", paySummary.findViewById<TextView>(R.id.payMethodTxtView).text.toString())
    }

    @Test
    fun sentPaymentReprintsOnTheBuiltInPrinterWithItsOwnNumber() {
        val history = openHistory()
        // The printer type is stored before printing, and the Bluetooth permissions are granted so
        // the print path is not held up by a permission request.
        app.getSharedPreferences("MyPref", 0).edit().putInt("newPrinterType", 1).commit()
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        showTab(history, "Payment").getChildAt(0).performClick()
        val paySummary = Robolectric.buildActivity(HistoryPaySummaryActivity::class.java,
            shadowOf(history).nextStartedActivityForResult.intent).setup().get()
        StandIn.idleUntil { (ShadowAlertDialog.getLatestAlertDialog() as AlertDialog?)?.isShowing != true }
        // The next_number of every counter is taken before printing, to compare with the counters
        // afterwards.
        val counters = db.getTransNumber("").map { it.next_number }

        shadowOf(paySummary).clickMenuItem(R.id.action_print)
        val printer = Robolectric.buildActivity(PrinterThreeActivity::class.java,
            shadowOf(paySummary).nextStartedActivityForResult.intent).setup().get()
        // printed is a static list that keeps texts across runs, so it is emptied before this
        // print.
        PrintMe.printed.clear()
        printer.btnReceiptPrint(printer.findViewById(R.id.previewEditTxt))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        // single() fails unless exactly one text was sent to the printer, and that text must carry
        // the payment's own number.
        assertTrue(PrintMe.printed.single().contains("OR-00077"))
        // One reprint must raise the stored payment's print_count to 1.
        assertEquals(1, db.getTableCountInt("payment", "WHERE trans_no = 'OR-00077' AND print_count = 1"))
        // The counters are unchanged, so a reprint takes no new number.
        assertEquals(counters, db.getTransNumber("").map { it.next_number })
    }

    @Test
    fun aPaymentResentIsRefusedAndTheServerKeepsOneCopy() {
        val history = openHistory()
        showTab(history, "Payment").getChildAt(0).performClick()
        val paySummary = Robolectric.buildActivity(HistoryPaySummaryActivity::class.java,
            shadowOf(history).nextStartedActivityForResult.intent).setup().get()
        StandIn.idleUntil { (ShadowAlertDialog.getLatestAlertDialog() as AlertDialog?)?.isShowing != true }
        // Read among the dialogs shown: Home's sync of the login may close with a dialog of its own.
        val sent = { org.robolectric.shadows.ShadowDialog.getShownDialogs().filter { it is AlertDialog && shadowOf(it).title == "Send Status" } }
        // Sends twice: pass n waits until n status dialogs have shown, then keeps the newest one's
        // message.
        val status = (1..2).map { n ->
            shadowOf(paySummary).clickMenuItem(R.id.action_more)
            // Item 0 of the more menu sends the payment.
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0)
            StandIn.idleUntil { sent().size == n }
            shadowOf(sent().last() as AlertDialog).message.toString()
        }
        // The first send must succeed, and the second must report this number as failed.
        assertTrue(status.toString(), status[0].contains("Sent successful") && status[1].contains("OR-00077 - Failed"))

        // The server's posted/payment listing is read with the session's bearer token.
        val conn = java.net.URL(StandIn.url + "posted/payment").openConnection()
        conn.setRequestProperty("Authorization", "Bearer " + app.getSharedPreferences("MyPref", 0).getString("accessToken", ""))
        val posted = org.json.JSONObject(conn.getInputStream().bufferedReader().readText()).getJSONArray("data")
        // Exactly one posted entry may carry the payment's number, even after two sends.
        assertEquals(1, (0 until posted.length()).count { posted.getJSONObject(it).getString("trans_no") == "OR-00077" })
    }
}
