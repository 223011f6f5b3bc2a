/*
 * Exercises stock takes through their screens. loggedInWithStock logs in, seeds the company,
 * user-company and user info rows and syncs stock. Each test then makes an OutletStockTake header
 * the way the customer screen does, drives StockTakeSummaryActivity and StockTakeItemDtlActivity
 * by hand, and passes each detail screen's result back to the summary with receiveResult. The main
 * test goes on to StockTakeListingActivity to send the take, then checks the total both in the
 * database and at the server. lineEditedTo builds one saved line and edits it, for the deletion
 * and carton-balance tests.
 */
package com.galletix.thundersales.views.modules.stocktake

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.os.Looper
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.galletix.thundersales.R
import com.galletix.thundersales.StandIn
import com.galletix.thundersales.database.DatabaseManager
import com.galletix.thundersales.models.Customer
import com.galletix.thundersales.models.OutletStockTake
import com.galletix.thundersales.models.OutletStockTakeDtl
import com.galletix.thundersales.models.Stock
import com.galletix.thundersales.models.UserHasCompany
import com.galletix.thundersales.models.UserInfo
import com.galletix.thundersales.utils.APIManager
import com.galletix.thundersales.views.modules.login.LoginActivity
import com.galletix.thundersales.views.modules.stocktake.detail.StockTakeItemDtlActivity
import com.galletix.thundersales.views.modules.stocktake.summary.StockTakeSummaryActivity
import com.squareup.picasso.PicassoProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import java.time.Duration

