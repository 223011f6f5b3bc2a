/*
 * Lists the customers a user can pick to start a sales transaction, a check-in or a stock take,
 * with tabs, agent and active-status filters, sorting, text search and QR scanning. onCreate reads
 * the mode flags from saved state or the launching intent and loads the user, company and setting
 * rows from DatabaseManager. It then builds the tabs, and loadDefaultData queries the list on an
 * IO thread and hands it to CustAdapter on the main thread. proceedToOrderItem and the two limit
 * checks may show the check-in picker, insert a Trans (plus a Payment for type 4) and park it in
 * TransManager before opening the group picker or the cart. While the activity is started,
 * location updates fill the shared checkIn coordinates and address, which each new Trans copies;
 * results from launched screens return through onActivityResult by request code.
 */
package com.galletix.thundersales.views.tab.order.customer

import android.Manifest
import android.annotation.SuppressLint
import android.app.AlertDialog
import android.app.ProgressDialog
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.location.Address
import android.location.Geocoder
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Looper
import android.provider.Settings
import android.util.Log
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.Filter
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SearchView
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.material.tabs.TabLayout
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.galletix.thundersales.R
import com.galletix.thundersales.database.DatabaseManager
import com.galletix.thundersales.models.CheckIn
import com.galletix.thundersales.models.CompanyInfo
import com.galletix.thundersales.models.Customer
import com.galletix.thundersales.models.NewCustomer
import com.galletix.thundersales.models.OutletStockTake
import com.galletix.thundersales.models.Payment
import com.galletix.thundersales.models.PaymentDtl
import com.galletix.thundersales.models.TempCustomerAddTInfo
import com.galletix.thundersales.models.Trans
import com.galletix.thundersales.models.UserHasCompany
import com.galletix.thundersales.models.UserHasSetting
import com.galletix.thundersales.models.UserInfo
import com.galletix.thundersales.utils.MyLocationManager
import com.galletix.thundersales.utils.MyUtils
import com.galletix.thundersales.utils.SettingManager
import com.galletix.thundersales.utils.TransManager
import com.galletix.thundersales.utils.extension.toNumberFormat
import com.galletix.thundersales.views.adapter.CustomerFilter
import com.galletix.thundersales.views.adapter.HomeRecentUseDataAdapter
import com.galletix.thundersales.views.modules.checkin.CheckInNewCustActivity
import com.galletix.thundersales.views.modules.scan.QRScannerActivity
import com.galletix.thundersales.views.tab.END_CUSTOMER_DETAIL_REQUEST
import com.galletix.thundersales.views.tab.END_FILTER_REQUEST
import com.galletix.thundersales.views.tab.END_NEW_CUSTOMER_CK_REQUEST
import com.galletix.thundersales.views.tab.END_NEW_CUSTOMER_REQUEST
import com.galletix.thundersales.views.tab.END_SCAN_REQUEST
import com.galletix.thundersales.views.tab.END_TRANS_GROUP_REQUEST
import com.galletix.thundersales.views.tab.END_TRANS_REQUEST
import com.galletix.thundersales.views.tab.order.addtocart.AddToCartActivity
import com.galletix.thundersales.views.tab.order.customer.newcustomer.NewCustomerActivity
import com.galletix.thundersales.views.tab.order.customer.transgroup.TransGroupActivity
import com.galletix.thundersales.views.tab.setting.configuration.ConfigurationActivity
import com.galletix.thundersales.views.tab.setting.configuration.showCustStatusKey
import java.io.File
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class CustomerActivity : AppCompatActivity() {

    /**
     * Restored from saved state or the intent extra. When true, setupTab hides the tab bar (so
     * tabSelected stays 0), getLastLocation skips tracking, and the options menu never shows the
     * add-customer variant unless isCheckIn is also set.
     */
    internal var isStockTake = false
    /**
     * When true, location tracking is skipped, a customer created from this screen is not sent
     * straight into an order, and each row hides its info icon.
     */
    internal var isFromModule = false
    /**
     * Set in initData when route_cust has rows for the current company; it adds a leading "Today"
     * tab, which shifts every later tab position by one.
     */
    internal var hasRouteCust = false
    /**
     * Position of the selected tab, read by loadCustomerList and the adapter. Its meaning depends
     * on hasRouteCust: with route customers 0 is Today, 1 All and 2 New; without them 0 is All and
     * 1 is New.
     */
    internal var tabSelected = 0
    internal var isFromHome = true
    /**
     * Selects the check-in options menu and makes the new-customer action open
     * CheckInNewCustActivity instead of NewCustomerActivity.
     */
    internal var isCheckIn = false

    /**
     * Shared check-in state: the location callback writes coordinates and address, the check-in
     * picker writes the type, and addNewTrans copies all four into every new Trans.
     */
    internal var checkIn = CheckIn()

    private var db: DatabaseManager? = null
    private var transMgr: TransManager? = null
    /**
     * Read from the "isOpenStatus" preference; when false and the van sales module is on,
     * proceedToOrderItem refuses transaction types 3 and 4.
     */
    private var isVanSalesOpen = true
    /**
     * Only matters while isFilterActive is true; choosing "All Customers" clears the filter but
     * leaves this value as it was.
     */
    private var isActive = true

    private lateinit var myPref: SharedPreferences

    private var showCustStatus = false
    /**
     * True when user setting 17 holds "T"; proceedToOrderItem then asks for the check-in type
     * before any transaction is created, and checkLocationService blocks when location is off.
     */
    private var isPromptCheckIn = false
    /**
     * The position in this array is what "appPrefCustomerSorting" stores and setFilterTitle reads
     * back. The sort dialog writes only 0 to 3, because index 4 is the Cancel choice.
     */
    private val custSortingList =
        arrayOf(
            "Customer Name (A to Z)",
            "Customer Name (Z to A)",
            "Customer Code (A to Z)",
            "Customer Code (Z to A)",
            "Cancel"
        )
    /**
     * Indexes 0 and 1 become checkIn.type in showCheckInAlert; index 2 only dismisses the dialog.
     */
    private val custCheckInTypeList = arrayOf("Check In", "Call In", "Cancel")

    /**
     * Replaced on an IO thread by loadCustomerList and read on the main thread only after that
     * withContext block has returned.
     */
    private var customerList = ArrayList<Customer>()
    private var compInfoList = ArrayList<CompanyInfo>()
    private var userHasSettingList = ArrayList<UserHasSetting>()

    private var tempCustAddInfoList = ArrayList<TempCustomerAddTInfo>()

    private lateinit var setM: SettingManager

    private lateinit var custAdapter: CustAdapter
    private lateinit var custSearchView: SearchView
    private lateinit var filterTxtView: TextView
    private lateinit var custTabLayout: TabLayout


    /**
     * Defaults to 1; other code compares it with 3, 4 and 5 to pick the van-sales block and the
     * five-cent rounding setting, and creates a Payment for 4.
     */
    private var transTypeID = 1
    /**
     * Filled in proceedToOrderItem from the first user-company row just before addNewTrans, which
     * writes it into created_by, updated_by and ref_id.
     */
    private var userID = ""
    private var userHasCompList = ArrayList<UserHasCompany>()
    private var userInfoList = ArrayList<UserInfo>()
    private var isFilterActive = false
    /**
     * Holds only the most recent load; onDestroy cancels it, but loads started from
     * onActivityResult are not tracked here.
     */
    private var loadJob: Job? = null
    private var loadDialog: ProgressDialog? = null


    private var mFusedLocationClient: FusedLocationProviderClient? = null
    /**
     * Request codes for runtime permission prompts, matched in onRequestPermissionsResult.
     */
    companion object{
        /*Permission*/
        private const val GET_LOCATION_PERMISSION =  42
        private const val TAKE_PHOTO_PERMISSION =  10000
    }

    /**
     * Receives each fix requested in requestNewLocationData. The coordinates are stored at once,
     * and the street address follows later from a background geocoding thread.
     */
    private val mLocationCallback = object : LocationCallback() {
        override fun onLocationResult(locationResult: LocationResult) {
            val mLastLocation = locationResult.lastLocation!!
            val geocoder = Geocoder(this@CustomerActivity, Locale.getDefault())
            var addresses: List<Address>? = null
            var address = ""
            /*Check in*/
            checkIn.coordinate_x = mLastLocation.latitude
            checkIn.coordinate_y = mLastLocation.longitude
            // Resolve the address off the main thread
            Thread(Runnable {
                try {
                    // Asks for at most one match; only its first address line is used.
                    addresses = geocoder.getFromLocation(mLastLocation.latitude, mLastLocation.longitude, 1)
                    val result = addresses
                    if (!result.isNullOrEmpty()) {
                        address = result[0].getAddressLine(0)
                    }
                } catch (e: Exception) {
                    Log.e("CustomerActivity", "Failed to get address", e)
                }
                val resolved = address
                if (resolved.isNotEmpty()) {
                    runOnUiThread {
                        // A newer fix may have replaced the coordinates while this lookup ran; the
                        // address is written only if the coordinates it was resolved for are still
                        // current, so an older address never overwrites a newer one.
                        if (checkIn.coordinate_x == mLastLocation.latitude && checkIn.coordinate_y == mLastLocation.longitude) {
                            checkIn.checkin_address = resolved
                        }
                    }
                }
            }).start()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_customer)
        title = "Customer List"

        // The order matters: initData needs db and myPref from initObject; setupTab in initView
        // needs isStockTake and hasRouteCust from initData; loadDefaultData needs custAdapter; and
        // setFilterTitle needs filterTxtView.
        initObject()
        initData(savedInstanceState)
        initView()
        loadDefaultData()
        setFilterTitle()
    }



    /**
     * Opens the shared preferences and the database, transaction and setting singletons used by
     * the rest of the activity, then creates the fused location client.
     */
    private fun initObject() {
        myPref = getSharedPreferences("MyPref", Context.MODE_PRIVATE)
        db = DatabaseManager.getInstance(this)
        transMgr = TransManager.getInstance(this)

        setM = SettingManager.getInstance(this)
        setM.getUserSettingList()


        // If creating the client throws, mFusedLocationClient stays null and the later ?. calls do
        // nothing until requestNewLocationData creates a new client.
        try {
            /*Location live*/
            mFusedLocationClient = LocationServices.getFusedLocationProviderClient(this)
        } catch (e: Exception) {
            Log.e("CustomerActivity", "Failed to get location", e)
        }
    }

    /**
     * Binds the views and wires the RecyclerView to a new CustAdapter; the adapter starts empty
     * until loadDefaultData delivers a list.
     */
    private fun initView() {
        /*TextView*/
        filterTxtView = findViewById(R.id.filterTxtView)
        /*TabLayout Customer*/
        custTabLayout = findViewById(R.id.custTabLayout)
        /*RecyclerView*/
        val custRView = findViewById<RecyclerView>(R.id.cust_rview)
        val mLayoutManager = LinearLayoutManager(this)
        custRView.layoutManager = mLayoutManager
        custRView.itemAnimator = DefaultItemAnimator()
        custAdapter = CustAdapter()
        custRView.adapter = custAdapter
        // initData has already run, so this passes the user rows loaded for the first user-company
        // pivot.
        custAdapter.userInfoList = userInfoList

        setupTab()
    }

    /**
     * Saved state, when present, takes priority over the intent; the intent defaults are
     * isFromHome true, transTypeID 1 and false for the other flags.
     */
    private fun initData(savedInstanceState: Bundle?) {
        if (savedInstanceState != null) {
            isFromHome = savedInstanceState.getBoolean("isFromHome")
            isFromModule = savedInstanceState.getBoolean("isFromModule")
            transTypeID = savedInstanceState.getInt("transTypeID")
            isCheckIn = savedInstanceState.getBoolean("isCheckIn")
            isStockTake = savedInstanceState.getBoolean("isStockTake")
        } else {
            val myBundle = this.intent
            isFromHome = myBundle.getBooleanExtra("isFromHome", true)
            isFromModule = myBundle.getBooleanExtra("isFromModule",false)
            transTypeID = myBundle.getIntExtra("transTypeID", 1)
            isCheckIn = myBundle.getBooleanExtra("isCheckIn", false)
            isStockTake = myBundle.getBooleanExtra("isStockTake", false)
        }

        // Every DatabaseManager call here runs on the main thread during onCreate.
        userHasCompList = db!!.getAllUserHasCompany()
        compInfoList = db!!.getCompanyInfo()

        // Only the first user-company row is used; if there are none, userInfoList stays empty,
        // and later agent and location lookups in addNewTrans then change nothing.
        for (uc in userHasCompList) {
            userInfoList = db!!.getAllUserInfo(
                "WHERE pivot_id = " + uc.id
            )
            break
        }

        userHasSettingList = db!!.getUserHasSetting()

        // The default type is used when no check-in prompt is shown; showCheckInAlert overwrites
        // it with the chosen option.
        checkIn.type = "Check In"
        // The first row with setting 17 and value "T" turns the prompt on; any other value leaves
        // it false.
        for (setting in userHasSettingList) {
            if (setting.setting_id == 17 && setting.value == "T") {
                isPromptCheckIn = true
                break
            }
        }

        if (db!!.getTableCountInt("route_cust", "WHERE company_id = ${db!!.compID}") > 0) {
            hasRouteCust = true
        }

        // These filter flags persist across launches because the customer filter menu writes them
        // back to the same preferences.
        showCustStatus = myPref.getBoolean(showCustStatusKey, false)
        isFilterActive = myPref.getBoolean("isFilterActive", false)
        isActive = myPref.getBoolean("isActive", true)
        isVanSalesOpen = myPref.getBoolean("isOpenStatus", true)
    }

    override fun onStart() {
        super.onStart()
        // Location tracking restarts on every start and stops in onPause, so it runs only while
        // the screen is visible.
        getLastLocation()
    }

    // Stop location updates while the activity is paused.
    override fun onPause() {
        super.onPause()
        // The same callback object given to requestLocationUpdates is passed here, which is what
        // identifies the request to cancel.
        mFusedLocationClient?.removeLocationUpdates(mLocationCallback)
    }

    override fun onDestroy() {
        // Cancelling the job stops the IO load from calling back into destroyed views, and
        // dismissing the dialog avoids leaving its window attached.
        loadJob?.cancel()
        loadDialog?.dismiss()
        super.onDestroy()
    }

    /**
     * In stock-take mode the tab bar is hidden and no listener is added, so tabSelected stays 0
     * and the Today or All list is shown. Otherwise it builds two or three tabs depending on
     * hasRouteCust.
     */
    private fun setupTab() {
        if(isStockTake){
            custTabLayout.visibility = View.GONE
        }else{
            // Clears existing tabs so a second call cannot stack duplicate tabs.
            custTabLayout.removeAllTabs()

            if (hasRouteCust) {
                val tab1 = custTabLayout.newTab().setText("Today")
                custTabLayout.addTab(tab1)
            }

            val tab2 = custTabLayout.newTab().setText("All")
            custTabLayout.addTab(tab2)


            val tab3 = custTabLayout.newTab().setText("New")
            custTabLayout.addTab(tab3)

            /*Tab Listener*/
            custTabLayout.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
                override fun onTabSelected(tab: TabLayout.Tab) {
                    onClickTab(tab.position)
                }

                override fun onTabUnselected(tab: TabLayout.Tab) {

                }

                override fun onTabReselected(tab: TabLayout.Tab) {

                }
            })
        }
    }

    /**
     * Stores the position before reloading because loadCustomerList and the adapter read
     * tabSelected.
     */
    private fun onClickTab(position: Int) {
        tabSelected = position
        loadDefaultData()
    }

    /**
     * Runs after onStart and re-reads the same keys initData already took from the bundle, so the
     * values match.
     */
    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        isFromHome = savedInstanceState.getBoolean("isFromHome")
        isFromModule = savedInstanceState.getBoolean("isFromModule")
        transTypeID = savedInstanceState.getInt("transTypeID")
        isCheckIn = savedInstanceState.getBoolean("isCheckIn")
        isStockTake = savedInstanceState.getBoolean("isStockTake")
    }

    /**
     * The keys must match those read in initData and onRestoreInstanceState.
     */
    override fun onSaveInstanceState(savedInstanceState: Bundle) {
        savedInstanceState.putBoolean("isFromHome", isFromHome)
        savedInstanceState.putBoolean("isFromModule", isFromModule)
        savedInstanceState.putInt("transTypeID", transTypeID)
        savedInstanceState.putBoolean("isCheckIn", isCheckIn)
        savedInstanceState.putBoolean("isStockTake", isStockTake)
        super.onSaveInstanceState(savedInstanceState)
    }

    /**
     * Any touch while a view has focus hides the soft keyboard before the event is delivered.
     */
    override fun dispatchTouchEvent(ev: MotionEvent?): Boolean {
        if (currentFocus != null) {
            val inputMethodManager = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            inputMethodManager.hideSoftInputFromWindow(currentFocus!!.windowToken, 0)
        }

        return super.dispatchTouchEvent(ev)
    }

    /**
     * Shows a loading dialog, loads the list off the main thread, then refreshes the adapter and
     * the title. Each call replaces loadJob and loadDialog, so only the latest job is cancelled in
     * onDestroy.
     */
    private fun loadDefaultData() {
        val dialog = MyUtils.showLoading(this, "Loading....")
        loadDialog = dialog
        loadJob = GlobalScope.launch(Dispatchers.Main) {
            // The short pause lets the loading dialog appear before the database work starts.
            delay(200)

            withContext(Dispatchers.IO) {
                loadCustomerList()
            }

            reloadData()
            updateTitle()
            dialog.dismiss()
        }
    }

    /**
     * Builds an optional agent filter from the "agentFilter" preference and picks a query by tab.
     * Example: a stored JSON array of agents "A" and "B" yields the clause "AND agent IN (?,?)"
     * with the arguments [A, B].
     */
    internal fun loadCustomerList() {
        val modeStr = myPref.getString("agentFilter", "")

        val listType = object : TypeToken<Array<String>>() {}.type
        // An empty or missing preference parses to null, which leaves the clause empty and the
        // arguments null, so no agent filter is applied.
        val mArr: Array<String>? = Gson().fromJson(modeStr, listType)

        var strPlaceholders = ""
        val listString = ArrayList<String>()

        if(mArr != null){
            // One placeholder per agent, with commas between them but not after the last one.
            for ((i, s) in mArr.withIndex()) {
                strPlaceholders += "?"
                listString.add(s)

                if (i + 1 < mArr.size) {
                    strPlaceholders += ","
                }
            }
            strPlaceholders = if (modeStr!!.isNotEmpty()) {
                "AND agent IN ($strPlaceholders)"
            } else " "
        }


        // With route customers: tab 0 queries route customers, tab 1 all customers, and tab 2
        // falls to the last branch. Without them: tab 0 is all customers and tab 1 the
        // new-customer list, so the same screens line up with the tabs built in setupTab.
        if (tabSelected == 0) {
            customerList = if (hasRouteCust) {
                db!!.getRouteCust(
                    strPlaceholders,
                    if (listString.isNotEmpty()) listString.toTypedArray() else null,
                    isFilterActive,
                    isActive
                )
            } else {
                db!!.getCustListWithSorting(
                    this,
                    strPlaceholders,
                    if (listString.isNotEmpty()) listString.toTypedArray() else null,
                    isFilterActive,
                    isActive
                )
            }
        } else if (tabSelected == 1) {
            if (hasRouteCust) {
                customerList = db!!.getCustListWithSorting(
                    this,
                    strPlaceholders,
                    if (listString.isNotEmpty()) listString.toTypedArray() else null,
                    isFilterActive,
                    isActive
                )
            } else {
                // Locally created customers come back as another model; each one is converted with
                // createTempCust so the adapter can show a single Customer type.
                val list = db!!.getNewCustListWithSorting(this)
                val newList = ArrayList<Customer>()
                for (newCust in list) {
                    val cust = Customer()
                    cust.createTempCust(newCust)
                    newList.add(cust)
                }
                customerList = newList
            }
        } else {
            val list = db!!.getNewCustListWithSorting(this)
            val newList = ArrayList<Customer>()
            for (newCust in list) {
                val cust = Customer()
                cust.createTempCust(newCust)
                newList.add(cust)
            }
            customerList = newList
        }
    }

    /**
     * Dropping the filter forces the next search to build a new CustomerFilter over the list just
     * loaded, instead of one holding the previous list.
     */
    private fun reloadData() {
        custAdapter.filter = null
        custAdapter.setCustomerList(customerList)
    }

    private fun updateTitle() {
        // Shows the count of the loaded list, not of the rows left after a text search.
        title = "Customer List (" + customerList.size + ")"
    }

    /**
     * Builds the line under the toolbar from the stored sort index and agent filter. For example,
     * sort index 2 with one agent "A" gives "Sort By Customer Code (A to Z), Filter By A".
     */
    private fun setFilterTitle() {
        val custSorting = myPref.getInt("appPrefCustomerSorting", 0)
        var sorting = ""
        var filter = ""

        val modeStr = myPref.getString("agentFilter", "")
        val type = object : TypeToken<Array<String>>() {}.type
        val mArr: Array<String>? = Gson().fromJson(modeStr, type)
        if (mArr != null) {
            // More than one agent gives a generic label, exactly one names that agent, and an
            // empty array leaves the filter part blank.
            val filterTxt = when {
                mArr.size > 1 -> {
                    "Filter By Agents"
                }
                mArr.size == 1 -> {
                    var agent = ""
                    for (s in mArr) {
                        agent = s
                    }
                    "Filter By $agent"
                }
                else -> {
                    ""
                }
            }
            filter = filterTxt
        } else {
            filter = "No filter"
        }

        // Looks up the name for the stored index; an index outside 0 to 4 leaves sorting empty.
        for (i in custSortingList.indices) {
            val sort = custSortingList[i]
            if (custSorting == i) {
                sorting = sort
            }
        }

        // With no matching sort name the label is left unchanged.
        if (sorting.isNotEmpty()) {
            val sortTxt = "Sort By $sorting, $filter"
            filterTxtView.text = sortTxt
        }
    }

    /**
     * Loads every temp customer add-info row from the database into tempCustAddInfoList.
     */
    internal fun getCustImage() {
        tempCustAddInfoList = db!!.getAllTempCustAddTInfo()
    }

    /**
     * Applies user setting 43 when the row is first found: "1" shows a confirm dialog and returns
     * false, "2" blocks with a message, and any other value or a missing setting returns true.
     * After a false return, proceeding happens only through the dialog's OK button.
     */
    internal fun creditLimitControl(cust: Customer): Boolean {
        for (setting in userHasSettingList) {
            if (setting.setting_id == 43) {
                return if (setting.value == "1") {
                    val builder = AlertDialog.Builder(this)
                    builder.setTitle("Exceed Credit Limit Reminder")
                    builder.setMessage("System detected the credit limit is exceed. Do you still want to proceed?")
                        .setCancelable(false)
                        .setPositiveButton(
                            getString(R.string.txt_ok)
                        ) { dialog, which -> confirmCreditLimit(cust) }
                        .setNegativeButton(
                            "Cancel"
                        ) { dialog, which -> dialog.cancel() }
                    val alert = builder.create()
                    alert.show()
                    false
                } else if (setting.value == "2") {
                    MyUtils.showDialog(
                        this,
                        "Exceed Credit Limit",
                        "System does not allow to proceed due to the credit limit is exceed!"
                    )
                    false
                } else {
                    true
                }
            }
        }
        return true
    }

    /**
     * Same flow as creditLimitControl but driven by setting 44. Its OK button goes straight to
     * proceedToOrderItem without re-running the credit check.
     */
    internal fun overdueLimitControl(cust: Customer): Boolean {
        for (setting in userHasSettingList) {
            if (setting.setting_id == 44) {
                return if (setting.value == "1") {
                    val builder = AlertDialog.Builder(this)
                    builder.setTitle("Exceed Overdue Limit Reminder")
                    builder.setMessage("System detected the overdue limit is exceed. Do you still want to proceed?")
                        .setCancelable(false)
                        .setPositiveButton(
                            getString(R.string.txt_ok)
                        ) { dialog, which -> confirmOverdueLimit(cust) }
                        .setNegativeButton(
                            "Cancel"
                        ) { dialog, which -> dialog.cancel() }
                    val alert = builder.create()
                    alert.show()
                    false
                } else if (setting.value == "2") {
                    MyUtils.showDialog(
                        this,
                        "Exceed Overdue Limit",
                        "System does not allow to proceed due to the overdue limit is exceed!"
                    )
                    false
                } else {
                    true
                }
            }
        }
        return true
    }


    /**
     * Resumes as an existing customer with isSkip false, so the check-in prompt can still appear.
     */
    private fun confirmCreditLimit(cust: Customer) {
        proceedToOrderItem(cust, isNewCust = false, isSkip = false)
    }

    private fun confirmOverdueLimit(cust: Customer) {
        proceedToOrderItem(cust, isNewCust = false, isSkip = false)
    }

    /**
     * True only when setting 47 is "T"; onCreateOptionsMenu then shows the menu that includes the
     * new-customer action.
     */
    private fun isShowAddNewCustomer(): Boolean {
        for (setting in userHasSettingList) {
            if (setting.setting_id == 47 && (setting.value == "T")) {
                return true
            }
        }

        return false
    }


    /**
     * Returns early when location permission or service is missing; the grant path in
     * onRequestPermissionsResult restarts tracking but does not reopen this dialog, so the user
     * must pick the customer again.
     */
    private fun showCheckInAlert(cust: Customer, isNewCust: Boolean, isSkip: Boolean) {
        if (!checkLocationPermission()) return

        if (!checkLocationService()) return

        val builder: AlertDialog.Builder = AlertDialog.Builder(this)
        builder.setTitle("Choose an option")
            .setCancelable(false)
            .setItems(custCheckInTypeList) { dialog, which ->
                when (which) {
                    // Calls back with isSkip true, so proceedToOrderItem does not show this dialog
                    // a second time.
                    0, 1 -> {
                        checkIn.type = custCheckInTypeList[which]
                        proceedToOrderItem(cust, isNewCust, isSkip)
                    }
                    else -> {
                        dialog.cancel()
                    }
                }
            }

        builder.create().show()
    }

    /**
     * True only when setting 50 is "T"; proceedToOrderItem then opens the transaction group picker
     * before the cart.
     */
    private fun isShowTransGroup(): Boolean {
        for (setting in userHasSettingList) {
            if (setting.setting_id == 50 && (setting.value == "T")) {
                return true
            }
        }

        return false
    }

    /**
     * Fills a new Trans from the customer, the current check-in and user settings, inserts it and
     * returns it. For trans type 4 it also creates a matching Payment. Amounts start at zero and
     * the transaction number is empty.
     */
    private fun addNewTrans(cust: Customer, isNewCust: Boolean): Trans {
        val todayDate = MyUtils.getTodayDate()
        val today = MyUtils.getTodayWithFormat("yyyy-MM-dd")
        val singleCompany = db!!.getSingleCompany()
        val trans = Trans()
        trans.company_name = singleCompany.company_name
        trans.company_id = cust.company_id
        trans.cust_code = cust.cust_code
        trans.cust_name = cust.cust_name
        trans.cust_name2 = cust.cust_name2
        trans.cust_tax_code = ""
        trans.cust_tax_rate = "0"
        trans.cust_price_tag = cust.price_tag
        trans.currency_code = cust.currency_code
        trans.currency_rate = "1.0"
        trans.area = cust.area
        trans.country = "MY"
        trans.agent = cust.agent
        trans.term = cust.credit_terms
        trans.bef_tax_amt = 0.0
        trans.tax_amt = 0.0
        trans.total_amt = 0.0
        trans.one_cent_adj = 0.0
        trans.five_cent_adj = 0.0
        trans.is_one_cent = 0
        trans.is_five_cent = 0
        trans.trans_no = ""
        trans.trans_type = transTypeID
        trans.trans_status_id = 1
        trans.trans_item_count = 0
        trans.is_cancelled = 0
        trans.is_tax_inclusive = 0
        trans.is_confirm = 0
        trans.created_at = todayDate
        trans.created_by = userID
        trans.updated_at = todayDate
        trans.updated_by = userID
        trans.sent_at = ""
        trans.app_version = "3.2.7"
        trans.print_count = 0
        trans.project = ""
        trans.latitude = ""
        trans.longitude = ""
        trans.credit_limit_ctrl = 0
        trans.overdue_ctrl = 0
        trans.remark1 = ""
        trans.remark2 = ""
        trans.remark3 = ""
        trans.remark4 = ""
        trans.remark5 = ""
        trans.location = ""
        trans.coordinate_x = checkIn.coordinate_x
        trans.coordinate_y = checkIn.coordinate_y
        trans.checkin_address = checkIn.checkin_address
        trans.type = checkIn.type
        trans.user_type = 1
        trans.delivery_date = today

        // The parts are joined as text, so user "12", type 4 and the timestamp give "124" followed
        // by the timestamp digits.
        val timestamp = MyUtils.getTimeStamp()
        trans.ref_id = userID + transTypeID + timestamp

        // For a locally created customer, the billing row 'B' fills both billing and delivery
        // fields; the first delivery row 'D', if any, then overwrites the delivery part.
        if (isNewCust) {
            val whereClause =
                "WHERE company_id = " + cust.company_id + " AND cust_id = " + cust.cust_id + " AND branch_type = 'B'"
            val custInfoDetails =
                db!!.getNewCustomerInfo(whereClause, "ORDER BY Seq ASC")
            val whereClause2 =
                "WHERE company_id = " + cust.company_id + " AND cust_id = " + cust.cust_id + " AND branch_type = 'D'"
            val deliveryInfoDetails =
                db!!.getNewCustomerInfo(whereClause2, "ORDER BY Seq ASC")
            // Only the first row in Seq order is used; the loop stops after one pass.
            for (info in custInfoDetails) {
                trans.address1 = info.address1
                trans.address2 = info.address2
                trans.address3 = info.address3
                trans.address4 = info.address4
                trans.phone = info.phone1
                trans.fax = info.fax1
                trans.email = info.email
                trans.attention = info.attention
                trans.branch_type = info.branch_type
                trans.branch_name = info.branch_name
                trans.d_address1 = info.address1
                trans.d_address2 = info.address2
                trans.d_address3 = info.address3
                trans.d_address4 = info.address4
                trans.d_phone = info.phone1
                trans.d_fax = info.fax1
                trans.d_email = info.email
                trans.d_attention = info.attention
                break
            }
            for (info in deliveryInfoDetails) {
                trans.d_address1 = info.address1
                trans.d_address2 = info.address2
                trans.d_address3 = info.address3
                trans.d_address4 = info.address4
                trans.d_phone = info.phone1
                trans.d_fax = info.fax1
                trans.d_email = info.email
                trans.d_attention = info.attention
                break
            }
        } else {
            // Existing customers also take a tax setup from the company info before the address
            // lookup.
            trans.getCustTax(compInfoList, cust)

            // Double any quote so the code stays inside the string literal
            val safeCustCode = cust.cust_code.toString().replace("\"", "\"\"")
            val whereClause =
                "WHERE company_id = " + cust.company_id + " AND cust_code = \"" + safeCustCode + "\" AND branch_type = 'B'"
            val custInfoDetails =
                db!!.getCustomerInfo(whereClause, "ORDER BY Seq ASC")

            // Only the first company info row decides. With bill_addr_type 2 the delivery fields
            // stay empty; otherwise they copy the billing address.
            var copyAddr = 1
            for (co in compInfoList) {
                if (co.bill_addr_type == 2) {
                    copyAddr = 0
                }
                break
            }
            for (info in custInfoDetails) {
                trans.address1 = info.address1
                trans.address2 = info.address2
                trans.address3 = info.address3
                trans.address4 = info.address4
                trans.phone = info.phone1
                trans.fax = info.fax1
                trans.email = info.email
                trans.attention = info.attention
                trans.branch_type = info.branch_type
                trans.branch_name = info.branch_name
                trans.branch_code = info.branch_code
                if (copyAddr != 0) {
                    trans.d_address1 = info.address1
                    trans.d_address2 = info.address2
                    trans.d_address3 = info.address3
                    trans.d_address4 = info.address4
                    trans.d_phone = info.phone1
                    trans.d_fax = info.fax1
                    trans.d_email = info.email
                    trans.d_attention = info.attention
                    trans.d_branch_name = info.branch_name
                    trans.d_branch_code = info.branch_code
                }
                break
            }
        }


        // If the customer has an agent, it is replaced by the user's code only when setting 12 is
        // "own"; if the customer has none, the user's code is used anyway. When several users have
        // a code, the last one wins.
        if (trans.agent.isNotEmpty()) {
            val ownAgent = userHasSettingList.firstOrNull { it.setting_id == 12 && it.value == "own" }
            if (ownAgent != null) {
                for (info in userInfoList) {
                    if (info.code.isNotEmpty()) {
                        trans.agent = info.code
                    }
                }
            }
        } else {
            for (info in userInfoList) {
                if (info.code.isNotEmpty()) {
                    trans.agent = info.code
                }
            }
        }



        // The last user row with a real location wins; the literal text "null" counts as no
        // location.
        for (user in userInfoList) {
            if (user.location.isNotEmpty() && user.location != "null") {
                trans.location = user.location
            }
        }


        // The loop stops at the first setting matching the transaction type. For example, type 3
        // with setting 19 set to "T" sets is_five_cent to 1, while types without a listed setting
        // keep 0.
        for (setting in userHasSettingList) {
            if (trans.trans_type == 3 && setting.setting_id == 19) {
                if (setting.value == "T") {
                    trans.is_five_cent = 1
                }
                break
            } else if (trans.trans_type == 4 && setting.setting_id == 20) {
                if (setting.value == "T") {
                    trans.is_five_cent = 1
                }
                break
            } else if (trans.trans_type == 5 && setting.setting_id == 39) {
                if (setting.value == "T") {
                    trans.is_five_cent = 1
                }
                break
            }
        }

        // The database id is kept only for a positive insert result; otherwise id keeps its
        // default and the failure is only logged.
        val lastId = db!!.insertIntoTrans(trans)
        if (lastId > 0) {
            trans.id = lastId
        } else {
            Log.d("CustomerActivity", "failed to insert record")
        }

        // The payment records point back to trans.id, so they must be created after the insert
        // above.
        if (trans.trans_type == 4) {
            addNewPayment(trans)
        }

        return trans
    }

    /**
     * Uses the last user-company row's id, unlike the first-row choice elsewhere, and reports
     * whether any transaction-number rows exist for the current type.
     */
    internal fun checkTransNoExistOrNot(): Boolean {
        var compID = 0
        for (uc in db!!.getAllUserHasCompany()) {
            compID = uc.id
        }
        val whereClause =
            "WHERE trans_type_id = " + transTypeID + " AND pivot_id = " + compID + " "
        val tNoList = db!!.getTransNumber(whereClause)
        return tNoList.size != 0
    }

    /**
     * Central step once a customer is chosen: it checks van-sales status, may detour through the
     * check-in picker, creates the transaction when allowed, stores it in TransManager, and opens
     * either the group picker, the cart or a refusal dialog.
     */
    internal fun proceedToOrderItem(cust: Customer, isNewCust: Boolean, isSkip: Boolean) {
        var cSale = true
        // Example: with the van sales module on and status closed, type 3 or 4 sets cSale false,
        // while type 1 still proceeds.
        if (setM.userSetting.isVanSalesModule && !isVanSalesOpen) {
            cSale = !(transTypeID == 3 || transTypeID == 4)
        }

        // The prompt comes before the van-sales refusal, so a closed status is reported only after
        // the check-in type is chosen.
        if (!isSkip && isPromptCheckIn) {
            showCheckInAlert(cust, isNewCust, true)
            return
        }

        var trans = Trans()
        // userID must be set before addNewTrans, which stamps it into the record; with no
        // user-company rows it keeps its previous value.
        if (cSale) {
            /*Create new transaction*/
            for (uc in userHasCompList) {
                userID = uc.user_id.toString()
                break
            }

            // add new trans
            trans = addNewTrans(cust, isNewCust)
        }

        // Clears the manager before storing the new transaction; when cSale is false an empty
        // Trans is stored.
        transMgr!!.destroy()
        transMgr!!.mTrans = trans



        // With setting 50 on and cSale true, the group picker opens first. Its result
        // (10035) then opens the cart with the transaction held by transMgr.
        if (cSale && isShowTransGroup()) {
            val intent = Intent(this, TransGroupActivity::class.java)
            intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
            startActivityForResult(intent, END_TRANS_GROUP_REQUEST)
        } else {
            // A refused sale creates no record and only shows this dialog.
            if (!cSale) {
                val builder = AlertDialog.Builder(this)
                builder.setTitle("Create New Transaction Fail")
                builder.setMessage("Vansales status is closed")
                    .setCancelable(false)
                    .setNegativeButton(
                        "Cancel"
                    ) { dialog, which -> dialog.cancel() }
                builder.create().show()
            } else {
                // The cart receives the transaction both as an extra and through transMgr.
                val intent = Intent(this, AddToCartActivity::class.java)
                intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
                intent.putExtra("isFromHome", isFromHome)
                intent.putExtra("trans", trans)
                startActivityForResult(intent, END_TRANS_REQUEST)
                overridePendingTransition(R.anim.anim_slide_in_left, R.anim.anim_slide_in_right)
            }
        }
    }

    /**
     * Creates a cash Payment tied to the new type-4 transaction and then its detail line; the zero
     * amounts follow the new transaction's totals.
     */
    private fun addNewPayment(trans: Trans) {
        val todayDate = MyUtils.getTodayDate()

        val pay = Payment()
        pay.id = 0L
        pay.company_name = trans.company_name
        pay.company_id = trans.company_id
        pay.cust_code = trans.cust_code
        pay.cust_name = trans.cust_name
        pay.area = trans.area
        pay.agent = trans.agent
        pay.trans_type = trans.trans_type
        pay.trans_no = trans.trans_no
        pay.trans_status_id = 1
        pay.currency_code = ""
        pay.currency_rate = "1.0"
        pay.remark2 = ""
        pay.project = ""
        pay.location = ""
        pay.total_amt = 0.0
        pay.unapplied_amt = 0.0
        pay.latitude = ""
        pay.longitude = ""
        pay.created_at = todayDate
        pay.created_by = trans.created_by
        pay.updated_at = todayDate
        pay.updated_by = trans.updated_by
        pay.sent_at = ""
        pay.is_cancelled = 0
        pay.is_deleted = 0
        pay.deleted_at = ""
        pay.app_version = "3.2.7"
        pay.print_count = 0
        pay.doc_trans_no = trans.trans_no
        pay.doc_trans_id = trans.id
        pay.payment_method = "CASH"
        pay.journal = "CASH"
        pay.cheque_number = ""
        pay.cheque_date = ""
        pay.description = ""
        pay.remark1 = ""

        val timestamp = MyUtils.getTimeStamp()
        // Built the same way as the transaction's ref_id, from userID, the type and a fresh
        // timestamp.
        pay.ref_id = userID + pay.trans_type + timestamp

        // The returned id is stored before the detail line is built, because addNewPaymentDtl
        // links to pay.id.
        pay.id = db!!.insertIntoPayment(pay)
        addNewPaymentDtl(pay, trans)
    }

    /**
     * Inserts one detail row that knocks off the whole transaction total, so outstanding is always
     * zero here.
     */
    private fun addNewPaymentDtl(pay: Payment, trans: Trans) {
        val payDtl = PaymentDtl()
        payDtl.trans_id = pay.id
        payDtl.ko_trans_id = trans.id
        payDtl.ko_trans_no = trans.trans_no
        payDtl.ko_created_at = pay.created_at
        payDtl.ko_trans_type = trans.trans_type
        payDtl.ko_total_amt = trans.total_amt
        payDtl.ko_pay_amt = trans.total_amt
        payDtl.ko_outstanding_amt = 0.0
        payDtl.doc_term = trans.term
        payDtl.doc_trans_date = trans.created_at

        payDtl.id = db!!.insertIntoPaymentDtl(payDtl)
    }

    /**
     * Inserts a check-in row for the customer, with the last non-empty user code as agent and the
     * stored memo from the customer add-info.
     */
    internal fun addNewCheckin(cust: Customer): CheckIn {
        var creator = ""
        for (info in userInfoList) {
            if (info.code.isNotEmpty()) {
                creator = info.code
            }
        }

        val custInfo = db!!.getCustAddTInfo(arrayOf(cust.cust_code))
        val todayDate = MyUtils.getTodayDate()
        val today = MyUtils.getTodayWithFormat("yyMMddHHmmss")

        val checkin = CheckIn()
        // The number is the agent code, a hyphen, and a 12-digit yyMMddHHmmss stamp, so two
        // check-ins by one agent in the same second share a number.
        checkin.trans_no = String.format("%s-%s", creator, today)
        checkin.trans_status_id = 1
        checkin.type = "Check In"
        checkin.checkin_date = todayDate
        checkin.agent = creator
        checkin.company_id = cust.company_id
        checkin.cust_code = cust.cust_code
        checkin.cust_name = cust.cust_name
        checkin.trans_type = transTypeID
        checkin.app_version = "3.2.7"

        checkin.memo = custInfo.memo

        // As in addNewTrans, the id is set only for a positive insert result.
        val lastId = db!!.insertIntoCheckin(checkin)
        if (lastId > 0) {
            checkin.id = lastId
        } else {
            Log.d("CustomerActivity", "failed to insert record")
        }

        return checkin
    }

    /**
     * The stock-take record is filled by newStockTake from the loaded user and setting lists, so
     * this must run after initData.
     */
    internal fun addNewStockTake(cust: Customer): OutletStockTake{
        val stockTake = OutletStockTake()

        stockTake.newStockTake(this, cust,
            userHasCompList,
            userInfoList,
            userHasSettingList)
        return stockTake
    }

    // get access to the camera
    private fun checkCameraPermission():Boolean{
        val result = true
        // Runtime permission checks exist only from API 23; older versions return true without
        // asking.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val camPermission = checkSelfPermission(Manifest.permission.CAMERA)
            if (camPermission == PackageManager.PERMISSION_DENIED) {
                val permissions = arrayOf(Manifest.permission.CAMERA)

                // show popup to request permission
                requestPermissions(permissions, TAKE_PHOTO_PERMISSION)
                // Returning false stops presentScanner; a granted result reopens the scanner from
                // onRequestPermissionsResult.
                return false
            }
        }
        return result
    }

    /**
     * Opens the scanner only when camera access is already granted; the scan result arrives under
     * END_SCAN_REQUEST.
     */
    private fun presentScanner(){
        if(checkCameraPermission()){
            val intent = Intent(this, QRScannerActivity::class.java)
            intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
            intent.putExtra("isMySejahtera", true)
            startActivityForResult(intent, END_SCAN_REQUEST)
        }

    }


    /**
     * Each launched screen's result is routed by request code; only the codes listed below have an
     * effect.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        when(requestCode) {
            END_SCAN_REQUEST -> {
                if (resultCode == RESULT_OK) {
                    data?.let {
                        val result = data.getStringExtra("result")
                        // Submitting the scanned text fires the search listener, so the list is
                        // filtered by the code just as if it were typed; a missing result clears
                        // the query.
                        custSearchView.setQuery(result ?: "", true)
                    }
                }
            }
            // The list is emptied and shown empty first, so stale rows disappear before the new
            // agent filter is loaded.
            END_FILTER_REQUEST -> {
                if (resultCode == RESULT_OK && data != null) {
                    customerList.clear()
                    reloadData()
                    setFilterTitle()
                    loadDefaultData()
                }
            }
            // Matches the configuration screen opened from the menu; only the status-badge
            // preference is re-read and the rows redrawn, without a new query.
            10048 -> {
                if (resultCode == RESULT_OK) {
                    showCustStatus = myPref.getBoolean(showCustStatusKey, false)
                    reloadData()
                }
            }
            // After a new customer is saved, the list reloads and, unless isFromModule, an order
            // starts for that customer at once.
            END_NEW_CUSTOMER_REQUEST -> {
                if (resultCode == RESULT_OK) {
                    data?.let {
                        val newCust = data.getSerializableExtra("newCustomer") as NewCustomer
                        val dialog = MyUtils.showLoading(this, "Loading....")
                        GlobalScope.launch(Dispatchers.Main) {
                            delay(200)

                            withContext(Dispatchers.IO) {
                                loadCustomerList()
                            }
                            reloadData()
                            updateTitle()

                            // The conversion matches loadCustomerList, so the new customer goes
                            // through the same local-customer path in addNewTrans.
                            if (!isFromModule) {
                                val cust = Customer()
                                cust.createTempCust(newCust)
                                proceedToOrderItem(cust, isNewCust = true, isSkip = false)
                            }

                            dialog.dismiss()
                        }
                    }
                }
            }
            // The list reloads only when the detail screen returns RESULT_CANCELED.
            END_CUSTOMER_DETAIL_REQUEST -> {
                if (resultCode == RESULT_CANCELED) {
                    val dialog = MyUtils.showLoading(this, "Loading....")
                    GlobalScope.launch(Dispatchers.Main) {
                        delay(200)

                        withContext(Dispatchers.IO) {
                            loadCustomerList()
                        }
                        reloadData()
                        updateTitle()
                        dialog.dismiss()
                    }
                }
            }
            // Finishes the path started in proceedToOrderItem: the chosen group, if any, is saved
            // on the stored transaction, then the cart opens with it.
            END_TRANS_GROUP_REQUEST -> {
                if (resultCode == RESULT_OK) {
                    data?.let {
                        var transGrp = data.getStringExtra("trans_group")
                        if (transGrp == null) {
                            transGrp = ""
                        }
                        // An empty or missing group skips the update but still opens the cart.
                        if (transGrp.isNotEmpty()) {
                            val trans = transMgr!!.mTrans!!
                            trans.trans_group = transGrp

                            val value = ContentValues()
                            value.put("trans_group", trans.trans_group)
                            db!!.updateTableRow(
                                "temp_trans",
                                value,
                                "id = ?",
                                transMgr!!.mTrans!!.id.toString()
                            )
                        }

                        val intent = Intent(this, AddToCartActivity::class.java)
                        intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
                        intent.putExtra("isFromHome", isFromHome)
                        intent.putExtra("trans", transMgr!!.mTrans)
                        startActivityForResult(intent, END_TRANS_REQUEST)
                        overridePendingTransition(
                            R.anim.anim_slide_in_left,
                            R.anim.anim_slide_in_right
                        )
                    }
                }
            }
        }
    }

    /**
     * Tracking is skipped in module and stock-take modes. Otherwise it requires permission and an
     * enabled service, and any later completion of the last-location task simply starts fresh
     * updates.
     */
    @SuppressLint("MissingPermission")
    private fun getLastLocation() {
        if(!isFromModule && !isStockTake){
            if (!checkLocationPermission()) return
            if (!checkLocationService()) return

            // The cached location from the task is not read; its completion only triggers
            // requestNewLocationData.
            mFusedLocationClient?.lastLocation?.addOnCompleteListener(this) { task ->
                requestNewLocationData()
            }
        }
    }

    @SuppressLint("MissingPermission")
    private fun requestNewLocationData() {
        // Initializing LocationRequest
        // object with appropriate methods
        val mLocationRequest = LocationRequest()
        mLocationRequest.priority = LocationRequest.PRIORITY_HIGH_ACCURACY
        // Asks for a fix about every 10 seconds, but accepts one as often as every 2 seconds.
        mLocationRequest.interval = 10000
        mLocationRequest.fastestInterval = 2000

        // setting LocationRequest
        // on FusedLocationClient
        mFusedLocationClient = LocationServices.getFusedLocationProviderClient(this)

        // Checked again because this is reached asynchronously and permission could have been
        // revoked meanwhile.
        if (!checkLocationPermission()) return

        // Fixes are delivered on the calling thread's looper, which is the main thread here, so
        // mLocationCallback runs on the UI thread.
        mFusedLocationClient?.requestLocationUpdates(
            mLocationRequest, mLocationCallback,
            Looper.myLooper()!!
        )
    }

    /**
     * Starts the system prompt when permission is missing and returns false; the answer comes back
     * in onRequestPermissionsResult under GET_LOCATION_PERMISSION.
     */
    private fun checkLocationPermission(): Boolean{
        if(!MyLocationManager.checkPermissions(this)){
            MyLocationManager.requestPermissions(this, GET_LOCATION_PERMISSION)
            return false
        }
        return true
    }

    private fun checkLocationService(): Boolean{
        if (!MyLocationManager.isLocationEnabled(this)) {
            // With location off, it blocks only when the check-in prompt is on; otherwise it
            // returns true and tracking is simply attempted.
            if (isPromptCheckIn) {
                val builder = AlertDialog.Builder(this)
                builder.setTitle("No location access")
                    .setMessage("Please turn on location access")
                    .setCancelable(false)
                    .setPositiveButton("Turn on location") { _, _ ->
                        if (!MyLocationManager.isLocationEnabled(this)) {
                            startActivity(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS))
                        }
                    }

                val alert = builder.create()
                alert.show()
                return false
            }
        }

        return true
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray,
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        when(requestCode){
            GET_LOCATION_PERMISSION -> {
                // A grant restarts tracking; a denial records a fixed text as the check-in address
                // so new transactions carry it.
                if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    getLastLocation()
                } else {
                    MyUtils.showToast(this,"Permission denied")
                    checkIn.checkin_address = "Location service denied"
                }
            }
            // Opens the same scanner as presentScanner once the camera grant arrives.
            TAKE_PHOTO_PERMISSION -> {
                if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    val intent = Intent(this@CustomerActivity, QRScannerActivity::class.java)
                    intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
                    intent.putExtra("isMySejahtera", true)
                    startActivityForResult(intent, END_SCAN_REQUEST)
                } else {
                    MyUtils.showToast(this,"Camera access denied")
                }
            }
        }

    }

    // add action bar settings options
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Check-in mode, or an enabled add-customer setting outside stock take, uses the menu with
        // the new-customer action.
        if(isCheckIn){
            menuInflater.inflate(R.menu.customer_checkin_menu, menu)
        }else{
            if(isShowAddNewCustomer() && !isStockTake){
                menuInflater.inflate(R.menu.customer_checkin_menu, menu)
            }else{
                menuInflater.inflate(R.menu.customer_menu, menu)
            }
        }

        val searchItem = menu.findItem(R.id.action_cust_search)

        // Both menus must define action_cust_search, because the scan result path also uses
        // custSearchView.
        val searchManager = searchItem.actionView as SearchView
        custSearchView = searchManager



        custSearchView.queryHint = "Search"
        custSearchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextSubmit(query: String): Boolean {
                return false
            }

            // Filters on every keystroke; submit does nothing extra.
            override fun onQueryTextChange(newText: String): Boolean {
                custAdapter.getQueryFilter().filter(newText)
                return false
            }
        })

        return true
    }


    // handles taps on the action bar menu items
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Every item still falls through to the superclass call at the end.
        when (item.itemId) {
            R.id.action_cust_scan -> presentScanner()

            // 10048 is the code handled in onActivityResult to re-read the status-badge
            // preference.
            R.id.action_cust_configuration -> {
                val i = Intent(this, ConfigurationActivity::class.java)
                i.putExtra("isFromCust", true)
                i.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
                startActivityForResult(i, 10048)
                overridePendingTransition(R.anim.anim_slide_in_left, R.anim.anim_slide_in_right)
            }

            // A RESULT_OK with data from this screen triggers a full reload under
            // END_FILTER_REQUEST.
            R.id.action_cust_filterAgent -> {
                val i = Intent(this, FilterAgentActivity::class.java)
                i.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
                startActivityForResult(i, END_FILTER_REQUEST)
                overridePendingTransition(R.anim.anim_slide_in_left, R.anim.anim_slide_in_right)
            }

            // Choices are saved to preferences so initData restores them on the next launch; index
            // 3 only cancels.
            R.id.action_cust_filterCustomer -> {
                val pref = getSharedPreferences("MyPref", MODE_PRIVATE)
                val editor = pref.edit()

                val custFilter = arrayOf(
                    "All Customers",
                    "Active Customer",
                    "Inactive Customer",
                    "Cancel"
                )

                val builder: AlertDialog.Builder = AlertDialog.Builder(this)
                builder.setTitle("Customer Filter")
                    .setItems(custFilter) { dialog, which ->
                        when (which) {
                            // Turns filtering off but leaves the stored isActive value untouched.
                            0 -> {
                                isFilterActive = false
                                editor.putBoolean("isFilterActive", isFilterActive)
                                editor.apply()


                                setFilterTitle()
                                loadDefaultData()
                            }
                            1 -> {
                                isFilterActive = true
                                isActive = true
                                editor.putBoolean("isFilterActive", isFilterActive)
                                editor.putBoolean("isActive", isActive)
                                editor.apply()


                                setFilterTitle()
                                loadDefaultData()
                            }
                            2 -> {
                                isFilterActive = true
                                isActive = false
                                editor.putBoolean("isFilterActive", isFilterActive)
                                editor.putBoolean("isActive", isActive)
                                editor.apply()

                                setFilterTitle()
                                loadDefaultData()
                            }
                            else -> {
                                dialog.cancel()
                            }
                        }
                    }

                val alert = builder.create()
                alert.show()
            }

            // Check-in mode uses its own screen and request code; the normal path's result starts
            // an order in onActivityResult.
            R.id.action_cust_new -> {
                if(isCheckIn){
                    val i = Intent(this, CheckInNewCustActivity::class.java)
                    i.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
                    i.putExtra("isFromHome", isFromHome)
                    i.putExtra("transTypeID", transTypeID)
                    startActivityForResult(i, END_NEW_CUSTOMER_CK_REQUEST)
                    overridePendingTransition(R.anim.anim_slide_in_left, R.anim.anim_slide_in_right)
                }else{
                    val i = Intent(this, NewCustomerActivity::class.java)
                    i.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
                    i.putExtra("isFromHome", isFromHome)
                    i.putExtra("transTypeID", transTypeID)
                    startActivityForResult(i, END_NEW_CUSTOMER_REQUEST)
                }
            }

            // Lists all five entries and shows the current choice in the title; the stored index
            // matches the position in custSortingList.
            R.id.action_cust_sorting -> {
                val custSorting = myPref.getInt("appPrefCustomerSorting", 0)
                var sorting = ""
                val arr: MutableList<String> = ArrayList()
                for (i in custSortingList.indices) {
                    val sort = custSortingList[i]
                    if (custSorting == i) {
                        sorting = sort
                    }
                    arr.add(sort)
                }

                val editor = getSharedPreferences("MyPref", MODE_PRIVATE).edit()
                val choices = arr.toTypedArray<String>()
                val builder: AlertDialog.Builder = AlertDialog.Builder(this)
                builder.setTitle("Sort By : $sorting")
                    .setItems(choices) { dialog, which ->
                        when (which) {
                            // Only the stored index changes here; the reload picks up the new
                            // order.
                            0, 1, 2, 3 -> {
                                editor.putInt("appPrefCustomerSorting", which)
                                editor.apply()
                                setFilterTitle()
                                loadDefaultData()
                            }
                            else -> {
                                dialog.cancel()
                            }
                        }
                    }

                val alert = builder.create()
                alert.show()
            }
        }

        // Returning the superclass result lets the toolbar home button reach onSupportNavigateUp.
        return super.onOptionsItemSelected(item)
    }

    override fun onBackPressed() {
        super.onBackPressed()
        finish()
        // Applies the exit animation after the activity has been finished.
        overridePendingTransition(R.anim.slide_enter, R.anim.slide_exit)
    }

    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

    /**
     * Inner class, so rows can read the activity's showCustStatus, hasRouteCust, tabSelected and
     * isFromModule directly.
     */
    inner class CustAdapter : RecyclerView.Adapter<CustViewHolder>() {

        private var custList = ArrayList<Customer>()
        var userInfoList = ArrayList<UserInfo>()
        var filter: CustomerFilter? = null

        /**
         * Keeps the caller's list object itself, so changes to customerList show through here too.
         */
        fun setCustomerList(listOfCustomer: ArrayList<Customer>) {
            custList = listOfCustomer
            notifyDataSetChanged()
        }


        /**
         * Created on the first search after a reload, from the list held at that moment. Later
         * calls reuse it until the next reload.
         */
        fun getQueryFilter(): Filter {
            if (filter == null) {
                filter = CustomerFilter(custList, this)
            }

            return filter as CustomerFilter
        }


        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CustViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.list_customer_row, parent, false)

            return CustViewHolder(view)
        }

        override fun onBindViewHolder(holder: CustViewHolder, position: Int) {
            val customer = custList[position]

            // Reset first because row views are recycled and could otherwise show another
            // customer's photo.
            holder.custImg.setImageResource(R.drawable.user_dummy)

            val filePath = customer.cust_img
            if (!filePath.isNullOrEmpty()) {
                // The detail screen keeps the photo under Pictures/Customer.
                val image = File(getExternalFilesDir(Environment.DIRECTORY_PICTURES), "Customer/$filePath")
                // A name that is stored but has no matching file falls back to the placeholder.
                if (image.exists()) {
                    // Load the ImageView with the image
                    holder.custImg.setImageURI(Uri.fromFile(image))
                }else{
                    holder.custImg.setImageResource(R.drawable.user_dummy)
                }
            }

            holder.custNameTxt.text = customer.cust_name
            if(customer.cust_name2.isNotEmpty()){
                // For example "Acme" with second name "Acme Sdn" shows "Acme (Acme Sdn)".
                holder.custNameTxt.text = customer.cust_name + " (" + customer.cust_name2 + ")"
            }

            holder.custStatusTxt.visibility = View.GONE
            if(showCustStatus){
                // The background is mutated so that recolouring this badge does not change other
                // rows that share the same drawable.
                val shapeDrawable = holder.custStatusTxt.background.mutate() as GradientDrawable
                holder.custStatusTxt.visibility = View.VISIBLE
                holder.custStatusTxt.text = "ACTIVE"
                shapeDrawable.setColor(Color.parseColor("#008577"))

                if(customer.is_active == 0){
                    holder.custStatusTxt.text = "INACTIVE"
                    shapeDrawable.setColor(Color.parseColor("#EA4B4B"))
                }
            }

            holder.custNameTxt.setTextColor(Color.DKGRAY)
            // Points at the New tab, whose index depends on whether the Today tab exists; unsynced
            // local customers there are greyed.
            val tabIndex = if (hasRouteCust) {
                2
            } else {
                1
            }

            if (tabSelected == tabIndex) {
                if (customer.sync_status == 0) {
                    holder.custNameTxt.setTextColor(Color.GRAY)
                }
            }

            // With no agent the code line skips the bracket, for example "C001    Term : 30 Days".
            if (customer.agent.isEmpty()) {
                holder.custCodeTxt.text = customer.cust_code + "    " + "Term : " + customer.credit_terms
            } else {
                holder.custCodeTxt.text = customer.cust_code + " (" + customer.agent + ")    " + "Term : " + customer.credit_terms
            }

            val cLimit = customer.outstanding
            val creditLimitTxt = cLimit.toNumberFormat() + " / " + customer.credit_limit.toNumberFormat()
            holder.custCreditLimitTxt.text = "Credit Limit : " + creditLimitTxt

            val oLimit = customer.overdue
            val overdueLimitTxt = oLimit.toNumberFormat() + " / " + customer.overdue_limit.toNumberFormat()
            holder.custOverdueLimitTxt.text = "Overdue Limit : " + overdueLimitTxt

            holder.custCreditLimitTxt.setTextColor(Color.GRAY)
            holder.custOverdueLimitTxt.setTextColor(Color.GRAY)
            // Shown in red when the amount is positive and at or over the limit; for example 500
            // against a limit of 500 is red, while 0 against 0 stays grey.
            if (cLimit > 0 && cLimit >= customer.credit_limit) {
                holder.custCreditLimitTxt.setTextColor(Color.RED)
            }
            if (oLimit > 0 && oLimit >= customer.overdue_limit) {
                holder.custOverdueLimitTxt.setTextColor(Color.RED)
            }

            holder.custAddressTxtView.text = ""
            holder.custAddressTxtView.visibility = View.GONE

            // The address is shown only when its first line is non-empty, and the four lines are
            // joined by single spaces.
            if(customer.address1.isNotEmpty()){
                holder.custAddressTxtView.visibility = View.VISIBLE
                holder.custAddressTxtView.text = customer.address1+" "+customer.address2+" "+customer.address3+" "+customer.address4
            }

            // Row and info-icon clicks are wrapped so that repeated taps in quick succession are
            // dropped.
            holder.vm.setSafeOnClickListener(CustomerRowClickListener(this@CustomerActivity, customer))
            // isFromModule stays the same for the activity's life, so recycled rows never need the
            // icon made visible again.
            if(isFromModule){
                holder.custInfoImageView.visibility = View.GONE
            }else{
                holder.custInfoImageView.setSafeOnClickListener(CustomerInfoClickListener(this@CustomerActivity, customer))
            }

        }

        override fun getItemCount(): Int {
            return custList.size
        }

        // Guards against rapid repeated clicks
        private fun View.setSafeOnClickListener(onSafeClick: (View) -> Unit) {
            val safeClickListener = HomeRecentUseDataAdapter.SafeClickListener {
                onSafeClick(it)
            }
            setOnClickListener(safeClickListener)
        }
    }

    /**
     * Finds each row's child views once, when the holder is created, so binding does not search
     * the layout again.
     */
    class CustViewHolder(var vm: View) : RecyclerView.ViewHolder(vm) {
        var custImg: ImageView = vm.findViewById(R.id.custImg)
        var custNameTxt: TextView = vm.findViewById(R.id.custNameTxtView)
        var custStatusTxt: TextView = vm.findViewById(R.id.custStatusTxtView)
        var custCodeTxt: TextView = vm.findViewById(R.id.custCodeTxtView)
        var custCreditLimitTxt: TextView = vm.findViewById(R.id.custCreditLimitTxtView)
        var custOverdueLimitTxt: TextView = vm.findViewById(R.id.custOverdueLimitTxtView)
        var custAddressTxtView: TextView = vm.findViewById(R.id.custAddressTxtView)
        var custInfoImageView:ImageView = vm.findViewById(R.id.custInfoImageView)
    }
}
