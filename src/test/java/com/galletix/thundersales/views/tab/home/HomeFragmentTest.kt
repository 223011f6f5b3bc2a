/*
 * Logs the demo user in through LoginActivity, starts MainActivity from the intent the login
 * leaves, and waits until the first sync has cleared the fromLogin preference. The tests then
 * compare the customer and stock counts in DatabaseManager with the dashboard cards, run a sync
 * again from the menu, check the layout of the sales and collection rows, and follow taps on the
 * transaction and Other lists to the screens they start. All tests share the application's MyPref
 * preferences and the singleton managers, so some tests null those singletons' instance fields by
 * reflection before logging in.
 */
package com.galletix.thundersales.views.tab.home

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.galletix.thundersales.R
import com.galletix.thundersales.StandIn
import com.galletix.thundersales.database.DatabaseManager
import com.galletix.thundersales.utils.SettingManager
import com.galletix.thundersales.views.modules.login.LoginActivity
import com.galletix.thundersales.views.tab.LandingActivity
import com.galletix.thundersales.views.tab.MainActivity
import com.galletix.thundersales.views.tab.home.vansales.VanSalesActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import com.galletix.thundersales.views.tab.order.addtocart.CartLogin
import com.galletix.thundersales.views.tab.home.sync.MobileSyncLog
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

/** H1/H2: after login the Home tab runs the full sync from the stand-in; its overview shows the synced data; the sync menu syncs again. */
@RunWith(RobolectricTestRunner::class)
class HomeFragmentTest {

    private val app = RuntimeEnvironment.getApplication()
    /**
     * The preferences that hold the server URL, the fromLogin flag and companyID; mode 0 is
     * MODE_PRIVATE.
     */
    private val prefs = app.getSharedPreferences("MyPref", 0)

    /**
     * The order of steps matters here. The server URL must be stored before LoginActivity is
     * built, and MainActivity can only be built from the intent the login started. fromLogin reads
     * true by default, so the final wait ends only after the app writes false.
     */
    private fun loginAndOpenHome(): MainActivity {
        prefs.edit().putString("serverAPIURL", StandIn.url).commit()
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        login.findViewById<EditText>(R.id.usernameEditText).setText("demo")
        login.findViewById<EditText>(R.id.passwordEditText).setText("demo123")
        login.findViewById<Button>(R.id.loginBtn).performClick()
        // Once login is finishing, the activity it hands over to has been started.
        StandIn.idleUntil { login.isFinishing }
        // nextStartedActivity removes the intent from the queue, so later checks see only
        // activities started after this point.
        val main = Robolectric.buildActivity(MainActivity::class.java, shadowOf(app).nextStartedActivity).setup().get()
        StandIn.idleUntil { !prefs.getBoolean("fromLogin", true) }
        return main
    }

    /**
     * Lays out the dashboard list so RecyclerView creates its child rows, then joins each card's
     * title and description with a space; only the children created by this layout are returned.
     */
    private fun dashboard(main: MainActivity): List<String> {
        val dash = main.findViewById<View>(R.id.dashboard_lyt).findViewById<RecyclerView>(R.id.recycler_view_list)
        // A MeasureSpec of 0 is UNSPECIFIED with size 0.
        dash.measure(0, 0)
        dash.layout(0, 0, 6000, 1000)
        return (0 until dash.childCount).map {
            dash.getChildAt(it).findViewById<TextView>(R.id.dashTitle).text.toString() + " " +
                dash.getChildAt(it).findViewById<TextView>(R.id.dashDesc).text.toString()
        }
    }

