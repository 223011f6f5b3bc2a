/*
 * Logs the demo user in for company 1, then syncs the user info and the sales targets through
 * APIManager before opening SalesTargetActivity. The target list must hold 12 rows, and the first
 * row must show month 1-2025 with 0% reached.
 */
package com.galletix.thundersales.views.tab.home.salestarget

import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.galletix.thundersales.R
import com.galletix.thundersales.StandIn
import com.galletix.thundersales.database.DatabaseManager
import com.galletix.thundersales.utils.APIManager
import android.os.Looper
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** H4: the monthly sales targets synced from the stand-in are listed with the sales against them. */
@RunWith(RobolectricTestRunner::class)
class SalesTargetActivityTest {
    @Test
    fun syncedTargetsAreListedByMonth() {
        val ctx = RuntimeEnvironment.getApplication()
        ctx.getSharedPreferences("MyPref", 0).edit().putString("serverAPIURL", StandIn.url).putString("username", "demo").commit()
        val db = DatabaseManager.getInstance(ctx)
        db.createDatabase()
        db.compID = 1
        val api = APIManager(ctx)
        api.postLoginAPI("demo", "demo123") { ok, token, _, _, _ -> if (ok) api.accessToken = token }
        api.getUserInfoFromAPI()
        // Called on the same instance that holds the token, after the user-info sync.
        api.getSalesTargetFromAPI()

        val activity = Robolectric.buildActivity(SalesTargetActivity::class.java).setup().get()
        val list = activity.findViewById<RecyclerView>(R.id.salesRecView)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
        // Waits for more than two rows, so a partly filled list is not laid out; a null adapter
        // counts as 0.
        StandIn.idleUntil { (list.adapter?.itemCount ?: 0) > 2 }
        list.measure(0, 0)
        list.layout(0, 0, 1000, 3000)
        val first = list.getChildAt(0)
        println(StandIn.texts(first))
        // The count comes from the adapter, so it includes rows that were not laid out.
        assertEquals(12, list.adapter!!.itemCount)
        assertEquals("Month : 1-2025", first.findViewById<TextView>(R.id.detailTxtView).text.toString())
        // 0% means no sales are counted against the first month's target in this data.
        assertEquals("0%", first.findViewById<TextView>(R.id.targetTxtView).text.toString())
    }
}
