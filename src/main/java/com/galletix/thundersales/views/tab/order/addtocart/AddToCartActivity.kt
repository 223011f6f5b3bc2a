/*
 * Runs the add-to-cart screen of an order. It lists stock, promotions or packages for the
 * transaction held in TransManager, lets the user filter, sort and page through them, and turns
 * the results of the quantity, price, package and promotion screens into TransDtl rows. onCreate
 * reads preferences and the transaction, builds the grid, then loads data in a background
 * coroutine before applying settings, tabs and the cart badge. Each cart change is written to the
 * database and to transM.mTransDtlList, then calculateTrans recomputes and stores the header
 * totals before the adapter is reloaded. Stock balance and minimum price checks report back
 * through callbacks, some only after the user answers a dialog. In van sales mode, sold quantities
 * are kept both on stockList and in the stock_location_qty table.
 */
package com.galletix.thundersales.views.tab.order.addtocart

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.app.AlertDialog
import android.app.ProgressDialog
import android.app.SearchManager
import android.content.ContentValues
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.os.SystemClock
import android.provider.SearchRecentSuggestions
import android.view.Menu
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SearchView
import androidx.core.view.MenuItemCompat
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.galletix.thundersales.R
import com.galletix.thundersales.database.DatabaseManager
import com.galletix.thundersales.models.ParentInfo
import com.galletix.thundersales.models.Payment
import com.galletix.thundersales.models.PriceRule
import com.galletix.thundersales.models.Promotion
import com.galletix.thundersales.models.Stock
import com.galletix.thundersales.models.StockPackage
import com.galletix.thundersales.models.StockPage
import com.galletix.thundersales.models.StockPageGroup
import com.galletix.thundersales.models.Trans
import com.galletix.thundersales.models.TransDtl
import com.galletix.thundersales.models.UserHasSetting
import com.galletix.thundersales.utils.APIManager
import com.galletix.thundersales.utils.MyUtils
import com.galletix.thundersales.utils.SettingManager
import com.galletix.thundersales.utils.TransManager
import com.galletix.thundersales.utils.extension.toDigitsFloor
import com.galletix.thundersales.utils.extension.toTwoDigits
import com.galletix.thundersales.views.adapter.AddToCartAdapter
import com.galletix.thundersales.views.modules.scan.QRScannerActivity
import com.galletix.thundersales.views.tab.END_LOCATION_REQUEST
import com.galletix.thundersales.views.tab.END_PRICE_INFO_REQUEST
import com.galletix.thundersales.views.tab.END_SCAN_REQUEST
import com.galletix.thundersales.views.tab.END_SUMMARY_REQUEST
import com.galletix.thundersales.views.tab.order.addtocart.brand.BrandActivity
import com.galletix.thundersales.views.tab.order.addtocart.category.CategoryActivity
import com.galletix.thundersales.views.tab.order.addtocart.filter.FilterActivity
import com.galletix.thundersales.views.tab.order.addtocart.group.GroupActivity
import com.galletix.thundersales.views.tab.order.addtocart.location.LocationActivity
import com.galletix.thundersales.views.tab.order.addtocart.packagedtl.PackageDetailActivity
import com.galletix.thundersales.views.tab.order.addtocart.page.StockPageActivity
import com.galletix.thundersales.views.tab.order.addtocart.priceinfo.PriceInfoActivity
import com.galletix.thundersales.views.tab.order.addtocart.promotionitem.PromotionItemActivity
import com.galletix.thundersales.views.tab.order.addtocart.sorting.SortingActivity
import com.galletix.thundersales.views.tab.order.customer.CustomerInfoActivity
import com.galletix.thundersales.views.tab.order.summary.CartListingActivity
import com.galletix.thundersales.views.tab.setting.configuration.showDesc2Key
import com.galletix.thundersales.views.tab.setting.configuration.showSoldQtyKey
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.tabs.TabLayout
import java.io.Serializable
import java.text.ParseException
import java.text.SimpleDateFormat
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Implements AddToCartAdapter.AdapterOnClick, so the adapter reaches the promotion and package
 * screens through viewPromotionDetail and viewPackageDetail. Members marked internal or public,
 * such as transM, db, addNewItem and the stock checks, can be called from outside this class.
 */
