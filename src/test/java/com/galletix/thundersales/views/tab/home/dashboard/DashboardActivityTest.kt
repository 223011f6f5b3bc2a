/*
 * Logs the demo user in for company 1 through APIManager, opens DashboardActivity, and waits until
 * its WebView has been given HTML through loadDataWithBaseURL. The calendar menu's item at index 3
 * leads to a year dialog with a NumberPicker. Choosing 2024 and confirming must reload the page
 * with the company's heading and the chosen year.
 */
package com.galletix.thundersales.views.tab.home.dashboard

import android.app.AlertDialog
import android.webkit.WebView
import android.widget.NumberPicker
import com.galletix.thundersales.R
import com.galletix.thundersales.StandIn
import com.galletix.thundersales.database.DatabaseManager
import com.galletix.thundersales.utils.APIManager
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

/** H10: the dashboard builds its chart page for the company and reloads it for the year the user picks. */
@RunWith(RobolectricTestRunner::class)
class DashboardActivityTest {
    @Test
    fun pickingAYearReloadsTheChartPageForThatYear() {
        val ctx = RuntimeEnvironment.getApplication()
        ctx.getSharedPreferences("MyPref", 0).edit().putString("serverAPIURL", StandIn.url).putString("username", "demo").commit()
        val db = DatabaseManager.getInstance(ctx)
        db.createDatabase()
        db.compID = 1
        val api = APIManager(ctx)
        api.postLoginAPI("demo", "demo123") { ok, token, _, _, _ -> if (ok) api.accessToken = token }
        api.getUserInfoFromAPI()

        val activity = Robolectric.buildActivity(DashboardActivity::class.java).setup().get()
        val web = shadowOf(activity.findViewById<WebView>(R.id.summaryWebView))
        // lastLoadDataWithBaseURL stays null until the first page is loaded, so this waits for the
        // initial chart page.
        StandIn.idleUntil { web.lastLoadDataWithBaseURL != null }

        shadowOf(activity).clickMenuItem(R.id.action_calender)
        // Index 3 of the list is the choice that opens the year dialog; the next latest dialog is
        // that picker.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3)
        val yearDialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        (shadowOf(yearDialog).view as NumberPicker).value = 2024
        yearDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Polls for the year in the data, because the first page is already loaded and a null
        // check would pass at once.
        StandIn.idleUntil { web.lastLoadDataWithBaseURL.data.contains("Year 2024") }

        val page = web.lastLoadDataWithBaseURL.data
        assertTrue(page.contains("<h3>North Trading Sdn Bhd</h3>"))
        assertTrue(page.contains("<p>Year 2024</p>"))
    }
}
