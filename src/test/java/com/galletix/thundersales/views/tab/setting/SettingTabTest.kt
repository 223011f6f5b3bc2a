/*
 * Drives the Setting tab inside MainActivity after a real login to the server at StandIn.url.
 * openSettingTab logs demo in, builds MainActivity from the login's intent, selects the setting
 * item of the bottom navigation and keeps the fragment added under tag "tab4". clickRow lays the
 * settings list out and clicks a row by its title, and the tests then answer the AlertDialogs that
 * follow through Robolectric shadows. Results are checked in preferences, database tables, started
 * intents, toasts, the server's posted data or the image cache on disk. Work that runs after a
 * delay or off the main thread is waited for with StandIn.idleUntil and by advancing the main
 * looper.
 */
package com.galletix.thundersales.views.tab.setting

import android.app.AlertDialog
import android.content.Intent
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.galletix.thundersales.R
import com.galletix.thundersales.StandIn
import com.galletix.thundersales.database.DatabaseManager
import com.galletix.thundersales.utils.APIManager
import com.galletix.thundersales.views.modules.login.LoginActivity
import com.galletix.thundersales.views.tab.LandingActivity
import com.galletix.thundersales.views.tab.MainActivity
import com.google.android.material.bottomnavigation.BottomNavigationView
import android.os.Looper
import java.net.URL
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

/** The Setting tab's rows and menu, as demo uses them after logging in against the stand-in. */
@RunWith(RobolectricTestRunner::class)
class SettingTabTest {

    private val app = RuntimeEnvironment.getApplication()
    /**
     * Stores the server URL and the fromLogin flag before the activities run, and is read
     * afterwards to check what logout and the language choice stored.
     */
    private val prefs = app.getSharedPreferences("MyPref", 0)
    /**
     * Set by openSettingTab, and reassigned after each restart in the language test.
     */
    private lateinit var main: MainActivity
    private lateinit var tab: SettingFragment

    private fun openSettingTab() {
        // A fresh database manager: the one of an earlier test holds that test's files dir.
        DatabaseManager::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        prefs.edit().putString("serverAPIURL", StandIn.url).commit()
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        login.findViewById<EditText>(R.id.usernameEditText).setText("demo")
        login.findViewById<EditText>(R.id.passwordEditText).setText("demo123")
        login.findViewById<Button>(R.id.loginBtn).performClick()
        StandIn.idleUntil { login.isFinishing }
        // Home's full sync after login would go on into the next tests.
        prefs.edit().putBoolean("fromLogin", false).commit()
        // nextStartedActivity consumes the login's intent, so a later nextStartedActivity returns
        // whatever the tab itself starts.
        main = Robolectric.buildActivity(MainActivity::class.java, shadowOf(app).nextStartedActivity).setup().get()
        // With fromLogin set to false the home sync does not run, so the user's data is fetched
        // here instead.
        APIManager(app).getUserInfoFromAPI()
        // Setting selectedItemId fires the navigation listener, which shows the SettingFragment
        // under tag "tab4"; the cast fails if another fragment holds that tag.
        main.findViewById<BottomNavigationView>(R.id.bottom_navigation).selectedItemId = R.id.navigation_setting
        tab = main.supportFragmentManager.findFragmentByTag("tab4") as SettingFragment
    }

    /**
     * Titles are compared with the text on screen, so callers pass the title in the current
     * language. first() throws if no laid-out row matches.
     */
    private fun clickRow(title: String) {
        val list = tab.requireView().findViewById<RecyclerView>(R.id.settingRecView)
        list.measure(0, 0)
        // The height of 5000 gives every settings row room to be created as a child.
        list.layout(0, 0, 1000, 5000)
        (0 until list.childCount).map { list.getChildAt(it) }
            .first { it.findViewById<TextView>(R.id.settingTitleTxtView)?.text == title }.performClick()
    }

    /**
     * Only the most recent AlertDialog is returned, so each step must act on a dialog before the
     * next one replaces it.
     */
    private fun dialog() = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog

