/*
 * Stores the server URL, the demo user and company 1, then runs APIManager's login and user-info
 * calls directly before opening CompanyActivity. The list must show the user's two companies in
 * order. Tapping the second company and confirming must store company 2 in both the preferences
 * and DatabaseManager.compID, and the screen must finish with RESULT_OK and that company's name in
 * the task extra.
 */
package com.galletix.thundersales.views.tab.home.company

import android.app.Activity
import android.app.AlertDialog
import android.os.Looper
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.galletix.thundersales.R
import com.galletix.thundersales.StandIn
import com.galletix.thundersales.database.DatabaseManager
import com.galletix.thundersales.utils.APIManager
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

/** H3: the user's companies, synced from the stand-in server, are listed; choosing one switches to it. */
@RunWith(RobolectricTestRunner::class)
class CompanyActivityTest {
    @Test
    fun choosingACompanySwitchesToItAndReturnsItsName() {
        val ctx = RuntimeEnvironment.getApplication()
        val pref = ctx.getSharedPreferences("MyPref", 0)
        pref.edit().putString("serverAPIURL", StandIn.url).putString("username", "demo").putInt("companyID", 1).commit()
        val db = DatabaseManager.getInstance(ctx)
        db.createDatabase()
        val api = APIManager(ctx)
        // The token is set on this APIManager only when the login callback reports success;
        // getUserInfoFromAPI is then called on that same instance.
        api.postLoginAPI("demo", "demo123") { ok, token, _, _, _ -> if (ok) api.accessToken = token }
        api.getUserInfoFromAPI()

        val activity = Robolectric.buildActivity(CompanyActivity::class.java).setup().get()
        val list = activity.findViewById<RecyclerView>(R.id.companyRecView)
        // Runs 300 ms of the paused main looper's clock so posted work can run before polling for
        // rows.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
        StandIn.idleUntil { list.adapter!!.itemCount > 0 }
        // Measure and layout make the RecyclerView create child views; without them childCount
        // stays 0.
        list.measure(0, 0)
        list.layout(0, 0, 1000, 1000)
        val names = (0 until list.childCount).map { list.getChildAt(it).findViewById<TextView>(R.id.compNameTxtView).text.toString() }
        assertEquals(listOf("North Trading Sdn Bhd", "South Supplies Sdn Bhd"), names)

        // Child 1 is the second company, and the positive button of the dialog confirms the
        // switch.
        list.getChildAt(1).performClick()
        (ShadowAlertDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Runs the main-looper tasks the confirm posted, so the preference and the result are set
        // before the asserts.
        shadowOf(Looper.getMainLooper()).idle()

        assertEquals(2, pref.getInt("companyID", 0))
        assertEquals(2, db.compID)
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        assertEquals("South Supplies Sdn Bhd", shadowOf(activity).resultIntent.getStringExtra("task"))
    }
}