/** A stock take made through its screens against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
class StockTakeTest {

    private val app = RuntimeEnvironment.getApplication()

    /** Logs "demo" in through the login screen and syncs the user, customers and stock. */
    private fun loggedInWithStock(): APIManager {
        // The company is stored as "companyID" in the preferences here, and as compID on the
        // database below.
        app.getSharedPreferences("MyPref", 0).edit().putString("serverAPIURL", StandIn.url).putInt("companyID", 1).commit()
        // The lists load stock pictures through Picasso, which its provider sets up on a device.
        Robolectric.setupContentProvider(PicassoProvider::class.java)
        // The login goes through the real screen, and its finishing shows that the session was set
        // up before the rows and syncs below.
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        login.findViewById<EditText>(R.id.usernameEditText).setText("demo")
        login.findViewById<EditText>(R.id.passwordEditText).setText("demo123")
        login.findViewById<Button>(R.id.loginBtn).performClick()
        StandIn.idleUntil { login.isFinishing }
        val api = APIManager(app)
        val db = DatabaseManager.getInstance(app)
        // The company the user works in, as the company choice on the home screen sets it.
        db.compID = 1
        db.insertIntoUserHasCompany(arrayListOf(UserHasCompany().apply { id = 1; user_id = 1; company_id = 1 }))
        // pivot_id matches the id of the UserHasCompany row inserted above. newStockTake receives
        // both lists.
        db.insertIntoUserInfo(arrayListOf(UserInfo().apply { id = 1; pivot_id = 1; code = "A01"; location = "VAN1" }))
        // Setup fails at this point if either sync fails.
        assertTrue(api.callAndWaitStockAPI() && api.callAndWaitStockUOMAPI())
        return api
    }

    @Test
    fun stockTakeIsMadeSavedAndSent() {
        loggedInWithStock()
        val db = DatabaseManager.getInstance(app)
        // What the customer screen does for a new stock take.
        val hdr = OutletStockTake()
        // newStockTake fills the header from the customer, the user's company links, the user info
        // and the user's settings. The summary receives the header through the "stHdr" extra.
        hdr.newStockTake(app, Customer().apply { company_id = 1; cust_code = "300-0101"; cust_name = "Ace Mart" },
            db.getAllUserHasCompany(), db.getAllUserInfo(""), db.getUserHasSetting())

        val summary = Robolectric.buildActivity(StockTakeSummaryActivity::class.java,
            Intent(app, StockTakeSummaryActivity::class.java).putExtra("stHdr", hdr)).setup().get()
        // Selecting tab index 1 loads the searchable stock into searchRecView.
        summary.findViewById<com.google.android.material.tabs.TabLayout>(R.id.tabLayout).getTabAt(1)!!.select()
        StandIn.idleUntil { summary.findViewById<RecyclerView>(R.id.searchRecView).childCount > 0 }
        val search = summary.findViewById<RecyclerView>(R.id.searchRecView)
        // Two lines, each picked on the Search tab and counted on the detail screen.
        for ((row, qty) in listOf(0 to "7", 1 to "3")) {
            search.getChildAt(row).performClick()
            // The same intent launches the detail screen and is later matched by receiveResult as
            // the request.
            val dtlIntent = shadowOf(summary).nextStartedActivityForResult.intent
            val dtlScreen = Robolectric.buildActivity(StockTakeItemDtlActivity::class.java, dtlIntent).setup().get()
            dtlScreen.findViewById<EditText>(R.id.qtyEditTxt).setText(qty)
            dtlScreen.findViewById<Button>(R.id.saveOrUpdateBtn).performClick()
            // Save finishes the detail screen at once; this is checked before its result is passed
            // on.
            assertTrue(dtlScreen.isFinishing)
            shadowOf(summary).receiveResult(dtlIntent, Activity.RESULT_OK, shadowOf(dtlScreen).resultIntent)
            // Idling the main looper lets the summary apply the result before the next row is
            // tapped.
            shadowOf(android.os.Looper.getMainLooper()).idle()
        }

        val lines = summary.findViewById<RecyclerView>(R.id.listRecView)
        assertEquals(2, lines.adapter!!.itemCount)
        val saved = db.getAllOutletStockTakeDtl(hdr.id, true)
        // The saved lines come back in the order they were counted: 7.0 then 3.0.
        assertEquals(listOf(7.0, 3.0), saved.map { it.quantity })
        // Sent from the listing's Pending tab with Send and its confirmation.
        val listing = Robolectric.buildActivity(StockTakeListingActivity::class.java).setup().get()
        val rows = listing.findViewById<RecyclerView>(R.id.stk_rec_view)
        // The listing waits 200 ms before it loads, so the clock moves on too.
        StandIn.idleUntil { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250)); rows.childCount > 0 }
        // The listing numbers each row, so the first row reads "1. " followed by the header's
        // transaction number.
        assertEquals("1. " + hdr.trans_no, rows.getChildAt(0).findViewById<TextView>(R.id.transNoTxt).text.toString())
        // Send is started from the menu, then confirmed with the dialog's positive button.
        shadowOf(listing).clickMenuItem(R.id.action_send)
        (ShadowAlertDialog.getLatestAlertDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // The pending list is empty once the send has completed.
        StandIn.idleUntil { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250)); rows.adapter!!.itemCount == 0 }
        // single() also fails if more than one take is stored. After sending, the take carries a
        // positive trans_id.
        assertTrue(db.getAllOutletStockTake(false).single().trans_id > 0)
        // The header's total counts both lines, in the database and at the stand-in.
        val total = saved.sumOf { it.sub_total }
        // If the sub-totals are, for example, 14.0 and 6.0, the total is 20.0, which is greater
        // than 14.0. This only holds if the second line adds a positive amount.
        assertTrue(total > saved[0].sub_total)
        // The 0.001 delta allows for rounding in double sums.
        assertEquals(total, db.getAllOutletStockTake(false).single().total_amt, 0.001)
        // The posted takes are read back from "posted/stock_take" with the bearer token saved at
        // login. The last element of "data" is compared with the total.
        val posted = java.net.URL(StandIn.url + "posted/stock_take").openConnection()
        posted.setRequestProperty("Authorization", "Bearer " + app.getSharedPreferences("MyPref", 0).getString("accessToken", ""))
        val atStandIn = org.json.JSONObject(posted.getInputStream().bufferedReader().readText()).getJSONArray("data")
        assertEquals(total, atStandIn.getJSONObject(atStandIn.length() - 1).getDouble("total_amt"), 0.001)
    }

    /** A pending stock take holding one line of [stock], counted 3, reopened and saved with [count]. */
    private fun lineEditedTo(count: String, stock: (Stock) -> Unit = {}): Pair<RecyclerView, Long> {
        loggedInWithStock()
        val db = DatabaseManager.getInstance(app)
        val hdr = OutletStockTake()
        hdr.newStockTake(app, Customer().apply { company_id = 1; cust_code = "300-0101" },
            db.getAllUserHasCompany(), db.getAllUserInfo(""), db.getUserHasSetting())
        // The stock lambda changes the in-memory Stock before addNewItem, so the line is built
        // from the changed values, while the stored stock row stays as synced. The starting count
        // is 3.0.
        val line = OutletStockTakeDtl().apply { addNewItem(hdr, db.getAllStock(1, 1, null, 1, "", false, null)[0].also(stock)); quantity = 3.0 }
        db.insertIntoOutletStockTakeDtl(line)

        // A pending stock take reopened from the listing loads its lines.
        val summary = Robolectric.buildActivity(StockTakeSummaryActivity::class.java,
            Intent(app, StockTakeSummaryActivity::class.java).putExtra("stHdr", hdr).putExtra("isEditMode", true)).setup().get()
        val lines = summary.findViewById<RecyclerView>(R.id.listRecView)
        StandIn.idleUntil { lines.childCount > 0 }
        // The tap is made on the description text of the row, not on the row view itself.
        lines.getChildAt(0).findViewById<TextView>(R.id.stkDescTxtView).performClick()

        val dtlIntent = shadowOf(summary).nextStartedActivityForResult.intent
        val dtlScreen = Robolectric.buildActivity(StockTakeItemDtlActivity::class.java, dtlIntent).setup().get()
        dtlScreen.findViewById<EditText>(R.id.qtyEditTxt).setText(count)
        dtlScreen.findViewById<Button>(R.id.saveOrUpdateBtn).performClick()
        shadowOf(summary).receiveResult(dtlIntent, Activity.RESULT_OK, shadowOf(dtlScreen).resultIntent)
        // The summary's line list and the header id are returned for the callers' checks.
        return lines to hdr.id
    }

    @Test
    fun lineEditedToNoQuantityIsDeleted() {
        // An empty count removes the line both from the summary list and from the database.
        val (lines, id) = lineEditedTo("")
        assertEquals(0, lines.adapter!!.itemCount)
        assertEquals(0, DatabaseManager.getInstance(app).getAllOutletStockTakeDtl(id, true).size)
    }

    @Test
    fun cartonLineKeepsItsBalanceWhenItsCountIsEdited() {
        // 120 units on hand are 10 cartons of 12
        val (_, id) = lineEditedTo("4") { it.uom = "CTN"; it.rate = 12.0; it.bal_qty = 120.0 }
        val line = DatabaseManager.getInstance(app).getAllOutletStockTakeDtl(id, true).single()
        // The count stays at 4 as entered. The balance is 120 ÷ 12 = 10 cartons, and the
        // difference is 10 − 4 = 6.
        assertEquals(listOf(4.0, 10.0, 6.0), listOf(line.quantity, line.bal_quantity, line.diff_quantity))
    }
}
