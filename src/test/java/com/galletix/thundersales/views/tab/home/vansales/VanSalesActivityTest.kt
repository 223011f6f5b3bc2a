package com.galletix.thundersales.views.tab.home.vansales

import android.app.AlertDialog
import android.widget.Button
import android.widget.TextView
import com.galletix.thundersales.R
import com.galletix.thundersales.StandIn
import com.galletix.thundersales.database.DatabaseManager
import com.galletix.thundersales.utils.APIManager
import android.os.Looper
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

/** H7: the salesman opens his van for sales at the stand-in server; opening twice is refused. */
@RunWith(RobolectricTestRunner::class)
class VanSalesActivityTest {
    private val ctx = RuntimeEnvironment.getApplication()

    private fun open(activity: VanSalesActivity): String {
        activity.findViewById<Button>(R.id.openBtn).performClick()
        (ShadowAlertDialog.getLatestAlertDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000))
        StandIn.idleUntil { shadowOf(ShadowAlertDialog.getLatestAlertDialog()).title == "Sales Opening Status" }
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message.toString()
    }

    @Test
    fun openingTheVanSetsItOpenAndASecondOpeningIsRefused() {
        ctx.getSharedPreferences("MyPref", 0).edit().putString("serverAPIURL", StandIn.url).putString("username", "demo").commit()
        val db = DatabaseManager.getInstance(ctx)
        db.createDatabase()
        db.compID = 1
        val api = APIManager(ctx)
        api.postLoginAPI("demo", "demo123") { ok, token, _, _, _ -> if (ok) ctx.getSharedPreferences("MyPref", 0).edit().putString("accessToken", token).commit() }
        api.accessToken = ctx.getSharedPreferences("MyPref", 0).getString("accessToken", "")!!
        api.getUserInfoFromAPI()

        val activity = Robolectric.buildActivity(VanSalesActivity::class.java).setup().get()
        val message = open(activity)
        println(message)
        assertEquals("OPEN", activity.findViewById<TextView>(R.id.statusTxtView).text.toString())
        assertTrue(ctx.getSharedPreferences("MyPref", 0).getBoolean("isOpenStatus", false))

        assertTrue(open(activity).endsWith("is already open"))
    }
}
