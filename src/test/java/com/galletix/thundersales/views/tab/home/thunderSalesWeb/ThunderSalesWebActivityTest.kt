/*
 * Builds a HomeOtherDataAdapter over two rows inside a MainActivity, binds the second row and taps
 * it; this must start an intent with page set to features. ThunderSalesWebActivity opened with
 * that intent must load the features URL while a network is active. After the active network is
 * set to null, a second instance must load HTML that holds the No Internet Connection text
 * instead.
 */
package com.galletix.thundersales.views.tab.home.thunderSalesWeb

import android.net.ConnectivityManager
import android.webkit.WebView
import android.widget.FrameLayout
import androidx.recyclerview.widget.RecyclerView
import com.galletix.thundersales.R
import com.galletix.thundersales.StandIn
import com.galletix.thundersales.database.DatabaseManager
import com.galletix.thundersales.views.adapter.HomeOtherDataAdapter
import com.galletix.thundersales.views.tab.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** H11: the Home "Others" info row opens the features web page; offline it shows the offline page. */
@RunWith(RobolectricTestRunner::class)
class ThunderSalesWebActivityTest {

    @Test
    fun infoRowOpensTheFeaturesPageOrTheOfflinePage() {
        val app = RuntimeEnvironment.getApplication()
        app.getSharedPreferences("MyPref", 0).edit().putString("serverAPIURL", StandIn.url).putString("username", "demo").commit()
        DatabaseManager.getInstance(app).createDatabase()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // These two strings are the adapter's rows; position 1 is the one bound and tapped.
        val adapter = HomeOtherDataAdapter(main, arrayListOf("Current version (3.2.7)", "Explore more features"))
        // A FrameLayout serves as the parent for inflating the row, and view type 0 is passed.
        val row = adapter.createViewHolder(FrameLayout(main), 0)
        adapter.bindViewHolder(row, 1)
        row.itemView.performClick()
        val intent = shadowOf(main).nextStartedActivity
        assertEquals("features", intent.getStringExtra("page"))

        val online = Robolectric.buildActivity(ThunderSalesWebActivity::class.java, intent).setup().get()
        StandIn.idleUntil { shadowOf(online.findViewById<WebView>(R.id.thunderWebView)).lastLoadedUrl != null }
        // lastLoadedUrl records loadUrl calls, and the full address is compared exactly.
        assertEquals("https://shop.example/features", shadowOf(online.findViewById<WebView>(R.id.thunderWebView)).lastLoadedUrl)

        val cm = app.getSystemService(ConnectivityManager::class.java)
        // With no active network info, the next activity is expected to take its offline path.
        shadowOf(cm).setActiveNetworkInfo(null)
        val offline = Robolectric.buildActivity(ThunderSalesWebActivity::class.java, intent).setup().get()
        val web = offline.findViewById<WebView>(R.id.thunderWebView)
        // The offline page arrives through loadData, so lastLoadData is polled rather than
        // lastLoadedUrl.
        StandIn.idleUntil { shadowOf(web).lastLoadData != null }
        assertTrue(shadowOf(web).lastLoadData.data.contains("No Internet Connection"))
    }
}
