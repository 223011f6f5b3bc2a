/*
 * Tests CustomerDtlActivity on customer 300-0101 after logging in through LoginActivity and
 * syncing customers, their info and that customer's coin history. Setup fixes the database's
 * company id at 1 and registers Picasso's provider. open() takes the customer from the local list
 * and passes it as the "customer" extra. One test checks the shown texts and the coin dialog. The
 * other takes the camera path: it writes the photo where the capture intent points, returns the
 * result, checks the kept record and file, then uploads the photo and asks posted/image whether
 * the file name arrived.
 */
package com.galletix.thundersales.views.tab.order.customer

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.os.Looper
import android.provider.MediaStore
import android.widget.Button
import android.widget.EditText
import com.galletix.thundersales.R
import com.galletix.thundersales.StandIn
import com.galletix.thundersales.database.DatabaseManager
import com.galletix.thundersales.utils.APIManager
import com.galletix.thundersales.views.modules.login.LoginActivity
import com.squareup.picasso.PicassoProvider
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

/** Customer detail: a synced customer's info and coin history; a profile photo kept and uploaded. */
@RunWith(RobolectricTestRunner::class)
class CustomerDtlActivityTest {

    private val app = RuntimeEnvironment.getApplication()
    private lateinit var db: DatabaseManager

    @Before
    fun logInAndSyncCustomers() {
        // Runs before any screen is built, ahead of the camera intent's output uri.
        StandIn.forgetFileProviderRoots()
        // Robolectric starts no <provider>: Picasso.get() needs its provider for the profile photo.
        Robolectric.setupContentProvider(PicassoProvider::class.java)
        // Stored before LoginActivity is built, so the login and the syncs below send their
        // requests to StandIn.url.
        app.getSharedPreferences("MyPref", 0).edit().putString("serverAPIURL", StandIn.url).commit()
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        login.findViewById<EditText>(R.id.usernameEditText).setText("demo")
        login.findViewById<EditText>(R.id.passwordEditText).setText("demo123")
        login.findViewById<Button>(R.id.loginBtn).performClick()
        // Login is done once the screen finishes; the token it stores is read later as
        // accessToken.
        StandIn.idleUntil { login.isFinishing }
        db = DatabaseManager.getInstance(app)
        // Set by hand because no MainActivity is started here, and the customer queries below use
        // this company.
        db.compID = 1
        val api = APIManager(app)
        api.getCustFromAPI()
        api.getCustInfoFromAPI()
        // Coin history for 300-0101 in company 1; the coin dialog reads it later.
        api.getCoinByCustFromAPI("300-0101", 1)
    }

    /** StandIn.idleUntil, with the looper's clock moving on for the screens' delay() calls. */
    private fun idleUntil(done: () -> Boolean) {
        // A real-time deadline of 30 seconds; on timeout the loop simply returns and the next
        // assertion reports the failure.
        val end = System.currentTimeMillis() + 30_000
        while (!done() && System.currentTimeMillis() < end) {
            // idleFor moves the paused looper clock 100 ms so delay() calls can end; the sleep
            // gives background threads real time to run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(20)
        }
    }

    private fun open(): CustomerDtlActivity {
        // first() throws if the sync did not bring 300-0101.
        val cust = db.getCustListWithSorting(app, "", null, false, true).first { it.cust_code == "300-0101" }
        val intent = Intent(app, CustomerDtlActivity::class.java).putExtra("customer", cust).putExtra("isNewCust", false)
        return Robolectric.buildActivity(CustomerDtlActivity::class.java, intent).setup().get()
    }

    @Test
    fun showsTheCustomerAndItsCoinHistory() {
        val screen = open()
        val texts = StandIn.texts(screen.window.decorView)
        // Exact strings, e.g. "Credit Limit : 120.00 / 5,000.00"; on failure the message prints
        // all texts found on screen.
        assertTrue(texts.toString(), texts.containsAll(listOf("Ace Mart", "300-0101 (A01)", "Term : 30D", "012-3400001",
            "1 Jalan PJ PJ", "Credit Limit : 120.00 / 5,000.00", "No location")))

        shadowOf(screen).clickMenuItem(R.id.action_dtl_coin)
        // Waits until the latest dialog is the one titled "Coin History" before its message is
        // read.
        idleUntil { ShadowAlertDialog.getLatestAlertDialog()?.let { shadowOf(it).title.toString() } == "Coin History" }
        assertEquals("DRINK : 100", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message.toString())
    }

    @Test
    fun aNewPhotoIsKeptForTheCustomerAndUploaded() {
        val screen = open()
        // Opens the photo chooser on the profile image; its first item must start the camera for a
        // result.
        screen.onCardAction(0, screen.findViewById(R.id.profileImgView))
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0)
        val camera = shadowOf(screen).nextStartedActivityForResult.intent
        // The camera leaves the photo at the path the capture intent names.
        val dir = File(app.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "Customer")
        // The output uri's last segment is the file name; the three bytes written here take the
        // place of the camera's photo.
        val output = camera.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        File(dir, output.lastPathSegment!!).writeBytes(byteArrayOf(1, 2, 3))
        // Data is null, since a capture given EXTRA_OUTPUT returns its photo through the file, not
        // the result intent.
        shadowOf(screen).receiveResult(camera, Activity.RESULT_OK, null)

        val kept = db.getTempCustAddTInfo(arrayOf("300-0101"))
        assertTrue(kept.id > 0)
        // cust_img holds a name relative to the Customer pictures directory, so the kept file is
        // looked up there.
        assertTrue(File(dir, kept.cust_img).isFile)

        shadowOf(screen).clickMenuItem(R.id.action_dtl_upload_photo)
        // Waits for any toast, then checks its text.
        idleUntil { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("The photo has been uploaded", ShadowToast.getTextOfLatestToast())
        val token = app.getSharedPreferences("MyPref", 0).getString("accessToken", "")
        // A separate request with the stored bearer token asks posted/image which images arrived;
        // the kept file's name must be among them.
        val conn = URL(StandIn.url + "posted/image").openConnection() as HttpURLConnection
        conn.setRequestProperty("Authorization", "Bearer $token")
        assertTrue(conn.inputStream.bufferedReader().readText().contains(kept.cust_img))
    }
}
