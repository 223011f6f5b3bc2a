/*
 * Shows a customer check-in record and collects the device location for it. It uses Google's fused
 * provider when Play services answer, and the platform LocationManager when only HMS does.
 * onCreate runs initObject, initView, initData and setupView in that order, because initData needs
 * the managers and setupView needs the views. A cached fix goes straight to a background geocode
 * thread, while a fresh request lands in mLocationCallback, which writes the coordinates before
 * geocoding. The checkin field is the shared record: the memo, the photo list and the menu all
 * read or write it, and it is kept in the instance state so a recreated screen keeps those
 * changes.
 */
package com.galletix.thundersales.views.modules.checkin

import android.app.Activity
import android.app.ProgressDialog
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Address
import android.location.Geocoder
import android.location.Location
import android.location.LocationManager
import android.os.Bundle
import android.os.Environment
import android.os.Looper
import android.provider.MediaStore
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.FileProvider
import androidx.lifecycle.lifecycleScope

import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import com.huawei.hms.api.HuaweiApiAvailability
import com.galletix.thundersales.R
import com.galletix.thundersales.database.DatabaseManager
import com.galletix.thundersales.models.CheckIn
import com.galletix.thundersales.utils.APIManager
import com.galletix.thundersales.views.tab.MainActivity
import com.galletix.thundersales.views.tab.setting.configuration.showNotifCustInfokey
import java.io.File
import java.util.Locale
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

/**
 * Records where and when the user checks in and out at a customer: the "checkin" extra is the
 * temp_checkin record; a new one takes its first location fix on opening, an edit (isEditMode)
 * shows what was stored.
 */
class CheckInActivity : AppCompatActivity() {
    /**
     * Request code shared by hasLocationPermission and onRequestPermissionsResult; the two must
     * match for a grant to restart the location lookup.
     */
    private val permissionCode = 101
    lateinit var dbManager: DatabaseManager
    lateinit var apiManager: APIManager
    lateinit var custNameTxt: TextView
    lateinit var checkinDateTimeTxt: TextView
    lateinit var addressTxt: TextView
    lateinit var coordinateTxt: TextView
    lateinit var memoTxt: TextView
    lateinit var checkOutLly: LinearLayout
    lateinit var checkoutDateTimeTxt: TextView
    lateinit var checkOutAddressTxt: TextView
    lateinit var checkOutCoordinateTxt: TextView
    var checkin: CheckIn? = null
    var isFromHome = false
    var isEditMode = false
    var isFromHistory = false
    /**
     * True when the record already has a checkout date or the checkout item is chosen; it decides
     * which coordinate line a fresh fix fills.
     */
    var isCheckOut = false
    /**
     * Set by the reload item; when true, a fresh fix goes to the check-in coordinates even if
     * isCheckOut is also true.
     */
    var isReloadCheckin = false
    var isGoogleAvailable = false
    var isHmsAvailable = false
    var isShowNotifCustInfo = false
    var imgCount = 0
    /**
     * Made in initObject only when Play services are available; getLastLocation creates it on
     * demand otherwise.
     */
    private var fusedLocationClient: FusedLocationProviderClient? = null

    private val mLocationCallback = object : LocationCallback() {
        override fun onLocationResult(locationResult: LocationResult) {
            // A result with no last location is dropped, so the coordinate text keeps its previous
            // value.
            val location = locationResult.lastLocation ?: return
            // LocationCallbackUpdate leaves the coordinates to this callback.
            if (isCheckOut && !isReloadCheckin) {
                checkOutCoordinateTxt.text = "${location.latitude} , ${location.longitude}"
            } else {
                coordinateTxt.text = "${location.latitude} , ${location.longitude}"
            }
            // Geocoder queries block, so the lookup runs on its own thread. It gets fresh empty
            // holders, a Geocoder in the device locale, the fix and this activity.
            Thread(GeocodeRunnable(Ref.ObjectRef(), Geocoder(this@CheckInActivity, Locale.getDefault()), location, Ref.ObjectRef(), this@CheckInActivity)).start()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_check_in)
        initObject()
        initView()
        initData(savedInstanceState)
        setupView()

        // Only a new record shows this non-cancelable dialog; the coroutine on the lifecycle scope
        // is handed the dialog and is cancelled if the activity is destroyed.
        if (!isEditMode) {
            val pg = ProgressDialog(this)
            pg.setMessage("Getting location...")
            pg.setCancelable(false)
            pg.show()
            lifecycleScope.launch { dismissProgressAfterDelay(pg, this@CheckInActivity) }
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // Saves the current record, including memo and photo changes, so that initData reads it
        // back instead of the intent extra after recreation.
        outState.putSerializable("checkin", checkin)
        super.onSaveInstanceState(outState)
    }

    private fun initObject() {
        dbManager = DatabaseManager.getInstance(this)
        apiManager = APIManager(this)
        // Each flag is true only for a SUCCESS result; a missing, outdated or disabled service
        // leaves it false, and both flags can be true together.
        isGoogleAvailable = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this) == ConnectionResult.SUCCESS
        isHmsAvailable = HuaweiApiAvailability.getInstance().isHuaweiMobileServicesAvailable(this) == ConnectionResult.SUCCESS
        if (isGoogleAvailable) fusedLocationClient = LocationServices.getFusedLocationProviderClient(this)
    }

