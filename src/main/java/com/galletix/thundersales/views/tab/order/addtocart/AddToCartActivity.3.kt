package com.galletix.thundersales.views.tab.order.addtocart

import android.Manifest
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.os.SystemClock
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.tabs.TabLayout
import com.galletix.thundersales.R
import com.galletix.thundersales.database.DatabaseManager
import com.galletix.thundersales.models.ParentInfo
import com.galletix.thundersales.models.Payment
import com.galletix.thundersales.models.Promotion
import com.galletix.thundersales.models.Stock
import com.galletix.thundersales.models.StockPackage
import com.galletix.thundersales.models.StockPageGroup
import com.galletix.thundersales.models.Trans
import com.galletix.thundersales.models.TransDtl
import com.galletix.thundersales.models.UserHasSetting
import com.galletix.thundersales.utils.MyUtils
import com.galletix.thundersales.utils.SettingManager
import com.galletix.thundersales.utils.TransManager
import com.galletix.thundersales.views.adapter.AddToCartAdapter
import com.galletix.thundersales.views.modules.scan.QRScannerActivity
import com.galletix.thundersales.views.tab.order.addtocart.location.LocationActivity
import com.galletix.thundersales.views.tab.setting.configuration.getShowDesc2Key
import com.galletix.thundersales.views.tab.setting.configuration.getShowSoldQtyKey

