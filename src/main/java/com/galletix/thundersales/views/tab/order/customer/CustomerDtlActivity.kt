/*
 * Shows one customer's details and lets the user set a profile photo, record a location fix, view
 * coin and check-in history, and send or delete a customer made on the device. Extra data lives in
 * one temp_customer_addt_info row looked up by cust_code. isExist tells savePhoto whether to
 * update that row or insert it. There is one photo file per company and customer code, so a new
 * photo overwrites the old one. Location comes from the fused provider, except when Google
 * services are missing and HMS is present. In that case the platform's last known fix is used.
 * Reverse geocoding runs on a separate thread, and network results come back to the UI thread as
 * runnables.
 */
package com.galletix.thundersales.views.tab.order.customer

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.app.ProgressDialog
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.location.Geocoder
import android.location.LocationManager
import android.os.Bundle
import android.os.Environment
import android.os.Looper
import android.provider.MediaStore
import android.view.Menu
import android.view.MenuItem
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import androidx.lifecycle.lifecycleScope
import androidx.viewpager.widget.ViewPager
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
import com.galletix.thundersales.models.CoinHistory
import com.galletix.thundersales.models.Customer
import com.galletix.thundersales.models.TempCustomerAddTInfo
import com.galletix.thundersales.utils.APIManager
import com.galletix.thundersales.utils.MyLocationManager
import com.galletix.thundersales.utils.MyUtils
import com.galletix.thundersales.utils.extension.toNumberFormat
import java.io.File
import java.util.Locale
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * One customer's details (the "customer" extra): profile photo, contact, limits and the
 * coordinate kept in temp_customer_addt_info; coin and check-in history. A customer created on
 * the device ("isNewCust") can also be sent or deleted.
 */
class CustomerDtlActivity : AppCompatActivity(), ProfileImgFragment.OnCardActionListener {

    /**
     * These members are not private because this activity is handed to the runnables and helper
     * functions below, which work with it.
     */
    lateinit var db: DatabaseManager
    lateinit var api: APIManager
    lateinit var cust: Customer
    var tempCustAddTInfo = TempCustomerAddTInfo()
    var isExist = false
    /**
     * Checked after the check-in fetch: an empty list keeps the user on this screen with a toast.
     */
    var locationList = ArrayList<CheckIn>()
    var custCoordinateTxtView: TextView? = null

    private var isNewCust = false
    private var isGoogleAvailable = false
    private var isHmsAvailable = false
    private var fusedLocationClient: FusedLocationProviderClient? = null
    private lateinit var profileViewPager: ViewPager

    companion object {
        private const val GET_LOCATION_PERMISSION = 42
        private const val TAKE_PHOTO = 10036
        private const val CHOOSE_PHOTO = 10037
    }

    /**
     * The callback serves a one-off location request and then stops listening.
     */
    private val mLocationCallback = object : LocationCallback() {
        override fun onLocationResult(locationResult: LocationResult) {
            // A result without a location is ignored, and the callback stays registered.
            val location = locationResult.lastLocation ?: return
            // Removed after the first usable result, so only one fix is geocoded.
            fusedLocationClient?.removeLocationUpdates(this)
            // Geocoder lookups can block, so they run on a new thread rather than the main looper
            // that delivers this callback.
            Thread(ReverseGeocodeRunnable(Ref.ObjectRef(), Geocoder(this@CustomerDtlActivity, Locale.getDefault()),
                location, Ref.ObjectRef(), this@CustomerDtlActivity)).start()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_customer_dtl)
        title = "Customer Detail"

        db = DatabaseManager.getInstance(this)
        api = APIManager(this)
        // Both availability checks run once here; getLastLocation reads the two flags to choose
        // the location source.
        isGoogleAvailable = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this) == ConnectionResult.SUCCESS
        isHmsAvailable = HuaweiApiAvailability.getInstance().isHuaweiMobileServicesAvailable(this) == ConnectionResult.SUCCESS

        cust = intent.getSerializableExtra("customer") as Customer
        isNewCust = intent.getBooleanExtra("isNewCust", false)

        // The row of this customer, or a new one that the first photo or fix inserts.
        tempCustAddTInfo = db.getTempCustAddTInfo(arrayOf(cust.cust_code))
        // Any id above zero means a row is already stored for this customer.
        isExist = tempCustAddTInfo.id > 0
        if (!isExist) {
            tempCustAddTInfo.company_id = cust.company_id
            tempCustAddTInfo.cust_code = cust.cust_code
            tempCustAddTInfo.created_at = MyUtils.getTodayDate()
            tempCustAddTInfo.updated_at = tempCustAddTInfo.created_at
        }

