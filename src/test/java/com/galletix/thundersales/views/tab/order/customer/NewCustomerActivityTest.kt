/*
 * Runs the new-customer flow against the server at StandIn.url. The test saves that URL in MyPref
 * and logs in through LoginActivity. It then empties the local new_customer table, fills and
 * submits NewCustomerActivity, and checks the activity result, the one local row and the server's
 * list of posted customers. Each step waits until the screen it drove has finished, through
 * idleUntil or StandIn.idleUntil, so the next step reads settled state.
 */
package com.galletix.thundersales.views.tab.order.customer

import android.app.Activity
import android.os.Looper
import android.widget.Button
import android.widget.EditText
import com.galletix.thundersales.R
import com.galletix.thundersales.StandIn
import com.galletix.thundersales.database.DatabaseManager
import com.galletix.thundersales.models.NewCustomer
import com.galletix.thundersales.utils.APIManager
import com.galletix.thundersales.views.modules.login.LoginActivity
import com.galletix.thundersales.views.tab.order.customer.newcustomer.NewCustomerActivity
import java.net.HttpURLConnection
import java.net.URL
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

/** New customer: the form saves the customer and posts it to the stand-in server. */
@RunWith(RobolectricTestRunner::class)
class NewCustomerActivityTest {

    private val app = RuntimeEnvironment.getApplication()

    /**
     * Polls done for at most 30 seconds of wall time. Each round advances the main looper 100 ms
     * and sleeps 20 ms, so work on other threads can progress. A condition that never holds ends
     * the loop silently, and the assertions after it report the failure.
     */
    private fun idleUntil(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 30_000
        while (!done() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(20)
        }
    }

    @Test
    fun newCustomerIsSavedAndPosted() {
        // commit() writes synchronously, so the URL is in place before LoginActivity starts and
        // reads it.
        app.getSharedPreferences("MyPref", 0).edit().putString("serverAPIURL", StandIn.url).commit()
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        login.findViewById<EditText>(R.id.usernameEditText).setText("demo")
        login.findViewById<EditText>(R.id.passwordEditText).setText("demo123")
        login.findViewById<Button>(R.id.loginBtn).performClick()
        StandIn.idleUntil { login.isFinishing }
        DatabaseManager.getInstance(app).compID = 1
        // Rows left by earlier runs are removed, so the count of 1 below counts only this test's
        // save.
        DatabaseManager.getInstance(app).runAnySQLQuery("DELETE FROM new_customer")

        val form = Robolectric.buildActivity(NewCustomerActivity::class.java).setup().get()
        // A missing dialog gives null, which never equals false, so the wait lasts until a dialog
        // exists and is no longer showing.
        idleUntil { ShadowAlertDialog.getLatestAlertDialog()?.isShowing == false }
        form.findViewById<EditText>(R.id.custNameEditTxt).setText("Ace Hardware")
        // The code field follows the name: NEW- followed by the typed name with its space dropped.
        assertEquals("NEW-AceHardware", form.findViewById<EditText>(R.id.custCodeEditTxt).text.toString())
        form.findViewById<EditText>(R.id.custAddress1EditTxt).setText("1 Main Road")
        shadowOf(form).clickMenuItem(R.id.action_create)
        idleUntil { form.isFinishing }

        assertEquals(Activity.RESULT_OK, shadowOf(form).resultCode)
        val saved = shadowOf(form).resultIntent.getSerializableExtra("newCustomer") as NewCustomer
        assertEquals("NEW-AceHardware", saved.cust_code)
        assertEquals(1, DatabaseManager.getInstance(app).getTableCountInt("new_customer", "WHERE cust_code = 'NEW-AceHardware'"))
        // A document's send posts the still unsent customer again: the server keeps one record of it.
        APIManager(app).postNewCustDataAPI(saved) { _, ok, _ -> assertTrue(ok) }
        // Read after login; an absent token gives an empty string and so a bare Bearer header.
        val token = app.getSharedPreferences("MyPref", 0).getString("accessToken", "")
        val conn = URL(StandIn.url + "posted/new_customer").openConnection() as HttpURLConnection
        conn.setRequestProperty("Authorization", "Bearer $token")
        val posted = org.json.JSONObject(conn.inputStream.bufferedReader().readText()).getJSONArray("data")
        // Counting the matches, rather than finding one, shows that the second post added no
        // record.
        assertEquals(1, (0 until posted.length()).count { posted.getJSONObject(it).getString("cust_code") == "NEW-AceHardware" })
    }
}