class AddToCartActivity : AppCompatActivity(),
    AddToCartAdapter.AdapterOnClick {
    //  Global Variables
    private lateinit var myPref: SharedPreferences
    private lateinit var tabLayout: TabLayout
    private lateinit var nextBtn: FloatingActionButton
    private lateinit var previousBtn: FloatingActionButton
    private lateinit var searchView: SearchView
    private lateinit var addCartRecView: RecyclerView
    internal lateinit var addCartAdapter: AddToCartAdapter
    internal lateinit var db: DatabaseManager
    private lateinit var api: APIManager
    internal lateinit var transM: TransManager
    private lateinit var setM: SettingManager
    private lateinit var filterTxtView: TextView
    private lateinit var textCartItemCount: TextView

    /**
     * When true, this screen edits a transaction that came from another screen. The cart button
     * and back both return trans and payList to the caller with RESULT_OK instead of opening the
     * cart listing or offering to discard, and showPopupInfo skips the location prompt.
     */
    internal var isEditMode: Boolean = false
    /**
     * Number shown on the cart badge. updateCartBadge derives it from the package header and
     * detail preferences, so it can be lower than the number of detail rows.
     */
    private var mCartItemCount = 0
    private var isSearchItemCode: Boolean = false
    private lateinit var addCartLayout: GridLayoutManager
    /**
     * Index into stkPageList of the page group now shown. It becomes -1 after an all-groups page
     * selection, so the first press of the next button moves to index 0.
     */
    private var position: Int = 0
    /**
     * Size of stkPageList as read by the next and previous buttons. A value of 0 makes both
     * buttons do nothing.
     */
    private var page: Int = 0
    private var isAllPage: Boolean = false
    private var isAllGroup: Boolean = false
    /**
     * Maximum number of detail rows, read from setting 27 in setupSetting. It stays 0 when the
     * setting is missing or is not an integer, and checkCartItemLimit treats 0 as no limit.
     */
    private var cartItemLimit: Int = 0
    var imgPathURL = ""
    private var isFromHome: Boolean = false
    /**
     * True when setting 8 has the value "T". addNewItem and checkPriceRule apply price rules only
     * while it is true.
     */
    private var isPriceRule: Boolean = false
    private var stockList = arrayListOf<Stock>()
    private var promotionList = arrayListOf<Promotion>()
    private var packageList = arrayListOf<StockPackage>()
    internal var userHasSettingList = arrayListOf<UserHasSetting>()
    internal var priceRuleList = arrayListOf<PriceRule>()
    /**
     * Type of the selected page group. Type 0 loads every group through getAllStockPageGroup, and
     * any other type loads the groups of one page id. stkPageList() copies it into
     * selectedPage.type.
     */
    private var pageFilterType: Int = 0
    /**
     * 1 means a single-column list. Any other value is the grid span count saved by the layout
     * menu action, which is 2 or 3.
     */
    private var layoutType = 1
    /**
     * When filterTypeSec is 1: 1 is all items, 2 is history, 3 and 5 are promotions, and 4 is
     * packages. When filterTypeSec is 2 (catalog), it holds the parent info id that setBarTitle
     * and setParentInfo use.
     */
    private var filterType = 1
    private var filterTypeSec: Int = 1
    private var sortingType: Int = 1
    /**
     * Each filter result clears all four selections through clearSelectedData before setting one
     * of them. prepareRefreshStock and setSortAndFilterTitle both use the first non-empty one in
     * this order: group, category, brand, page.
     */
    internal var selectedGroup = ""
    private var selectedCategory = ""
    private var selectedBrand = ""
    private var selectedPage = StockPage()

    /**
     * Page groups that the next and previous buttons step through. It is reloaded from the
     * database when a filter or page result arrives.
     */
    private var stkPageList = arrayListOf<StockPageGroup>()
    private var pInfo = ParentInfo()
    /**
     * Search coroutine for the latest keystroke. Each text change cancels it before starting a new
     * one.
     */
    private var queryTextChangedJob: Job? = null
    /**
     * Parent job of every coroutine started by reloadStockList, so cancelling it in onDestroy
     * stops pending reloads. The coroutines started by loadDefaultData and by the package result
     * do not run under it.
     */
    private val reloadJob = Job()
    private var isViewCatalog: Boolean = false
    private var isShowSoldQty: Boolean = false
    private var isAutoOpenScanner: Boolean = false
    private lateinit var priceInfoDialog: AlertDialog
    private lateinit var proDialog: ProgressDialog
    private var isShowPackageDtl = false
    /**
     * Together with isShowPackageDtl, this decides which detail rows updateCartBadge counts.
     */
    private var isShowPackageHdr = true
    /**
     * isFOCType flag from the last quantity screen result. addFOCItem passes it to
     * TransDtl.addFOCItem.
     */
    private var isFOCType = true

    /**
     * The order of these calls matters. initObject creates the managers that initData uses.
     * initView builds the adapter from the preferences that initData read. loadDefaultData comes
     * last because it fills the list and shows the data.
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
     * Repeats the restore that initData already did from the same bundle. Each cast throws if its
     * key is missing; onSaveInstanceState always writes all of them.
     */
    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        isFromHome = savedInstanceState.getBoolean("isFromHome")
        isEditMode = savedInstanceState.getBoolean("isEditMode")
        transM.mTrans = savedInstanceState.getSerializable("trans") as Trans
        transM.mTransDtlList =
            savedInstanceState.getSerializable("transDtlList") as ArrayList<TransDtl>
        transM.mPayList = savedInstanceState.getSerializable("payList") as ArrayList<Payment>

    }

    override fun onSaveInstanceState(outState: Bundle) {
        outState.putBoolean("isFromHome", isFromHome)
        outState.putBoolean("isEditMode", isEditMode)
        // The !! makes saving throw if no transaction is loaded. The transaction, its details and
        // its payments are stored as Serializable so they can be read back after the activity is
        // recreated.
        outState.putSerializable("trans", transM.mTrans!!)
        outState.putSerializable("transDtlList", transM.mTransDtlList)
        outState.putSerializable("payList", transM.mPayList)
        super.onSaveInstanceState(outState)
    }

    /**
     * Cancels only the coroutines started by reloadStockList. reloadJob stays cancelled
     * afterwards, so no reload can run on this instance again.
     */
    override fun onDestroy() {
        reloadJob.cancel()
        super.onDestroy()
    }

    /**
     * Request codes for startActivityForResult; onActivityResult dispatches on these and on the
     * END_* codes from the tab package. TAKE_PHOTO_PERMISSION has the same value as the literal
     * used in checkPermission and onRequestPermissionsResult.
     */
    companion object {
        const val REQUEST_QTY_SCREEN = 10002
        const val REQUEST_GROUP_RESULT = 10007
        const val REQUEST_CATEGORY_RESULT = 10008
        private const val REQUEST_SORTING_RESULT = 10015
        private const val REQUEST_FILTER_RESULT = 10016
        private const val REQUEST_FILTER_BRAND_RESULT = 10020
        private const val REQUEST_FILTER_PAGE_RESULT = 10029
        private const val REQUEST_PROMOTION_RESULT = 10022
        private const val REQUEST_PACKAGE_RESULT = 10023
        private const val TAKE_PHOTO_PERMISSION = 10000
    }





    // Handles the results of the screens opened from this activity.
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        val myActivity = this@AddToCartActivity

        // Each branch acts only on RESULT_OK, so a child screen that was cancelled leaves the cart
        // and the filters unchanged.
        when (requestCode) {
            // Reads the detail rows again from the database instead of taking them from the result
            // intent, then refreshes the list and the badge.
            REQUEST_PROMOTION_RESULT -> {
                if (resultCode == RESULT_OK) {
                    loadTransDtlList()
                    addCartAdapter!!.notifyDataSetChanged()
                    updateCartBadge()
                }
            }

            REQUEST_PACKAGE_RESULT -> {
                if (resultCode == RESULT_OK) {
                    // Each package result makes a new loading dialog, which the coroutine
                    // below dismisses.
                    proDialog = MyUtils.showLoading(myActivity, "Loading....")

                    // The detail reload and the total recalculation run on the IO dispatcher after
                    // a 200 ms delay. The badge, the adapter and the dialog are touched only after
                    // withContext has returned to the main thread.
                    GlobalScope.launch(Dispatchers.Main) {
                        delay(200)
                        withContext(Dispatchers.IO) {
                            loadTransDtlList()
                            calculateTrans()
                        }
                        updateCartBadge()
                        addCartAdapter!!.notifyDataSetChanged()
                        proDialog.dismiss()
                    }
                }
            }

            REQUEST_QTY_SCREEN -> {
                if (resultCode == RESULT_OK) {
                    val isDelete: Boolean = data!!.getBooleanExtra("isAdd", false)
                    val idxDtl: Int = data.getIntExtra("idxDtl", 0)
                    val dtl: TransDtl = data.getSerializableExtra("transDtl") as TransDtl
                    val stk = data.getSerializableExtra("stock") as Stock
                    val focQty = data.getStringExtra("focQty") ?: ""
                    val focRemark = data.getStringExtra("focRemark") ?: ""
                    val isFOC = data.getBooleanExtra("isDelete", false)
                    isFOCType = data.getBooleanExtra("isFOCType", true)

                    // Stays true unless the cart-limit check for a new line fails. In that case
                    // the method returns at once, so no FOC line is added and sold quantities are
                    // not synced.
                    var isAddFOC = true

                    // When isFOC is set, the only possible action is removing the line at idxDtl.
                    // That happens only when isDelete is also set and the cart has rows.
                    if (isFOC) {
                        if (isDelete) {
                            if (transM.mTransDtlList.size > 0) {
                                deleteItemFromCart(dtl, idxDtl)
                                MyUtils.showToast(
                                    myActivity,
                                    "1 item has been removed from cart"
                                )
                            }
                        }
                    } else {
                        // A quantity of 0 or less neither adds nor updates anything. When isDelete
                        // is false, dtl is inserted as a new line after the limit and stock
                        // checks. When it is true, dtl replaces the line at idxDtl once the stock
                        // check passes.
                        if (dtl.quantity > 0) {
                            if (!isDelete) {
                                isAddFOC = checkCartItemLimit()
                                if (!isAddFOC) return

                                // The callback may run later, after the user answers a warning
                                // dialog. So the insert and its toast can happen after this method
                                // has returned.
                                checkStkBalQtyCtrl(
                                    stk,
                                    dtl.quantity,
                                    dtl.location,
                                    dtl.id
                                ) { checkStkBalQty ->
                                    if (checkStkBalQty) {
                                        insertNewFromCartDtl(dtl)
                                        MyUtils.showToast(
                                            myActivity,
                                            "1 item added to cart"
                                        )
                                    }
                                }

                            } else {

                                checkStkBalQtyCtrl(
                                    stk,
                                    dtl.quantity,
                                    dtl.location,
                                    dtl.id
                                ) { checkStkBalqty ->
                                    if (checkStkBalqty)
                                        updateItemFromCartDtl(dtl, idxDtl)
                                }
                            }
                        }
                    }

                    // focQty is parsed as a double. An empty string or text such as "abc" gives
                    // null and adds nothing, and "0" also adds nothing. "2" adds a FOC line of
                    // quantity 2 after its own cart-limit and stock checks.
                    if (isAddFOC) {
                        if (focQty.isNotEmpty()) {
                            val nQty = focQty.toDoubleOrNull()

                            if (nQty != null) {
                                if (nQty > 0.0) {
                                    if (checkCartItemLimit()) {

                                        checkStkBalQtyCtrl(
                                            stk,
                                            nQty,
                                            dtl.location,
                                            dtl.id
                                        ) { checkStkBalQty ->
                                            if (checkStkBalQty)
                                                addFOCItem(stk, nQty, focRemark)
                                        }
                                    }
                                }
                            }
                        }
                    }

                    // Copies the sold quantity carried by the returned stk onto the matching
                    // stockList row, matched on stock code, UOM, company and location. The list
                    // then shows the new value without a reload.
                    if (isVanSalesModule()) {
                        for (stock in stockList) {
                            if (
                                stock.stock_code == stk.stock_code &&
                                stock.uom == stk.uom &&
                                stock.company_id == stk.company_id &&
                                stock.location == stk.location
                            ) {
                                stock.sold_qty = stk.sold_qty
                                break
                            }
                        }

                        addCartAdapter!!.notifyDataSetChanged()
                    }
                }
            }

            // The cart listing returns a transaction and a detail list, and these replace the
            // in-memory copies. Sold quantities are read again before the adapter shows the lines.
            END_SUMMARY_REQUEST -> {
                if (resultCode == RESULT_OK) {
                    val extras = data!!.extras
                    if (extras != null) {
                        transM.mTrans = data.getSerializableExtra("trans") as Trans
                        transM.mTransDtlList =
                            data.getSerializableExtra("transDtlList") as ArrayList<TransDtl>

                        getLatestSoldQty()

                        updateCartBadge()

                        addCartAdapter!!.reloadTransDtl(transM.mTransDtlList, true)
                    }
                }
            }

            // Group, category and brand results each clear every other selection first, so
            // prepareRefreshStock reloads by the returned value alone.
            REQUEST_GROUP_RESULT -> {
                if (resultCode == RESULT_OK) {
                    clearSelectedData()
                    selectedGroup = data!!.getStringExtra("group") ?: ""
                    prepareRefreshStock()
                }
            }

            REQUEST_CATEGORY_RESULT -> {
                if (resultCode == RESULT_OK) {
                    clearSelectedData()
                    selectedCategory = data!!.getStringExtra("category") ?: ""

                    prepareRefreshStock()
                }
            }

            END_PRICE_INFO_REQUEST -> {
                if (resultCode == RESULT_OK) {
                    if (data != null) {
                        // type, qty and idxDtl are passed unchanged to StockCartCallback. The
                        // minimum price comes from the stock returned in the result, not from the
                        // row in stockList.
                        val type: Int = data.getIntExtra("type", 0)
                        val stk: Stock = data.getSerializableExtra("stk") as Stock
                        val isAdd: Boolean = data.getBooleanExtra("isAdd", false)
                        val idxDtl: Int = data.getIntExtra("idxDtl", 0)
                        val qty = data.getDoubleExtra("qty", 0.0)
                        val price = data.getDoubleExtra("price", 0.0)
                        val disc = data.getStringExtra("disc") ?: ""

                        val min_sales_price = stk.min_sales_price

                        // The line is added or updated only when the callback accepts the price
                        // against the stock's minimum sales price and the discount text.
                        checkMinPrice(price, min_sales_price, disc,
                            StockCartCallback(this, isAdd, stk, qty, idxDtl, type, price, disc))
                    }
                }
            }

            // The sold-quantity preference is read again before the sort is applied. The chosen
            // sort is saved under "sortingType" so that initData restores it next time.
            REQUEST_SORTING_RESULT -> {
                if (resultCode == RESULT_OK) {
                    isShowSoldQty = myPref.getBoolean(showSoldQtyKey, false)
                    addCartAdapter.isShowSoldQty = isShowSoldQty

                    sortingType = data!!.getIntExtra("sortByID", 1)
                    val contextPreferences =
                        getSharedPreferences("MyPref", Context.MODE_PRIVATE)
                    val editor = contextPreferences.edit()
                    editor.putInt("sortingType", sortingType)
                    editor.apply()

                    prepareRefreshStock()
                }
            }

            // isAllPage is reset and both navigation buttons are hidden; only a page result with
            // filterTypeSec 2 shows them again. Both filter keys are saved so that initData
            // restores the same filter on the next start.
            REQUEST_FILTER_RESULT -> {
                if (resultCode == RESULT_OK) {
                    clearSelectedData()

                    isAllPage = false
                    val isScreenTypeChanged: Boolean =
                        data!!.getBooleanExtra("isFilterbyPage", false)
                    filterTypeSec = data.getIntExtra("filterTypeSec", 1)
                    filterType = data.getIntExtra("filterType", 1)

                    val contextPreferences =
                        getSharedPreferences("MyPref", Context.MODE_PRIVATE)
                    val editor = contextPreferences.edit()
                    editor.putInt("filterType", filterType)
                    editor.putInt("filterTypeSec", filterTypeSec)
                    editor.apply()

                    setParentInfo()
                    setBarTitle()

                    nextBtn.visibility = View.GONE
                    previousBtn.visibility = View.GONE

                    // When the filter screen asks for page filtering, the page list is emptied and
                    // the page picker opens at once. Because stkPageList has just been cleared, no
                    // selected group is passed to the picker.
                    if (isScreenTypeChanged) {
                        stkPageList.clear()
                        selectedPage.emptyData()
                        prepareRefreshStock()

                        val intentGroup = Intent(this, StockPageActivity::class.java);
                        intentGroup.putExtra(
                            "description",
                            pInfo.name
                        );
                        intentGroup.putExtra("pageId", selectedPage.id);

                        if (stkPageList.isNotEmpty() && (!isAllGroup && !isAllPage)) {
                            intentGroup.putExtra("selectedStkPageGrp", stkPageList[position])
                        }

                        intentGroup.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP;
                        startActivityForResult(intentGroup, REQUEST_FILTER_PAGE_RESULT);
                    } else {

                        // Otherwise the second tab is renamed, a transaction group (if any)
                        // becomes the active filter again, and the page groups are reloaded for
                        // the type saved under "appPrefPageFilterType".
                        addCartAdapter.filterTypeSec = filterTypeSec
                        reloadOrderTab()

                        if (transM.mTrans!!.trans_group.isNotEmpty()) {
                            selectedGroup = transM.mTrans!!.trans_group
                        }

                        setBarTitle()

                        // This local shadows the filterType field, which keeps the value returned
                        // by the filter screen.
                        val filterType = myPref.getInt(
                            "appPrefPageFilterType",
                            0
                        )

                        stkPageList = db.getAllStockPageGroup(filterType)
                        prepareRefreshStock()
                    }
                }
            }

            REQUEST_FILTER_BRAND_RESULT -> {
                if (resultCode == RESULT_OK) {
                    clearSelectedData()
                    selectedBrand = data!!.getStringExtra("brand") ?: ""
                    prepareRefreshStock()
                }
            }

            // Fills selectedPage from the returned StockPageGroup, or from an empty one when the
            // extra is missing. isAllPage takes the whole page. With type 0 the page stands for
            // all of its groups (isAllGroup). Any other type selects a single group together with
            // its seq.
            REQUEST_FILTER_PAGE_RESULT -> {
                if (resultCode == RESULT_OK) {
                    clearSelectedData()
                    position = 0
                    isAllPage = data!!.getBooleanExtra("isAllPage", false)
                    val group = data.getSerializableExtra("stockPageGroup") as StockPageGroup? ?: StockPageGroup()

                    isAllGroup = false
                    if (isAllPage) {
                        selectedPage.type = group.type
                        selectedPage.seq = group.seq
                        selectedPage.id = group.page_id
                        selectedPage.name = group.name
                        selectedPage.group = group.stock_group
                        pageFilterType = selectedPage.type
                    } else {
                        selectedPage.type = group.type
                        pageFilterType = group.type
                        if (selectedPage.type == 0) {
                            selectedPage.name = group.name
                            selectedPage.id = group.page_id
                            selectedPage.group = group.stock_group
                            isAllGroup = true
                        } else {
                            selectedPage.group = group.stock_group
                            selectedPage.id = group.page_id
                            selectedPage.name = group.name
                            selectedPage.seq = group.seq
                        }
                    }

                    // Type 0 lists every page group of that type. Any other type lists only the
                    // groups of selectedPage.id.
                    if (pageFilterType == 0) {
                        stkPageList = db.getAllStockPageGroup(pageFilterType)
                    } else {
                        stkPageList = db.getStockPageGroup(selectedPage.id)
                    }

                    // The paging buttons are shown only in catalog mode (filterTypeSec 2).
                    if (filterTypeSec == 2) {
                        nextBtn.visibility = View.VISIBLE
                        previousBtn.visibility = View.VISIBLE
                    } else {
                        nextBtn.visibility = View.GONE
                        previousBtn.visibility = View.GONE
                    }

                    // prepareRefreshStock chooses its filter from selectedPage at once, so the
                    // reload is not affected by the changes to stkPageList and position that
                    // follow.
                    prepareRefreshStock()

                    // For all groups, the list switches to the groups of that page and position
                    // becomes -1. With 3 groups, the first next press gives position 0, and the
                    // first previous press wraps to 2. Otherwise a non-zero seq becomes the
                    // position, and seq 0 keeps position at 0.
                    if (isAllGroup) {
                        pageFilterType = 1
                        stkPageList = db.getStockPageGroup(selectedPage.id)

                        page = stkPageList.size

                        selectedPage.seq = 0
                        position = -1
                    } else {
                        if (selectedPage.seq != 0) {
                            position = selectedPage.seq
                        }
                    }

                    // The listeners are set again so that they pick up the new page count and
                    // position.
                    setupOnLongClickListener()
                    setupNextPreviousBtn()
                }
            }

            END_SCAN_REQUEST -> {
                if (resultCode == RESULT_OK) {
                    if (data != null) {
                        val result = data.getStringExtra("result") ?: ""
                        // Submitting the scanned text calls onQueryTextSubmit, which filters the
                        // adapter by it.
                        searchView!!.setQuery(result, true)
                    }
                }
            }

            // The chosen location is saved both on the in-memory transaction and in its temp_trans
            // row. Later stock lookups and sold-quantity queries read transM.mTrans.location.
            END_LOCATION_REQUEST -> {
                if (resultCode == RESULT_OK && data != null) {
                    val strData = data.getStringExtra("location") ?: ""

                    transM.mTrans!!.location = strData

                    val newValues = ContentValues()
                    newValues.put("location", transM.mTrans!!.location)

                    db.updateTableRow(
                        "temp_trans",
                        newValues,
                        "id = ?",
                        transM.mTrans!!.id.toString()
                    )
                }
            }
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        // Only code 10000 is handled, which is the camera request made by checkPermission. When
        // the permission is granted, the scanner opens directly with the same request code that
        // presentScanner uses.
        when (requestCode) {
            10000 -> {
                if (grantResults.isNotEmpty() && grantResults.get(0) == PackageManager.PERMISSION_GRANTED) {
                    val intent = Intent(this, QRScannerActivity::class.java)
                    intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
                    startActivityForResult(intent, END_SCAN_REQUEST)

                } else {
                    MyUtils.showToast(this, "Camera access denied")
                }
            }
        }
    }

    /**
     * Returns true when the camera permission is already granted or the SDK is below M. Otherwise
     * it requests the permission and returns false, and onRequestPermissionsResult continues from
     * there.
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



    private fun initObject() {
        myPref = getSharedPreferences("MyPref", MODE_PRIVATE)
        db = DatabaseManager.getInstance(this)
        transM = TransManager.getInstance(this)
        setM = SettingManager.getInstance(this)
    }

    /**
     * Reads the display and filter preferences, then the transaction. After recreation the
     * transaction comes from saved state; otherwise it comes from the "trans" extra. If neither
     * supplies one, whatever transM already holds is used, and the !! below throws if that is null
     * as well.
     */
    private fun initData(savedInstanceState: Bundle?) {
        imgPathURL = myPref.getString("imageURL", "")!!
        filterType = myPref.getInt("filterType", 1)
        filterTypeSec = myPref.getInt("filterTypeSec", 1)

        sortingType = myPref.getInt("sortingType", 1)
        isShowSoldQty = myPref.getBoolean(showSoldQtyKey, false)

        // Sold-quantity sort orders are only valid while sold quantity is shown
        if (!isShowSoldQty) {
            if (sortingType == 11 || sortingType == 12) {
                sortingType = 1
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
            transM.mTrans = savedInstanceState.getSerializable("trans") as Trans
            transM.mTransDtlList = savedInstanceState.getSerializable("transDtlList") as ArrayList<TransDtl>
            transM.mPayList = savedInstanceState.getSerializable("payList") as ArrayList<Payment>
        } else {
            val intent = intent
            isFromHome = intent.getBooleanExtra("isFromHome", false)
            isEditMode = intent.getBooleanExtra("isEditMode", false)
            if (intent.hasExtra("trans")) {
                transM.mTrans = intent.extras!!["trans"] as Trans
            }
        }

        // A transaction group becomes the active filter. While the group is set, onClickTab
        // refuses to open the group, category, brand and page pickers.
        if (transM.mTrans!!.trans_group.length > 0)
            selectedGroup = transM.mTrans!!.trans_group

        setM.transType = transM.mTrans!!.trans_type
        setM.getUserSettingList()
    }

    private fun initView() {
        tabLayout = findViewById(R.id.addToCartTabLayout)
        addCartRecView = findViewById(R.id.addToCartRecView)
        filterTxtView = findViewById(R.id.filterTxtView)
        nextBtn = findViewById(R.id.nextBtn)
        previousBtn = findViewById(R.id.previousBtn)

        // The span count is 1 for a list. For a grid it is 2 when checkIsPhoneOrTablet returns
        // true and 3 otherwise. Outside catalog mode, the promotion and package views (filterType
        // 3, 4, 5) always use one column.
        var mLayoutType = layoutType
        if (layoutType != 1) {
            if (MyUtils.checkIsPhoneOrTablet(this))
                mLayoutType = 2
            else
                mLayoutType = 3
        }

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
        addCartAdapter.filterTypeSec = filterTypeSec
        addCartAdapter.isShowSoldQty = isShowSoldQty
    }

    private fun setupView() {
        setSortAndFilterTitle()
        setBarTitle()
        setupTab()
    }

    /**
     * Reads userHasSettingList, so the values reflect whatever that list holds when
     * loadDefaultData reaches this step.
     */
    private fun setupSetting() {
        isPriceRule = checkSettingOnly(8, "T")

        val cartLimit = getSettingValue(27)
        if (cartLimit.isNotEmpty()) {
            cartLimit.toIntOrNull()?.let { cartItemLimit = it }
        }

        isViewCatalog = checkSettingOnly(46, "T")
    }

    /**
     * In catalog mode the title comes from the parent info row whose id is filterType. pInfo is
     * kept because the page picker receives its name as the description.
     */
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
            pInfo = db.getSingleParentInfo(filterType)
            title = pInfo.name
        }
    }

    /**
     * Filter types 3 and 5 give the adapter promotionList, type 4 gives it packageList, and every
     * other type gives it stockList. The shared adapter fields are set on every call.
     */
    private fun passDataToAdapter() {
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
        addCartAdapter.filterType = filterType
        addCartAdapter.imgPathURL = imgPathURL
        addCartAdapter.transM = transM
        addCartAdapter.userHasSettingList = userHasSettingList

        val isShowDesc2 = myPref.getBoolean(showDesc2Key, true)
        addCartAdapter.isShowDesc2 = isShowDesc2
    }

    /**
     * Outside edit mode, when setting 35 has the value "T", the location picker opens right after
     * the first load. Its result is handled under END_LOCATION_REQUEST.
     */
    private fun showPopupInfo() {
        if (!isEditMode)
            if (checkSettingOnly(35, "T")) {
                val intent = Intent(this@AddToCartActivity, LocationActivity::class.java)
                intent.putExtra("trans", transM.mTrans!!)
                intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
                startActivityForResult(intent, END_LOCATION_REQUEST)
            }
    }

    /**
     * The click times and count are locals captured by the listeners, so each call starts them
     * again. page is read from stkPageList at this point, so this method must be called again
     * whenever that list changes.
     */
    private fun setupNextPreviousBtn() {
        var mNextBtnLastClickTime: Long = 0
        var mPreviousBtnLastClickTime: Long = 0

        page = stkPageList.size
        var count = position + 1

        nextBtn.setOnClickListener {
            // Ignore clicks within 500 ms of the previous one
            if (SystemClock.elapsedRealtime() - mNextBtnLastClickTime < 500) {
                return@setOnClickListener
            }
            mNextBtnLastClickTime = SystemClock.elapsedRealtime()

            // Example with 3 groups: position 1 moves to 2, and position 2 clears the filters and
            // wraps to 0.
            if (page != 0) {
                if ((position + 1) < page) {
                    count++
                    position++
                    stkPageList()
                    prepareRefreshStock()
                } else {
                    // Wrap around to the first page
                    clearSelectedData()
                    position = 0
                    count = 1
                    stkPageList()
                    prepareRefreshStock()
                }
            }
        }

        // The previous button keeps its state in Ref holders that are passed to
        // onPreviousBtnClick. They start from the same click time and count as the next button but
        // change on their own.
        val previousClickTime = Ref.LongRef().apply { element = mPreviousBtnLastClickTime }
        val previousCount = Ref.IntRef().apply { element = count }
        previousBtn.setOnClickListener { onPreviousBtnClick(previousClickTime, previousCount, it) }
    }

    /**
     * Mirrors the next button, with the same 500 ms guard. With 3 groups, position 2 moves to 1,
     * and position 0 wraps to page - 1 = 2.
     */
    private fun onPreviousBtnClick(previousBtnLastClickTime: Ref.LongRef, count: Ref.IntRef, view: View) {
        // to prevent double click
        if (SystemClock.elapsedRealtime() - previousBtnLastClickTime.element < 500) {
            return
        }
        previousBtnLastClickTime.element = SystemClock.elapsedRealtime()

        if (page != 0) {
            if ((position - 1) > -1) {
                count.element -= 1
                position -= 1

                stkPageList()
                prepareRefreshStock()
            } else {
                count.element = page
                position = page - 1

                stkPageList()
                prepareRefreshStock()
            }
        }
    }

    /**
     * Clears the other filters, then copies the group at position into selectedPage; position must
     * be a valid index into stkPageList. For a whole page the row's own id is used, otherwise its
     * page_id.
     */
    private fun stkPageList() {
        clearSelectedData()

        selectedPage.type = pageFilterType
        selectedPage.seq = position

        selectedPage.id = if (isAllPage) {
            stkPageList[position].id
        } else {
            stkPageList[position].page_id
        }
        selectedPage.name = stkPageList[position].name
        selectedPage.group = stkPageList[position].stock_group
    }

    /**
     * A long press on either button opens the page picker for the current page. The current group
     * is also passed only when a single group is active (not all pages) and position is not -1.
     */
    private fun setupOnLongClickListener() {
        nextBtn.setOnLongClickListener {
            val intent = Intent(this@AddToCartActivity, StockPageActivity::class.java)
            intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
            intent.putExtra("pageName", selectedPage.name) // page name
            intent.putExtra("pageId", selectedPage.id) // page id
            intent.putExtra("description", pInfo.name) // description

            // for page group
            if (!isAllPage) {
                intent.putExtra("isFromLongClickGrp", true)

                if (stkPageList.isNotEmpty()) {

                    if (position != -1) {
                        intent.putExtra("selectedStkPageGrp", stkPageList[position])
                    }
                }
            }

            startActivityForResult(intent, REQUEST_FILTER_PAGE_RESULT)
            return@setOnLongClickListener true
        }

        previousBtn.setOnLongClickListener {
            val intent = Intent(this@AddToCartActivity, StockPageActivity::class.java)
            intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
            intent.putExtra("pageName", selectedPage.name) // page name
            intent.putExtra("pageId", selectedPage.id) // page id
            intent.putExtra("description", pInfo.name) // description

            // for page group
            if (!isAllPage) {
                intent.putExtra("isFromLongClickGrp", true)

                if (stkPageList.isNotEmpty()) {

                    if (position != -1) {
                        intent.putExtra("selectedStkPageGrp", stkPageList[position])
                    }
                }
            }

            startActivityForResult(intent, REQUEST_FILTER_PAGE_RESULT)
            return@setOnLongClickListener true
        }
    }

    private fun loadDefaultData() {
        proDialog = MyUtils.showLoading(this, "Loading....")

        // The data load runs on the IO dispatcher. Settings, tabs, the badge and the adapter are
        // set afterwards on the main thread, and the location prompt comes last, after the loading
        // dialog has been dismissed.
        GlobalScope.launch(Dispatchers.Main) {
            delay(200)

            withContext(Dispatchers.IO) {
                loadDefaultDataDetails()
            }

            setupSetting()
            setupView()
            updateCartBadge()
            passDataToAdapter()
            proDialog.dismiss()

            showPopupInfo()
        }
    }

    // load transaction detail list
    fun loadTransDtlList() {
        // Replaces the whole list with the rows of the current transaction, oldest id first. Any
        // code still holding the old list object sees no further changes.
        transM.mTransDtlList = db.getAllTransDtl("", transM.mTrans!!, "", "ORDER BY id ASC")
    }

    /**
     * Fills stockList, promotionList or packageList for the current filter, then reloads the cart
     * rows. In catalog mode getAllStock is always queried with the transaction location; otherwise
     * filterType chooses the query.
     */
    fun loadStockList(filterBy: Int, filterByValues: Array<String>?) {
        var searchBy: Boolean? = null
        val location: String = transM.mTrans!!.location

        if (filterTypeSec == 2) {
            // get by stock location
            stockList = db.getAllStock(
                filterBy, sortingType, filterByValues, filterTypeSec, location, setM.userSetting.isViewLocationQty, searchBy
            )

        } else {
            // get by stock
            when (filterType) {
                1 -> {
                    stockList = db.getAllStock(
                        filterBy, sortingType, filterByValues, filterTypeSec, location, setM.userSetting.isViewLocationQty, searchBy)
                }
                2 -> {
                    // purchase history
                    val strArray: MutableList<String> = ArrayList()
                    // History is looked up by customer: the customer code is the first query
                    // argument, followed by any filter values.
                    strArray.add(transM.mTrans!!.cust_code)
                    if (filterByValues != null) {
                        for (temp in filterByValues) {
                            strArray.add(temp)
                        }
                    }

                    stockList = db.getAllStockHistory(
                        filterBy, sortingType, strArray.toTypedArray(), location, setM.userSetting.isViewLocationQty)
                }
                // Promotion and package types empty stockList, so the van sales checks that search
                // it find no matching row.
                3 -> {
                    // promotion
                    stockList.clear()
                    promotionList = db.getAllPromotion(transM.mTrans!!.cust_code)
                }
                4 -> {
                    // package
                    stockList.clear()
                    packageList = db.getAllStockPackage(null)
                }
                5 -> {
                    // promotion
                    stockList.clear()
                    promotionList = db.getAllPromotion(transM.mTrans!!.cust_code)
                }
            }
        }

        // get stock sold qty for the transaction location
        if (isVanSalesModule()) {
            // One query per stock row, keyed on company id, stock code, transaction location and
            // UOM.
            for (stock in stockList) {
                // stock_location_qty table
                val soldSubQuery = "WHERE company_id = ? AND stock_code = ? AND location = ? AND uom = ?"
                val soldSubQueryArgs = arrayOf(db.compID.toString(), stock.stock_code, transM.mTrans!!.location, stock.uom)
                stock.sold_qty = db.getDoubleFromTable("sold_qty", "stock_location_qty", soldSubQuery, false, soldSubQueryArgs)
            }
        }

        // load transaction detail
        loadTransDtlList()
    }

    // set and update the sort and filter type info (small header info)
    private fun setSortAndFilterTitle() {
        // Uses the same order of priority as prepareRefreshStock, so the header names the filter
        // that was actually applied.
        var title = ""
        title += generateStockSortingTitle(sortingType)

        when {
            selectedGroup.isNotEmpty() -> {
                title += ", Filter Group > $selectedGroup"
                filterTxtView!!.text = title
            }
            selectedCategory.isNotEmpty() -> {
                title += ", Filter Category > $selectedCategory"
                filterTxtView!!.text = title
            }
            selectedBrand.isNotEmpty() -> {
                title += ", Filter Brand > $selectedBrand"
                filterTxtView!!.text = title
            }
            selectedPage.name.isNotEmpty() && selectedPage.type == 0 -> {
                if (!isAllGroup) {
                    title += ", Filter Page > ${selectedPage.name}"
                    filterTxtView!!.text = title
                } else {
                    title += ", Filter Page > ${selectedPage.name} > All"
                    filterTxtView!!.text = title
                }
            }
            selectedPage.group.isNotEmpty() && selectedPage.type == 1 -> {
                // from page group
                title += ", Filter Page > ${selectedPage.name} > ${selectedPage.group}"
                filterTxtView!!.text = title
            }
            else -> {
                if (!isAllPage) {
                    title += ", No Filter "
                    filterTxtView!!.text = title
                } else {
                    title += ", Filter Page > All"
                    filterTxtView!!.text = title
                }
            }
        }
    }

    // reload the stock list using the current filter
    private fun prepareRefreshStock() {
        // The first non-empty selection wins and chooses the filterBy code: 2 for group, 3 for
        // category, 4 for brand, 5 for a type 0 page, 6 for a type 1 page group, and 1 when
        // nothing is selected. A page group passes both the page id and the group name.
        when {
            selectedGroup.isNotEmpty() -> {
                val filterByValues = if (selectedGroup.isNotEmpty()) arrayOf(selectedGroup) else null
                reloadStockList(2, filterByValues)
            }
            selectedCategory.isNotEmpty() -> {
                val filterByValues = if (selectedCategory.isNotEmpty()) arrayOf(selectedCategory) else null
                reloadStockList(3, filterByValues)
            }
            selectedBrand.isNotEmpty() -> {
                val filterByValues = if (selectedBrand.isNotEmpty()) arrayOf(selectedBrand) else null
                reloadStockList(4, filterByValues)
            }
            selectedPage.name.isNotEmpty() && selectedPage.type == 0 -> {
                val filterByValues = if (selectedPage.id.toString().isNotEmpty()) arrayOf(selectedPage.id.toString()) else null
                reloadStockList(5, filterByValues)
            }
            selectedPage.group.isNotEmpty() && selectedPage.type == 1 -> {
                reloadStockList(6, arrayOf(selectedPage.id.toString(), selectedPage.group))
            }
            else -> {
                reloadStockList(1, null)
            }
        }
    }


    /**
     * Shows a loading dialog, then runs a coroutine under reloadJob. The coroutine reloads on IO
     * and updates the header and the adapter on the main thread. setParentInfo runs first so that
     * db.catalogID matches the current mode before the stock query.
     */
    private fun reloadStockList(filterBy: Int, filterByValues: Array<String>?) {
        val loading = MyUtils.showLoading(this, "Loading....")

        GlobalScope.launch(Dispatchers.Main + reloadJob) {
            delay(200)

            withContext(Dispatchers.IO) {
                setParentInfo()
                getLatestSoldQty()
                reloadStockListNow(filterBy, filterByValues)
            }

            setSortAndFilterTitle()
            changeAdapterView()
            addCartAdapter!!.notifyDataSetChanged()
            searchView?.let {
                // Re-run the current search so the reloaded list is filtered again
                if (it.query.isNotEmpty()) it.setQuery(it.query, true)
            }
            loading.dismiss()
        }
    }

    private fun generateStockSortingTitle(type: Int): String {
        return MyUtils.getStockSortingTitle(type)
    }

    /**
     * selectedPage is emptied in place, so the same StockPage object stays in use.
     */
    private fun clearSelectedData() {
        selectedGroup = ""
        selectedCategory = ""
        selectedBrand = ""
        selectedPage.emptyData()
    }

    /**
     * db.catalogID is set to the parent info id in catalog mode and to 0 otherwise.
     */
    private fun setParentInfo() {
        if (filterTypeSec == 2) {
            db.catalogID = filterType
        } else {
            db.catalogID = 0
        }
    }

    /**
     * The refresh is posted to the RecyclerView, so it runs on a later turn of the main message
     * loop rather than inside the caller.
     */
    fun reloadData() {
        addCartRecView!!.post { addCartAdapter!!.notifyDataSetChanged() }
    }

    /**
     * Returns true in van sales mode when the already sold quantity plus qty is more than
     * stk.bal_qty. For example, sold 4 plus qty 3 against a balance of 6 gives 7 > 6, so the
     * result is true. A stock missing from stockList counts as 0 sold.
     */
    fun checkVanSalesIsOverQty(stk: Stock, qty: Double): Boolean {

        if (isVanSalesModule()) {
            var getSoldQty = 0.0
            for (stock in stockList) {
                if (stock.stock_code == stk.stock_code && stock.uom == stk.uom && stock.company_id == stk.company_id && stock.location == stk.location) {
                    getSoldQty = stock.sold_qty
                    break
                }
            }

            if (getSoldQty + qty > stk.bal_qty) {
                return true
            }
        }

        return false
    }

    /**
     * Adds qty to, or subtracts it from, the sold quantity of the matching stockList row, then
     * writes the result to stock_location_qty. For example, sold 4 with qty 2 and isAdd false
     * stores 2. When no row matches, the base is 0, so qty or -qty is stored.
     */
    fun updateSoldQty(stk: Stock, qty: Double, isAdd: Boolean) {

        if (isVanSalesModule()) {
            var getSoldQty = 0.0
            for (stock in stockList) {
                if (stock.stock_code == stk.stock_code && stock.uom == stk.uom && stock.company_id == stk.company_id && stock.location == stk.location) {
                    getSoldQty = stock.sold_qty
                    break
                }
            }

            val newSoldQty = if (isAdd) {
                getSoldQty + qty
            } else {
                getSoldQty - qty
            }

            for (stock in stockList) {
                if (stock.stock_code == stk.stock_code && stock.uom == stk.uom && stock.company_id == stk.company_id && stock.location == stk.location) {
                    stock.sold_qty = newSoldQty
                    break
                }
            }

            val newValue = ContentValues()
            newValue.put("sold_qty", newSoldQty)

            db.updateTableRow(
                "stock_location_qty",
                newValue,
                "company_id = ? AND stock_code = ? AND location = ? AND uom = ?",
                arrayOf(
                    transM.mTrans!!.company_id.toString() + "",
                    stk.stock_code,
                    transM.mTrans!!.location,
                    stk.uom
                )
            )
        }
    }

    /**
     * Van sales rules apply only when the user setting enables the module, the user setting
     * enables deduction, and transM.checkVSIsDeduct() is true.
     */
    fun isVanSalesModule(): Boolean {
        return setM.userSetting.isVanSalesModule && setM.userSetting.isDeductQty && transM.checkVSIsDeduct()
    }

    /**
     * Reads the stored sold quantity again for every row in stockList. It is used before a reload
     * and after returning from the cart listing.
     */
    private fun getLatestSoldQty() {

        if (isVanSalesModule()) {
            for (stock in stockList) {
                stock.sold_qty = db.getDoubleFromTable(
                    "sold_qty",
                    "stock_location_qty",
                    "WHERE company_id = ? AND stock_code = ? AND location = ? AND uom = ?",
                    false,
                    arrayOf(transM.mCompInfo.company_id.toString() + "",
                    stock.stock_code, transM.mTrans!!.location, stock.uom)
                )
            }
        }
    }

    /**
     * Outside catalog mode, the promotion and package views use one column and assign the lists
     * directly, then return. Every other view sets the span from layoutType and hands stockList to
     * setStockList.
     */
    private fun changeAdapterView() {

        if (filterTypeSec == 1) {
            if (filterType == 3) {
                addCartAdapter!!.filterType = filterType
                addCartLayout!!.spanCount = 1
                addCartAdapter!!.notifyItemRangeChanged(0, addCartAdapter!!.getItemCount())
                addCartAdapter!!.stockList = stockList
                addCartAdapter!!.promotionList = promotionList
                return
            } else if (filterType == 4) {
                addCartAdapter!!.filterType = filterType
                addCartLayout!!.spanCount = 1
                addCartAdapter!!.notifyItemRangeChanged(0, addCartAdapter!!.getItemCount())
                addCartAdapter!!.stockList = stockList
                addCartAdapter!!.packageList = packageList
                return
            } else if (filterType == 5) {
                addCartAdapter!!.filterType = filterType
                addCartLayout!!.spanCount = 1
                addCartAdapter!!.notifyItemRangeChanged(0, addCartAdapter!!.getItemCount())
                addCartAdapter!!.stockList = stockList
                addCartAdapter!!.promotionList = promotionList
                return
            }
        }

        addCartLayout!!.spanCount = if (layoutType == 1) {
            1
        } else {
            if (MyUtils.checkIsPhoneOrTablet(this)) 2 else 3
        }

        addCartAdapter!!.notifyItemRangeChanged(0, addCartAdapter!!.getItemCount())
        addCartAdapter!!.filterType = filterType
        // The search filter takes the reloaded list too, so a search re-run after a reload stays in it
        addCartAdapter!!.setStockList(stockList)
    }

    fun hideKeyboard(view: View) {
        val imm = getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(view.windowToken, 0)
    }

    /**
     * Hides the soft keyboard on every touch while any view has focus, then passes the event on as
     * usual.
     */
    override fun dispatchTouchEvent(ev: MotionEvent?): Boolean {
        currentFocus?.run {
            val imm = getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
            imm.hideSoftInputFromWindow(currentFocus!!.windowToken, 0)
        }

        return super.dispatchTouchEvent(ev)
    }


	/**
	 * While false, tab 1 does not open the filter screen. reloadOrderTab clears it only while it
	 * renames the tab.
	 */
	private var isRefreshTab = true


	/**
	 * Tab positions are fixed and read by onClickTab: 0 customer, 1 filter, 2 sorting, 3 group, 4
	 * category, 5 brand, and 6 page only when isViewCatalog is on. The filter tab's text follows
	 * filterType, or reads "Catalog" in catalog mode.
	 */
	private fun setupTab() {
		tabLayout!!.removeAllTabs()
		tabLayout!!.addTab(
			tabLayout!!.newTab().setText(transM.mTrans!!.cust_code).setIcon(R.drawable.ic_me_black_24dp)
		)
		// second tab shows the active filter
		if (filterTypeSec == 1)
			when (filterType) {
				2 -> tabLayout!!.addTab(
					tabLayout!!.newTab().setText("History").setIcon(R.drawable.ic_sort_24dp)
				)
				4 -> tabLayout!!.addTab(
					tabLayout!!.newTab().setText("Package").setIcon(R.drawable.ic_sort_24dp)
				)
				3 -> {
					tabLayout!!.addTab(
						tabLayout!!.newTab().setText("Promotion").setIcon(R.drawable.ic_sort_24dp)
					)
				}
				5 -> {
					tabLayout!!.addTab(
						tabLayout!!.newTab().setText("Promotion").setIcon(R.drawable.ic_sort_24dp)
					)
				}
				1 -> {
					tabLayout!!.addTab(
						tabLayout!!.newTab().setText("All").setIcon(R.drawable.ic_sort_24dp)
					)
				}
			}
		else
			tabLayout!!.addTab(
				tabLayout!!.newTab().setText("Catalog").setIcon(R.drawable.ic_sort_24dp)
			)

		tabLayout!!.addTab(
			tabLayout!!.newTab().setText("Sorting").setIcon(R.drawable.ic_sort_by_alpha_24dp)
		)

		tabLayout!!.addTab(
			tabLayout!!.newTab().setText("Group").setIcon(R.drawable.ic_group_24dp)
		)

		tabLayout!!.addTab(
			tabLayout!!.newTab().setText("Category").setIcon(R.drawable.ic_category_24dp)
		)

		tabLayout!!.addTab(
			tabLayout!!.newTab().setText("Brand").setIcon(R.drawable.ic_brand_24dp)
		)

		if (isViewCatalog)
			tabLayout!!.addTab(
				tabLayout!!.newTab().setText("Page").setIcon(R.drawable.ic_menu_book)
			)

		// Reselecting a tab opens its screen again, because a tab stays selected after the screen
		// it opened returns.
		tabLayout!!.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
			override fun onTabSelected(tab: TabLayout.Tab) {
				onClickTab(tab.position)
			}

			override fun onTabUnselected(tab: TabLayout.Tab) {

			}

			override fun onTabReselected(tab: TabLayout.Tab) {
				onClickTab(tab.position)
			}
		})
	}

	/**
	 * Renames tab 1 in place to match the new filterType. That tab must exist, so setupTab must
	 * already have run.
	 */
	private fun reloadOrderTab() {
		isRefreshTab = false
		val tab: TabLayout.Tab? = tabLayout!!.getTabAt(1)
		if (filterTypeSec == 1)
			when (filterType) {
				2 -> tab!!.text = "History"
				4 -> tab!!.text = "Package"
				3, 5 -> tab!!.text =
					"Promotion"
				1 -> tab!!.text = "All"
			}
		else
			tab!!.text = "Catalog"
		isRefreshTab = true
	}

	private fun onClickTab(tabNo: Int) {
		when (tabNo) {
			0 -> {
				// The customer screen is opened without a result, so nothing here changes when it
				// returns.
				val intent: Intent = Intent(this@AddToCartActivity, CustomerInfoActivity::class.java)
				intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
				intent.putExtra("trans", transM.mTrans!!)
				intent.putExtra("transDtl", transM.mTransDtlList)
				startActivity(intent)
			}
			1 -> {
				// filter tab
				if (isRefreshTab) {
					val intent: Intent = Intent(this@AddToCartActivity, FilterActivity::class.java)
					intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
					intent.putExtra("filterTypeSec", filterTypeSec)
					intent.putExtra("filterType", filterType)
					intent.putExtra("isStockList", false)
					intent.putExtra("isViewCatalog", isViewCatalog)
					startActivityForResult(intent, REQUEST_FILTER_RESULT)
				}
			}
			2 -> {
				// sorting tab
				val intent: Intent = Intent(this@AddToCartActivity, SortingActivity::class.java)
				intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
				intent.putExtra("sortByID", sortingType)
				startActivityForResult(intent, REQUEST_SORTING_RESULT)
			}
			// The group, category, brand and page pickers are refused while the transaction has a
			// trans_group.
			3 -> {
				if (transM.mTrans!!.trans_group!!.isNotEmpty())
					return
				// group tab
				val intent: Intent = Intent(this@AddToCartActivity, GroupActivity::class.java)
				intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
				startActivityForResult(intent, REQUEST_GROUP_RESULT)
			}
			4 -> {
				if (transM.mTrans!!.trans_group!!.isNotEmpty())
					return
				// category tab
				val intent: Intent = Intent(this@AddToCartActivity, CategoryActivity::class.java)
				intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
				startActivityForResult(intent, REQUEST_CATEGORY_RESULT)
			}
			5 -> {
				if (transM.mTrans!!.trans_group!!.isNotEmpty())
					return
				// Brand tab
				val intent: Intent = Intent(this@AddToCartActivity, BrandActivity::class.java)
				intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
				startActivityForResult(intent, REQUEST_FILTER_BRAND_RESULT)
			}
			6 -> {
				// Page tab
				if (transM.mTrans!!.trans_group!!.isNotEmpty())
					return
				val intent: Intent = Intent(this@AddToCartActivity, StockPageActivity::class.java)
				intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
				intent.putExtra("description", pInfo.name)
				// The current page, and its group when a single one is active, are passed only in
				// catalog paging mode, which is when the next button is visible.
				if (nextBtn.visibility == View.VISIBLE) {
					intent.putExtra("pageId", selectedPage.id)
					if (stkPageList.isNotEmpty() && !isAllGroup && !isAllPage)
						intent.putExtra("selectedStkPageGrp", stkPageList[position])
				}
				startActivityForResult(intent, REQUEST_FILTER_PAGE_RESULT)
			}
		}
	}

	/**
	 * The default add: price rules apply, no explicit price or discount is given, and the adapter
	 * is reloaded with isReload false.
	 */
	fun addNewItem(stk: Stock, qty: Double): TransDtl {
		return addNewItem(stk, qty, null, null, true, false)
	}

	/**
	 * Opens the quantity screen, whose result is handled under REQUEST_QTY_SCREEN. When isAdd is
	 * true and the cart has rows, the line at idxDtl is sent as well, so idxDtl must be a valid
	 * index in that case.
	 */
	fun viewDetail(stk: Stock, idxDtl: Int, isAdd: Boolean, isFromAddCart: Boolean) {
		currentFocus?.clearFocus()

		val intent: Intent = Intent(this@AddToCartActivity, CartDetailActivity::class.java)
		intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP

		intent.putExtra("trans", transM.mTrans!!)
		intent.putExtra("stock", stk)
		intent.putExtra("isAdd", isAdd)
		intent.putExtra("idxDtl", idxDtl)
		intent.putExtra("isFromAddCart", isFromAddCart)
		intent.putExtra("imgPathURL", imgPathURL)
		if (isAdd) {
			if (transM.mTransDtlList.size > 0)
				intent.putExtra("transDtl", transM.mTransDtlList[idxDtl])
		}
		startActivityForResult(intent, REQUEST_QTY_SCREEN)
		overridePendingTransition(R.anim.anim_slide_in_left, R.anim.anim_slide_in_right)
	}

	/**
	 * The price screen gets a stock row read again by code and UOM through getStockInfo, not the
	 * row passed in. Its result is handled under END_PRICE_INFO_REQUEST.
	 */
	fun viewPriceInfo(stk: Stock, idxDtl: Int, isAdd: Boolean) {
		currentFocus?.clearFocus()

		val stockInfo = db.getStockInfo(stk.stock_code, stk.uom)

		val intent: Intent = Intent(this@AddToCartActivity, PriceInfoActivity::class.java)
		intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP

		intent.putExtra("trans", transM.mTrans!!)
		intent.putExtra("stock", stockInfo)
		intent.putExtra("isAdd", isAdd)
		intent.putExtra("idxDtl", idxDtl)
		intent.putExtra("compInfo", transM.mCompInfo)
		startActivityForResult(intent, END_PRICE_INFO_REQUEST)
		overridePendingTransition(R.anim.anim_slide_in_left, R.anim.anim_slide_in_right)

	}

	fun dismissPriceInfo() {
		if (priceInfoDialog != null) {
			priceInfoDialog!!.dismiss()
		}
	}

	/**
	 * Deletes the database row before removing the list entry; idx must be a valid index. The
	 * totals are recalculated even when the cart was already empty.
	 */
	fun deleteDtlFromCart(idx: Int) {
		if (transM.mTransDtlList.size > 0) {

			val dtl: TransDtl = transM.mTransDtlList[idx]

			db.deleteFromTransDtl(dtl)
			transM.mTransDtlList.removeAt(idx)

			addCartAdapter!!.reloadTransDtl(transM.mTransDtlList, false)
			addCartRecView!!.post(Runnable {
				addCartAdapter!!.notifyDataSetChanged()
			})
		}
		calculateTrans()
	}

    //endregion

    //region [New/Insert]

    internal fun addNewItem(stk: Stock, qty: Double, cost: Double?,
                            disc: String?, isPriceRule: Boolean, isReload: Boolean): TransDtl {
        // Price rules apply only when both the screen setting and the isPriceRule argument allow
        // them, setting 10 is present and rules are loaded. Otherwise cost and disc replace the
        // defaults when given. Settings 13 and 15 with the value "F" blank the two remarks. The
        // row is inserted first to get its id, then added to the list, and the totals are
        // recalculated.
        var newDetail = TransDtl()
        newDetail.addNewItem(transM.mTrans!!, stk, qty)
        newDetail.getStockTax(transM.mCompInfo, stk, transM.mTrans!!)
        if (this.isPriceRule && isPriceRule) {
            if (userHasSettingList.any { u -> u.setting_id == 10 }) {
                if (priceRuleList.size > 0) {
                    newDetail = transM.getFinalPrice(transM.mTrans!!, newDetail, priceRuleList)
                }
            }
        } else {
            // Use the given price and discount
            if (cost != null) {
                newDetail.unit_price = cost
            }
            if (disc != null) {
                newDetail.disc_pattern = disc
            }
        }
        if (setM.checkSettingWithValue(13, "F")) {
            newDetail.remark_dtl1 = ""
        }
        if (setM.checkSettingWithValue(15, "F")) {
            newDetail.remark_dtl2 = ""
        }
        newDetail = calculateTransDetail(newDetail)
        newDetail.id = db.insertIntoTransDtl(newDetail)
        transM.mTransDtlList.add(newDetail)
        calculateTrans()
        addCartAdapter!!.reloadTransDtl(transM.mTransDtlList, isReload)

        return newDetail
    }

    /**
     * Unlike addNewItem, this computes no subtotal and no header totals. The row is stored exactly
     * as TransDtl.addFOCItem built it.
     */
    private fun addFOCItem(stk: Stock, qty: Double, remark: String) {
        val newDetail = TransDtl()
        newDetail.addFOCItem(transM.mTrans!!, stk, qty, remark, isFOCType)
        newDetail.getStockTax(transM.mCompInfo, stk, transM.mTrans!!)
        newDetail.id = db.insertIntoTransDtl(newDetail)
        transM.mTransDtlList.add(newDetail)
        updateCartBadge()
        addCartAdapter!!.reloadTransDtl(transM.mTransDtlList, false)
    }

    private fun insertNewFromCartDtl(dtl : TransDtl) {
        // Computes the line amounts before the insert, so the stored row and the list entry carry
        // the same amounts. The badge and the header totals follow.
        var newDtl = calculateTransDetail(dtl)
        newDtl.id = db.insertIntoTransDtl(newDtl)
        transM.mTransDtlList.add(newDtl)
        updateCartBadge()
        calculateTrans()
        addCartAdapter!!.reloadTransDtl(transM.mTransDtlList, true)
    }
    //endregion

    //region [Update]
    internal fun updateItemFromCartDtl(updDtl: TransDtl, position: Int) {
        // The database row is updated first. calculateTransHdrAndDtl then recomputes the line at
        // position, stores its amounts, and recalculates the header.
        db.updateAllTransDtl(updDtl)
        calculateTransHdrAndDtl(updDtl, position)
        addCartAdapter!!.reloadTransDtl(transM.mTransDtlList, true)
    }

    /**
     * idx must be the index of dtl in mTransDtlList, because the list entry is removed by index
     * while the database row is removed by dtl.
     */
    fun deleteItemFromCart(dtl: TransDtl, idx: Int) {
        db.deleteFromTransDtl(dtl)

        transM.mTransDtlList.removeAt(idx)

        updateCartBadge()
        calculateTrans()
        addCartAdapter!!.reloadTransDtl(transM.mTransDtlList, true)
    }
    //endregion

    //region [Other]
    fun getCartListItem(stkCode : String): ArrayList<TransDtl> {
        // Collects every cart line with this stock code, whatever its UOM, location or type; a
        // normal line and a FOC line of the same code both appear.
        var cartItems = ArrayList<TransDtl>()

        for ( c in transM.mTransDtlList) {
            if (c.stock_code == stkCode) {
                cartItems.add(c)
            }
        }
        return cartItems
    }

    /**
     * Returns -1 when t is not in the list. Matching uses TransDtl.equals.
     */
    fun getItemPosition(t: TransDtl): Int {
        return transM.mTransDtlList.indexOf(t)
    }

    override fun viewPromotionDetail(promo: Promotion) {
        val intent = Intent(this, PromotionItemActivity::class.java)
        intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
        intent.putExtra("promo", promo)
        intent.putExtra("isFromAddCart", true)
        intent.putExtra("filterType", filterType)
        startActivityForResult(intent, REQUEST_PROMOTION_RESULT)
    }

    /**
     * Sends the current line count, the limit and the settings along with the transaction, so the
     * package screen has the same cart state. Its result is handled under REQUEST_PACKAGE_RESULT.
     */
    override fun viewPackageDetail(pack: StockPackage) {
        val intent = Intent(this, PackageDetailActivity::class.java)
        intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
        intent.putExtra("trans", transM.mTrans!!)
        intent.putExtra("pack", pack)
        intent.putExtra("compInfo", transM.mCompInfo)
        intent.putExtra("isFromCartListing", false)
        intent.putExtra("cartItemCount", transM.mTransDtlList.size)
        intent.putExtra("cartItemLimit", cartItemLimit)
        intent.putExtra("userHasSettingList", userHasSettingList)
        startActivityForResult(intent, REQUEST_PACKAGE_RESULT)
    }

    /**
     * Returns dtl unchanged unless price rules are on, setting 10 is present, and the first rule
     * is named "Price Tag" with seq 1. In that case the final price is computed from all rules and
     * its unit price is rounded through priceFormatDouble to the company's price decimals.
     */
    fun checkPriceRule(dtl: TransDtl): TransDtl {
        var priceRuleDtl = dtl
        if (this.isPriceRule) {
            if (!userHasSettingList.any { u -> u.setting_id == 10 })
                return dtl

            if (priceRuleList.size > 0) {
                // Only the first rule is checked
                val pr = priceRuleList.first()
                if (pr.name == "Price Tag" && pr.seq == 1) {
                    priceRuleDtl = transM.getFinalPrice(transM.mTrans!!, priceRuleDtl, priceRuleList)
                    val unitPrice = transM.priceFormatDouble(transM.mCompInfo.price_decimal, priceRuleDtl.unit_price).toDoubleOrNull()
                    if (unitPrice != null)
                        priceRuleDtl.unit_price = unitPrice
                    return priceRuleDtl
                }

            }
        }

        return dtl
    }

    /**
     * Returns false and shows a dialog when the cart is full. For example, a limit of 20 with 20
     * lines blocks a 21st line, while 19 lines still allow one more.
     */
    fun checkCartItemLimit(): Boolean {
        //limit 0 = No Limit
        if (cartItemLimit > 0)
        {
            if (cartItemLimit <= transM.mTransDtlList.count()) {
                val msg = String.format(getString(R.string.title_cart_item_limit), cartItemLimit)
                val desc = String.format(getString(R.string.desc_cart_item_limit), cartItemLimit)
                MyUtils.showDialog(this, msg, desc)
                return false
            }
        }

        return true
    }

    //endregion

    //region [Stock Availability]

    fun checkStkBalQtyCtrl(stk: Stock, orderQty: Double, location: String, dtlID: Long, myCallback: (status: Boolean) -> Unit) {
        // stkAvaQty starts as the balance of the listed stock and is used as it is unless SO
        // quantity control with location quantities is on.
        var stkAvaQty = stk.bal_qty
        var orderedQty = 0.00

        //SO with QTY Control : Available = bal_qty - outstanding_qty - qty already in cart
        if (transM.isSOQtyControl()) {
            // With location quantities, the available amount is the location balance minus the
            // outstanding quantity minus the quantity already ordered. For example, 10 - 3 - 2
            // gives 5. A blank location falls back to the transaction location.
            if (setM.userSetting.isViewLocationQty) {
                orderedQty = transM.getTotalQtyFromDtl(null, stk, location, dtlID)
                stkAvaQty = db.getStockLocationQty(arrayOf(db.compID.toString(),
                        stk.stock_code, if (location.isEmpty()) transM.mTrans!!.location else location, stk.uom)).let {
                    it.bal_qty - it.outstanding_qty - orderedQty
                }
            } else {
                stkAvaQty = stk.bal_qty
            }
        }

        // "1" warns: with nothing available, or with an order above what is available, the user
        // chooses Ok (true) or Cancel (false). "2" blocks any order above the available amount:
        // with 5 available, 7 is refused. Any other value always passes.
        if (setM.userSetting.stkBalQtyCtrl == "1") { //WARN
            if (stkAvaQty <= 0) {
                val builder = AlertDialog.Builder(this)
                builder.setTitle(getString(R.string.title_item_bal_qty_alert))
                builder.setMessage(getString(R.string.desc_item_bal_qty_alert))
                        .setCancelable(false)
                        .setPositiveButton("Ok") { _, _ ->
                            myCallback(true)
                        }
                        .setNegativeButton("Cancel") { _, _ ->
                            myCallback(false)
                        }
                builder.create().show()
            } else if (orderQty > stkAvaQty) {
                val builder = AlertDialog.Builder(this)
                builder.setTitle(getString(R.string.title_item_bal_qty_alert))
                if (transM.isSOQtyControl()) builder.setMessage(getString(R.string.desc_item_available_qty_alert_over))
                else builder.setMessage(getString(R.string.desc_item_bal_qty_alert_over))
                builder.setCancelable(false)
                        .setPositiveButton("Ok") { _, _ ->
                            myCallback(true)
                        }
                        .setNegativeButton("Cancel") { _, _ ->
                            myCallback(false)
                        }
                builder.create().show()
            } else {
                myCallback(true)
            }
        } else if (setM.userSetting.stkBalQtyCtrl == "2") { //BLOCK
            if (orderQty > stkAvaQty) {
                val msg = getString(R.string.title_item_bal_qty_block)
                val desc = getString(R.string.desc_item_bal_qty_block)
                MyUtils.showDialog(this, msg, desc)
                myCallback(false)
            } else {
                myCallback(true)
            }
        } else { //ALLOW
            myCallback(true)
        }
    }

    //endregion

    private fun checkMinPrice(unitPrice: Double, stockPrice: Double, discount: String, myCallback: (status: Boolean) -> Unit) {
        // The price is compared after the discount, which calculateItemDiscount applies for a
        // quantity of 1. The minimum price is floored to the company's price decimals by
        // toDigitsFloor.
        var mUnitPrice = unitPrice
        val dfUnitPrice = stockPrice.toDigitsFloor(transM.mCompInfo.price_decimal)

        if(discount.isNotEmpty()) {
            mUnitPrice = transM.calculateItemDiscount(mUnitPrice, 1.0, discount)
        }

        // Setting 16 decides the mode and defaults to "1" when it is missing. "2" asks for
        // confirmation, "3" refuses with only an Ok button, and every other value passes. A
        // minimum of 0 or below is never enforced.
        var checkMinPrice = "1"
        for(setting in userHasSettingList) {
            if(setting.setting_id == 16) {
                checkMinPrice = setting.value;
                break;
            }
        }

        // Example: minimum 5.00, discounted price 4.50. Mode "2" lets the user go on with Ok,
        // while mode "3" always calls back false.
        if(dfUnitPrice > mUnitPrice && dfUnitPrice > 0.0 && checkMinPrice == "2") {
            val msg: String?

            msg = if(setM.userSetting.isShowMinPrice) {
                String.format("System detected that the Unit Price (%s) is lower than Minimum Price (%s)! Do you still want to proceed?", mUnitPrice.toString(), dfUnitPrice.toString())
            } else {
                String.format("System detected that the Unit Price is lower than Minimum Price! Do you still want to proceed?")
            }

            val alertDialog = AlertDialog.Builder(this)
            alertDialog.setTitle("Reminder")
            alertDialog.setMessage(msg)
                .setCancelable(false)
                .setPositiveButton("Ok") { _, _ ->
                    myCallback(true)
                }
                .setNegativeButton("Cancel") { dialog, _ ->
                    myCallback(false)
                    dialog.cancel()
                }
            alertDialog.create().show()
        } else if(dfUnitPrice > mUnitPrice && dfUnitPrice > 0.0 && checkMinPrice == "3") {
            val msg: String?

            msg = if(setM.userSetting.isShowMinPrice) {
                String.format("System does not allow the Unit Price (%s) to be lower than Minimum Price (%s)!", mUnitPrice.toString(), dfUnitPrice.toString())
            } else {
                String.format("System does not allow the Unit Price to be lower than Minimum Price!")
            }

            val alertDialog = AlertDialog.Builder(this)
            alertDialog.setTitle("Warning")
            alertDialog.setMessage(msg)
                .setCancelable(false)
                .setPositiveButton("Ok") { _, _ ->
                    myCallback(false)
                }
            alertDialog.create().show()
        } else {
            myCallback(true)
        }
    }

    // Dialog button handlers for the stock balance check
    private fun checkStkBalQtyCtrlLambda16(myCallback: (status: Boolean) -> Unit, dialog: DialogInterface, which: Int) {
        myCallback(true)
    }

    private fun checkStkBalQtyCtrlLambda17(myCallback: (status: Boolean) -> Unit, dialog: DialogInterface, which: Int) {
        myCallback(false)
        dialog.cancel()
    }

    private fun checkStkBalQtyCtrlLambda18(myCallback: (status: Boolean) -> Unit, dialog: DialogInterface, which: Int) {
        myCallback(true)
    }

    private fun checkStkBalQtyCtrlLambda19(myCallback: (status: Boolean) -> Unit, dialog: DialogInterface, which: Int) {
        myCallback(false)
        dialog.cancel()
    }

    /**
     * Checks every row, so it returns true if any row has this id and value, even when an earlier
     * row with the same id has another value.
     */
    private fun checkSettingOnly(key: Int, value: String): Boolean {
        for(setting in userHasSettingList) {
            if(setting.setting_id == key && setting.value == value) {
                return true
            }
        }

        return false
    }

    /**
     * Returns the value of the first row with this id, or "" when none matches; setupSetting
     * treats "" as the setting being absent.
     */
    private fun getSettingValue(key: Int): String {
        for(setting in userHasSettingList) {
            if(setting.setting_id == key) {
                return setting.value
            }
        }

        return ""
    }

    @Throws(ParseException::class)
    private fun syncStock() {
        val nextSyncLogTime = myPref.getLong("nextSyncLogTime", 0)
        val currentTs = MyUtils.getTimeStamp()

        if(currentTs >= nextSyncLogTime) {
            api.getSyncLogFromAPI()
            val one_minute_later = MyUtils.getTimeStamp(1)

            val editor = getSharedPreferences("MyPref", 0).edit()
            editor.putLong("nextSyncLogTime", one_minute_later)
            editor.apply()
        }

        val syncLogList = db.getSyncLog(1, 10)
        var datetime = ""

        for(syncLog in syncLogList) {
            datetime = syncLog.finished_at

            break;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val formatterNow = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")
            val dateTimeNow = LocalDateTime.parse("2022-04-01 10:19:49", formatterNow)
            val myDateTime = LocalDateTime.parse(datetime, formatterNow)

            if (myDateTime.isAfter(dateTimeNow)) {
                api.callAndWaitStockAPI()
            }
        } else {
            val formatterNow = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH)
            val dateTimeNow = formatterNow.parse("2022-04-01 10:19:49")
            val myDateTime = formatterNow.parse(datetime)

            if (myDateTime.after(dateTimeNow)) {
                api.callAndWaitStockAPI()
            }
        }
    }

    /**
     * Takes each line's quantity off the stored sold quantity for its stock, location and UOM,
     * then writes the result back. For example, sold 8 with a line of 3 leaves 5.
     */
    private fun deductSoldQty(transDetails: ArrayList<TransDtl>) {
        for(transDetail in transDetails) {
            val balQty = db.getDoubleFromTable(
                "sold_qty", "stock_location_qty",
                "WHERE stock_code = ? AND company_id = ? AND location = ? AND uom = ?",
                true, arrayOf(transDetail.stock_code, transM.mTrans!!.company_id.toString(), transDetail.location, transDetail.uom)
            ) - transDetail.quantity

            val values = ContentValues().apply {
                put("sold_qty", balQty)
            }
            db.updateTableRow("stock_location_qty", values,
                "company_id = ? AND stock_code = ? AND location = ? AND uom = ?",
                arrayOf(transM.mTrans!!.company_id.toString(), transDetail.stock_code, transDetail.location, transDetail.uom)
            )
        }
    }

    /**
     * idx must be a valid index. The recomputed line replaces the list entry before its amounts
     * are stored and the header totals are recalculated.
     */
    fun calculateTransHdrAndDtl(dtl: TransDtl, idx: Int) {
        transM.mTransDtlList[idx] = calculateTransDetail(dtl)
        db.updateTransDtlAmount(transM.mTransDtlList[idx])
        calculateTrans()
    }

    /**
     * Totals are recomputed from the whole detail list and saved on the header.
     * checkAndUpdatePayAmount then runs against the new totals.
     */
    internal fun calculateTrans() {
        var tmpTrans = transM.mTrans!!
        tmpTrans = transM.calculateTransTotal(tmpTrans, transM.mTransDtlList)

        transM.mTrans = tmpTrans
        db.updateTransAmount(transM.mTrans!!)
        transM.checkAndUpdatePayAmount()
    }

    /**
     * For a tax-inclusive line, the tax is taken out of the subtotal. If calculateTaxAmt returns 6
     * for a subtotal of 106, the subtotal becomes 100 and tax_inc_amt becomes 106. For an
     * exclusive line, a subtotal of 100 with tax 6 also gives a tax_inc_amt of 106.
     */
    private fun calculateTransDetail(transDtl: TransDtl): TransDtl {
        var tmpTransDtl = transM.calculateSubTotal(transDtl)
        tmpTransDtl.tax_amt = transM.calculateTaxAmt(tmpTransDtl.sub_total, tmpTransDtl.tax_rate, tmpTransDtl.is_tax_inclusive)

        if(tmpTransDtl.is_tax_inclusive == 1) {
            tmpTransDtl.sub_total = (tmpTransDtl.sub_total - tmpTransDtl.tax_amt).toTwoDigits()
        }

        tmpTransDtl.tax_inc_amt = (tmpTransDtl.sub_total + tmpTransDtl.tax_amt).toTwoDigits()
        return tmpTransDtl
    }

    /**
     * Header only counts rows whose is_parent is not "F". Detail only counts rows whose is_parent
     * is not "T". Neither drops rows of type 4. Both count all rows. Example: one package header
     * ("T") with two item rows ("F") gives 1 with header only and 2 with detail only.
     */
    fun updateCartBadge() {
        mCartItemCount = when {
            isShowPackageHdr && !isShowPackageDtl -> transM.mTransDtlList.filter { transDtl -> transDtl.is_parent != "F" }.size
            isShowPackageHdr.not() && isShowPackageDtl -> transM.mTransDtlList.filter { transDtl -> transDtl.is_parent != "T" }.size
            isShowPackageHdr.not() && isShowPackageDtl.not() -> transM.mTransDtlList.filter { transDtl -> transDtl.type != 4 }.size
            else -> transM.mTransDtlList.size
        }

        setupBadge()
    }

    /**
     * The badge view exists only after onCreateOptionsMenu, so calls before that do nothing.
     * onCreateOptionsMenu then calls this itself to show the count worked out earlier.
     */
    private fun setupBadge() {
        if (::textCartItemCount.isInitialized) {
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
     * When permission has to be requested first, the scanner is opened from
     * onRequestPermissionsResult instead.
     */
    private fun presentScanner() {
        if(checkPermission()) {
            val intent = Intent(this, QRScannerActivity::class.java)
            intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
            startActivityForResult(intent, END_SCAN_REQUEST)
        }
    }

    /**
     * Also creates searchView and the badge view, so both are unset until the menu is built;
     * reloadStockList checks searchView for null. The layout item shows the view it would switch
     * to.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.cart_menu, menu)
        val menuItem = menu.findItem(R.id.action_cart)
        val cartView = MenuItemCompat.getActionView(menuItem)
        textCartItemCount = cartView.findViewById(R.id.cart_badge)
        setupBadge()
        // A click on the custom cart view is routed to onOptionsItemSelected as if the menu item
        // itself had been pressed.
        cartView.setOnClickListener { onOptionsItemSelected(menuItem) }
        if(layoutType == 1){
            val gridItem = menu.findItem(R.id.action_change_layout)
            gridItem.title = "Grid View"
            gridItem.setIcon(R.drawable.ic_grid_view_black)
        }else{
            val listItem = menu.findItem(R.id.action_change_layout)
            listItem.title = "List View"
            listItem.setIcon(R.drawable.ic_list_view_black)
        }
        //SEARCH ITEM
        val mSearchMenuItem = menu.findItem(R.id.action_search)
        searchView = MenuItemCompat.getActionView(mSearchMenuItem) as SearchView
        searchView?.queryHint = "Search"
        val searchManager = getSystemService(Context.SEARCH_SERVICE) as SearchManager
        searchView?.setSearchableInfo(searchManager.getSearchableInfo(componentName))
        searchView?.setOnQueryTextListener(object:
            SearchView.OnQueryTextListener{
            override fun onQueryTextChange(newText: String): Boolean {
                // Cancelling the previous job debounces typing, so only the latest text reaches
                // delayedStockFilter. Returning false leaves the SearchView's default handling in
                // place.
                queryTextChangedJob?.cancel()
                queryTextChangedJob = GlobalScope.launch(Dispatchers.Main) {
                    delayedStockFilter(newText)
                }
                return false
            }

            override fun onQueryTextSubmit(query: String): Boolean {
                addCartAdapter.getFilter().filter(query)
                return false
            }
        })
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // Search opens the scanner only when auto-open is on, and then falls through to the
            // default handling. Otherwise the event is consumed.
            R.id.action_search -> {
                if(!isAutoOpenScanner){
                    return true
                }
                presentScanner()
            }
            R.id.action_scan -> {
                searchView!!.onActionViewExpanded()
                presentScanner()
                return true
            }
            R.id.action_change_layout -> {
                // Promotion and package views outside catalog mode keep their single column, so
                // the toggle does nothing there.
                if(filterTypeSec == 1){
                    if(filterType == 3 || filterType == 4 || filterType == 5){
                        return true
                    }
                }
                if(addCartLayout?.spanCount != 1){
                    addCartLayout?.spanCount = 1
                    item.title = "Grid View"
                    item.setIcon(R.drawable.ic_grid_view_black)
                }else{
                    addCartLayout?.spanCount = if(MyUtils.checkIsPhoneOrTablet(this)) 2 else 3
                    item.title = "List View"
                    item.setIcon(R.drawable.ic_list_view_black)
                }
                // layoutType stores the span count, so a grid saves 2 or 3, which initView treats
                // as a grid on the next start.
                layoutType = addCartLayout?.spanCount!!
                val pref = this.getSharedPreferences("MyPref",Context.MODE_PRIVATE)
                val editor = pref.edit()
                editor.putInt("layoutType",layoutType)
                editor.apply()
                if(addCartAdapter != null) addCartAdapter?.notifyItemRangeChanged(0, addCartAdapter?.itemCount!!)
                return true
            }
            R.id.action_clearHistory -> {
                // The authority string and mode must match the suggestion provider that
                // handleIntent saves to, or this history is not the one cleared.
                val suggestions = SearchRecentSuggestions(this,"com.galletix.thundersales.MySuggestionProvider",1)
                suggestions.clearHistory()
                invalidateOptionsMenu()
            }
            R.id.action_cart -> {
                currentFocus?.clearFocus()
                // Outside edit mode the cart listing opens, and its result is handled under
                // END_SUMMARY_REQUEST. In edit mode the transaction and payments go back to the
                // caller instead.
                if(!isEditMode){
                    val intent = Intent(this, CartListingActivity::class.java)
                    intent.flags= Intent.FLAG_ACTIVITY_SINGLE_TOP
                    intent.putExtra("trans", transM.mTrans as Serializable)
                    intent.putExtra("isFromHome",isFromHome)
                    startActivityForResult(intent,END_SUMMARY_REQUEST)
                    overridePendingTransition(R.anim.anim_slide_in_left, R.anim.anim_slide_in_right)
                } else {
                    val intent = Intent()
                    intent.putExtra("trans", transM.mTrans as Serializable)
                    intent.putExtra("payList", transM.mPayList as Serializable)
                    setResult(Activity.RESULT_OK, intent)
                    finish()
                    overridePendingTransition(R.anim.slide_enter,R.anim.slide_exit)
                }
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Uses reflection to call setOptionalIconsVisible on the support MenuBuilder, so the overflow
     * menu shows icons. Any failure is only printed, and the menu opens without icons.
     */
    @SuppressLint("RestrictedApi")
    override fun onMenuOpened(featureId: Int, menu: Menu): Boolean {
        if (menu.javaClass.simpleName.equals("MenuBuilder", ignoreCase = true)) {
            try {
                val method = menu.javaClass.getDeclaredMethod(
                    "setOptionalIconsVisible",
                    java.lang.Boolean.TYPE
                )
                method.isAccessible = true
                method.invoke(menu, true)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        return super.onMenuOpened(featureId, menu)
    }

    /**
     * A transaction that already has a trans_no is left in place, and only the manager state is
     * cleared. A transaction without one can be discarded after confirmation. In edit mode the
     * transaction and payments go back to the caller.
     */
    override fun onBackPressed() {
        if(!isEditMode){
            if(transM.mTrans!!.trans_no.isNotEmpty()){
                transM.destroy()
                super.onBackPressed()
                finish()
                overridePendingTransition(R.anim.slide_enter,R.anim.slide_exit)
            }else{
                val alertDialogBuilder= AlertDialog.Builder(this)
                alertDialogBuilder.setTitle("Discard Transaction")
                alertDialogBuilder.setMessage("Do you want to exit without save transaction?")
                    .setCancelable(false)
                    .setPositiveButton("Discard"){ _, _ ->
                        if(isVanSalesModule()){
                            // In van sales mode, takes each line's quantity back off the stored
                            // sold quantities before the rows are deleted.
                            deductSoldQty(transM.mTransDtlList)
                        }

                        // For transaction type 4, only the first payment and its detail rows are
                        // deleted.
                        if(transM.mTrans!!.trans_type == 4){
                            // Only the first payment of the transaction is removed
                            val payIterator = transM.mPayList.iterator()
                            if(payIterator.hasNext()){
                                val pay = payIterator.next()
                                db.deleteDataFromTable("temp_payment","WHERE id = ${pay.id}")
                                db.deleteDataFromTable("temp_payment_dtl", "WHERE trans_id = ${pay.id}")
                            }
                        }
                        // Deletes the temporary header and detail rows by transaction id before
                        // the manager state is cleared.
                        db.deleteDataFromTable("temp_trans","WHERE id = ${transM.mTrans!!.id}")
                        db.deleteDataFromTable("temp_trans_dtl", "WHERE trans_id = ${transM.mTrans!!.id}")
                        transM.destroy()
                        MyUtils.showToast(this, "Your previous transaction has been discarded")
                        super.onBackPressed()
                        finish()
                        overridePendingTransition(R.anim.slide_enter,R.anim.slide_exit)
                    }
                    .setNegativeButton("Cancel"){dialog, _ -> dialog.cancel() }
                val alert= alertDialogBuilder.create()
                alert.show()
            }
        }else{
            val intent = Intent()
            intent.putExtra("trans", transM.mTrans as Serializable)
            intent.putExtra("payList", transM.mPayList as Serializable)
            setResult(Activity.RESULT_OK, intent)
            finish()
            overridePendingTransition(R.anim.slide_enter,R.anim.slide_exit)
        }
    }

    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

    /**
     * Search intents delivered to the running activity arrive here. setIntent makes getIntent
     * return the new intent.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        handleIntent(intent)
    }

    /**
     * Handles only ACTION_SEARCH with a query. The query is put into the SearchView without being
     * submitted and is saved as a recent suggestion; a search without a query returns early.
     */
    private fun handleIntent(intent: Intent){
        val suggestions = HandleIntentSuggestionProvider(this)
        if (Intent.ACTION_SEARCH == intent.action) {
            val query = intent.getStringExtra(SearchManager.QUERY) ?: return
            doMySearch(query)
            suggestions.saveRecentQuery(query, "")
        }
    }

    private fun doMySearch(query: String?){
        searchView?.setQuery(query,false)
    }

}