    private fun initView() {
        custNameTxt = findViewById(R.id.custNameTxt)
        checkinDateTimeTxt = findViewById(R.id.checkinDateTimeTxt)
        addressTxt = findViewById(R.id.addressTxt)
        coordinateTxt = findViewById(R.id.coordinateTxt)
        memoTxt = findViewById(R.id.memoTxt)
        checkOutLly = findViewById(R.id.checkOutLly)
        checkoutDateTimeTxt = findViewById(R.id.checkoutDateTimeTxt)
        checkOutAddressTxt = findViewById(R.id.checkOutAddressTxt)
        checkOutCoordinateTxt = findViewById(R.id.checkOutCoordinateTxt)

        // Each coordinate line opens the map for its own point: false for the check-in point, true
        // for the check-out point.
        coordinateTxt.setOnClickListener { openMap(false) }
        checkOutCoordinateTxt.setOnClickListener { openMap(true) }
        memoTxt.setOnClickListener {
            val intent = Intent(this, CheckInMemoActivity::class.java)
            intent.putExtra("checkin", checkin)
            // Request code 10014 is matched in onActivityResult, which stores the returned memo.
            startActivityForResult(intent, 10014)
            overridePendingTransition(R.anim.anim_slide_in_left, R.anim.anim_slide_in_right)
        }
    }

    private fun initData(savedInstanceState: Bundle?) {
        val pref = getSharedPreferences("MyPref", MODE_PRIVATE)
        // A missing token becomes an empty string, so the !! does not throw on a fresh install.
        apiManager.accessToken = pref.getString("accessToken", "")!!
        isShowNotifCustInfo = pref.getBoolean(showNotifCustInfokey, false)

        // The screen must be started with extras; without them the !! throws.
        val extras = intent.extras!!
        isFromHome = extras.getBoolean("isFromHome", false)
        isEditMode = extras.getBoolean("isEditMode", false)
        isFromHistory = extras.getBoolean("isFromHistory", false)
        // After recreation the saved record wins over the intent's, so edits made before the
        // recreation are kept.
        checkin = if (savedInstanceState != null) savedInstanceState.getSerializable("checkin") as CheckIn
        else extras.getSerializable("checkin") as CheckIn
        // A record that already has a checkout date starts in check-out mode, so fresh fixes go to
        // the check-out coordinates.
        isCheckOut = checkin!!.checkout_date.isNotEmpty()
    }

    private fun setupView() {
        val ch = checkin!!
        // Example: code C001 and name Shop show as "(C001) Shop".
        custNameTxt.text = "(${ch.cust_code}) ${ch.cust_name}"
        checkinDateTimeTxt.text = ch.checkin_date
        addressTxt.text = ch.checkin_address
        coordinateTxt.text = "${ch.coordinate_x} , ${ch.coordinate_y}"
        memoTxt.text = ch.memo
        // The check-out block stays hidden until the record has a checkout date.
        if (ch.checkout_date.isNotEmpty()) {
            checkOutLly.visibility = View.VISIBLE
            checkoutDateTimeTxt.text = ch.checkout_date
            checkOutAddressTxt.text = ch.checkout_address
            checkOutCoordinateTxt.text = "${ch.checkout_coordinate_x} , ${ch.checkout_coordinate_y}"
        } else {
            checkOutLly.visibility = View.GONE
        }
    }

    private fun openMap(checkOut: Boolean) {
        // The map screen depends on Play services alone: without them the HMS map screen opens,
        // even when HMS is also absent.
        val intent = Intent(this, if (isGoogleAvailable) CheckInMapsActivity::class.java else CheckInMapsHMSActivity::class.java)
        intent.putExtra("checkin", checkin)
        intent.putExtra("isCheckOut", checkOut)
        startActivity(intent)
        overridePendingTransition(R.anim.anim_slide_in_left, R.anim.anim_slide_in_right)
    }