    @Test
    fun fullSyncAfterLoginFillsTheDatabaseAndTheOverview() {
        val main = loginAndOpenHome()

        assertFalse(prefs.getBoolean("fromLogin", true))
        // The latest dialog's title must be the sync-complete string, which shows that the sync
        // after login ran to its end.
        assertEquals(app.getString(R.string.txt_sync_complete), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).title)
        val db = DatabaseManager.getInstance(app)
        // Company 1 must have 12 customers and 12 stock rows, and the last two dashboard cards
        // must report these same counts.
        assertEquals(12, db.getTableCountInt("customer", "WHERE company_id = 1"))
        assertEquals(12, db.getTableCountInt("stock", "WHERE company_id = 1"))
        val cards = dashboard(main)
        println(cards)
        // The first card joins the username demo with the current company's name.
        assertEquals("demo North Trading Sdn Bhd", cards[0])
        assertEquals(listOf("12 " + app.getString(R.string.home_str_tol_cust), "12 " + app.getString(R.string.home_str_tol_stk)), cards.takeLast(2))
    }

    @Test
    fun syncMenuCustomerBringsTheCustomersBack() {
        val main = loginAndOpenHome()
        val db = DatabaseManager.getInstance(app)
        // An empty where clause deletes every customer row, so the 12 counted later can only come
        // from the new sync.
        db.deleteDataFromTable("customer", "")

        shadowOf(main).clickMenuItem(R.id.action_sync_data)
        // Picks index 1 of the sync menu's list dialog; the check on the customer table shows
        // which sync it started.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1)
        // This polls whichever dialog is latest, so the wait ends when a new dialog titled Sync
        // complete appears.
        StandIn.idleUntil { shadowOf(ShadowAlertDialog.getLatestAlertDialog()).title == "Sync complete" }

        assertEquals(12, db.getTableCountInt("customer", "WHERE company_id = 1"))
    }

    @Test
    fun salesAndCollectionRowsKeepTitleAndAmountApart() {
        val main = loginAndOpenHome()
        for (list in intArrayOf(R.id.sales_recycler_view_list, R.id.collection_recycler_view_list)) {
            val rows = main.findViewById<RecyclerView>(list)
            // An exact width of 720 pixels gives the title and amount views real left and right
            // edges; the height spec of 0 is UNSPECIFIED.
            rows.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), 0)
            rows.layout(0, 0, 720, 1000)
            val row = rows.getChildAt(0)
            // The amount view must start strictly to the right of where the title ends, so the two
            // views cannot overlap.
            assertTrue(row.findViewById<View>(R.id.amountTxtView).left > row.findViewById<View>(R.id.titleTxtView).right)
        }
    }

    /** The texts of the rows of one of Home's lists, made and bound by its adapter. */
    private fun items(main: MainActivity, section: Int): List<String> {
        val list = main.findViewById<View>(section).findViewById<RecyclerView>(R.id.recycler_view_list)
        // Runs over the adapter's item count rather than the laid-out children, and flattens the
        // texts that CartLogin.row gives for each position into one list.
        return (0 until list.adapter!!.itemCount).flatMap { CartLogin.row(list, it) }
    }

    @Test
    fun theUsersSettingsAndModulesShowStockTakeVanSalesAndTheStockSyncRow() {
        // This run's database and settings, not those an earlier test's managers hold.
        for (single in listOf(DatabaseManager::class.java, SettingManager::class.java))
            // Setting the static instance field to null makes the next getInstance build a new
            // manager.
            single.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        val main = loginAndOpenHome()
        // The list itself is the failure message, so a failed check shows what the transaction
        // grid held.
        assertTrue(items(main, R.id.trans_lyt).toString(), items(main, R.id.trans_lyt).containsAll(listOf("Stock Take", "Van Sales")))
        // The flattened Other text at index 2 is the stock sync row, and its text must begin with
        // the running state.
        assertTrue(items(main, R.id.other_lyt)[2].startsWith("Sync Stock Quantity - Running"))

        val others = main.findViewById<View>(R.id.other_lyt).findViewById<RecyclerView>(R.id.recycler_view_list)
        CartLogin.tapRow(others, 2)
        // generateSequence stops at the first null, so this reads every started activity until one
        // targets MobileSyncLog or the queue is empty.
        assertTrue(generateSequence { shadowOf(main).nextStartedActivity }.any { it.component?.className == MobileSyncLog::class.java.name })
    }

    @Test
    fun aSecondStartAndACompanySwitchLoadTheChosenCompanysSettings() {
        // The first login writes the preferences and database that the second start then reads.
        loginAndOpenHome().finish()
        // A second start is a new process: no database or settings manager is left from the first.
        for (single in listOf(DatabaseManager::class.java, SettingManager::class.java))
            single.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        Robolectric.buildActivity(LandingActivity::class.java).setup()
        // peekNextStartedActivity leaves the intent in the queue, so the next line can still take
        // it.
        StandIn.idleUntil { shadowOf(app).peekNextStartedActivity() != null }
        val main = Robolectric.buildActivity(MainActivity::class.java, shadowOf(app).nextStartedActivity).setup().get()
        val grid = main.findViewById<View>(R.id.trans_lyt).findViewById<RecyclerView>(R.id.recycler_view_list)
        CartLogin.settle { true } // the tiles take no tap in the first second of the clock
        // The Van Sales tile is found by the index of its text, so the tap follows the tile
        // wherever the grid places it.
        CartLogin.tapRow(grid, items(main, R.id.trans_lyt).indexOf("Van Sales"))
        assertEquals(VanSalesActivity::class.java.name, shadowOf(main).nextStartedActivity.component?.className)
        // Position 2 of the Other list is the stock sync row, as in the previous test.
        CartLogin.tapRow(main.findViewById<View>(R.id.other_lyt).findViewById(R.id.recycler_view_list), 2)
        assertEquals(MobileSyncLog::class.java.name, shadowOf(main).nextStartedActivity.component?.className)

        // Company 2 here has no van sales: Home's company card switches to it and back.
        DatabaseManager.getInstance(app).deleteDataFromTable("user_has_setting", "WHERE company_id = 2 AND setting_id = 71")
        // Each pair is a company id and whether Van Sales should show. Company 2 comes first,
        // after its setting row is deleted, then company 1 again.
        for (company in listOf(2 to false, 1 to true)) {
            CartLogin.tapRow(main.findViewById<View>(R.id.dashboard_lyt).findViewById(R.id.recycler_view_list), 0)
            // The company card starts its chooser for a result. The test writes companyID itself
            // and returns RESULT_OK to that same intent, so the chooser screen never runs.
            val chooser = shadowOf(main).nextStartedActivityForResult.intent
            prefs.edit().putInt("companyID", company.first).commit()
            shadowOf(main).receiveResult(chooser, Activity.RESULT_OK, Intent())
            // The grid is read after the result arrives, so the check holds only if Home rebuilds
            // the grid from the chosen company's settings.
            assertEquals(company.second, items(main, R.id.trans_lyt).contains("Van Sales"))
        }
    }
}