class AddToCartActivity : AppCompatActivity(),
    AddToCartAdapter.AdapterOnClick {
    private var tabLayout: TabLayout? = null
    private var filterTxtView: TextView? = null
    private var addCartRecView: RecyclerView? = null
    private var addCartAdapter: AddToCartAdapter? = null
    private var addCartLayout: GridLayoutManager? = null
    private lateinit var previousBtn: FloatingActionButton
    private lateinit var nextBtn: FloatingActionButton
    private var isFromHome = false
    private var isPriceRule = false
    private var isShowSoldQty = false
    private var isViewCatalog = false
    private lateinit var myPref: SharedPreferences
    lateinit var db: DatabaseManager
    lateinit var transM: TransManager
    private var imgPathURL = ""
    private var stockList = ArrayList<Stock>()
    private var promotionList = ArrayList<Promotion>()
    private var packageList = ArrayList<StockPackage>()
    var userHasSettingList = ArrayList<UserHasSetting>()
    private var layoutType = 1
    private var filterType = 1
    private var filterTypeSec = 1
    private var sortingType = 1
    var isEditMode = false

    private lateinit var setM: SettingManager
    private var selectedGroup = ""
    private var stkPageList = ArrayList<StockPageGroup>()
    private var cartItemLimit = 0

    private var pInfo = ParentInfo()

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        when (requestCode) {
            10000 -> {
                // Request code 10000 is the one checkPermission uses. The scanner result comes
                // back under request code 10030.
                if (grantResults.isNotEmpty() && grantResults.get(0) == PackageManager.PERMISSION_GRANTED) {
                    val intent = Intent(this, QRScannerActivity::class.java)
                    intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
                    startActivityForResult(intent, 10030)

                } else {
                    MyUtils.showToast(this, "Camera access denied")
                }
            }
        }
    }

    /**
     * Returns true when the camera can be used now. On API levels below 23 no runtime check is
     * made. Otherwise it returns false after asking for the permission, and the scanner is opened
     * from onRequestPermissionsResult instead.
     */
    private fun checkPermission(): Boolean {
        var res = true
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val permissions = arrayOf(
                Manifest.permission.CAMERA
            )

            if (checkSelfPermission(permissions.get(0)) == PackageManager.PERMISSION_DENIED) {
                requestPermissions(permissions, 10000)
                res = false
            }
        }
        return res
    }

    private var isShowPackageHdr = true
    private var isShowPackageDtl = false
    private var isSearchItemCode = false
    private var isAutoOpenScanner = false


    private fun initObject() {
        myPref = getSharedPreferences("MyPref", MODE_PRIVATE)
        db = DatabaseManager.getInstance(this)
        transM = TransManager.getInstance(this)
        setM = SettingManager.getInstance(this)
    }

    private fun initData(savedInstanceState: Bundle?) {
        imgPathURL = myPref.getString("imageURL", "")!!
        filterType = myPref.getInt("filterType", 1)
        filterTypeSec = myPref.getInt("filterTypeSec", 1)

        sortingType = myPref.getInt("sortingType", 1)
        isShowSoldQty = myPref.getBoolean(getShowSoldQtyKey(), false)

        // Sold-quantity sort orders are only valid while sold quantity is shown
        if (!isShowSoldQty) {
            if (sortingType == 11 || sortingType == 12) {
                sortingType = 1
                // The reset is written back to prefs, so later reads of "sortingType" also get the
                // valid value.
                val editor = getSharedPreferences("MyPref", MODE_PRIVATE).edit()
                editor.putInt("sortingType", sortingType)
                editor.apply()
            }
        }

        layoutType = myPref.getInt("layoutType", 1)
        isShowPackageHdr = myPref.getBoolean("showPackagerHeaderSetting", true)
        isShowPackageDtl = myPref.getBoolean("showPackagerDetailSetting", false)
        isSearchItemCode = myPref.getBoolean("searchItemCodeSetting", false)
        isAutoOpenScanner = myPref.getBoolean("searchAutoOpenScannerSetting", false)

        setParentInfo()

        if (savedInstanceState != null) {
            isFromHome = savedInstanceState.getBoolean("isFromHome")
            isEditMode = savedInstanceState.getBoolean("isEditMode")
            // These keys must have been saved with the instance state. A missing key gives null,
            // and the cast then throws.
            transM.mTrans = savedInstanceState.getSerializable("trans") as Trans
            transM.mTransDtlList = savedInstanceState.getSerializable("transDtlList") as ArrayList<TransDtl>
            transM.mPayList = savedInstanceState.getSerializable("payList") as ArrayList<Payment>
        } else {
            val intent = intent
            isFromHome = intent.getBooleanExtra("isFromHome", false)
            isEditMode = intent.getBooleanExtra("isEditMode", false)
            // Without a "trans" extra, transM.mTrans keeps whatever the shared TransManager
            // instance already holds. It must be non-null by the !! below.
            if (intent.hasExtra("trans")) {
                transM.mTrans = intent.extras!!["trans"] as Trans
            }
        }

        if (transM.mTrans!!.trans_group.length > 0)
            selectedGroup = transM.mTrans!!.trans_group

        setM.setTransType(transM.mTrans!!.trans_type)
        setM.userSettingList
    }

    private fun initView() {
        tabLayout = findViewById(R.id.addToCartTabLayout)
        addCartRecView = findViewById(R.id.addToCartRecView)
        filterTxtView = findViewById(R.id.filterTxtView)
        nextBtn = findViewById(R.id.nextBtn)
        previousBtn = findViewById(R.id.previousBtn)

        var mLayoutType = layoutType
        // Any layoutType other than 1 becomes a grid: 2 columns when checkIsPhoneOrTablet returns
        // true, otherwise 3.
        if (layoutType != 1) {
            if (MyUtils.checkIsPhoneOrTablet(this))
                mLayoutType = 2
            else
                mLayoutType = 3
        }

        // Under the primary filter, types 3, 4 and 5 always use one column, whatever the layout
        // setting says.
        if (filterTypeSec == 1) {
            if (filterType == 3) {
                mLayoutType = 1
            } else if (filterType == 4) {
                mLayoutType = 1
            } else if (filterType == 5) {
                mLayoutType = 1
            }
        }
        addCartLayout = GridLayoutManager(this@AddToCartActivity, mLayoutType)
        addCartRecView!!.layoutManager = addCartLayout
        addCartAdapter = AddToCartAdapter(
            this@AddToCartActivity,
            addCartLayout!!,
            this@AddToCartActivity,
            isSearchItemCode,
            setM
        )
        addCartRecView!!.adapter = addCartAdapter
        addCartAdapter!!.setFilterTypeSec(filterTypeSec)
        addCartAdapter!!.setShowSoldQty(isShowSoldQty)
    }

    private fun setupView() {
        setSortAndFilterTitle()
        setBarTitle()
        setupTab()
    }

    private fun setupSetting() {
        isPriceRule = checkSettingOnly(8, "T")

        val cartLimit = getSettingValue(27)
        // A limit that is not a number leaves cartItemLimit at its default of 0. For example, "20"
        // gives 20, but "abc" keeps 0.
        if (cartLimit.isNotEmpty()) {
            cartLimit.toIntOrNull()?.let { cartItemLimit = it }
        }

        isViewCatalog = checkSettingOnly(46, "T")
    }

    private fun setBarTitle() {
        if (filterTypeSec == 1) {
            when (filterType) {
                1 -> title = "All Items"
                2 -> title = "History Items"
                3 -> title = "Promotion Group"
                4 -> title = "Package Items"
                5 -> title = "Promotion Items"
            }
        } else {
            // When filterTypeSec is not 1, filterType holds a parent-info id. The title then comes
            // from that record, and pInfo is replaced with it.
            pInfo = db.getSingleParentInfo(filterType)
            title = pInfo.name
        }
    }

    private fun passDataToAdapter() {
        // Types 3 and 5 both show the promotion list and type 4 shows packages. Every other value,
        // including parent-info ids, shows the stock list.
        when (filterType) {
            3 -> {
                addCartAdapter!!.setPromotionList(promotionList)
            }
            4 -> {
                addCartAdapter!!.setPackageList(packageList)
            }
            5 -> {
                addCartAdapter!!.setPromotionList(promotionList)
            }
            else -> {
                addCartAdapter!!.setStockList(stockList)
            }
        }
        addCartAdapter!!.setFilterType(filterType)
        addCartAdapter!!.setImgPathURL(imgPathURL)
        addCartAdapter!!.setTransM(transM)
        addCartAdapter!!.setUserHasSettingList(userHasSettingList)

        // Unlike the other display flags, description 2 is shown by default.
        val isShowDesc2 = myPref.getBoolean(getShowDesc2Key(), true)
        addCartAdapter!!.setShowDesc2(isShowDesc2)
    }

    private fun showPopupInfo() {
        // The location screen opens only for a new transaction, never in edit mode. Its result
        // returns under request code 10024.
        if (!isEditMode)
            if (checkSettingOnly(35, "T")) {
                val intent = Intent(this@AddToCartActivity, LocationActivity::class.java)
                intent.putExtra("trans", transM.mTrans!!)
                intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
                startActivityForResult(intent, 10024)
            }
    }

    private var page = 0
    private var position = 0
    private fun setupNextPreviousBtn() {
        // These timestamps belong to this call. Calling the method again installs new listeners
        // with fresh timers.
        var mNextBtnLastClickTime: Long = 0
        var mPreviousBtnLastClickTime: Long = 0

        // The page count is read once here. Later changes to stkPageList are not seen until this
        // method runs again.
        page = stkPageList.size
        // count is the 1-based page number, so position 0 gives count 1.
        var count = position + 1

        nextBtn.setOnClickListener {
            // Ignore clicks within 500 ms of the previous one
            if (SystemClock.elapsedRealtime() - mNextBtnLastClickTime < 500) {
                return@setOnClickListener
            }
            mNextBtnLastClickTime = SystemClock.elapsedRealtime()

            // With no page groups, the next button does nothing.
            if (page != 0) {
                // With 3 pages, positions 0 and 1 advance, and position 2 wraps back to 0.
                if ((position + 1) < page) {
                    count++
                    position++
                    stkPageList()
                    prepareRefreshStock()
                } else {
                    // Wrap around to the first page
                    clearSelectedData()
                    // Selected data is cleared only when wrapping, not on a normal advance.
                    position = 0
                    count = 1
                    stkPageList()
                    prepareRefreshStock()
                }
            }
        }

        previousBtn.setOnClickListener {
            if (SystemClock.elapsedRealtime() - mPreviousBtnLastClickTime < 500) {
                return@setOnClickListener
            }
            mPreviousBtnLastClickTime = SystemClock.elapsedRealtime()
        }
    }
}
