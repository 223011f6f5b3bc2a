/*
 * Runs the order-entry screen, where the user browses, filters, searches or scans stock and adds
 * lines to the transaction held in the shared TransManager. Every cart change is written through
 * DatabaseManager and followed by a recalculation of totals. onCreate calls initObject, initData,
 * initView and loadDefaultData in that order, because each step reads state set up by the one
 * before: preferences and managers, then the transaction, then the adapter, then settings and
 * lists. Filter, sort, detail and picker screens are opened with startActivityForResult. Their
 * answers arrive in onActivityResult, keyed by request code, and update the selected filter or the
 * cart before the list, totals and badge are refreshed. AddToCartAdapter shows the stock,
 * promotion or package list and calls back through AdapterOnClick.
 */
package com.galletix.thundersales.views.tab.order

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.app.ProgressDialog
import android.content.ContentValues
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SearchView
import androidx.core.view.MenuItemCompat
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.tabs.TabLayout
import com.galletix.thundersales.R
import com.galletix.thundersales.database.DatabaseManager
import com.galletix.thundersales.models.CompanyInfo
import com.galletix.thundersales.models.Payment
import com.galletix.thundersales.models.PriceRule
import com.galletix.thundersales.models.Promotion
import com.galletix.thundersales.models.Stock
import com.galletix.thundersales.models.StockPackage
import com.galletix.thundersales.models.StockPage
import com.galletix.thundersales.models.Trans
import com.galletix.thundersales.models.TransDtl
import com.galletix.thundersales.models.UserHasSetting
import com.galletix.thundersales.utils.MyUtils
import com.galletix.thundersales.utils.TransManager
import com.galletix.thundersales.utils.extension.toTwoDigits
import com.galletix.thundersales.utils.extension.toTwoDigitsFloor
import com.galletix.thundersales.views.adapter.AddToCartAdapter
import com.galletix.thundersales.views.components.decoration.GridItemDecoration
import com.galletix.thundersales.views.modules.scan.QRScannerActivity
import com.galletix.thundersales.views.tab.order.brand.BrandActivity
import com.galletix.thundersales.views.tab.order.category.CategoryActivity
import com.galletix.thundersales.views.tab.order.customer.CustomerInfoActivity
import com.galletix.thundersales.views.tab.order.filter.FilterActivity
import com.galletix.thundersales.views.tab.order.group.GroupActivity
import com.galletix.thundersales.views.tab.order.location.LocationActivity
import com.galletix.thundersales.views.tab.order.packagedtl.PackageDetailActivity
import com.galletix.thundersales.views.tab.order.page.StockPageActivity
import com.galletix.thundersales.views.tab.order.priceinfo.PriceInfoActivity
import com.galletix.thundersales.views.tab.order.promotionitem.PromotionItemActivity
import com.galletix.thundersales.views.tab.order.sorting.SortingActivity

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class AddToCartActivity : AppCompatActivity(), AddToCartAdapter.AdapterOnClick {

    companion object {
        /**
         * Request code for the camera permission prompt. onRequestPermissionsResult matches on it
         * to open the QR scanner once access is granted.
         */
        private const val TAKE_PHOTO_PERMISSION = 10000
    }

    private lateinit var myPref: SharedPreferences
    /**
     * Holds the transaction header (mTrans), its detail lines (mTransDtlList) and mCompInfo. Most
     * methods below read or replace these fields, so initData must have set mTrans before any
     * list, cart or tab code runs; many calls use mTrans!!.
     */
    lateinit var transMgr: TransManager
    lateinit var db: DatabaseManager

    /**
     * Nullable, but assigned in initView before any load starts. Later code dereferences it with
     * !!, which relies on that order.
     */
    var addCartAdapter: AddToCartAdapter? = null

    var searchView: SearchView? = null
    /**
     * Loading dialog, reassigned each time a load or search starts. Each coroutine dismisses
     * whatever dialog the field holds when it finishes, after checking isShowing.
     */
    lateinit var proDialog: ProgressDialog

    private var tabLayout: TabLayout? = null
    private var addCartRecView: RecyclerView? = null
    private var filterTxtView: TextView? = null
    private var addCartLayout: GridLayoutManager? = null

    /**
     * Set from setting 8 in setupSetting. addNewItem and checkPriceRule apply price rules only
     * when this is true.
     */
    private var isPriceRule = false
    /**
     * Together with isShowPackageDtl, this picks which package header and child lines
     * updateCartBadge counts.
     */
    private var isShowPackageHdr = true
    private var isShowPackageDtl = false
    /**
     * Passed to the adapter and to db.getAddCartSearch to control how search text is matched.
     */
    private var isSearchItemCode = false
    /**
     * When true, tapping search also opens the scanner, and a submitted search with exactly one
     * hit adds that item straight to the cart.
     */
    private var isAutoOpenScanner = false

    var queryTextChangedJob: Job? = null

    private var textCartItemCount: TextView? = null
    /**
     * Badge number computed by updateCartBadge. It can differ from the line count because package
     * lines may be left out.
     */
    private var mCartItemCount = 0
    /**
     * Taken from setting 27. A value of 0 means no limit, because checkCartItemLimit only checks
     * when the limit is positive.
     */
    private var cartItemLimit = 0

    /**
     * When true, the cart icon and Back return the transaction and payList to the caller instead
     * of opening the cart listing or asking to discard. It also suppresses the location popup.
     */
    var isEditMode = false
    /**
     * Payments for this transaction, restored from saved state and returned to the caller in edit
     * mode. For trans_type 4, only the first entry has its amounts synced or its rows deleted,
     * because both loops break after one pass.
     */
    var payList: ArrayList<Payment> = ArrayList()

    private var priceInfoDialog: AlertDialog? = null

    // RecyclerView
    private var stockList: ArrayList<Stock> = ArrayList()
    /**
     * Filled by loadStockList when filterType is 3 or 5; the package list below is filled when it
     * is 4. passDataToAdapter hands only the list that matches the current type to the adapter.
     */
    private var promotionList: ArrayList<Promotion> = ArrayList()
    private var packageList: ArrayList<StockPackage> = ArrayList()

    // Setting
    var compInfoList: ArrayList<CompanyInfo> = ArrayList()
    /**
     * Searched by setting_id in checkSettingOnly, getSettingValue, checkMinPrice and the
     * price-rule checks. In each search the first matching entry wins.
     */
    var userHasSettingList: ArrayList<UserHasSetting> = ArrayList()
    var priceRuleList: ArrayList<PriceRule> = ArrayList()

    /**
     * When true, setupTab adds the Page tab at position 6, which opens StockPageActivity.
     */
    private var isViewCatalog = false // 46
    /**
     * Raw value of setting 38, read by checkStkBalQtyCtrl: "1" warns and lets the user confirm,
     * "2" blocks quantities above the balance, and anything else skips the check.
     */
    private var stkBalQtyCtrl = "0" // 38

    /**
     * Read from preferences and passed to the adapter and to CartDetailActivity.
     */
    private var imgPathURL = ""

    // 1 = All, 2 = History, 3 = PROMO Group , 4 = PACKAGE, 5 = PROMO Items
    private var filterType = 1
    /**
     * A value of 1 means filterType is one of the top-level types listed above. A value of 2 means
     * filterType is used as the id passed to db.setParentID and db.getSingleParentInfo, and the
     * list always comes from getAllStock.
     */
    private var filterTypeSec = 1

    /**
     * Persisted in MyPref after SortingActivity returns. MyUtils.getStockSortingTitle turns it
     * into the caption prefix.
     */
    private var sortingType = 1

    /**
     * Only one of the group, category, brand and page selections is meant to be active at a time.
     * clearSelectedData runs before each new pick, and refreshTitleAndStock checks them in a fixed
     * order.
     */
    private var selectedGroup = ""
    private var selectedCategory = ""
    private var selectedBrand = ""
    private var selectedPage = StockPage()

    /**
     * reloadOrderTab lowers this flag while it renames tab 1. While the flag is false, onClickTab
     * ignores position 1 and does not open FilterActivity.
     */
    private var isRefreshTab = true
    /**
     * Forwarded to CartListingActivity and saved across recreation.
     */
    private var isFromHome = false

    /**
     * Order matters here: initData needs myPref and transMgr from initObject, and loadDefaultData
     * needs the adapter created in initView.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_add_to_cart)

        initObject()
        initData(savedInstanceState)
        initView()
        loadDefaultData()
    }

    /**
     * The framework calls this after onCreate, so it sets again the same values initData already
     * read from the bundle. The casts throw if a key is missing.
     */
    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        // Restore state members from saved instance
        isFromHome = savedInstanceState.getBoolean("isFromHome")
        isEditMode = savedInstanceState.getBoolean("isEditMode")
        transMgr.mTrans = savedInstanceState.getSerializable("trans") as Trans
        transMgr.mTransDtlList = savedInstanceState.getSerializable("transDtlList") as ArrayList<TransDtl>
        payList = savedInstanceState.getSerializable("payList") as ArrayList<Payment>
    }

    /**
     * mTrans must be non-null here. The transaction, its lines and payList are stored as
     * Serializable so that initData can rebuild the cart after the activity is recreated.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        outState.putBoolean("isFromHome", isFromHome)
        outState.putBoolean("isEditMode", isEditMode)
        outState.putSerializable("trans", transMgr.mTrans!!)
        outState.putSerializable("transDtlList", transMgr.mTransDtlList)
        outState.putSerializable("payList", payList)
        super.onSaveInstanceState(outState)
    }

    /**
     * Each request code pairs with one launch in this class. For example, 10002 comes from
     * viewDetail, 10009 from viewPriceInfo, and 10016 from the filter tab. Every branch acts only
     * on RESULT_OK.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Result from CartDetailActivity. isAdd means the item is already a cart line at idxDtl,
        // so it is updated or deleted there. Otherwise the returned line is inserted as a new one.
        if (requestCode == 10002) {
            if (resultCode == Activity.RESULT_OK) {
                val isAdd = data!!.getBooleanExtra("isAdd", false)
                val idxDtl = data.getIntExtra("idxDtl", 0)
                val dtl = data.getSerializableExtra("transDtl") as TransDtl
                val stock = data.getSerializableExtra("stock") as Stock
                val focQty = data.getStringExtra("focQty") ?: ""
                val focRemark = data.getStringExtra("focRemark") ?: ""
                val isDelete = data.getBooleanExtra("isDelete", false)
                var isPutFOCItem = true

                if (dtl != null) {
                    // A delete only makes sense for an existing line, so it needs both isAdd and a
                    // non-empty list.
                    if (isDelete) {
                        if (isAdd) {
                            if (transMgr.mTransDtlList.size > 0) {
                                deleteItemFromCart(dtl, idxDtl)
                                Toast.makeText(this, "1 item has been removed from cart", Toast.LENGTH_SHORT).show()
                            }
                        }
                    } else {
                        // A new line must pass the cart limit first and then the stock balance
                        // check. The insert happens inside the callback, which may run later,
                        // after a dialog is answered.
                        if (dtl.quantity > 0) {
                            if (!isAdd) {
                                if (checkCartItemLimit()) {
                                    checkStkBalQtyCtrl(stock, dtl.quantity) {
                                        if (it) {
                                            insertNewFromCartDtl(dtl)
                                            Toast.makeText(this@AddToCartActivity, "1 item added to cart", Toast.LENGTH_SHORT).show()
                                        }
                                    }
                                } else {
                                    // Once the limit is reached, the FOC line below is skipped as
                                    // well, so no free item is added without its main item.
                                    isPutFOCItem = false
                                }
                            } else {
                                checkStkBalQtyCtrl(stock, dtl.quantity) {
                                    if (it) {
                                        updateItemFromCartDtl(dtl, idxDtl)
                                    }
                                }
                            }
                        }
                    }

                    // FOC Item
                    if (isPutFOCItem && focQty.isNotEmpty()) {
                        val focQtyParse = focQty.toDoubleOrNull()

                        if (focQtyParse != null && focQtyParse > 0) {
                            if (checkCartItemLimit()) {
                                checkStkBalQtyCtrl(stock, focQtyParse) {
                                    if (it) {
                                        addFOCItem(stock, focQtyParse, focRemark)
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } else if (requestCode == 10005) {
            if (resultCode == Activity.RESULT_OK) {
                if (data!!.extras != null) {
                    transMgr.mTrans = data.getSerializableExtra("trans") as Trans
                    transMgr.mTransDtlList = data.getSerializableExtra("transDtlList") as ArrayList<TransDtl>
                    updateCartBadge()
                    addCartAdapter!!.reloadTransDtl(transMgr.mTransDtlList, true)
                }
            }
        } else if (requestCode == 10007) {
            if (resultCode == Activity.RESULT_OK) {
                clearSelectedData()
                selectedGroup = data!!.getStringExtra("group") ?: ""
                refreshTitleAndStock()
            }
        } else if (requestCode == 10008) {
            if (resultCode == Activity.RESULT_OK) {
                clearSelectedData()
                selectedCategory = data!!.getStringExtra("category") ?: ""
                refreshTitleAndStock()
            }
        } else if (requestCode == 10015) {
            if (resultCode == Activity.RESULT_OK) {
                sortingType = data!!.getIntExtra("sortByID", 1)

                val editor = getSharedPreferences("MyPref", Context.MODE_PRIVATE).edit()
                editor.putInt("sortingType", sortingType)
                editor.apply()

                refreshTitleAndStock()
            }
        } else if (requestCode == 10016) {
            if (resultCode == Activity.RESULT_OK) {
                clearSelectedData()

                filterTypeSec = data!!.getIntExtra("filterTypeSec", 1)
                filterType = data.getIntExtra("filterType", 1)

                val editor = getSharedPreferences("MyPref", Context.MODE_PRIVATE).edit()
                editor.putInt("filterType", filterType)
                editor.putInt("filterTypeSec", filterTypeSec)
                editor.apply()

                setParentInfo()
                reloadOrderTab()
                setBarTitle()
                refreshTitleAndStock()
            }
        } else if (requestCode == 10020) {
            if (resultCode == Activity.RESULT_OK) {
                clearSelectedData()
                selectedBrand = data!!.getStringExtra("brand") ?: ""
                refreshTitleAndStock()
            }
        } else if (requestCode == 10029) {
            if (resultCode == Activity.RESULT_OK) {
                clearSelectedData()
                selectedPage.type = data!!.getIntExtra("pageType", 0)
                selectedPage.seq = data.getIntExtra("pageSeq", 0)
                selectedPage.id = data.getIntExtra("pageId", 0)
                selectedPage.name = data.getStringExtra("page") ?: ""
                selectedPage.group = data.getStringExtra("pageGroup") ?: ""
                refreshTitleAndStock()
            }
        } else if (requestCode == 10022) {
            if (resultCode == Activity.RESULT_OK) {
                loadTransDtlList()
                addCartAdapter!!.notifyDataSetChanged()
                updateCartBadge()
            }
        } else if (requestCode == 10023) {
            if (resultCode == Activity.RESULT_OK) {
                proDialog = MyUtils.showLoading(this, "Loading....")
                GlobalScope.launch(Dispatchers.Main) {
                    loadTransDtlList()

                    withContext(Dispatchers.Main) {
                        if (proDialog.isShowing) {
                            proDialog.dismiss()
                        }

                        addCartAdapter!!.reloadTransDtl(transMgr.mTransDtlList, true)
                        passDataToAdapter()

                        checkCartItemLimit()
                        calculateTrans()
                        updateCartBadge()
                        showPopupInfo()
                    }
                }
            }
        } else if (requestCode == 10024) {
            if (resultCode == Activity.RESULT_OK && data != null) {
                val location = data.getStringExtra("location") ?: ""
                transMgr.mTrans!!.location = location

                val values = ContentValues()
                values.put("location", transMgr.mTrans!!.location)
                db.updateTableRow("temp_trans", values, "id = ?", transMgr.mTrans!!.id.toString())
            }
        } else if (requestCode == 10009) {
            if (resultCode == Activity.RESULT_OK && data != null) {
                val type = data.getIntExtra("type", 0)
                val stk = data.getSerializableExtra("stk") as Stock
                val isAdd = data.getBooleanExtra("isAdd", false)
                val idxDtl = data.getIntExtra("idxDtl", 0)
                val qty = data.getDoubleExtra("qty", 0.0)
                val price = data.getDoubleExtra("price", 0.0)
                val disc = data.getStringExtra("disc") ?: ""

                checkMinPrice(price, stk.min_sales_price, disc) {
                    if (it) {
                        if (isAdd) {
                            // Update
                            transMgr.updateProduct(transMgr.mTrans!!, transMgr.mTransDtlList[idxDtl], qty.toInt(), price, disc, type, transMgr.mTransDtlList, idxDtl)
                        } else {
                            // Insert
                            addNewItem(stk, qty, price, disc, false, true)
                        }
                    }
                }
            }
        } else if (requestCode == 10030) {
            if (resultCode == Activity.RESULT_OK && data != null) {
                val result = data.getStringExtra("result") ?: "" // This will contain your scan result

                searchView!!.setQuery(result, true)
            }
        }
    }

    /**
     * Continues presentScanner when the user answers the camera prompt. Only the first result is
     * checked, because only CAMERA is requested.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        if (requestCode == TAKE_PHOTO_PERMISSION) {
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // permission granted
                val intent = Intent(this, QRScannerActivity::class.java)
                intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
                startActivityForResult(intent, 10030)
            } else {
                MyUtils.showToast(this, "Camera access denied")
            }
        }
    }

    /**
     * Returns true when the scanner can open now. On M and above, a denied camera permission
     * triggers a request and returns false, and the flow resumes in onRequestPermissionsResult.
     * Below M, it always returns true.
     */
    private fun checkPermission(): Boolean {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_DENIED) {
                requestPermissions(arrayOf(Manifest.permission.CAMERA), TAKE_PHOTO_PERMISSION)
                return false
            }
        }
        return true
    }

    /*---Helper Method---*/
    private fun initObject() {
        // The preferences name must match the one used when saving filterType, filterTypeSec and
        // sortingType in onActivityResult.
        myPref = getSharedPreferences("MyPref", Context.MODE_PRIVATE)
        transMgr = TransManager.getInstance(this@AddToCartActivity)
        db = DatabaseManager.getInstance(this@AddToCartActivity)
    }

    /**
     * Reads display and search preferences, then sets the database parent id for the saved filter
     * before any stock query runs. The transaction comes from the saved bundle after recreation,
     * or otherwise from the launching intent, which must carry a "trans" extra or the !! and cast
     * throw.
     */
    private fun initData(savedInstanceState: Bundle?) {
        // Retrieve Setting Value

        imgPathURL = myPref.getString("imageURL", "")!!

        filterType = myPref.getInt("filterType", 1)
        filterTypeSec = myPref.getInt("filterTypeSec", 1)

        sortingType = myPref.getInt("sortingType", 1)

        isShowPackageHdr = myPref.getBoolean("showPackagerHeaderSetting", true)
        isShowPackageDtl = myPref.getBoolean("showPackagerDetailSetting", false)
        isSearchItemCode = myPref.getBoolean("searchItemCodeSetting", false)
        isAutoOpenScanner = myPref.getBoolean("searchAutoOpenScannerSetting", false)

        setParentInfo()

        if (savedInstanceState != null) {
            // Restore value of members from saved state
            isFromHome = savedInstanceState.getBoolean("isFromHome")
            isEditMode = savedInstanceState.getBoolean("isEditMode")
            transMgr.mTrans = savedInstanceState.getSerializable("trans") as Trans
            transMgr.mTransDtlList = savedInstanceState.getSerializable("transDtlList") as ArrayList<TransDtl>
            payList = savedInstanceState.getSerializable("payList") as ArrayList<Payment>
        } else {
            // Retrieve value
            isFromHome = intent.getBooleanExtra("isFromHome", false)
            isEditMode = intent.getBooleanExtra("isEditMode", false)
            val extras = intent.extras!!
            transMgr.mTrans = extras.get("trans") as Trans
        }
    }

    /**
     * The list starts as a single-column grid. The layout toggle and changeAdapterView later
     * change spanCount on this same GridLayoutManager.
     */
    private fun initView() {
        // Set tab layout
        tabLayout = findViewById(R.id.addToCartTabLayout)

        addCartRecView = findViewById(R.id.addToCartRecView)
        filterTxtView = findViewById(R.id.filterTxtView)

        addCartLayout = GridLayoutManager(this, 1)
        addCartRecView!!.layoutManager = addCartLayout
        addCartRecView!!.addItemDecoration(GridItemDecoration(10, 2))

        // Init Adapter
        addCartAdapter = AddToCartAdapter(this, addCartLayout as GridLayoutManager, this, isSearchItemCode)
        addCartRecView!!.adapter = addCartAdapter
    }

    /**
     * The caption always says "No Filter" here, because nothing is selected when the screen first
     * loads.
     */
    fun setupView() {
        val sortingTitle = generateStockSortingTitle(sortingType)

        val title = "$sortingTitle, No Filter"
        filterTxtView!!.text = title

        setBarTitle()
        setupTab()
    }

    /**
     * Must run before setupView, because setupTab reads isViewCatalog. For setting 27, "5" gives a
     * limit of 5, while "" or "abc" leave cartItemLimit unchanged at its earlier value.
     */
    fun setupSetting() {
        // Set Price Rules
        isPriceRule = checkSettingOnly(8, "T")

        // Set 27
        val settingValue = getSettingValue(27)
        if (settingValue.isNotEmpty()) {
            val parse = settingValue.toIntOrNull()
            if (parse != null) {
                cartItemLimit = parse
            }
        }

        // Set 38
        stkBalQtyCtrl = getSettingValue(38)

        // Set 46
        isViewCatalog = checkSettingOnly(46, "T")
    }

    /**
     * At the top level, a filterType outside 1 to 5 leaves the title as it was. At the second
     * level, the title is the name of the parent entry whose id is filterType.
     */
    private fun setBarTitle() {
        if (filterTypeSec == 1) {
            when (filterType) {
                1 -> {
                    title = "All Items"
                }
                2 -> {
                    title = "History Items"
                }
                3 -> {
                    title = "Promotion Group"
                }
                4 -> {
                    title = "Package Items"
                }
                5 -> {
                    title = "Promotion Items"
                }
            }
        } else {
            // 2nd Level
            title = db.getSingleParentInfo(filterType).name
        }
    }

    /**
     * Only the list that matches filterType is replaced, so the adapter keeps its other lists. The
     * shared settings and manager references are set on every call.
     */
    fun passDataToAdapter() {
        when (filterType) {
            3, 5 -> addCartAdapter!!.promotionList = promotionList
            4 -> addCartAdapter!!.packageList = packageList
            else -> addCartAdapter!!.stockList = stockList
        }
        addCartAdapter!!.filterType = filterType
        addCartAdapter!!.imgPathURL = imgPathURL
        addCartAdapter!!.compInfo = transMgr.mCompInfo
        addCartAdapter!!.transManager = transMgr
        addCartAdapter!!.userHasSettingList = userHasSettingList
    }

    /**
     * Opens LocationActivity (result 10024) only for new transactions where setting 35 is "T".
     */
    fun showPopupInfo() {
        // Popup Location Dialog
        if (!isEditMode) {
            if (checkSettingOnly(35, "T")) {
                val intent = Intent(this, LocationActivity::class.java)
                intent.putExtra("trans", transMgr.mTrans!!)
                intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
                startActivityForResult(intent, 10024)
            }
        }
    }

    /*---Data Processing---*/
    private fun loadDefaultData() {
        proDialog = MyUtils.showLoading(this, "Loading....")
        GlobalScope.launch(Dispatchers.Main) {
            withContext(Dispatchers.Main) {
                setupSetting()
                // set tab name
                setupView()
                loadStockList(1, null)

                withContext(Dispatchers.Main) {
                    passDataToAdapter()
                    updateCartBadge()

                    if (proDialog.isShowing) {
                        proDialog.dismiss()
                    }

                    // Popup Location Dialog
                    showPopupInfo()
                }
            }
        }
    }

    /**
     * Replaces the in-memory lines with this transaction's rows from the database, ordered by id.
     * Any unsaved in-memory change to the list is lost.
     */
    fun loadTransDtlList() {
        transMgr.mTransDtlList = db.getAllTransDtl("", transMgr.mTrans!!, "", "ORDER BY id ASC")
    }

    /**
     * filterBy is the code chosen in refreshTitleAndStock (1 for none, 2 to 6 for group, category,
     * brand, page, and page with group). Types 3, 4 and 5 clear stockList and ignore the filter.
     * For example, with customer "C1" and group "A", the history query gets ["C1", "A"]. The cart
     * lines are always reloaded at the end.
     */
    fun loadStockList(filterBy: Int, filterByValues: Array<String>?) {
        if (filterTypeSec == 2) {
            stockList = db.getAllStock(filterBy, sortingType, filterByValues, filterTypeSec)
        } else {
            when (filterType) {
                1 -> stockList = db.getAllStock(filterBy, sortingType, filterByValues, filterTypeSec)
                2 -> {
                    val custCode: MutableList<String?> = ArrayList<String?>()
                    custCode.add(transMgr.mTrans!!.cust_code)

                    if (filterByValues != null) {
                        for (filterType in filterByValues) {
                            custCode.add(filterType)
                        }
                    }

                    stockList = db.getAllStockHistory(filterBy, sortingType, custCode.toTypedArray<String?>())
                }
                4 -> {
                    stockList.clear()
                    packageList = db.getAllStockPackage(null)
                }
                3, 5 -> {
                    stockList.clear()
                    promotionList = db.getAllPromotion(transMgr.mTrans!!.cust_code)
                }
            }
        }

        loadTransDtlList()
    }

    /**
     * The first non-empty selection wins: group, category, brand, then page. A page with type 0
     * filters by id alone, and one with type 1 filters by id and group. The caption always starts
     * with the sort title.
     */
    private fun refreshTitleAndStock() {
        val sortingTitle = generateStockSortingTitle(sortingType)

        if (selectedGroup.isNotEmpty()) {
            val title = "$sortingTitle, Filter Group > $selectedGroup"
            filterTxtView!!.text = title

            reloadStockList(2, arrayOf(selectedGroup))
        } else if (selectedCategory.isNotEmpty()) {
            val title = "$sortingTitle, Filter Category > $selectedCategory"
            filterTxtView!!.text = title

            reloadStockList(3, arrayOf(selectedCategory))
        } else if (selectedBrand.isNotEmpty()) {
            val title = "$sortingTitle, Filter Brand > $selectedBrand"
            filterTxtView!!.text = title

            reloadStockList(4, arrayOf(selectedBrand))
        } else if (selectedPage.name.isNotEmpty() && selectedPage.type == 0) {
            val title = "$sortingTitle, Filter Page > ${selectedPage.name}"
            filterTxtView!!.text = title

            reloadStockList(5, arrayOf(selectedPage.id.toString()))
        } else if (selectedPage.group.isNotEmpty() && selectedPage.type == 1) {
            val title = "$sortingTitle, Filter Page > ${selectedPage.name} > ${selectedPage.group}"
            filterTxtView!!.text = title

            reloadStockList(6, arrayOf(selectedPage.id.toString(), selectedPage.group))
        } else {
            val title = "$sortingTitle, No Filter "
            filterTxtView!!.text = title

            reloadStockList(1, null)
        }
    }

    /**
     * async inherits Dispatchers.Main, so loadStockList runs on the main thread, and await only
     * makes sure it finishes before the adapter is given the new data.
     */
    private fun reloadStockList(filterBy: Int, filterByValues: Array<String>?) {
        proDialog = MyUtils.showLoading(this, "Loading....")
        GlobalScope.launch(Dispatchers.Main) {
            val reloadTabJob = async { loadStockList(filterBy, filterByValues) }
            reloadTabJob.await()

            withContext(Dispatchers.Main) {
                if (proDialog.isShowing) {
                    proDialog.dismiss()
                }
                passDataToAdapter()

                // Change Adapter In RecyclerView
                changeAdapterView()
            }
        }
    }

    private fun generateStockSortingTitle(type: Int): String {
        return MyUtils.getStockSortingTitle(type)
    }

    /**
     * Only the page name and group are cleared. The id, seq and type stay set, but
     * refreshTitleAndStock checks name or group first, so a cleared page no longer matches.
     */
    private fun clearSelectedData() {
        selectedGroup = ""
        selectedCategory = ""
        selectedBrand = ""
        selectedPage.name = ""
        selectedPage.group = ""
    }

    /**
     * A value of 0 marks the top level. At the second level, filterType itself is the parent id.
     */
    private fun setParentInfo() {
        if (filterTypeSec == 2) {
            db.setParentID(filterType)
        } else {
            db.setParentID(0)
        }
    }

    /**
     * Promotion and package views force a single column and notify before the lists are swapped.
     * Stock views keep the user's span choice, and they only notify when leaving a promotion view
     * (type 3 or 5).
     */
    fun changeAdapterView() {
        when (filterType) {
            3, 5 -> {
                addCartAdapter!!.filterType = filterType
                addCartLayout!!.spanCount = 1
                addCartAdapter!!.notifyItemRangeChanged(0, addCartAdapter?.itemCount ?: 0)
                addCartAdapter!!.stockList = stockList
                addCartAdapter!!.promotionList = promotionList
            }
            4 -> {
                addCartAdapter!!.filterType = filterType
                addCartLayout!!.spanCount = 1
                addCartAdapter!!.notifyItemRangeChanged(0, addCartAdapter?.itemCount ?: 0)
                addCartAdapter!!.stockList = stockList
                addCartAdapter!!.packageList = packageList
            }
            else -> {
                if (addCartAdapter!!.filterType == 3 || addCartAdapter!!.filterType == 5) {
                    addCartAdapter!!.notifyItemRangeChanged(0, addCartAdapter?.itemCount ?: 0)
                }

                addCartAdapter!!.filterType = filterType
                addCartAdapter!!.stockList = stockList
            }
        }
    }

    /*---Custom Function---*/
    fun hideKeyboard(view: View) {
        val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(view.windowToken, 0)
    }

    /**
     * Any touch while a view has focus hides the soft keyboard, then normal dispatch continues.
     */
    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        if (currentFocus != null) {
            // Hide Keyboard
            val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.hideSoftInputFromWindow(currentFocus!!.windowToken, 0)
        }
        return super.dispatchTouchEvent(ev)
    }

    /**
     * Tab positions are fixed, and onClickTab depends on them: 0 customer, 1 filter, 2 sorting, 3
     * group, 4 category, 5 brand, and 6 page, which exists only when isViewCatalog is true.
     * Reselecting a tab opens its screen again, just like selecting it.
     */
    private fun setupTab() {
        tabLayout!!.removeAllTabs()

        tabLayout!!.addTab(
                tabLayout!!.newTab().setText(transMgr.mTrans!!.cust_code)
                        .setIcon(R.drawable.ic_me_black_24dp))

        if (filterTypeSec == 1) {
            when (filterType) {
                1 -> tabLayout!!.addTab(tabLayout!!.newTab().setText("All").setIcon(R.drawable.ic_sort_24dp))
                2 -> tabLayout!!.addTab(tabLayout!!.newTab().setText("History").setIcon(R.drawable.ic_sort_24dp))
                3 -> tabLayout!!.addTab(tabLayout!!.newTab().setText("Promotion").setIcon(R.drawable.ic_sort_24dp))
                4 -> tabLayout!!.addTab(tabLayout!!.newTab().setText("Package").setIcon(R.drawable.ic_sort_24dp))
                5 -> tabLayout!!.addTab(tabLayout!!.newTab().setText("Promotion").setIcon(R.drawable.ic_sort_24dp))
            }
        } else {
            tabLayout!!.addTab(tabLayout!!.newTab().setText("Catalog").setIcon(R.drawable.ic_sort_24dp))
        }

        tabLayout!!.addTab(tabLayout!!.newTab().setText("Sorting").setIcon(R.drawable.ic_sort_by_alpha_24dp))
        tabLayout!!.addTab(tabLayout!!.newTab().setText("Group").setIcon(R.drawable.ic_group_24dp))
        tabLayout!!.addTab(tabLayout!!.newTab().setText("Category").setIcon(R.drawable.ic_category_24dp))
        tabLayout!!.addTab(tabLayout!!.newTab().setText("Brand").setIcon(R.drawable.ic_brand_24dp))

        // Catalog Setting
        if (isViewCatalog) {
            tabLayout!!.addTab(tabLayout!!.newTab().setText("Page").setIcon(R.drawable.ic_menu_book))
        }

        tabLayout!!.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab) {
                onClickTab(tab.position)
            }

            override fun onTabUnselected(tab: TabLayout.Tab) {}
            override fun onTabReselected(tab: TabLayout.Tab) {
                onClickTab(tab.position)
            }
        })
    }

    /**
     * Renames tab 1 to match the new filter without rebuilding the tabs. isRefreshTab is lowered
     * during the rename so onClickTab will not open FilterActivity.
     */
    private fun reloadOrderTab() {
        isRefreshTab = false

        val tab = tabLayout!!.getTabAt(1)

        if (filterTypeSec == 1) {
            when (filterType) {
                1 -> tab!!.text = "All"
                2 -> tab!!.text = "History"
                3 -> tab!!.text = "Promotion"
                4 -> tab!!.text = "Package"
                5 -> tab!!.text = "Promotion"
            }
        } else {
            tab!!.text = "Catalog"
        }

        isRefreshTab = true
    }

    /**
     * Customer info is opened without a result. The other tabs open pickers whose results go back
     * to onActivityResult under the code given here.
     */
    private fun onClickTab(position: Int) {
        when (position) {
            0 -> {
                val intent = Intent(this, CustomerInfoActivity::class.java)
                intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
                intent.putExtra("trans", transMgr.mTrans!!)
                intent.putExtra("transDtl", transMgr.mTransDtlList)

                startActivity(intent)
            }
            1 -> {
                if (isRefreshTab) {
                    val intent = Intent(this, FilterActivity::class.java)
                    intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
                    intent.putExtra("filterTypeSec", filterTypeSec)
                    intent.putExtra("filterType", filterType)
                    intent.putExtra("isStockList", false)
                    intent.putExtra("isViewCatalog", isViewCatalog)

                    startActivityForResult(intent, 10016)
                }
            }
            2 -> {
                val intent = Intent(this@AddToCartActivity, SortingActivity::class.java)
                intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
                intent.putExtra("sortByID", sortingType)
                startActivityForResult(intent, 10015)
            }
            3 -> {
                val intent = Intent(this@AddToCartActivity, GroupActivity::class.java)
                intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
                startActivityForResult(intent, 10007)
            }
            4 -> {
                val intent = Intent(this@AddToCartActivity, CategoryActivity::class.java)
                intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
                startActivityForResult(intent, 10008)
            }
            5 -> {
                val intent = Intent(this@AddToCartActivity, BrandActivity::class.java)
                intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
                startActivityForResult(intent, 10020)
            }
            6 -> {
                val intent = Intent(this@AddToCartActivity, StockPageActivity::class.java)
                intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
                intent.putExtra("pageSeq", selectedPage.seq)
                startActivityForResult(intent, 10029)
            }
        }
    }

    /**
     * Short form used by the adapter and by the single-hit search. It applies price rules when
     * they are enabled and does not ask the adapter for a full reload.
     */
    fun addNewItem(stk: Stock, qty: Double): TransDtl {
        return addNewItem(stk, qty, null, null, true, false)
    }

    // View Detail
    fun viewDetail(stk: Stock, idxDtl: Int, isAdd: Boolean) {
        currentFocus?.clearFocus()
        val intent = Intent(this@AddToCartActivity, CartDetailActivity::class.java)
        intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
        intent.putExtra("trans", transMgr.mTrans!!)
        intent.putExtra("stock", stk)
        intent.putExtra("isAdd", isAdd)
        intent.putExtra("idxDtl", idxDtl)
        intent.putExtra("isFromAddCart", true)
        intent.putExtra("imgPathURL", imgPathURL)

        if (isAdd) {
            if (transMgr.mTransDtlList.size > 0) {
                intent.putExtra("transDtl", transMgr.mTransDtlList[idxDtl])
            }
        }

        startActivityForResult(intent, 10002)
        overridePendingTransition(R.anim.anim_slide_in_left, R.anim.anim_slide_in_right)
    }

    // View Price Info
    fun viewPriceInfo(stk: Stock, idxDtl: Int, isAdd: Boolean) {
        currentFocus?.clearFocus()
        val intent = Intent(this@AddToCartActivity, PriceInfoActivity::class.java)
        intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
        intent.putExtra("trans", transMgr.mTrans!!)
        intent.putExtra("stock", stk)
        intent.putExtra("isAdd", isAdd)
        intent.putExtra("idxDtl", idxDtl)
        intent.putExtra("compInfo", transMgr.mCompInfo)

        startActivityForResult(intent, 10009)
        overridePendingTransition(R.anim.anim_slide_in_left, R.anim.anim_slide_in_right)
    }

    fun dismissPriceInfo() {
        if (priceInfoDialog != null) {
            priceInfoDialog!!.dismiss()
        }
    }

    /**
     * Deletes the database row first and then the list entry at the same index. A full notify is
     * posted to run after the current layout pass. Totals are recalculated even when the list was
     * already empty. The badge is not updated here.
     */
    fun deleteDtlFromCart(idx: Int) {
        if (transMgr.mTransDtlList.size > 0) {
            db.deleteFromTransDtl(transMgr.mTransDtlList[idx])
            transMgr.mTransDtlList.removeAt(idx)

            addCartAdapter!!.reloadTransDtl(transMgr.mTransDtlList, false)

            // Refresh the whole list after the current layout pass
            addCartRecView!!.post(object : Runnable {
                override fun run() {
                    addCartAdapter!!.notifyDataSetChanged()
                }
            })
        }

        calculateTrans()
    }

    /*---Database---*/
    fun addNewItem(stk: Stock, qty: Double, price: Double?, discount: String?, isPriceRule: Boolean, isReload: Boolean): TransDtl {
        var transDtl = TransDtl()
        transDtl.addNewItem(transMgr.mTrans!!, stk, qty)
        transDtl.getStockTax(compInfoList, stk, transMgr.mTrans!!)

        if (this.isPriceRule && isPriceRule) {
            for (ushs in userHasSettingList) {
                if (ushs.setting_id == 10) { // If allow price rule, take price rule setting
                    if (priceRuleList.size > 0) {
                        transDtl = transMgr.getFinalPrice(transMgr.mTrans!!, transDtl, priceRuleList)
                        break
                    }
                }
            }
        } else {
            if (price != null) {
                transDtl.unit_price = price
            }
            if (discount != null) {
                transDtl.disc_pattern = discount
            }
        }

        // Trans Dtl Tax Inc Amount, If Exists, Always in Cents
        transDtl = calculateTransDetail(transDtl)

        // Save into Trans Detail Table
        transDtl.id = db.insertIntoTransDtl(transDtl)

        transMgr.mTransDtlList.add(transDtl)

        calculateTrans()

        // Reload Trans Detail List in RecyclerView, Fix Cart Count
        addCartAdapter!!.reloadTransDtl(transMgr.mTransDtlList, isReload)

        return transDtl
    }

    /**
     * The FOC line is saved and appended, but the transaction totals are not recalculated here.
     * Its amounts are whatever TransDtl.addFOCItem sets.
     */
    private fun addFOCItem(stk: Stock, qty: Double, remark: String) {
        val focDtl = TransDtl()
        focDtl.addFOCItem(transMgr.mTrans!!, stk, qty, remark)
        focDtl.getStockTax(compInfoList, stk, transMgr.mTrans!!)

        // Save into Trans Detail Table
        focDtl.id = db.insertIntoTransDtl(focDtl)

        transMgr.mTransDtlList.add(focDtl)

        updateCartBadge()

        // Reload Trans Detail List in RecyclerView, Fix Cart Count
        addCartAdapter!!.reloadTransDtl(transMgr.mTransDtlList, false)
    }

    /**
     * Takes a line prepared by CartDetailActivity, calculates its amounts and inserts it. The new
     * row id is stored on the line so later updates and deletes can find it.
     */
    private fun insertNewFromCartDtl(dtl: TransDtl) {
        // Trans Dtl Tax Inc Amount, If Exists, Always in Cents
        val transDtl = calculateTransDetail(dtl)

        // Save into Trans Detail Table
        transDtl.id = db.insertIntoTransDtl(transDtl)

        transMgr.mTransDtlList.add(transDtl)

        updateCartBadge()
        calculateTrans()

        // Reload Trans Detail List in RecyclerView, Fix Cart Count
        addCartAdapter!!.reloadTransDtl(transMgr.mTransDtlList, true)
    }

    /**
     * Writes every field of the edited line first. calculateTransHdrAndDtl then recalculates its
     * amounts, replaces the entry at idx and writes the amounts and totals.
     */
    fun updateItemFromCartDtl(dtl: TransDtl, idx: Int) {
        db.updateAllTransDtl(dtl)
        calculateTransHdrAndDtl(dtl, idx)

        addCartAdapter!!.reloadTransDtl(transMgr.mTransDtlList, true)
    }

    /**
     * idx must be the line's position in mTransDtlList, because the database delete goes by the
     * line while the list removal goes by index.
     */
    private fun deleteItemFromCart(dtl: TransDtl, idx: Int) {
        db.deleteFromTransDtl(dtl)
        transMgr.mTransDtlList.removeAt(idx)

        updateCartBadge()
        calculateTrans()
        addCartAdapter!!.reloadTransDtl(transMgr.mTransDtlList, true)
    }

    /*---RecyclerView---*/
    override fun viewPromotionDetail(promo: Promotion) {
        val intent = Intent(this@AddToCartActivity, PromotionItemActivity::class.java)
        intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
        intent.putExtra("promo", promo)
        intent.putExtra("isFromAddCart", true)
        intent.putExtra("filterType", filterType)

        startActivityForResult(intent, 10022)
    }

    /**
     * Passes the current line count and limit, so the package screen can apply the same cart
     * limit. Result 10023 reloads the lines and recalculates.
     */
    override fun viewPackageDetail(pack: StockPackage) {
        val intent = Intent(this@AddToCartActivity, PackageDetailActivity::class.java)
        intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
        intent.putExtra("trans", transMgr.mTrans!!)
        intent.putExtra("pack", pack)
        intent.putExtra("compInfo", transMgr.mCompInfo)
        intent.putExtra("isFromCartListing", false)
        intent.putExtra("cartItemCount", transMgr.mTransDtlList.size)
        intent.putExtra("cartItemLimit", cartItemLimit)
        intent.putExtra("userHasSettingList", userHasSettingList)
        startActivityForResult(intent, 10023)
    }

    /**
     * Only for trans_type 4, and only for the first payment. Its total is set to the transaction
     * total, and the payment detail rows whose trans_id equals the payment id get the same amount
     * as both ko_total_amt and ko_pay_amt.
     */
    private fun checkAndUpdatePayAmount() {
        if (transMgr.mTrans!!.trans_type == 4) {
            for (pay in payList) {
                pay.total_amt = transMgr.mTrans!!.total_amt

                var values = ContentValues()
                values.put("total_amt", transMgr.mTrans!!.total_amt)
                db.updateTableRow("temp_payment", values, "id = ?", pay.id.toString())

                values = ContentValues()
                values.put("ko_total_amt", transMgr.mTrans!!.total_amt)
                values.put("ko_pay_amt", transMgr.mTrans!!.total_amt)
                db.updateTableRow("temp_payment_dtl", values, "trans_id = ?", pay.id.toString())
                break
            }
        }
    }

    /*---Calculate Function---*/
    fun checkPriceRule(dtl: TransDtl): TransDtl {
        var transDtl = dtl

        if (isPriceRule) {
            for (ushs in userHasSettingList) {
                if (ushs.setting_id == 10) { // If allow price rule, take price rule setting
                    if (priceRuleList.size > 0) {
                        // Only the first rule is checked
                        for (pr in priceRuleList) {
                            if (pr.name == "Price Tag" && pr.seq == 1) {
                                transDtl = transMgr.getFinalPrice(transMgr.mTrans!!, transDtl, priceRuleList)

                                // Convert Unit Price to 2 Decimal, then to Double
                                val parseUnitPrice = transMgr.priceFormatDouble(transMgr.mCompInfo.price_decimal, transDtl.unit_price).toDoubleOrNull()

                                if (parseUnitPrice != null) {
                                    transDtl.unit_price = parseUnitPrice
                                }
                            }
                            break
                        }
                        break
                    }
                }
            }
        }

        return transDtl
    }

    /**
     * Counts every line, FOC and package lines included. With a limit of 5, four lines pass, while
     * five lines show the dialog and return false. A limit of 0 or less never blocks.
     */
    fun checkCartItemLimit(): Boolean {
        if (cartItemLimit > 0) {
            if (cartItemLimit <= transMgr.mTransDtlList.size) {
                val titleForm = getString(R.string.title_cart_item_limit)
                val title = String.format(titleForm, cartItemLimit)

                val descForm = getString(R.string.desc_cart_item_limit)
                val desc = String.format(descForm, cartItemLimit)

                MyUtils.showDialog(this, title, desc)
                return false
            }
        }
        return true
    }

    /**
     * The answer is delivered through the callback, either at once or after a dialog is answered.
     * Under "1", a zero balance or an order above the balance asks for confirmation. Under "2",
     * balance 3 with quantity 5 shows a blocking dialog and returns false. Any other setting
     * allows the order.
     */
    fun checkStkBalQtyCtrl(stk: Stock, orderQty: Double, myCallback: (Boolean) -> Unit) {
        if (stkBalQtyCtrl == "1") { // Warning Only
            if (stk.bal_qty <= 0.0) {
                val builder = AlertDialog.Builder(this)
                builder.setTitle(getString(R.string.title_item_bal_qty_alert))
                builder.setMessage(getString(R.string.desc_item_bal_qty_alert))
                        .setCancelable(false)
                        .setPositiveButton("Ok") { _: DialogInterface, _: Int ->
                            myCallback(true)
                        }
                        .setNegativeButton("Cancel") { _: DialogInterface, _: Int ->
                            myCallback(false)
                        }

                val alert = builder.create()
                alert.show()
            } else if (orderQty > stk.bal_qty) {
                val builder = AlertDialog.Builder(this)
                builder.setTitle(getString(R.string.title_item_bal_qty_alert))
                builder.setMessage(getString(R.string.desc_item_bal_qty_alert_over))
                        .setCancelable(false)
                        .setPositiveButton("Ok") { _: DialogInterface, _: Int ->
                            myCallback(true)
                        }
                        .setNegativeButton("Cancel") { _: DialogInterface, _: Int ->
                            myCallback(false)
                        }

                val alert = builder.create()
                alert.show()
            } else {
                myCallback(true)
            }
        } else if (stkBalQtyCtrl == "2") { // Block Out of Stock / Alert If Exceed Available Stock
            if (orderQty > stk.bal_qty) {
                val title = getString(R.string.title_item_bal_qty_block)
                val desc = getString(R.string.desc_item_bal_qty_block)

                MyUtils.showDialog(this, title, desc)

                myCallback(false)
            } else {
                myCallback(true)
            }
        } else {
            myCallback(true)
        }
    }

    /**
     * The price is compared per unit: the discount is applied to one unit and floored to two
     * digits. Setting 16 defaults to "1", which means no check. "2" asks for confirmation and "3"
     * refuses. For example, a minimum of 10 against an effective 9.50 triggers either one. A
     * minimum of 0 never triggers.
     */
    private fun checkMinPrice(price: Double, mPrice: Double, disc: String, myCallback: (Boolean) -> Unit) {
        val minPrice = transMgr.priceFormatDouble(transMgr.mCompInfo.price_decimal, mPrice).toDouble()
        var unitPrice = price

        if (disc.isNotEmpty()) {
            unitPrice = (transMgr.calculateItemDiscount(price, 1.0, disc)).toTwoDigitsFloor()
        }

        // Rule Setting 16
        var settingValue = "1"
        for (setting in userHasSettingList) {
            if (setting.setting_id == 16) {
                settingValue = setting.value
                break
            }
        }

        if (settingValue == "2") { // Warning
            if (minPrice > unitPrice && minPrice > 0.0) {
                val builder = AlertDialog.Builder(this)
                builder.setTitle("Reminder")
                builder.setMessage("System detected that the Unit Price is lower than Minimum Price! Do you still want to proceed?")
                        .setCancelable(false)
                        .setPositiveButton("Ok") { _: DialogInterface, _: Int ->
                            myCallback(true)
                        }
                        .setNegativeButton("Cancel") { _: DialogInterface, _: Int ->
                            myCallback(false)
                        }

                val alert = builder.create()
                alert.show()
            } else {
                myCallback(true)
            }
        } else if (settingValue == "3") { // Block
            if (minPrice > unitPrice && minPrice > 0.0) {
                val builder = AlertDialog.Builder(this)
                builder.setTitle("Warning")
                builder.setMessage("System does not allow the Unit Price to be lower than Minimum Price!")
                        .setCancelable(false)
                        .setPositiveButton("Ok") { _: DialogInterface, _: Int ->
                            myCallback(false)
                        }

                val alert = builder.create()
                alert.show()
            } else {
                myCallback(true)
            }
        } else {
            // Mute | 1 | Else Condition, By Default
            myCallback(true)
        }
    }

    /**
     * True only when the first entry whose id matches has exactly the given value. Any later
     * duplicates are never compared, because the loop breaks at the first match.
     */
    private fun checkSettingOnly(sID: Int, status: String): Boolean {
        var check = false

        for (setting in userHasSettingList) {
            if (setting.setting_id == sID && setting.value == status) {
                check = true
                break
            }
        }

        return check
    }

    /**
     * Returns "" when the user has no entry for the setting, so callers treat an empty string as
     * unset.
     */
    private fun getSettingValue(sID: Int): String {
        var value = ""

        for (setting in userHasSettingList) {
            if (setting.setting_id == sID) {
                value = setting.value
                break
            }
        }

        return value
    }

    /**
     * The index must still point at this line in mTransDtlList, because the recalculated copy
     * replaces whatever sits there.
     */
    fun calculateTransHdrAndDtl(dtl: TransDtl, idx: Int) {
        // Trans Dtl Tax Inc Amount, If Exists, Always in Cents
        transMgr.mTransDtlList[idx] = calculateTransDetail(dtl)

        // Update into Transaction Detail Table
        db.updateTransDtlAmount(transMgr.mTransDtlList[idx])

        calculateTrans()
    }

    /**
     * Recalculates the header from all lines, writes it to the database, and then syncs the
     * payment amount for trans_type 4. Every cart change ends here.
     */
    fun calculateTrans() {
        transMgr.mTrans = transMgr.calculateTransTotal(transMgr.mTrans!!, transMgr.mTransDtlList)

        // Update into Transaction Table
        db.updateTransAmount(transMgr.mTrans!!)

        checkAndUpdatePayAmount()
    }

    /**
     * For a tax-inclusive line, the tax is taken out of sub_total. If calculateTaxAmt returns 7 on
     * 107, sub_total becomes 100 and tax_inc_amt 107. For an exclusive line with sub_total 100 and
     * tax 6, sub_total stays 100 and tax_inc_amt becomes 106.
     */
    private fun calculateTransDetail(dtl: TransDtl): TransDtl {
        // Trans Dtl Tax Inc Amount, If Exists, Always in Cents
        val transDtl = transMgr.calculateSubTotalWithDisc(dtl)
        transDtl.tax_amt = transMgr.calculateTaxAmt(transDtl.sub_total, transDtl.tax_rate, transDtl.is_tax_inclusive())

        if (transDtl.is_tax_inclusive() == 1) {
            transDtl.sub_total = (transDtl.sub_total - transDtl.tax_amt).toTwoDigits()
        }

        transDtl.tax_inc_amt = (transDtl.sub_total + transDtl.tax_amt).toTwoDigits()

        return transDtl
    }

    /**
     * The preferences pick which package lines count. Header-only mode skips lines marked "F",
     * detail-only mode skips lines marked "T", and hide-both skips lines of type 4. Showing both
     * counts every line. For example, in header-only mode a package header with three "F" children
     * counts as 1.
     */
    fun updateCartBadge() {
        var counter = 0

        if (isShowPackageHdr && !isShowPackageDtl) { //Show header, hide items
            for (transDtl in transMgr.mTransDtlList) {
                if (transDtl.`is_parent`() != "F") {
                    counter++
                }
            }
        } else if (!isShowPackageHdr && isShowPackageDtl) { //hide header, show items
            for (transDtl in transMgr.mTransDtlList) {
                if (transDtl.`is_parent`() != "T") {
                    counter++
                }
            }
        } else if (!isShowPackageHdr && !isShowPackageDtl) { //hide both
            for (transDtl in transMgr.mTransDtlList) {
                if (transDtl.type != 4) {
                    counter++
                }
            }
        } else { //show both
            counter = transMgr.mTransDtlList.size
        }

        mCartItemCount = counter

        setupBadge()
    }

    /**
     * Does nothing until onCreateOptionsMenu has found the badge view. A count of 0 hides the
     * badge instead of showing "0".
     */
    private fun setupBadge() {
        if (textCartItemCount != null) {
            if (mCartItemCount == 0) {
                if (textCartItemCount!!.visibility != View.GONE) {
                    textCartItemCount!!.visibility = View.GONE
                }
            } else {
                textCartItemCount!!.text = mCartItemCount.toString()
                if (textCartItemCount!!.visibility != View.VISIBLE) {
                    textCartItemCount!!.visibility = View.VISIBLE
                }
            }
        }
    }

    /**
     * Opens the scanner at once when the camera is allowed. Otherwise the permission prompt
     * continues in onRequestPermissionsResult.
     */
    private fun presentScanner() {
        val camAccess = checkPermission()
        if (camAccess) {
            // present QRScanner
            val intent = Intent(this, QRScannerActivity::class.java)
            intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
            startActivityForResult(intent, 10030)
        }
    }

    /*---Custom Action Bar---*/
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Inflate the menu resource file.
        menuInflater.inflate(R.menu.cart_menu, menu)

        // Cart Icon
        val menuItem = menu.findItem(R.id.action_cart)
        // Tapping the custom cart view goes through onOptionsItemSelected, so it acts exactly like
        // the menu item.
        val actionView = MenuItemCompat.getActionView(menuItem)
        textCartItemCount = actionView.findViewById<View>(R.id.cart_badge) as TextView
        setupBadge()
        actionView.setOnClickListener { onOptionsItemSelected(menuItem) }

        // Search Bar
        val searchItem = menu.findItem(R.id.action_search)
        searchView = MenuItemCompat.getActionView(searchItem) as SearchView
        searchView!!.queryHint = "Search"

        searchView!!.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            // Search results always replace the adapter's stockList. When auto-scan is on and
            // exactly one item matches, it is added with quantity 1 and the query is cleared,
            // ready for the next scan. Returning false leaves the SearchView's default submit
            // handling in place.
            override fun onQueryTextSubmit(s: String?): Boolean {
                proDialog = MyUtils.showLoading(this@AddToCartActivity, "Searching....")
                GlobalScope.launch(Dispatchers.Main) {
                    addCartAdapter!!.stockList = db.getAddCartSearch(s ?: "", isSearchItemCode, transMgr.mTrans!!.cust_code)

                    if (proDialog.isShowing) {
                        proDialog.dismiss()
                    }

                    if (filterType != 3 || filterType != 5 || filterType != 4) {
                        addCartAdapter!!.filterType = filterType
                    }

                    if (isAutoOpenScanner && addCartAdapter!!.itemCount == 1) {
                        val stk = addCartAdapter!!.stockList!![0]
                        addNewItem(stk, 1.0)
                        MyUtils.showToast(this@AddToCartActivity, "1 item added to cart")

                        // Clear
                        searchView!!.setQuery("", false)
                        searchView!!.clearFocus()
                    }
                }

                return false
            }

            // Only clearing the text triggers work: an empty search reloads the list. Typing does
            // not search until the query is submitted.
            override fun onQueryTextChange(s: String?): Boolean {
                if (s!!.isEmpty()) {
                    proDialog = MyUtils.showLoading(this@AddToCartActivity, "Searching....")
                    GlobalScope.launch(Dispatchers.Main) {
                        addCartAdapter!!.stockList = db.getAddCartSearch(s, isSearchItemCode, transMgr.mTrans!!.cust_code)

                        if (proDialog.isShowing) {
                            proDialog.dismiss()
                        }

                        if (filterType != 3 || filterType != 5 || filterType != 4) {
                            addCartAdapter!!.filterType = filterType
                        }
                    }
                }

                return false
            }
        })

        return true
    }

    /**
     * MenuBuilder is not public API, so its setOptionalIconsVisible method is called by reflection
     * to show icons in the overflow menu. Any failure is only printed, and the menu still opens.
     */
    override fun onMenuOpened(featureId: Int, menu: Menu?): Boolean {
        // Show icons in the overflow menu
        if (menu != null && menu.javaClass.simpleName.equals("MenuBuilder", ignoreCase = true)) {
            try {
                val m = menu.javaClass.getDeclaredMethod("setOptionalIconsVisible", java.lang.Boolean.TYPE)
                m.isAccessible = true
                m.invoke(menu, true)
            } catch (ex: Exception) {
                ex.printStackTrace()
            }
        }
        return super.onMenuOpened(featureId, menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // Outside edit mode, this opens the cart listing, which returns as 10005. In edit
            // mode, it hands the transaction and payments back to the caller and closes.
            com.galletix.thundersales.R.id.action_cart -> {
                currentFocus?.clearFocus()
                if (!isEditMode) {
                    val intent = Intent(this, CartListingActivity::class.java)
                    intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
                    intent.putExtra("trans", transMgr.mTrans!!)
                    intent.putExtra("isFromHome", isFromHome) // inform if come from home
                    startActivityForResult(intent, 10005)
                    overridePendingTransition(R.anim.anim_slide_in_left, R.anim.anim_slide_in_right)
                } else {
                    val intent = Intent()
                    intent.putExtra("trans", transMgr.mTrans!!)
                    intent.putExtra("payList", payList)
                    setResult(Activity.RESULT_OK, intent)
                    finish()
                    overridePendingTransition(R.anim.slide_enter, R.anim.slide_exit)
                }
                return true
            }
            com.galletix.thundersales.R.id.action_change_layout -> {
                // Only the stock lists (types 1 and 2) can switch between one and two columns. The
                // title and icon show the mode the next tap will switch to.
                if (filterType == 1 || filterType == 2) { // Only Enable for Type 1 and 2
                    if (addCartLayout?.spanCount == 1) {
                        addCartLayout?.spanCount = 2
                        item.title = "List View"
                        item.setIcon(R.drawable.ic_list_view_black)
                    } else {
                        addCartLayout?.spanCount = 1
                        item.title = "Grid View"
                        item.setIcon(R.drawable.ic_grid_view_black)
                    }

                    addCartAdapter?.notifyItemRangeChanged(0, addCartAdapter?.itemCount ?: 0)
                }
                return true
            }
            com.galletix.thundersales.R.id.action_scan -> {
                // The search view is expanded first, so the scanned result handled in code 10030
                // has a query field to land in.
                searchView!!.onActionViewExpanded()
                presentScanner()
                return true
            }
            com.galletix.thundersales.R.id.action_search -> {
                // With auto-scan off, the tap is consumed here. With it on, the scanner opens and
                // the event also passes to super.
                if (!isAutoOpenScanner) {
                    return true
                }

                presentScanner()
            }
        }

        return super.onOptionsItemSelected(item)
    }

    /*---Custom Back Button---*/
    override fun onBackPressed() {
        if (!isEditMode) {
            if (transMgr.mTrans!!.trans_type == 3 || transMgr.mTrans!!.trans_type == 4) {
                var find = "WHERE id = " + transMgr.mTrans!!.id

                if (db.getStringFromTable("trans_no", "temp_trans", find).isNotEmpty()) {
                    super.onBackPressed()
                    finish()
                    overridePendingTransition(R.anim.slide_enter, R.anim.slide_exit)
                    return
                }
            }

            val builder = AlertDialog.Builder(this)
            builder.setTitle("Discard Transaction")
            builder.setMessage("Do you want to exit without save transaction?")
                    .setCancelable(false)
                    .setPositiveButton("Discard") { _: DialogInterface, _: Int ->
                        if (transMgr.mTrans!!.trans_type == 4) {
                            for (pay in payList) {
                                var find = "WHERE id = " + pay.id
                                db.deleteDataFromTable("temp_payment", find)

                                find = "WHERE trans_id = " + pay.id
                                db.deleteDataFromTable("temp_payment_dtl", find)
                                break
                            }
                        }

                        // Delete data from temp database when cancel
                        var find = "WHERE id = " + transMgr.mTrans!!.id
                        db.deleteDataFromTable("temp_trans", find)

                        find = "WHERE trans_id = " + transMgr.mTrans!!.id
                        db.deleteDataFromTable("temp_trans_dtl", find)
                        transMgr.destroy()

                        Toast.makeText(this@AddToCartActivity, "Your previous transaction has been discarded", Toast.LENGTH_SHORT).show()

                        super.onBackPressed()
                        finish()
                        overridePendingTransition(R.anim.slide_enter, R.anim.slide_exit)
                    }
                    .setNegativeButton("Cancel") { _: DialogInterface, _: Int ->
                    }

            val alert = builder.create()
            alert.show()
        } else {
            val intent = Intent()
            intent.putExtra("trans", transMgr.mTrans!!)
            intent.putExtra("payList", payList)
            setResult(Activity.RESULT_OK, intent)
            finish()
            overridePendingTransition(R.anim.slide_enter, R.anim.slide_exit)
        }
    }

    /**
     * The toolbar Up button goes through the same path as Back, including the discard prompt.
     */
    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }
}
