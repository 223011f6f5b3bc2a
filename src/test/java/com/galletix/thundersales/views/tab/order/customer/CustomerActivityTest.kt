package com.galletix.thundersales.views.tab.order.customer

import android.content.Intent
import android.os.Looper
import android.widget.Button
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import com.galletix.thundersales.R
import com.galletix.thundersales.StandIn
import com.galletix.thundersales.database.DatabaseManager
import com.galletix.thundersales.models.Customer
import com.galletix.thundersales.models.Trans
import com.galletix.thundersales.utils.APIManager
import com.galletix.thundersales.views.modules.login.LoginActivity
import com.galletix.thundersales.views.tab.order.customer.transgroup.TransGroupActivity
import com.galletix.thundersales.views.tab.order.addtocart.AddToCartActivity
import com.galletix.thundersales.views.tab.order.addtocart.location.LocationActivity
import com.google.android.material.tabs.TabLayout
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

/** New document: the customer list of the day's route, a row tap opens the cart, the info icon the detail. */
@RunWith(RobolectricTestRunner::class)
class CustomerActivityTest {

    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun logInAndSyncCustomers() {
        app.getSharedPreferences("MyPref", 0).edit().putString("serverAPIURL", StandIn.url).commit()
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        login.findViewById<EditText>(R.id.usernameEditText).setText("demo")
        login.findViewById<EditText>(R.id.passwordEditText).setText("demo123")
        login.findViewById<Button>(R.id.loginBtn).performClick()
        StandIn.idleUntil { login.isFinishing }
        DatabaseManager.getInstance(app).compID = 1
        val api = APIManager(app)
        // The document numbers a row tap needs come with the user's info (Home's sync after login).
        api.getUserInfoFromAPI()
        api.getCustFromAPI()
        api.getCustInfoFromAPI()
        api.getCustGroupFromAPI()
    }

    /** StandIn.idleUntil, with the looper's clock moving on for the screens' delay() calls. */
    private fun idleUntil(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 30_000
        while (!done() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(20)
        }
    }

    /** The list as the Transaction tab's "new" action opens it for a sales order, laid out [height] high. */
    private fun openList(height: Int): Pair<CustomerActivity, RecyclerView> {
        val intent = Intent(app, CustomerActivity::class.java).putExtra("isFromHome", false)
            .putExtra("isFromModule", false).putExtra("transTypeID", 2)
        val screen = Robolectric.buildActivity(CustomerActivity::class.java, intent).setup().get()
        val list = screen.findViewById<RecyclerView>(R.id.cust_rview)
        idleUntil { (list.adapter?.itemCount ?: 0) > 0 }
        list.measure(0, 0)
        list.layout(0, 0, 720, height)
        return screen to list
    }

    @Test
    fun listsTheRouteCustomersAndATapOpensTheCart() {
        val (screen, list) = openList(1280)
        assertEquals("Customer List (6)", screen.title.toString())
        // The user's setting 47 offers New customer.
        val menu = androidx.appcompat.view.menu.MenuBuilder(screen).also { screen.onCreateOptionsMenu(it) }
        assertTrue(menu.findItem(R.id.action_cust_new)?.isVisible == true)
        val row = list.findViewHolderForAdapterPosition(0)!!.itemView
        assertTrue(StandIn.texts(row).toString(), StandIn.texts(row).contains("Ace Mart"))

        // The rows' click guard lets a tap through one second after the last.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        row.findViewById<android.view.View>(R.id.custInfoImageView).performClick()
        val detail = shadowOf(screen).nextStartedActivityForResult
        assertEquals(CustomerDtlActivity::class.java.name, detail.intent.component!!.className)
        assertEquals("300-0101", (detail.intent.getSerializableExtra("customer") as Customer).cust_code)

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        row.performClick()
        // The user's setting 50 sends a new document through the group picker; skipping it opens the cart.
        val group = shadowOf(screen).nextStartedActivityForResult
        assertEquals(TransGroupActivity::class.java.name, group.intent.component!!.className)
        shadowOf(screen).receiveResult(group.intent, android.app.Activity.RESULT_OK, Intent())
        val cart = shadowOf(screen).nextStartedActivityForResult
        assertEquals("com.galletix.thundersales.views.tab.order.addtocart.AddToCartActivity", cart.intent.component!!.className)
        val trans = cart.intent.getSerializableExtra("trans") as Trans
        assertEquals("300-0101", trans.cust_code)
        assertEquals(2, trans.trans_type)
        assertTrue(trans.id > 0)

        // The user's settings 35 and 46: the new order starts at the location pick and offers the Page tab.
        shadowOf(screen).clearNextStartedActivities()
        val addToCart = Robolectric.buildActivity(AddToCartActivity::class.java, cart.intent).setup().get()
        idleUntil { shadowOf(addToCart).peekNextStartedActivityForResult() != null }
        assertEquals(LocationActivity::class.java.name, shadowOf(addToCart).nextStartedActivityForResult.intent.component!!.className)
        val tabs = addToCart.findViewById<TabLayout>(R.id.addToCartTabLayout)
        assertEquals("Page", tabs.getTabAt(tabs.tabCount - 1)!!.text)
    }

    /** Back from the agent filter with OK the list loads again; scrolling it meanwhile binds no row it dropped. */
    @Test
    fun agentFilterResultReloadsTheList() {
        val (screen, list) = openList(300)
        shadowOf(screen).clickMenuItem(R.id.action_cust_filterAgent)
        shadowOf(screen).receiveResult(shadowOf(screen).nextStartedActivityForResult.intent, android.app.Activity.RESULT_OK, Intent())
        list.scrollBy(0, 400)
        idleUntil { (list.adapter?.itemCount ?: 0) > 0 }
        assertEquals("Customer List (6)", screen.title.toString())
    }

    /** demo's settings 43 and 44 at "1": the route's customer at its credit limit, and the one at its
     * overdue limit, get a reminder and no document yet; with 43 at "2" the first is stopped. */
    @Test
    fun customersAtTheirLimitsAreRemindedOrStopped() {
        val db = DatabaseManager.getInstance(app)
        val intent = Intent(app, CustomerActivity::class.java).putExtra("isFromHome", false).putExtra("transTypeID", 2)
        val before = db.getTableCountInt("temp_trans", "")
        fun tap(name: String): String {
            val screen = Robolectric.buildActivity(CustomerActivity::class.java, intent).setup().get()
            val list = screen.findViewById<RecyclerView>(R.id.cust_rview)
            idleUntil { (list.adapter?.itemCount ?: 0) > 0 }
            list.measure(0, 0)
            list.layout(0, 0, 720, 5000)
            // The screen's start asks for the location permission; only what the tap starts counts.
            shadowOf(screen).clearNextStartedActivities()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
            (0 until list.childCount).map { list.getChildAt(it) }.first { name in StandIn.texts(it) }.performClick()
            shadowOf(Looper.getMainLooper()).idle()
            assertEquals(null, shadowOf(screen).nextStartedActivity)
            return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).title.toString()
        }
        assertEquals("Exceed Credit Limit Reminder", tap("Eng Hup"))
        assertEquals("Exceed Overdue Limit Reminder", tap("Fajar Retail"))
        db.runAnySQLQuery("UPDATE user_has_setting SET value = '2' WHERE setting_id = 43")
        assertEquals("Exceed Credit Limit", tap("Eng Hup"))
        assertEquals(before, db.getTableCountInt("temp_trans", ""))
    }
}
