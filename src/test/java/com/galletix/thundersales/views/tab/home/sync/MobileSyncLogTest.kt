/*
 * Checks the sync log screens over demo's database. One test seeds an old entry and one from
 * today, checks that only today's entry is left in the table, and follows a row tap into
 * MobileSyncLogDtl. Another seeds Sync End and Sync Start rows whose taps must start nothing, and
 * checks that the screen's ReloadSyncLog receiver is registered once and removed on destroy. The
 * last runs a full sync through LandingActivity and compares the rows of LastSyncActivity and the
 * sync log with what was synced.
 */
package com.galletix.thundersales.views.tab.home.sync

import android.os.Looper
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.galletix.thundersales.R
import com.galletix.thundersales.StandIn
import com.galletix.thundersales.database.DatabaseManager
import com.galletix.thundersales.models.SyncLogDtl
import com.galletix.thundersales.utils.MyUtils
import com.galletix.thundersales.views.tab.LandingActivity
import com.galletix.thundersales.views.tab.order.addtocart.CartLogin
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** H5: the sync log keeps today's entries only, and a tap opens the entry's detail. */
@RunWith(RobolectricTestRunner::class)
class MobileSyncLogTest {

    private val ctx = RuntimeEnvironment.getApplication()

    /** demo's database, as the login leaves it. */
    private fun demoDb(): DatabaseManager {
        ctx.getSharedPreferences("MyPref", 0).edit().putString("username", "demo").commit()
        return DatabaseManager.getInstance(ctx).apply { createDatabase() }
    }

    @Test
    fun olderEntriesAreDroppedAndATapOpensTheDetail() {
        val db = demoDb()
        // The fixed past sync_time makes this the entry that is expected to be dropped.
        db.insertIntoMobileSyncLogDtl(SyncLogDtl().apply { title = "Customer"; desc = "old"; sync_time = "2020-01-01 08:00:00" })
        db.insertIntoMobileSyncLogDtl(SyncLogDtl().apply { title = "Customer"; desc = "Customer: 12"; sync_time = MyUtils.getTodayDate() })

        val activity = Robolectric.buildActivity(MobileSyncLog::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        // Polls for up to ten seconds of wall time, idling the main looper every 20 ms, until the
        // screen's list holds exactly one entry; if it never does, the asserts below fail.
        val end = System.currentTimeMillis() + 10_000
        while (activity.syncLogList.size != 1 && System.currentTimeMillis() < end) {
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idle()
        }
        // Reads back from the table, so the old entry must be gone from the database and not only
        // from the list.
        assertEquals(listOf("Customer: 12"), db.getMobileSyncLogDtl().map { it.desc })

        val list = activity.findViewById<RecyclerView>(R.id.syncLogRecView)
        list.measure(0, 0)
        list.layout(0, 0, 1000, 1000)
        list.getChildAt(0).performClick()
        // The detail screen is built from the intent the tap started, so it shows that entry's
        // desc.
        val detail = Robolectric.buildActivity(MobileSyncLogDtl::class.java, shadowOf(activity).nextStartedActivity).setup().get()
        assertEquals("Customer: 12", detail.findViewById<TextView>(R.id.syncDtlTxtView).text.toString())
    }

    /** A Start row at the top and an End row at the bottom have no neighbour: a tap opens nothing.
     * Closing the screen lets go of its reload receiver. */
    @Test
    fun rowsWithoutANeighbourOpenNothingAndTheReceiverEndsWithTheScreen() {
        val db = demoDb()
        // Removes the entries left by the other test, so the list holds only the two rows inserted
        // below.
        db.runAnySQLQuery("DELETE FROM mobile_sync_log_dtl")
        db.insertIntoMobileSyncLogDtl(SyncLogDtl().apply { title = "Sync End"; sync_time = MyUtils.getTodayDate() })
        db.insertIntoMobileSyncLogDtl(SyncLogDtl().apply { title = "Sync Start"; sync_time = MyUtils.getTodayDate() })

        val screen = Robolectric.buildActivity(MobileSyncLog::class.java).setup()
        CartLogin.settle { screen.get().syncLogList.size == 2 }
        val list = screen.get().findViewById<RecyclerView>(R.id.syncLogRecView)
        list.measure(0, 0)
        list.layout(0, 0, 1000, 1000)
        list.getChildAt(0).performClick()
        list.getChildAt(1).performClick()
        // Neither tap started an activity, so the queue is empty.
        assertEquals(null, shadowOf(screen.get()).nextStartedActivity)

        // Counts the registered receivers whose filter has the ReloadSyncLog action; destroy must
        // take the count from 1 to 0.
        val reload = { shadowOf(ctx).registeredReceivers.count { it.intentFilter.hasAction("com.thundersales.ReloadSyncLog") } }
        assertEquals(1, reload())
        screen.destroy()
        assertEquals(0, reload())
    }

    /** The last-sync screen lists the server's sync log of the full sync; the sync log, the start's user info sync. */
    @Test
    fun lastSyncAndSyncLogListWhatWasSynced() {
        // A fresh database manager: the one of an earlier test holds that test's files dir.
        DatabaseManager::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        CartLogin.api(fullSync = true)
        val landing = Robolectric.buildActivity(LandingActivity::class.java).setup().get()
        // Waits for LandingActivity to finish itself before the log screens are opened.
        StandIn.idleUntil { landing.isFinishing }

        val last = Robolectric.buildActivity(LastSyncActivity::class.java).setup().get()
        assertEquals(listOf("Customer", "Stock", "Stock UOM", "App Label", "Trans UDF"),
            (0 until 5).map { CartLogin.row(last.findViewById(R.id.syncRecView), it)[1] })
        val log = Robolectric.buildActivity(MobileSyncLog::class.java).setup().get()
        CartLogin.settle { log.syncLogList.isNotEmpty() }
        // The log must hold only a User Info entry, and the first ten characters of its sync_time
        // must be today in yyyy-MM-dd form.
        assertEquals(listOf("User Info"), log.syncLogList.map { it.title })
        assertEquals(MyUtils.getTodayWithFormat("yyyy-MM-dd"), log.syncLogList[0].sync_time.take(10))
    }
}
