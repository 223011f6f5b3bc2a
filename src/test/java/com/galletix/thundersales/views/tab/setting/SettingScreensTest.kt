/*
 * Robolectric tests of four Setting sub-screens, each built directly with
 * Robolectric.buildActivity and checked through its views and the "MyPref" shared preferences.
 * Only the transaction-number test logs in first: login() points the app at StandIn.url, submits
 * the demo credentials, opens MainActivity from the intent the login started and then fetches the
 * user's data. The configuration, printer and about/contact tests run with no session and check
 * only what each screen shows or stores.
 */
package com.galletix.thundersales.views.tab.setting

import android.widget.Button
import android.widget.EditText
import android.os.Looper
import android.widget.Spinner
import android.widget.Switch
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.galletix.thundersales.R
import com.galletix.thundersales.StandIn
import com.galletix.thundersales.utils.APIManager
import com.galletix.thundersales.views.modules.login.LoginActivity
import com.galletix.thundersales.views.tab.MainActivity
import com.galletix.thundersales.views.tab.setting.aboutus.AboutUsActivity
import com.galletix.thundersales.views.tab.setting.configuration.ConfigurationActivity
import com.galletix.thundersales.views.tab.setting.configuration.showSalesAmountKey
import com.galletix.thundersales.views.tab.setting.contactus.ContactUsActivity
import com.galletix.thundersales.views.tab.setting.printersetting.PrinterSettingActivity
import com.galletix.thundersales.views.tab.setting.transnumber.TransNumberActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The Setting tab's screens, after logging in as demo against the stand-in. */
@RunWith(RobolectricTestRunner::class)
class SettingScreensTest {

    /**
     * The Robolectric application; the tests read the screens' stored settings from its "MyPref"
     * preferences.
     */
    private val app = RuntimeEnvironment.getApplication()

    private fun login() {
        // commit() writes synchronously, so the server URL is stored before LoginActivity is
        // created.
        app.getSharedPreferences("MyPref", 0).edit().putString("serverAPIURL", StandIn.url).commit()
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        login.findViewById<EditText>(R.id.usernameEditText).setText("demo")
        login.findViewById<EditText>(R.id.passwordEditText).setText("demo123")
        login.findViewById<Button>(R.id.loginBtn).performClick()
        // The login finishes its activity only after it succeeds, so this waits until the session
        // exists.
        StandIn.idleUntil { login.isFinishing }
        // nextStartedActivity consumes the intent LoginActivity started, and MainActivity is built
        // from it so it gets that intent's extras.
        Robolectric.buildActivity(MainActivity::class.java, shadowOf(app).nextStartedActivity).setup()
        // The user's own data, as the home tab's sync after login fetches it.
        APIManager(app).getUserInfoFromAPI()
    }

    /** G2: the numbers the next documents of the user's company will take. */
    @Test
    fun transactionNumbersShowTheNextNumbers() {
        // The numbering rows come from the logged-in user's company, so a session and the user's
        // data are needed first.
        login()
        val screen = Robolectric.buildActivity(TransNumberActivity::class.java).setup().get()
        val list = screen.findViewById<RecyclerView>(R.id.transNumRecView)
        // Robolectric does not lay views out by itself, so the list is measured and given a 1000
        // by 2000 box to create its rows as children.
        list.measure(0, 0)
        list.layout(0, 0, 1000, 2000)
        // Only rows that fit in the laid-out height are children, so this reads the visible rows'
        // number texts.
        val numbers = (0 until list.childCount).map { list.getChildAt(it).findViewById<TextView>(R.id.transDtlTxtView).text.toString() }
        // A number must be capital letters, optional digits, a dash and exactly five digits; for
        // example "INA01-00901" matches. isNotEmpty() is needed because all() is true on an empty
        // list.
        assertTrue(numbers.isNotEmpty() && numbers.all { Regex("[A-Z]+\\d*-\\d{5}").matches(it) })
    }

    /** G6: a switch writes its setting at once, and the screen reopens with it. */
    @Test
    fun configurationSwitchIsKept() {
        val screen = Robolectric.buildActivity(ConfigurationActivity::class.java).setup().get()
        val salesAmount = screen.findViewById<Switch>(R.id.switchSalesAmount)
        // The switch must start checked on a fresh install.
        assertTrue(salesAmount.isChecked)
        // performClick toggles the switch and fires its listener, which must write the preference
        // at once.
        salesAmount.performClick()
        // The default of true means this passes only if false was actually stored.
        assertFalse(app.getSharedPreferences("MyPref", 0).getBoolean(showSalesAmountKey, true))
        // A second instance has none of the first one's state, so its switch can only come from
        // the stored value.
        val again = Robolectric.buildActivity(ConfigurationActivity::class.java).setup().get()
        assertFalse(again.findViewById<Switch>(R.id.switchSalesAmount).isChecked)
    }

    /** G7: choosing the Sunmi printer keeps it and offers the receipt formats it prints. */
    @Test
    fun choosingAPrinterKeepsItAndItsReceiptFormats() {
        val screen = Robolectric.buildActivity(PrinterSettingActivity::class.java).setup().get()
        // Spinner selection listeners run from posted messages, so the main looper is idled before
        // anything is read.
        screen.findViewById<Spinner>(R.id.printSpinner).setSelection(1)
        shadowOf(Looper.getMainLooper()).idle()
        // The default of 0 means the assertion shows that 1 was written.
        assertEquals(1, app.getSharedPreferences("MyPref", 0).getInt("newPrinterType", 0))
        // After the choice, the receipt spinner's adapter must hold exactly two formats.
        assertEquals(2, screen.findViewById<Spinner>(R.id.receiptSpinner).adapter.count)
    }

    /** G5: about and contact show the app's own details from its assets. */
    @Test
    fun aboutAndContactShowTheAppInfo() {
        val about = Robolectric.buildActivity(AboutUsActivity::class.java).setup().get()
        val contact = Robolectric.buildActivity(ContactUsActivity::class.java).setup().get()
        // startsWith checks only the opening of the description, so the rest of the text may
        // change freely.
        assertTrue(about.findViewById<TextView>(R.id.descTxtView).text.startsWith("A sales app"))
        assertEquals("Email : support@company.example", contact.findViewById<TextView>(R.id.emailTxtView).text.toString())
    }
}
