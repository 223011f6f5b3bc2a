/*
 * Drives the check-in screens under Robolectric against the StandIn server. loggedIn signs demo in
 * through LoginActivity, which opens the user's database. Each test then inserts a draft check-in
 * and opens CheckInActivity on it in edit mode. The first test changes the memo through
 * CheckInMemoActivity, adds a photo, sends, and waits until the sent copy exists and the draft is
 * gone. The second checks out, passes a geocoded fix through GeocodeTask, and opens the map from
 * the check-out coordinates.
 */
package com.galletix.thundersales.views.modules.checkin

import android.app.Activity
import android.content.Intent
import android.location.Address
import android.os.Environment
import android.location.Geocoder
import android.location.Location
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import com.galletix.thundersales.R
import com.galletix.thundersales.StandIn
import com.galletix.thundersales.database.DatabaseManager
import com.galletix.thundersales.models.CheckIn
import com.galletix.thundersales.views.modules.login.LoginActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Marker
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.util.Locale
import org.robolectric.shadows.ShadowToast
import kotlin.jvm.internal.Ref

/** A stored check-in opened for editing, its memo changed, and sent to the stand-in server. */
@RunWith(RobolectricTestRunner::class)
class CheckInTest {

    private val app = RuntimeEnvironment.getApplication()

    /** Logs "demo" in through the login screen, which opens the user's database. */
    private fun loggedIn(): DatabaseManager {
        // This runs before any activity starts, so file paths resolve against this run's files
        // directory.
        StandIn.forgetFileProviderRoots()
        // companyID 1 matches the company_id of the check-ins inserted below.
        app.getSharedPreferences("MyPref", 0).edit().putString("serverAPIURL", StandIn.url).putInt("companyID", 1).commit()
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        login.findViewById<EditText>(R.id.usernameEditText).setText("demo")
        login.findViewById<EditText>(R.id.passwordEditText).setText("demo123")
        login.findViewById<Button>(R.id.loginBtn).performClick()
        // The login is done once LoginActivity finishes. The wait runs the main looper so the work
        // the app posts there can complete.
        StandIn.idleUntil { login.isFinishing }
        val db = DatabaseManager.getInstance(app)
        // compID is set by hand because no screen after login runs in these tests.
        db.compID = 1
        return db
    }

    @Test
    fun editedCheckInShowsItsCustomerTakesAMemoAndIsSent() {
        val db = loggedIn()
        val ch = CheckIn().apply {
            trans_no = "A01-261217090000"; trans_status_id = 1; type = "Check In"; company_id = 1
            checkin_date = "2026-12-17 09:00:00"; cust_code = "300-0101"; cust_name = "Ace Mart"
            coordinate_x = 3.1; coordinate_y = 101.6; checkin_address = "1 Main Road"; memo = "Ask for the buyer"
        }
        ch.id = db.insertIntoCheckin(ch)
        // Reading it back gives the stored copy, with its database id, which is what the screen
        // receives.
        val stored = db.getAllCheckin("temp_checkin", "", ch.id, "", null).single()

        val screen = Robolectric.buildActivity(CheckInActivity::class.java,
            Intent(app, CheckInActivity::class.java).putExtra("isFromHome", false)
                .putExtra("checkin", stored).putExtra("isEditMode", true)).setup().get()
        // The header shows the customer code in brackets before the name.
        assertEquals("(300-0101) Ace Mart", screen.findViewById<TextView>(R.id.custNameTxt).text.toString())
        assertEquals("Ask for the buyer", screen.findViewById<TextView>(R.id.memoTxt).text.toString())

        screen.findViewById<TextView>(R.id.memoTxt).performClick()
        // Tapping the memo starts CheckInMemoActivity for a result. Its intent is taken from the
        // queue to build that screen here.
        val memoIntent = shadowOf(screen).nextStartedActivityForResult.intent
        val memo = Robolectric.buildActivity(CheckInMemoActivity::class.java, memoIntent).setup().get()
        memo.findViewById<EditText>(R.id.memoEditTxt).setText("Buyer away till noon")
        shadowOf(memo).clickMenuItem(R.id.action_update)
        // The memo screen's result is handed back to the check-in screen by hand, which then saves
        // the new memo to the draft.
        shadowOf(screen).receiveResult(memoIntent, Activity.RESULT_OK, shadowOf(memo).resultIntent)
        assertEquals("Buyer away till noon", db.getAllCheckin("temp_checkin", "", ch.id, "", null).single().memo)

        // A photo, as the camera leaves it at the path the capture intent names.
        shadowOf(screen).clickMenuItem(R.id.action_photo)
        val camera = shadowOf(screen).nextStartedActivityForResult.intent
        // The file name joins 1 and the trans_no under CheckIn in the app's Pictures directory.
        // Writing bytes there does the camera's part before RESULT_OK is delivered.
        val photo = File(app.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "CheckIn/1-A01-261217090000.jpg")
        photo.writeBytes(byteArrayOf(1, 2, 3))
        shadowOf(screen).receiveResult(camera, Activity.RESULT_OK, null)

        shadowOf(screen).clickMenuItem(R.id.action_send)
        // The sent copy is written before the draft is deleted.
        StandIn.idleUntil { db.getAllCheckin("checkin", "", 0, "", null).isNotEmpty() && db.getAllCheckin("temp_checkin", "", 0, "", null).isEmpty() }
        val sent = db.getAllCheckin("checkin", "", 0, "", null).single()
        assertEquals("Buyer away till noon", sent.memo)
        assertTrue(sent.id > 0)
        assertEquals(0, db.getAllCheckin("temp_checkin", "", 0, "", null).size)
        // The toast can come after the tables settle, so it is awaited on its own.
        StandIn.idleUntil { ShadowToast.getTextOfLatestToast() != null }
        // The toast counts the photo written above.
        assertTrue(ShadowToast.getTextOfLatestToast().contains("1 Photo sent"))
    }