    private fun hasLocationPermission(): Boolean {
        // Permission counts as missing only when neither fine nor coarse is granted; either one is
        // enough to go on.
        if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
            && ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // The request is asynchronous, so the caller stops here and onRequestPermissionsResult
            // restarts the lookup once the user answers.
            ActivityCompat.requestPermissions(this, arrayOf(android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION), permissionCode)
            return false
        }
        return true
    }

    /** Takes the fused provider's last fix; with none, asks for a fresh one. */
    fun getLastLocation() {
        if (!hasLocationPermission()) return
        // On a device without Play services the client was not made in initObject, so it is
        // created here and kept for requestNewLocationData.
        val client = fusedLocationClient ?: LocationServices.getFusedLocationProviderClient(this).also { fusedLocationClient = it }
        // Passing the activity ties the listener to its lifecycle, so the listener is removed when
        // the activity stops.
        client.lastLocation.addOnCompleteListener(this) { task ->
            val location: Location? = if (task.isSuccessful) task.result else null
            if (location == null) {
                requestNewLocationData()
            } else {
                Thread(GeocodeTask(Ref.ObjectRef(), Geocoder(this, Locale.getDefault()), location, Ref.ObjectRef(), this)).start()
            }
        }
    }

    private fun requestNewLocationData() {
        // Asks for one high-accuracy update with no interval; setMaxUpdates(1) ends the request
        // after the first fix, which is delivered on the main looper to mLocationCallback.
        val request = LocationRequest.Builder(Priority.PRIORITY_HIGH_ACCURACY, 0).setMaxUpdates(1).build()
        // Reached only from getLastLocation, which has already set the client, so the !! holds.
        fusedLocationClient!!.requestLocationUpdates(request, mLocationCallback, Looper.getMainLooper())
    }

    /** HMS location is not served: the platform's last known fix stands in on this path. */
    fun hmsGetLastLocation() {
        if (!hasLocationPermission()) return
        val lm = getSystemService(Context.LOCATION_SERVICE) as LocationManager
        // GPS is tried first, then network; if neither has a cached fix, the method returns with
        // no fix and makes no fresh request.
        val location = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER) ?: lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER) ?: return
        Thread(GeocodeTask(Ref.ObjectRef(), Geocoder(this, Locale.getDefault()), location, Ref.ObjectRef(), this)).start()
    }

    fun stopLocationUpdates() {
        // Does nothing when no client exists; it is called on back so that a pending one-shot
        // request does not deliver to a finished screen.
        fusedLocationClient?.removeLocationUpdates(mLocationCallback)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Any one granted permission is enough, as in hasLocationPermission; a denial leaves the
        // screen with no fix and no message.
        if (requestCode == permissionCode && grantResults.isNotEmpty() && grantResults.any { it == PackageManager.PERMISSION_GRANTED }) {
            val pg = ProgressDialog(this)
            pg.setMessage("Getting location...")
            pg.show()
            lifecycleScope.launch {
                // This retry dialog can be cancelled; when HMS is available the retry takes its
                // path, otherwise the fused provider's.
                if (isHmsAvailable) dismissAfterHmsLocation(pg, this@CheckInActivity)
                else dismissAfterLastLocation(pg, this@CheckInActivity)
            }
        }
    }

    /**
     * An empty image field means no photos yet; any other value must be JSON with a checkin_img
     * array, or JSONObject throws.
     */
    private fun photoList(): JSONArray =
        if (checkin!!.image.isEmpty()) JSONArray() else JSONObject(checkin!!.image).getJSONArray("checkin_img")

    /**
     * Example: photo 2 of trans_no T100 is Pictures/CheckIn/2-T100.jpg in app storage; mkdirs
     * creates the folder on first use.
     */
    private fun photoFile(no: Int) =
        File(File(getExternalFilesDir(Environment.DIRECTORY_PICTURES), "CheckIn").apply { mkdirs() }, "$no-${checkin!!.trans_no}.jpg")

    private fun takePhoto() {
        val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        // The number is one past the current count, the same number addPhoto later computes from
        // the unchanged list, so the recorded name matches the file the camera writes; the
        // provider authority is the package name.
        intent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(this, packageName, photoFile(photoList().length() + 1)))
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
        // 10015 is matched in onActivityResult, where only RESULT_OK records the photo.
        startActivityForResult(intent, 10015)
    }

    /** image holds {"checkin_img":[{"img_name": "CheckIn/<no>-<trans_no>.jpg"}]}, the paths under Pictures for the upload. */
    private fun addPhoto() {
        val arr = photoList()
        // Example: with one stored entry, the new entry is CheckIn/2-<trans_no>.jpg.
        arr.put(JSONObject().put("img_name", "CheckIn/" + photoFile(arr.length() + 1).name))
        checkin!!.image = JSONObject().put("checkin_img", arr).toString()
        // The record is written at once, so the photo list survives leaving the screen.
        dbManager.updateSomeCheckin(checkin!!, checkin!!.id)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A cancelled camera leaves the photo list unchanged; a path is recorded only after
        // success.
        if (requestCode == 10015 && resultCode == Activity.RESULT_OK) addPhoto()
        if (requestCode == 10014 && resultCode == Activity.RESULT_OK && data != null) {
            // A result without a memo extra clears the memo.
            checkin!!.memo = data.getStringExtra("memo") ?: ""
            memoTxt.text = checkin!!.memo
            val cv = ContentValues()
            cv.put("memo", checkin!!.memo)
            // Only the memo column is updated, matched by row id.
            dbManager.updateTableRow("temp_checkin", cv, "id = ?", checkin!!.id.toString())
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.checkin_menu, menu)
        // A sent record (from history) is only resent; checking out is done once.
        menu.findItem(R.id.action_checkout).isVisible = !isFromHistory && checkin!!.checkout_date.isEmpty()
        // Reload and photo are hidden for history records as well.
        menu.findItem(R.id.action_reload).isVisible = !isFromHistory
        menu.findItem(R.id.action_photo).isVisible = !isFromHistory
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.action_checkout -> {
                // Set before the coroutine starts, so any fix arriving meanwhile goes to the
                // check-out coordinates; invalidateOptionsMenu rebuilds the menu from the record's
                // checkout date.
                isCheckOut = true
                invalidateOptionsMenu()
                // The checkout work runs on the IO dispatcher, so any view work inside it has to
                // be posted to the main thread.
                lifecycleScope.launch(Dispatchers.IO) { checkOut(this@CheckInActivity) }
            }
            R.id.action_photo -> takePhoto()
            R.id.action_reload -> {
                // Without a checkout the reload refreshes the check-in point.
                isReloadCheckin = !isCheckOut
                val pg = ProgressDialog(this)
                pg.setMessage("Getting location...")
                pg.show()
                lifecycleScope.launch { reloadData(this@CheckInActivity, pg) }
            }
            R.id.action_send -> {
                val pg = ProgressDialog(this)
                pg.setMessage("Sending...")
                pg.setCancelable(false)
                pg.show()
                // Sending runs on IO behind a non-cancelable dialog; isFromHistory is passed so
                // that the sender knows where the record came from.
                lifecycleScope.launch(Dispatchers.IO) { sendDataToServer(this@CheckInActivity, isFromHistory, pg) }
            }
        }
        return super.onOptionsItemSelected(item)
    }

    fun showMessage(message: String) {
        // Posted to the UI thread, so callers on any thread can use it.
        runOnUiThread {
            Toast.makeText(this, message, Toast.LENGTH_LONG).show()
        }
    }

    fun broadcastIntent() {
        val intent = Intent()
        // An implicit broadcast by action; FLAG_INCLUDE_STOPPED_PACKAGES lets it reach receivers
        // in apps that have not been started yet.
        intent.action = "com.thundersales.ReloadNotification"
        intent.flags = Intent.FLAG_INCLUDE_STOPPED_PACKAGES
        sendBroadcast(intent)
    }

    fun backToFirstActivity() {
        val intent = Intent(this, MainActivity::class.java)
        // CLEAR_TOP with SINGLE_TOP brings back the existing MainActivity, closes the screens
        // above it, and hands it the EXIT extra instead of creating a new instance.
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
        intent.putExtra("EXIT", true)
        startActivityForResult(intent, 10001)
        overridePendingTransition(R.anim.slide_enter, R.anim.slide_exit)
    }

    override fun onBackPressed() {
        // Pending location updates are stopped before the screen is left by either path.
        stopLocationUpdates()
        if (isFromHome) {
            backToFirstActivity()
        } else {
            super.onBackPressed()
            finish()
            overridePendingTransition(R.anim.slide_enter, R.anim.slide_exit)
        }
    }

    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }
}

/** The first fix of a new check-in, by the same provider order as the other lookups. */
internal fun checkInWorkBlock(activity: CheckInActivity) {
    // With neither service present the fused path is still tried, and getLastLocation then creates
    // its client on demand.
    if (activity.isGoogleAvailable) {
        activity.getLastLocation()
    } else if (activity.isHmsAvailable) {
        activity.hmsGetLastLocation()
    } else {
        activity.getLastLocation()
    }
}
