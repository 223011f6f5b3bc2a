/*
 * Tests the app's start and login under Robolectric with native graphics. startLanding builds
 * LandingActivity and returns the intent it started; if a dialog appears instead, it first presses
 * that dialog's button. login fills in and submits the login form, then waits until the screen
 * either finishes or enables its button again. Every test begins with "serverAPIURL" pointing at
 * StandIn.url. The tests check where a new, logged-in, refused or deep-linked user ends up, and
 * what the login leaves in "MyPref" and in the database directory.
 */
package com.galletix.thundersales.views.tab

import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import com.galletix.thundersales.R
import com.galletix.thundersales.StandIn
import com.galletix.thundersales.models.CompanyInfo
import com.galletix.thundersales.models.Stock
import com.galletix.thundersales.views.modules.login.LoginActivity
import com.galletix.thundersales.views.modules.stock.StockDetailActivity
import com.squareup.picasso.PicassoProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowAlertDialog

/** The start: LandingActivity, then LoginActivity or MainActivity, against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartTest {

    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun pointAtStandIn() {
        // This runs before every test, so each test's requests go to the same server.
        app.getSharedPreferences("MyPref", 0).edit().putString("serverAPIURL", StandIn.url).commit()
    }

    /** Starts the launcher and waits until it has moved on or shows a dialog. */
    private fun startLanding(): Intent? {
        val landing = Robolectric.buildActivity(LandingActivity::class.java).setup().get()
        var next: Intent? = null
        // nextStartedActivity removes the intent from the queue, so each pass stores it in next
        // instead of only peeking at it.
        StandIn.idleUntil {
            next = shadowOf(app).nextStartedActivity
            next != null || ShadowAlertDialog.getLatestAlertDialog() != null
        }
        // The cast is to a nullable type, because when no dialog was shown this is null.
        val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog?
        if (next == null && dialog != null) {
            // The session check's dialog has one button, which goes on to the login screen.
            println("Dialog: " + shadowOf(dialog).title + " / " + shadowOf(dialog).message)
            // That one button is the negative button. The wait below uses peek, so the login
            // intent stays queued for the nextStartedActivity call after it.
            dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
            StandIn.idleUntil { shadowOf(app).peekNextStartedActivity() != null }
            next = shadowOf(app).nextStartedActivity
        }
        // The launcher is finished once the intent it led to has been taken.
        landing.finish()
        return next
    }

    private fun login(username: String, password: String): LoginActivity {
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        login.findViewById<EditText>(R.id.usernameEditText).setText(username)
        login.findViewById<EditText>(R.id.passwordEditText).setText(password)
        login.findViewById<Button>(R.id.loginBtn).performClick()
        // Either outcome ends the wait. A successful login finishes the screen, and a failed one
        // re-enables the login button; each caller then checks which outcome happened.
        StandIn.idleUntil { login.isFinishing || login.findViewById<Button>(R.id.loginBtn).isEnabled }
        return login
    }

    /** Also the README's start command: prints the first screen that waits for the user and saves it. */
    @Test
    fun newUserStartsOnTheLoginScreen() {
        val next = startLanding()
        assertEquals(LoginActivity::class.java.name, next?.component?.className)

        val login = Robolectric.buildActivity(LoginActivity::class.java, next).setup().get()
        // The screen's class name and the texts that StandIn.texts collects from the decor view
        // are printed together.
        println("Screen: " + login.javaClass.simpleName + " " + StandIn.texts(login.window.decorView))
        println("Saved: " + StandIn.screenshot(login, "start").absolutePath)
    }

    @Test
    fun loginReachesMainActivity() {
        val login = login("demo", "demo123")
        assertTrue(login.isFinishing)
        val next = shadowOf(app).nextStartedActivity
        assertEquals(MainActivity::class.java.name, next.component?.className)
        val prefs = app.getSharedPreferences("MyPref", 0)
        assertTrue(prefs.getBoolean("isLogin", false) && prefs.getBoolean("fromLogin", false))
        assertTrue(prefs.getString("accessToken", "")!!.isNotEmpty())
        // The token stands for the session: the password itself is not kept.
        assertFalse(prefs.contains("password"))
        // The local database file is named after the user: "demo" becomes "demo-master.sqlite".
        assertTrue(app.getDatabasePath("demo-master.sqlite").exists())

        val main = Robolectric.buildActivity(MainActivity::class.java, next).setup().get()
        // MainActivity opens on the home title.
        assertEquals(app.getString(R.string.title_home), main.title)
    }

    @Test
    fun emptyFieldOrWrongPasswordStaysOnLogin() {
        val empty = login("demo", "")
        // An empty password leaves the screen open and shows the login_str_empty message.
        assertEquals(app.getString(R.string.login_str_empty), empty.findViewById<TextView>(R.id.messageTxtView).text.toString())

        val wrong = login("demo", "wrong")
        assertTrue(!wrong.isFinishing)
        // The message shown is the server's wording for a refused login.
        assertEquals("Invalid username or password", wrong.findViewById<TextView>(R.id.messageTxtView).text.toString())
        // A refused login leaves isLogin false.
        assertTrue(!app.getSharedPreferences("MyPref", 0).getBoolean("isLogin", false))
    }

    @Test
    fun userTheServerRefusesIsSentBackToLogin() {
        // This stores a saved session for "olduser" with an ended token. The landing screen's
        // session check is expected to send the user to login and to clear isLogin.
        app.getSharedPreferences("MyPref", 0).edit().putString("username", "olduser").putBoolean("isLogin", true)
            .putString("accessToken", "ended-session").commit()
        val next = startLanding()
        assertEquals(LoginActivity::class.java.name, next?.component?.className)
        assertTrue(!app.getSharedPreferences("MyPref", 0).getBoolean("isLogin", false))
    }

    @Test
    fun stockLinkOpensThatStocksDetailInItsCompany() {
        login("demo", "demo123")
        Robolectric.buildActivity(MainActivity::class.java, shadowOf(app).nextStartedActivity).setup()
        // The default of true keeps this wait going until MainActivity has stored fromLogin as
        // false, which the login had set to true.
        StandIn.idleUntil { !app.getSharedPreferences("MyPref", 0).getBoolean("fromLogin", true) }

        // The link carries code S2003 and comp_id 2. The BROWSABLE category makes it match the way
        // a browser would open it.
        val link = Intent(Intent.ACTION_VIEW, Uri.parse("https://shop.example/stock?code=S2003&comp_id=2")).addCategory(Intent.CATEGORY_BROWSABLE)
        // This resolves the link through the manifest to check that LandingActivity receives it.
        assertEquals(LandingActivity::class.java.name, app.packageManager.resolveActivity(link, 0)!!.activityInfo.name)
        // Robolectric builds the class named by the intent, so setClass points the link at
        // LandingActivity.
        Robolectric.buildActivity(LandingActivity::class.java, link.setClass(app, LandingActivity::class.java)).setup()
        StandIn.idleUntil { shadowOf(app).peekNextStartedActivity() != null }
        // The landing screen forwards to MainActivity, which in turn starts the stock detail.
        val main = Robolectric.buildActivity(MainActivity::class.java, shadowOf(app).nextStartedActivity).setup().get()
        val next = shadowOf(main).nextStartedActivity
        assertEquals(StockDetailActivity::class.java.name, next.component?.className)
        assertEquals("S2003", (next.getSerializableExtra("stock") as Stock).stock_code)
        // The company info comes from the link's comp_id 2, not from the company in use after
        // login.
        assertEquals(2, (next.getSerializableExtra("compInfo") as CompanyInfo).company_id)
        // Picasso's provider is set up before the detail screen loads its images.
        Robolectric.setupContentProvider(PicassoProvider::class.java)
        val detail = Robolectric.buildActivity(StockDetailActivity::class.java, next).setup().get()
        assertEquals("Cola 325ml", detail.findViewById<TextView>(R.id.stkDesc1TxtView).text.toString())
    }
}
