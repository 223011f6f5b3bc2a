/*
 * Tests the Transaction tab of MainActivity under Robolectric. Each test logs in through
 * LoginActivity against StandIn.url, then SQL replaces the local transaction types, modules and
 * pending rows so every test starts with one pending invoice. Tests select a type tab, lay out its
 * RecyclerView, act through the options menu, a row tap or a long-press menu, and wait with the
 * local idleUntil for the send status dialog or a toast. Results are checked in the tab labels,
 * the rows' texts, the database tables and, for one send, the server's posted/trans endpoint.
 */
package com.galletix.thundersales.views.tab.order

import android.app.AlertDialog
import android.content.Intent
import android.os.Looper
import android.widget.Button
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import com.galletix.thundersales.R
import com.galletix.thundersales.StandIn
import com.galletix.thundersales.database.DatabaseManager
import com.galletix.thundersales.utils.APIManager
import com.galletix.thundersales.views.modules.login.LoginActivity
import com.galletix.thundersales.views.tab.MainActivity
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.tabs.TabLayout
import java.net.HttpURLConnection
import java.net.URL
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

/** The Transaction tab: pending documents by type, send, against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
class OrderFragmentTest {

    private val app = RuntimeEnvironment.getApplication()
    private lateinit var main: MainActivity
    /**
     * The intent LoginActivity started, kept so a test can build MainActivity again over changed
     * rows.
     */
    private lateinit var next: Intent

    @Before
    fun logInWithAPendingInvoice() {
        app.getSharedPreferences("MyPref", 0).edit().putString("serverAPIURL", StandIn.url).commit()
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        login.findViewById<EditText>(R.id.usernameEditText).setText("demo")
        login.findViewById<EditText>(R.id.passwordEditText).setText("demo123")
        login.findViewById<Button>(R.id.loginBtn).performClick()
        // Waits until login finishes, which it does after succeeding.
        idleUntil { login.isFinishing }
        // The Home tab's full sync after login (HomeFragmentTest) would rewrite the types below.
        app.getSharedPreferences("MyPref", 0).edit().putBoolean("fromLogin", false).commit()
        next = shadowOf(app).nextStartedActivity

        // Runs in order. It clears the tables, then adds types 2, 3 and 6 with their module rows
        // for company 1, and one pending invoice INA01-00901 of type 3, status 1 and total 12.5
        // for Ace Mart.
        sql("DELETE FROM trans_type", "DELETE FROM module", "DELETE FROM temp_trans", "DELETE FROM trans", "DELETE FROM temp_trans_dtl",
            "DELETE FROM temp_payment",
            "INSERT INTO trans_type (id, trans_type) VALUES (2, 'Sales Order'), (3, 'Invoice'), (6, 'Payment')",
            "INSERT INTO module (company_id, module_id, sub_module) VALUES (1, 6, 'Sales Order'), (1, 6, 'Invoice'), (1, 6, 'Payment')",
            "INSERT INTO temp_trans (company_id, cust_code, cust_name, trans_no, trans_type, trans_status_id, total_amt, " +
                "is_cancelled, is_confirm, created_at, remark1) VALUES (1, '300-0101', 'Ace Mart', 'INA01-00901', 3, 1, 12.5, 0, 0, '2026-12-17 09:00:00', '')")
        // Built after the SQL, so the Transaction tab reads these rows when it first loads.
        main = Robolectric.buildActivity(MainActivity::class.java, next).setup().get()
        main.findViewById<BottomNavigationView>(R.id.bottom_navigation).selectedItemId = R.id.navigation_transaction
        // The first type's list loads on its own; another load alongside it shares the database handle.
        idleUntil { ShadowAlertDialog.getLatestAlertDialog()?.isShowing == false }
    }

    /**
     * Each statement goes through runAnySQLQuery in the order given.
     */
    private fun sql(vararg statements: String) = statements.forEach { DatabaseManager.getInstance(app).runAnySQLQuery(it) }

    private fun count(table: String) = DatabaseManager.getInstance(app).getTableCountInt(table, "")

    /** StandIn.idleUntil, with the looper's clock moving on for the screens' delay() calls. */
    private fun idleUntil(done: () -> Boolean) {
        // Caps the wait at 30 seconds of real time; on timeout the loop just ends and the caller's
        // assertion reports the failure.
        val end = System.currentTimeMillis() + 30_000
        while (!done() && System.currentTimeMillis() < end) {
            // Each pass moves the looper's clock 100 ms and sleeps 20 ms so background threads can
            // progress. A screen waiting on delay(500) resumes after five passes.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(20)
        }
        // Runs whatever is due on the main looper once the condition holds or time runs out.
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun rows(): RecyclerView {
        val list = main.findViewById<RecyclerView>(R.id.order_r_view)
        // Waits for the adapter to hold items; for a list that stays empty, the wait runs to its
        // 30-second cap.
        idleUntil { (list.adapter?.itemCount ?: 0) > 0 }
        // Zero specs measure without limits. The layout to 720 by 1280 then creates the row views
        // that StandIn.texts and findViewHolderForAdapterPosition need.
        list.measure(0, 0)
        list.layout(0, 0, 720, 1280)
        return list
    }

    @Test
    fun pendingInvoiceShowsUnderItsTypeTabWithTheCount() {
        val tabs = main.findViewById<TabLayout>(R.id.transTabLayout)
        // A tab label carries a pending count only when that type has pending rows: one invoice
        // gives Invoice (1).
        assertEquals(listOf("Sales Order", "Invoice (1)", "Payment"), (0 until tabs.tabCount).map { tabs.getTabAt(it)!!.text.toString() })

        tabs.getTabAt(1)!!.select()
        val list = rows()
        assertEquals(1, list.adapter!!.itemCount)
        val texts = StandIn.texts(list)
        // The texts serve as the failure message. RM 12.50 is the 12.5 total shown to two
        // decimals.
        assertTrue(texts.toString(), texts.containsAll(listOf("1. INA01-00901", "(300-0101) Ace Mart", "RM 12.50")))
    }

    @Test
    fun sendPostsThePendingInvoiceAndItLeavesTheList() {
        main.findViewById<TabLayout>(R.id.transTabLayout).getTabAt(1)!!.select()
        rows()
        shadowOf(main).clickMenuItem(R.id.action_send_order)
        (ShadowAlertDialog.getLatestAlertDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Waits for the dialog titled order_str_send_status, which follows the confirm dialog.
        idleUntil { shadowOf(ShadowAlertDialog.getLatestAlertDialog()).title == app.getString(R.string.order_str_send_status) }

        val status = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message.toString()
        assertTrue(status, status.contains("1. INA01-00901 - Sent successful"))
        // A sent document moves from temp_trans to trans.
        assertEquals(0, count("temp_trans"))
        assertEquals(1, count("trans"))
        assertEquals(0, main.findViewById<RecyclerView>(R.id.order_r_view).adapter!!.itemCount)
        // The label loses its count once nothing of that type is pending.
        assertEquals("Invoice", main.findViewById<TabLayout>(R.id.transTabLayout).getTabAt(1)!!.text.toString())

        val token = app.getSharedPreferences("MyPref", 0).getString("accessToken", "")
        // Asks the server directly, with the saved token, for what it received on posted/trans.
        val conn = URL(StandIn.url + "posted/trans").openConnection() as HttpURLConnection
        conn.setRequestProperty("Authorization", "Bearer $token")
        assertTrue(conn.inputStream.bufferedReader().readText().contains("INA01-00901"))
    }

    @Test
    fun tappingASentInvoiceTheServerHoldsFinishesItsSend() {
        // The one pending invoice is given status 2 and the number INA01-00902.
        sql("UPDATE temp_trans SET trans_status_id = 2, trans_no = 'INA01-00902'")
        val trans = DatabaseManager.getInstance(app).getAllTrans("", "", "").single()
        // Posted directly, so the server already holds INA01-00902 before the row is tapped; the
        // callback's result is ignored.
        APIManager(app).postTransDataAPI(trans, 2, 1) { _, _, _, _ -> }
        main.findViewById<TabLayout>(R.id.transTabLayout).getTabAt(1)!!.select()
        // A plain tap on such a row sends it again; the send must still report success and leave
        // no pending row.
        rows().findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        idleUntil { shadowOf(ShadowAlertDialog.getLatestAlertDialog()).title == app.getString(R.string.order_str_send_status) }

        val status = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message.toString()
        assertTrue(status, status.contains("INA01-00902 - Sent successful"))
        assertEquals(0, count("temp_trans"))
    }

    @Test
    fun copyToSalesOrderAddsAPendingSalesOrder() {
        val tabs = main.findViewById<TabLayout>(R.id.transTabLayout)
        tabs.getTabAt(1)!!.select()
        // The long press opens a menu; item 0 is picked there, then item 0 of the next list,
        // ending in the copy toast.
        rows().findViewHolderForAdapterPosition(0)!!.itemView.performLongClick()
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0)
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0)
        idleUntil { ShadowToast.getTextOfLatestToast() == "Copy Transaction Successful." }

        // The copy is a new pending sales order, so tab 0 gains a count.
        assertEquals("Sales Order (1)", tabs.getTabAt(0)!!.text.toString())
        assertEquals(1, DatabaseManager.getInstance(app).getAllTrans("", "AND trans_type = 2", "").size)
    }

    /** Sends what the tab at index shows and returns the send status dialog's message. */
    private fun sendTab(index: Int): String {
        // Tab 0 loaded before the test's rows went in: another tab first, so that selecting it loads again.
        main.findViewById<TabLayout>(R.id.transTabLayout).getTabAt(1 - index.coerceAtMost(1))!!.select()
        // Waits for the first tab's load to finish before the target's load starts.
        idleUntil { ShadowAlertDialog.getLatestAlertDialog()?.isShowing == false }
        main.findViewById<TabLayout>(R.id.transTabLayout).getTabAt(index)!!.select()
        rows()
        shadowOf(main).clickMenuItem(R.id.action_send_order)
        (ShadowAlertDialog.getLatestAlertDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idleUntil { shadowOf(ShadowAlertDialog.getLatestAlertDialog()).title == app.getString(R.string.order_str_send_status) }
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message.toString()
    }

    /** The line's text columns, which the app reads as non-null. */
    private val textColumns = "description, description2, description3, disc_pattern, tax_code, tax_rate, project, delivery_date, barcode, stock_group, stock_category, remark_dtl1, remark_dtl2, remark_dtl3, remark_dtl4, remark_dtl5, remark_dtl6, remark_dtl7, remark_dtl8, remark_dtl9, remark_dtl10, is_parent, package_code"

    @Test
    fun salesOrderOverTheStockOnHandIsRefusedAndItsLineMarked() {
        // The invoice becomes sales order SAA01-00901 with one line of 500 PCS of S1001 at HQ.
        // INSERT … SELECT adds a line per temp_trans row, of which there is one. joinToString
        // writes '' once for each of the 23 text columns, so values and columns line up.
        sql("UPDATE temp_trans SET trans_type = 2, trans_no = 'SAA01-00901'",
            "INSERT INTO temp_trans_dtl (trans_id, stock_code, uom, location, quantity, $textColumns) " +
                "SELECT id, 'S1001', 'PCS', 'HQ', 500, ${textColumns.split(",").joinToString { "''" }} FROM temp_trans")
        val status = sendTab(0)

        assertTrue(status, status.contains("1. SAA01-00901 - Failed"))
        val left = DatabaseManager.getInstance(app).getAllTrans("", "", "").single()
        // A refused order stays pending with status 1.
        assertEquals(1, left.trans_status_id)
        // The refused line is flagged with is_over_qty = 1.
        assertEquals(1, DatabaseManager.getInstance(app).getTableCountInt("temp_trans_dtl", "WHERE is_over_qty = 1"))
    }

    @Test
    fun sendPostsThePendingPayment() {
        // Adds a pending payment of type 6 beside the invoice.
        sql("INSERT INTO temp_payment (company_id, company_name, description, cust_code, cust_name, trans_no, trans_type, trans_status_id, total_amt, " +
            "is_cancelled, is_confirm, doc_trans_id, created_at) VALUES (1, 'Acme', '', '300-0101', 'Ace Mart', 'PAA01-00901', 6, 1, 50, 0, 0, 0, '2026-12-17 09:30:00')")
        // Index 2 is the Payment tab; sendTab selects tab 0 first.
        val status = sendTab(2)

        assertTrue(status, status.contains("1. PAA01-00901 - Sent successful"))
        // The sent payment leaves temp_payment.
        assertEquals(0, count("temp_payment"))
    }

    @Test
    fun numberedInvoiceIsCancelledNotDeleted() {
        main.findViewById<TabLayout>(R.id.transTabLayout).getTabAt(1)!!.select()
        rows().findViewHolderForAdapterPosition(0)!!.itemView.performLongClick()
        // Item 2 of the long-press menu, then the confirm dialog.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2)
        (ShadowAlertDialog.getLatestAlertDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idleUntil { ShadowAlertDialog.getLatestAlertDialog()?.isShowing == false }

        assertTrue(StandIn.texts(rows()).contains("Cancelled"))

        assertEquals("Transaction no. INA01-00901 has been cancelled", ShadowToast.getTextOfLatestToast())
        // The numbered invoice stays as a row with is_cancelled = 1 instead of being removed.
        assertEquals(1, DatabaseManager.getInstance(app).getAllTrans("", "AND is_cancelled = 1", "").size)
    }

    @Test
    fun cancelledVanSalesInvoiceGivesBackItsOwnLinesSoldQuantity() {
        // demo works in van sales (setting 71); this company deducts what is sold
        sql("UPDATE company_info SET is_deduct_qty = 1 WHERE company_id = 1",
            "DELETE FROM stock_location_qty WHERE stock_code = 'S1001'",
            "INSERT INTO stock_location_qty (company_id, stock_code, location, uom, bal_qty, sold_qty) VALUES (1, 'S1001', 'VAN1', 'PCS', 10, 5)",
            "INSERT INTO temp_trans_dtl (trans_id, stock_code, uom, location, quantity, $textColumns) " +
                "SELECT id, 'S1001', 'PCS', 'VAN1', 2, ${textColumns.split(",").joinToString { "''" }} FROM temp_trans")
        // S1001 at VAN1 starts with 5 sold, and the invoice holds a line of 2 there. The finally
        // block returns is_deduct_qty to 0 however the test ends.
        try {
            // Built again so the tab loads with the new line and stock rows; next is the intent
            // saved at login.
            main = Robolectric.buildActivity(MainActivity::class.java, next).setup().get()
            main.findViewById<BottomNavigationView>(R.id.bottom_navigation).selectedItemId = R.id.navigation_transaction
            idleUntil { ShadowAlertDialog.getLatestAlertDialog()?.isShowing == false }
            // The cancel test's steps run here as part of this test.
            numberedInvoiceIsCancelledNotDeleted()
            val soldQty = DatabaseManager.getInstance(app).getDoubleFromTable("sold_qty", "stock_location_qty",
                "WHERE stock_code = ? AND location = ?", true, arrayOf("S1001", "VAN1"))
            // Cancelling gives back the line's 2: 5 − 2 = 3.
            assertEquals(3.0, soldQty, 0.001)
        } finally {
            sql("UPDATE company_info SET is_deduct_qty = 0 WHERE company_id = 1")
        }
    }
}