    /** Lets the coroutines' short delays pass, then runs the main looper until the dialog shows. */
    private fun waitForDialog(title: String) {
        // idleFor moves the looper clock one second ahead, which runs the messages posted with a
        // delay.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        StandIn.idleUntil { shadowOf(dialog()).title == title }
    }

    /** G11 */
    @Test
    fun logoutClearsTheSessionAndOpensLogin() {
        openSettingTab()
        shadowOf(main).clickMenuItem(R.id.action_logout)
        // The positive button confirms the logout question.
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        StandIn.idleUntil { main.isFinishing }
        // The login's intent was already consumed, so the next started activity is the one logout
        // opened.
        assertEquals(LoginActivity::class.java.name, shadowOf(app).nextStartedActivity.component?.className)
        // Both keys must be removed from the file; values that were only emptied would still fail
        // this check.
        assertFalse(prefs.contains("accessToken") || prefs.contains("isLogin"))
    }

    /** G4 */
    @Test
    fun choosingMalayStoresItAndClosesTheApp() {
        openSettingTab()
        clickRow("Language")
        // Item 2 of the language list must be stored as "ms" as soon as it is clicked, before the
        // choice is confirmed.
        shadowOf(dialog()).clickOnItem(2)
        assertEquals("ms", prefs.getString("lan", ""))
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        StandIn.idleUntil { main.isFinishing }
        assertTrue(main.isFinishing)
    }

    /** G4 with the restart: Chinese, Malay, then English show on the start, a Home row, the tabs and a menu. */
    @Test
    fun theChosenLanguageShowsAfterTheRestart() {
        openSettingTab()
        // Each pair holds a language list index and texts that must appear after the restart.
        // Ending on index 0 also checks the switch back to English from Malay.
        for ((choice, expected) in listOf(1 to listOf("加载中...", "设置", "待发送销售", "语言", "退出登录"),
                2 to listOf("Memuatkan...", "Tetapan", "Jualan belum dihantar", "Bahasa", "Log Keluar"),
                0 to listOf("Loading...", "Setting", "Pending sales", "Language", "Logout"))) {
            // The title is read from resources because after the first pass the rows are no longer
            // in English.
            clickRow(tab.getString(R.string.setting_str_language))
            shadowOf(dialog()).clickOnItem(choice)
            dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
            // LandingActivity is built by hand, as the restart would open it, and its texts are
            // collected before it moves on.
            val landing = Robolectric.buildActivity(LandingActivity::class.java).setup().get()
            val seen = StandIn.texts(landing.window.decorView).toMutableList()
            // peekNextStartedActivity does not consume the intent, so the next line can still
            // build MainActivity from it.
            StandIn.idleUntil { shadowOf(app).peekNextStartedActivity()?.component?.className == MainActivity::class.java.name }
            main = Robolectric.buildActivity(MainActivity::class.java, shadowOf(app).nextStartedActivity).setup().get()
            seen += StandIn.texts(main.window.decorView)
            main.findViewById<BottomNavigationView>(R.id.bottom_navigation).selectedItemId = R.id.navigation_setting
            tab = main.supportFragmentManager.findFragmentByTag("tab4") as SettingFragment
            // Idling lets the fragment's posted work finish before its list is laid out and read.
            shadowOf(Looper.getMainLooper()).idle()
            tab.requireView().findViewById<RecyclerView>(R.id.settingRecView).apply { measure(0, 0); layout(0, 0, 1000, 5000) }
            // The logout title is held in the options menu, not in the view tree, so it is added
            // on its own.
            seen += StandIn.texts(main.window.decorView) + shadowOf(main).optionsMenu.findItem(R.id.action_logout).title.toString()
            // On failure the message lists every text seen, so a missing one is easy to spot.
            assertTrue("$seen", seen.containsAll(expected))
        }
    }