        profileViewPager = findViewById(R.id.profileViewPager)
        custCoordinateTxtView = findViewById(R.id.custCoordinateTxtView)
        // setupView shows the coordinate from tempCustAddTInfo and the pager uses its image name,
        // so both calls must follow the lookup above.
        setupView()
        createImageViewPager()
    }

    private fun setupView() {
        // A second name is added in brackets, e.g. names A and B show "A (B)"; an agent is added
        // to the code the same way.
        findViewById<TextView>(R.id.custNameTxtView).text =
            if (cust.cust_name2.isNotEmpty()) cust.cust_name + " (" + cust.cust_name2 + ")" else cust.cust_name
        findViewById<TextView>(R.id.custCodeTxtView).text =
            if (cust.agent.isEmpty()) cust.cust_code else cust.cust_code + " (" + cust.agent + ")"
        findViewById<TextView>(R.id.custTermTxtView).text = "Term : " + cust.credit_terms
        // Each limit line reads "used / limit", e.g. outstanding 500 with limit 1000 shows "500 /
        // 1000" in number format.
        findViewById<TextView>(R.id.custCreditLimitTxtView).text =
            "Credit Limit : " + cust.outstanding.toNumberFormat() + " / " + cust.credit_limit.toNumberFormat()
        findViewById<TextView>(R.id.custOverdueLimitTxtView).text =
            "Overdue Limit : " + cust.overdue.toNumberFormat() + " / " + cust.overdue_limit.toNumberFormat()

        // Address and phone of the billing branch, kept for a customer made here by its cust_id.
        val (infoTbl, whr, args) = if (isNewCust) {
            // Both queries take the billing branch 'B'. The device table is keyed by cust_id and
            // the synced table by cust_code, so each branch binds its own second argument.
            Triple("new_customer_info", "WHERE company_id = ? AND cust_id = ? AND branch_type = 'B'", arrayOf(cust.company_id.toString(), cust.cust_id.toString()))
        } else {
            Triple("customer_info", "WHERE company_id = ? AND cust_code = ? AND branch_type = 'B'", arrayOf(cust.company_id.toString(), cust.cust_code))
        }
        findViewById<TextView>(R.id.custAddressTxtView).text =
            db.getStringFromTable("trim(address1 || ' ' || address2 || ' ' || address3 || ' ' || address4)", infoTbl, whr, args)
        findViewById<TextView>(R.id.custContactTxtView).text = db.getStringFromTable("phone1", infoTbl, whr, args)
        showCoordinate()
    }

    private fun showCoordinate() {
        // An empty x coordinate alone means no fix is stored; y is not checked.
        custCoordinateTxtView!!.text = if (tempCustAddTInfo.coordinate_x.isEmpty()) "No location"
        else tempCustAddTInfo.coordinate_x + " , " + tempCustAddTInfo.coordinate_y
    }

    internal fun createImageViewPager() {
        // The adapter keeps the image name it was created with, so showing a changed photo needs a
        // new adapter and this call runs again.
        profileViewPager.adapter = ProfileImageAdapter(supportFragmentManager, tempCustAddTInfo.cust_img)
    }

    /**
     * Called by the single pager page on tap. Position and view are not used because the customer
     * has only one photo.
     */
    override fun onCardAction(position: Int, imgView: ImageView) {
        val options = arrayOf("Take Photo", "Choose Photo", "Cancel")
        AlertDialog.Builder(this)
            .setTitle("Profile Photo")
            .setItems(options) { dialog, which ->
                when (which) {
                    0 -> {
                        val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                        // The camera writes straight into the profile file through a content URI
                        // whose authority is the package name.
                        intent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(this, packageName, photoFile()))
                        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
                        startActivityForResult(intent, TAKE_PHOTO)
                    }
                    1 -> startActivityForResult(Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), CHOOSE_PHOTO)
                    else -> dialog.cancel()
                }
            }
            .show()
    }

    /** Pictures/Customer/<company>_<cust_code>.jpg: the customer's one profile photo. */
    private fun photoFile(): File {
        // mkdirs creates the Customer folder on first use and leaves an existing one as it is.
        val dir = File(getExternalFilesDir(Environment.DIRECTORY_PICTURES), "Customer").apply { mkdirs() }
        // For example, company 3 and code C01 give 3_C01.jpg.
        return File(dir, cust.company_id.toString() + "_" + cust.cust_code + ".jpg")
    }

    private fun savePhoto() {
        // Only the file name is stored. performUploadImg adds the Customer folder back in front of
        // it.
        tempCustAddTInfo.cust_img = photoFile().name
        tempCustAddTInfo.updated_at = MyUtils.getTodayDate()
        if (isExist) {
            val cv = ContentValues()
            cv.put("cust_img", tempCustAddTInfo.cust_img)
            cv.put("updated_at", tempCustAddTInfo.updated_at)
            // The update is matched on cust_code alone.
            db.updateTableRow("temp_customer_addt_info", cv, "cust_code = ?", tempCustAddTInfo.cust_code)
        } else {
            db.insertIntoTempCustomerAddTInfo(tempCustAddTInfo)
            // After the insert the row counts as stored, so the next photo updates it instead of
            // inserting a second row.
            isExist = true
        }
        // The menu is rebuilt so the upload item appears now that cust_img is set.
        invalidateOptionsMenu()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A cancelled picker changes neither the file nor the row.
        if (resultCode != RESULT_OK) return
        when (requestCode) {
            TAKE_PHOTO -> {
                // The camera has already written the file, so only the row needs saving.
                savePhoto()
                val pg = MyUtils.showLoading(this, "Loading....")
                lifecycleScope.launch { showImagesAfterResult(this@CustomerDtlActivity, pg) }
            }
            CHOOSE_PHOTO -> {
                // A result without a URI returns before anything is written. Otherwise the picked
                // image is copied over the profile file. If the stream can't be opened, the copy
                // is skipped but the row is still saved.
                val uri = data?.data ?: return
                contentResolver.openInputStream(uri)?.use { input ->
                    photoFile().outputStream().use { input.copyTo(it) }
                }
                savePhoto()
                val pg = MyUtils.showLoading(this, "Loading....")
                lifecycleScope.launch { showImagesAfterResultAgain(this@CustomerDtlActivity, pg) }
            }
        }
    }

    internal fun performUploadImg() {
        try {
            // The uploaded path is the Customer folder plus the stored name, the same folder
            // photoFile uses. A count above zero counts as success.
            val count = api.uploadImage(arrayListOf("Customer/" + tempCustAddTInfo.cust_img), "Customer")
            // The toast runnables are posted to the UI thread, so this method can be called from a
            // background worker.
            runOnUiThread(if (count > 0) UploadSuccessToastRunnable(this) else UploadFailureResponseToastRunnable(this))
        } catch (e: Exception) {
            // Any exception, network errors included, ends in the failure toast instead of
            // escaping.
            runOnUiThread(UploadFailureToastRunnable(this))
        }
    }

    internal fun performPostCustData() {
        // Each device row that matches this customer's id is posted separately, and each reply
        // posts its own success or failure runnable.
        for (newCust in db.getAllNewCust("", "AND id = ?", arrayOf(cust.id.toString()))) {
            api.postNewCustDataAPI(newCust) { _, success, _ ->
                runOnUiThread(if (success) SendCustomerSuccessRunnable(this) else SendCustomerFailedRunnable(this))
            }
        }
    }

    internal fun performDeleteCustData() {
        // The info rows, matched by company and cust_id, are removed first, then the customer row
        // by its id.
        db.deleteDataFromTable("new_customer_info", "WHERE company_id = ? AND cust_id = ?",
            arrayOf(cust.company_id.toString(), cust.cust_id.toString()))
        db.deleteDataFromTable("new_customer", "WHERE id = ?", arrayOf(cust.id.toString()))
    }

    internal fun presentCoinHistory(list: ArrayList<CoinHistory>?) {
        // A null or empty list shows "No coin history"; otherwise each entry becomes a line such
        // as "Gold : 20".
        val lines = list.orEmpty().map { it.group_used + " : " + it.coin }
        AlertDialog.Builder(this)
            .setTitle("Coin History")
            .setMessage(if (lines.isEmpty()) "No coin history" else lines.joinToString("\n"))
            .setPositiveButton(getString(R.string.txt_ok), null)
            .show()
    }

    @SuppressLint("MissingPermission")
    private fun getLastLocation() {
        // Without permission the request is made and the method returns.
        // onRequestPermissionsResult calls it again once the permission is granted.
        if (!MyLocationManager.checkPermissions(this)) {
            MyLocationManager.requestPermissions(this, GET_LOCATION_PERMISSION)
            return
        }
        if (!isGoogleAvailable && isHmsAvailable) {
            // HMS location is not served: the platform's last known fix stands in on this path.
            val lm = getSystemService(Context.LOCATION_SERVICE) as LocationManager
            // A GPS fix is preferred and a network fix is used only when GPS has none. With
            // neither, the method returns and nothing changes.
            val location = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER)
                ?: lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER) ?: return
            // run is called inline on the calling thread, and the coordinate text is refreshed
            // right after.
            LastLocationRunnable(this, location).run()
            showCoordinate()
            return
        }
        // The client is created once and kept, so onDestroy can remove the callback from it.
        val client = fusedLocationClient ?: LocationServices.getFusedLocationProviderClient(this).also { fusedLocationClient = it }
        // A failed task counts the same as having no cached fix, and both lead to a live request.
        client.lastLocation.addOnCompleteListener(this) { task ->
            val location = if (task.isSuccessful) task.result else null
            if (location == null) {
                // Asks for one high-accuracy update with a zero interval; mLocationCallback also
                // removes itself after that update.
                val request = LocationRequest.Builder(Priority.PRIORITY_HIGH_ACCURACY, 0).setMaxUpdates(1).build()
                client.requestLocationUpdates(request, mLocationCallback, Looper.getMainLooper())
            } else {
                Thread(LocationResultRunnable(Ref.ObjectRef(), Geocoder(this, Locale.getDefault()), location, Ref.ObjectRef(), this)).start()
            }
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == GET_LOCATION_PERMISSION) {
            // An empty result array, as from a cancelled request, counts as denied.
            if (grantResults.isNotEmpty() && grantResults[0] == android.content.pm.PackageManager.PERMISSION_GRANTED) {
                getLastLocation()
            } else {
                MyUtils.showToast(this, "Permission denied")
            }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.customer_dtl_menu, menu)
        // Upload shows only once a photo name is stored; send and delete show only for customers
        // made on the device.
        menu.findItem(R.id.action_dtl_upload_photo).isVisible = tempCustAddTInfo.cust_img.isNotEmpty()
        menu.findItem(R.id.action_dtl_send_cust).isVisible = isNewCust
        menu.findItem(R.id.action_dtl_delete_cust).isVisible = isNewCust
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.action_dtl_location -> getLastLocation()
            R.id.action_dtl_upload_photo -> {
                val pg = MyUtils.showLoading(this, "Uploading....")
                lifecycleScope.launch { uploadImageInBackground(this@CustomerDtlActivity, pg) }
            }
            R.id.action_dtl_coin -> {
                val pg = MyUtils.showLoading(this, "Loading....")
                // CoinHistoryLoader builds a block, and the block runs with this coroutine's scope
                // as its receiver.
                lifecycleScope.launch { CoinHistoryLoader(pg, this@CustomerDtlActivity, Ref.ObjectRef())(this) }
            }
            R.id.action_dtl_checkin -> {
                // The history screen opens only when the server holds a check-in of this customer.
                val pg = MyUtils.showLoading(this, "Loading....")
                lifecycleScope.launch {
                    withContext(Dispatchers.IO) { FetchCheckinsAction(this@CustomerDtlActivity, pg)(this) }
                    // The fetch runs on IO. This check runs back on the main thread after the
                    // fetch returns.
                    if (locationList.isEmpty()) {
                        MyUtils.showToast(this@CustomerDtlActivity, "No check-in found")
                    } else {
                        val intent = Intent(this@CustomerDtlActivity, CustomerNavigationActivity::class.java)
                        intent.putExtra("customer", cust)
                        startActivity(intent)
                        overridePendingTransition(R.anim.anim_slide_in_left, R.anim.anim_slide_in_right)
                    }
                }
            }
            R.id.action_dtl_send_cust -> {
                val pg = MyUtils.showLoading(this, "Sending....")
                lifecycleScope.launch {
                    // Sending runs on IO, and the dialog closes when postNewCustDataTask returns.
                    withContext(Dispatchers.IO) { postNewCustDataTask(this@CustomerDtlActivity) }
                    pg.dismiss()
                }
            }
            R.id.action_dtl_delete_cust -> {
                AlertDialog.Builder(this)
                    .setTitle("Delete Customer")
                    .setMessage("Do you want to delete this new customer?")
                    .setNegativeButton("Cancel") { dialog, _ -> dialog.cancel() }
                    .setPositiveButton(getString(R.string.txt_ok)) { _, _ ->
                        lifecycleScope.launch {
                            // finish waits for the deletion to complete on IO.
                            withContext(Dispatchers.IO) { DeleteNewCustAction(this@CustomerDtlActivity)(this) }
                            // The list reloads on a cancelled result (request 10034).
                            finish()
                        }
                    }
                    .show()
            }
        }
        // Items not matched above go to the default handling through super.
        return super.onOptionsItemSelected(item)
    }

    override fun onDestroy() {
        // Removing the callback stops a pending single update, so it can't fire after the screen
        // is gone.
        fusedLocationClient?.removeLocationUpdates(mLocationCallback)
        super.onDestroy()
    }

    override fun onBackPressed() {
        // super finishes the activity first, so the exit animation is set right after that finish.
        super.onBackPressed()
        overridePendingTransition(R.anim.slide_enter, R.anim.slide_exit)
    }

    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

    /** One page: the profile photo, or the placeholder when there is none. */
    class ProfileImageAdapter(fm: FragmentManager, private val imgPath: String) :
        FragmentStatePagerAdapter(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
        /**
         * Every page gets the same image name, and position only tells the fragment which page it
         * is.
         */
        override fun getItem(position: Int): Fragment = ProfileImgFragment.newInstance(position, imgPath)
        override fun getCount(): Int = 1
    }
}
