/*
 * Exercises the Notification tab of MainActivity under Robolectric after a login through
 * LoginActivity against StandIn.url. Setup logs in, records one transaction update through
 * APIManager.saveNotification, and opens the tab. Tests then trigger the SwipeRefreshLayout
 * listener by reflection, lay the RecyclerView out by hand to get its rows, and read their texts
 * with StandIn.texts. Assertions cover the rows' texts and order, the bottom navigation badge, the
 * activities started from rows, and the toast shown when offline.
 */
package com.galletix.thundersales.views.tab.notification

import android.app.AlertDialog
import android.content.Context
import android.net.ConnectivityManager
import android.os.Looper
import android.view.View
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.galletix.thundersales.R
import com.galletix.thundersales.StandIn
import com.galletix.thundersales.database.DatabaseManager
import com.galletix.thundersales.utils.APIManager
import com.galletix.thundersales.views.modules.login.LoginActivity
import com.galletix.thundersales.views.tab.MainActivity
import com.google.android.material.bottomnavigation.BottomNavigationView
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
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

/** The Notification tab of MainActivity, logged in as demo against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
class NotificationFragmentTest {

    private val app = RuntimeEnvironment.getApplication()
    /**
     * Set in loginAndOpenTab before every test.
     */
    private lateinit var main: MainActivity
    private lateinit var nav: BottomNavigationView

    @Before
    fun loginAndOpenTab() {
        // Each test runs in a new application: the process-wide database of an earlier test is dropped.
        DatabaseManager::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        // Written before LoginActivity is built, so the login request goes to StandIn.url.
        app.getSharedPreferences("MyPref", 0).edit().putString("serverAPIURL", StandIn.url).commit()
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        login.findViewById<EditText>(R.id.usernameEditText).setText("demo")
        login.findViewById<EditText>(R.id.passwordEditText).setText("demo123")
        login.findViewById<View>(R.id.loginBtn).performClick()
        // Login finishes once it succeeds and starts MainActivity; that intent is picked up below.
        StandIn.idleUntil { login.isFinishing }
        // A document sent earlier left its status in the transaction updates.
        APIManager(app).saveNotification("Transaction List Status", "SO-0001 - Sent successful", 1)
        // nextStartedActivity is the intent the login started, so MainActivity gets the same
        // extras a real login hands over.
        main = Robolectric.buildActivity(MainActivity::class.java, shadowOf(app).nextStartedActivity).setup().get()
        nav = main.findViewById(R.id.bottom_navigation)
        nav.selectedItemId = R.id.navigation_notification
        // The tab loads its lists after a short delay, behind a loading dialog.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
        // The wait ends only when a dialog exists and is hidden; with no dialog, null == false is
        // false and the wait goes on.
        StandIn.idleUntil { ShadowAlertDialog.getLatestDialog()?.isShowing == false }
    }

    private fun pullToRefresh(): SwipeRefreshLayout {
        // The Home tab has a swipeRefresh too: the one of this tab's view.
        val swipe = main.supportFragmentManager.findFragmentByTag("tab3")!!.requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefresh)
        // mListener is private in SwipeRefreshLayout, so the tab's listener is read by reflection
        // and called as a swipe would call it.
        val field = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
        // Set first, so the wait below ends only when the fragment's refresh turns the spinner
        // off; left false, the wait would return at once.
        swipe.isRefreshing = true
        (field.get(swipe) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        StandIn.idleUntil { !swipe.isRefreshing }
        return swipe
    }

    private fun rows(): List<View> {
        val list = main.findViewById<RecyclerView>(R.id.notifyRecView)
        // The list is not laid out by a parent here. An exact 720 by 2000 measure and layout make
        // it create child views for the rows these tests read.
        list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 720, 2000)
        return (0 until list.childCount).map { list.getChildAt(it) }
    }

    @Test
    fun refreshShowsBothSectionsMarkAllReadSeeAllAndTapOpensDetail() {
        pullToRefresh()
        // The stand-in hands each notification once: a second refresh adds no copies.
        pullToRefresh()
        // The last text is the time the transaction update was saved.
        val texts = rows().flatMap { StandIn.texts(it) }
        // Expected order: the System header with See all, then each server notification as title,
        // body and time, then the Transaction Updates header with Clear and the saved status.
        assertEquals(listOf("System", "See all", "Maintenance", "The server will be down on Sunday 2-4 am", "2024-07-01 09:00:00",
            "Welcome", "Prices for July are now in the catalogue", "2024-06-30 09:00:00", "Transaction Updates", "Clear",
            "Transaction List Status", "SO-0001 - Sent successful"), texts.dropLast(1))
        // Three unread items: the two server notifications and the transaction update.
        assertEquals(3, nav.getBadge(R.id.navigation_notification)!!.number)

        shadowOf(main).clickMenuItem(R.id.action_read)
        (ShadowAlertDialog.getLatestAlertDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Marking all read removes the badge entirely rather than showing zero.
        StandIn.idleUntil { nav.getBadge(R.id.navigation_notification) == null }
        assertNull(nav.getBadge(R.id.navigation_notification))

        rows().first { "See all" in StandIn.texts(it) }.findViewById<View>(R.id.tvMore).performClick()
        val all = Robolectric.buildActivity(NotificationListActivity::class.java, shadowOf(app).nextStartedActivity).setup().get()
        // See all on the System section lists its two notifications.
        assertEquals(2, all.findViewById<RecyclerView>(R.id.notificationRecView).adapter!!.itemCount)

        rows().first { "Welcome" in StandIn.texts(it) }.performClick()
        val next = shadowOf(app).nextStartedActivity
        assertEquals(NotificationDtlActivity::class.java.name, next.component?.className)
        val dtl = Robolectric.buildActivity(NotificationDtlActivity::class.java, next).setup().get()
        // The detail screen uses the notification's title as its own.
        assertEquals("Welcome", dtl.title)
    }

    @Test
    fun longPressDeletesTheRowPressed() {
        pullToRefresh()
        rows().first { "Welcome" in StandIn.texts(it) }.performLongClick()
        (ShadowAlertDialog.getLatestAlertDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
        StandIn.idleUntil { ShadowAlertDialog.getLatestDialog()?.isShowing == false }
        val texts = rows().flatMap { StandIn.texts(it) }
        assertTrue("Welcome" !in texts && "Maintenance" in texts && "Transaction List Status" in texts)
        // The badge drops from 3 to 2 with the deleted row.
        assertEquals(2, nav.getBadge(R.id.navigation_notification)!!.number)
    }

    @Test
    fun refreshOfflineStopsTheSpinnerAndKeepsTheList() {
        // With no active network, the refresh takes its offline branch.
        shadowOf(app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).setActiveNetworkInfo(null)
        assertFalse(pullToRefresh().isRefreshing)
        assertEquals("No internet connection", ShadowToast.getTextOfLatestToast())
        // The rows from setup hold no server notification, and the offline refresh must not add
        // one.
        assertTrue(rows().none { "Welcome" in StandIn.texts(it) })
    }
}
