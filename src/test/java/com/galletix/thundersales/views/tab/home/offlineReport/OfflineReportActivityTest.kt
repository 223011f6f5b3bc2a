/*
 * Nulls the DatabaseManager, TransManager and SettingManager singletons, logs in so the access
 * token lands in MyPref, and opens OfflineReportActivity, whose list must start empty. The sync
 * data menu item must fill the list with six reports in a fixed order. Tapping the third report
 * must start SalesCNActivity.
 */
package com.galletix.thundersales.views.tab.home.offlineReport

import android.os.Looper
import androidx.recyclerview.widget.RecyclerView
import com.galletix.thundersales.R
import com.galletix.thundersales.StandIn
import com.galletix.thundersales.database.DatabaseManager
import com.galletix.thundersales.utils.APIManager
import com.galletix.thundersales.utils.SettingManager
import com.galletix.thundersales.utils.TransManager
import com.galletix.thundersales.views.tab.report.salescn.SalesCNActivity
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** H6: the menu's sync brings the report list from the stand-in; a row opens its report screen. */
@RunWith(RobolectricTestRunner::class)
class OfflineReportActivityTest {
    @Test
    fun syncedReportsAreListedAndOpenTheirScreen() {
        // A fresh database: an earlier test's report tables stay out
        for (cls in listOf(DatabaseManager::class.java, TransManager::class.java, SettingManager::class.java))
            // Nulling each static instance makes the next getInstance build a new manager.
            cls.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        val ctx = RuntimeEnvironment.getApplication()
        ctx.getSharedPreferences("MyPref", 0).edit().putString("serverAPIURL", StandIn.url).putString("username", "demo").commit()
        val db = DatabaseManager.getInstance(ctx)
        db.createDatabase()
        db.compID = 1
        // The token is written to the accessToken preference, since no APIManager instance is kept
        // in this test.
        APIManager(ctx).postLoginAPI("demo", "demo123") { ok, token, _, _, _ -> if (ok) ctx.getSharedPreferences("MyPref", 0).edit().putString("accessToken", token).commit() }

        val activity = Robolectric.buildActivity(OfflineReportActivity::class.java).setup().get()
        val list = activity.findViewById<RecyclerView>(R.id.reportRecView)
        // A full second of the main looper runs first, so any load started at setup has finished
        // before the list is checked for emptiness.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000))
        assertEquals(0, list.adapter!!.itemCount)

        shadowOf(activity).clickMenuItem(R.id.action_sync_data)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000))
        // Waits for the list to be visible as well as filled before laying it out.
        StandIn.idleUntil { list.adapter!!.itemCount > 0 && list.visibility == android.view.View.VISIBLE }
        list.measure(0, 0)
        list.layout(0, 0, 720, 2000)
        // StandIn.texts gives each row's texts; the first text of each row is the report title.
        val rows = (0 until list.childCount).map { StandIn.texts(list.getChildAt(it)) }
        println(rows)
        assertEquals(listOf("Aging Report", "Sales Invoice Report", "Credit Note Report", "Delivery Order Report", "Sales Enquiry Report",
            "Outstanding SO Report"), rows.map { it[0] })

        // Child 2 is the Credit Note Report row.
        list.getChildAt(2).performClick()
        assertEquals(SalesCNActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }
}
