package com.galletix.thundersales.views.tab.home.sync

import android.os.Looper
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.galletix.thundersales.R
import com.galletix.thundersales.database.DatabaseManager
import com.galletix.thundersales.models.SyncLogDtl
import com.galletix.thundersales.utils.MyUtils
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

    @Test
    fun olderEntriesAreDroppedAndATapOpensTheDetail() {
        val ctx = RuntimeEnvironment.getApplication()
        ctx.getSharedPreferences("MyPref", 0).edit().putString("username", "demo").commit()
        val db = DatabaseManager.getInstance(ctx)
        db.createDatabase()
        db.insertIntoMobileSyncLogDtl(SyncLogDtl().apply { title = "Customer"; desc = "old"; sync_time = "2020-01-01 08:00:00" })
        db.insertIntoMobileSyncLogDtl(SyncLogDtl().apply { title = "Customer"; desc = "Customer: 12"; sync_time = MyUtils.getTodayDate() })

        val activity = Robolectric.buildActivity(MobileSyncLog::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        val end = System.currentTimeMillis() + 10_000
        while (activity.syncLogList.size != 1 && System.currentTimeMillis() < end) {
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idle()
        }
        assertEquals(listOf("Customer: 12"), db.getMobileSyncLogDtl().map { it.desc })

        val list = activity.findViewById<RecyclerView>(R.id.syncLogRecView)
        list.measure(0, 0)
        list.layout(0, 0, 1000, 1000)
        list.getChildAt(0).performClick()
        val detail = Robolectric.buildActivity(MobileSyncLogDtl::class.java, shadowOf(activity).nextStartedActivity).setup().get()
        assertEquals("Customer: 12", detail.findViewById<TextView>(R.id.syncDtlTxtView).text.toString())
    }
}