    /** G3 */
    @Test
    fun versionOpensTheStorePage() {
        openSettingTab()
        clickRow("Version")
        val next = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, next.action)
        // The Version row must start an ACTION_VIEW intent for this exact page.
        assertEquals("https://company.example/app/android", next.dataString)
    }

    /** G8 */
    @Test
    fun resetInvoiceHistoryEmptiesTheHistoryTables() {
        openSettingTab()
        // The history is filled from the server first, and the count is checked above zero so that
        // an empty result after the reset means something.
        APIManager(app).callAndWaitSalesHistAPI()
        val db = DatabaseManager.getInstance(app)
        assertTrue(db.getTableCountInt("sales_inv_history", "") > 0)
        clickRow("Reset History")
        // Item 0 of the reset choices must cover the invoice history table.
        shadowOf(dialog()).clickOnItem(0)
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // The count is read only after the "Reset Completed" dialog is shown, when the deletion is
        // done.
        waitForDialog("Reset Completed")
        assertEquals(0, db.getTableCountInt("sales_inv_history", ""))
    }

    /** G9: the server's database password, then the current database goes up to the stand-in. */
    @Test
    fun backupWithThePasswordUploadsTheDatabase() {
        openSettingTab()
        clickRow("Database")
        // Item 1 of the Database choices asks for a password before a backup.
        shadowOf(dialog()).clickOnItem(1)
        val password = dialog()
        password.findViewById<EditText>(R.id.pwdEditTxt).setText("dbcheck42")
        password.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // After the password is accepted, a list of databases is offered, and its first entry is
        // then picked.
        waitForDialog("Select a Database")
        shadowOf(dialog()).clickOnItem(0)
        var body = ""
        // The upload finishes off the main thread, so the server's posted/database listing is
        // polled with the session's bearer token until the file name shows up.
        StandIn.idleUntil {
            val posted = URL(StandIn.url + "posted/database").openConnection()
            posted.setRequestProperty("Authorization", "Bearer " + prefs.getString("accessToken", ""))
            body = posted.getInputStream().bufferedReader().readText()
            body.contains("demo-master.sqlite")
        }
        // body is passed as the message, so a failure shows what the server listed.
        assertTrue(body, body.contains("demo-master.sqlite"))
    }

    /** G9: the check brings a database whose version was set back up to the app's schema. */
    @Test
    fun databaseCheckingUpgradesADatabaseSetBack() {
        openSettingTab()
        val db = DatabaseManager.getInstance(app)
        // Dropping a table and setting the stored version back to 60 means the check must both
        // rebuild the table and raise the version to 61.
        db.runAnySQLQuery("DROP TABLE acc_project")
        db.runAnySQLQuery("UPDATE version SET version = 60")
        clickRow("Database")
        shadowOf(dialog()).clickOnItem(0)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        StandIn.idleUntil { ShadowToast.getTextOfLatestToast() == "Database checking completed" }
        assertEquals(61, db.getIntFromTable("version", "version", ""))
        // A count of 1 in sqlite_master means the dropped table exists again.
        assertEquals(1, db.getTableCountInt("sqlite_master", "WHERE name = 'acc_project'"))
    }

    /** G10 */
    @Test
    fun downloadImagesFetchesEveryStockImage() {
        openSettingTab()
        clickRow("Download Images")
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        // The wait ends only when a total is known and the tab's download flag has cleared.
        StandIn.idleUntil { tab.totalImgCount > 0 && !tab.isDownloadingImg }
        assertEquals("All available images downloaded", shadowOf(dialog()).message)
        // The completion counts must match, meaning every counted image was fetched.
        assertEquals(tab.totalImgCount, tab.downloadedCount)

        // Removing them empties the image cache on disk.
        val cached = java.io.File(app.cacheDir, "picasso-cache")
        // OkHttp's disk cache keeps each response body in a file ending ".1", so any such file
        // means an image was cached.
        assertTrue(cached.walk().any { it.name.endsWith(".1") })
        clickRow(app.getString(R.string.setting_str_remove_image))
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Idling runs the removal's posted work before the cache directory is walked again.
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(cached.walk().any { it.name.endsWith(".1") })
    }
}