    /** Checking out stamps the record; the next fix goes to the check-out side, not the check-in's. */
    @Test
    fun checkOutTakesTheNextFix() {
        val db = loggedIn()
        val ch = CheckIn().apply {
            trans_no = "A01-261217100000"; type = "Check In"; company_id = 1; cust_code = "300-0101"
            cust_name = "Ace Mart"; coordinate_x = 3.1; coordinate_y = 101.6; checkin_address = "1 Main Road"
        }
        ch.id = db.insertIntoCheckin(ch)
        val screen = Robolectric.buildActivity(CheckInActivity::class.java,
            Intent(app, CheckInActivity::class.java).putExtra("checkin", ch).putExtra("isEditMode", true)).setup().get()

        // Checking out stamps checkout_date and shows the check-out section, and the wait ends
        // when that section is visible.
        shadowOf(screen).clickMenuItem(R.id.action_checkout)
        StandIn.idleUntil { screen.findViewById<View>(R.id.checkOutLly).visibility == View.VISIBLE }
        assertTrue(db.getAllCheckin("temp_checkin", "", ch.id, "", null).single().checkout_date.isNotEmpty())

        val fix = Location("gps").apply { latitude = 3.2; longitude = 101.7 }
        val geocoder = Geocoder(app, Locale.getDefault())
        // The shadow geocoder returns this address for any location, so the fix resolves to "9
        // Market Street".
        shadowOf(geocoder).setFromLocation(listOf(Address(Locale.getDefault()).apply { setAddressLine(0, "9 Market Street") }))
        // GeocodeTask runs directly on the test thread with empty refs. The idle call after it
        // runs what it left on the main looper.
        GeocodeTask(Ref.ObjectRef(), geocoder, fix, Ref.ObjectRef(), screen).run()
        shadowOf(android.os.Looper.getMainLooper()).idle()

        val saved = db.getAllCheckin("temp_checkin", "", ch.id, "", null).single()
        assertEquals("9 Market Street", saved.checkout_address)
        assertEquals(3.2, saved.checkout_coordinate_x, 0.0)
        // The check-in address is unchanged, which shows the fix went to the check-out side.
        assertEquals("1 Main Road", saved.checkin_address)
        assertEquals("9 Market Street", screen.findViewById<TextView>(R.id.checkOutAddressTxt).text.toString())

        // Its coordinates open the map at the check-out point (no Play services here: the osmdroid map).
        screen.findViewById<TextView>(R.id.checkOutCoordinateTxt).performClick()
        // The intent the coordinate tap started is used to build the map screen.
        val map = Robolectric.buildActivity(CheckInMapsHMSActivity::class.java, shadowOf(screen).nextStartedActivity).setup().get()
        val marker = map.findViewById<MapView>(R.id.mapView).overlays.filterIsInstance<Marker>().single()
        assertEquals("Check Out Map", map.title)
        // The single marker sits at the check-out fix, not at the check-in point 3.1, 101.6.
        assertEquals(3.2 to 101.7, marker.position.latitude to marker.position.longitude)
    }
}
