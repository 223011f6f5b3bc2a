package com.galletix.thundersales.views.tab.order.addtocart

import android.app.AlertDialog
import android.app.ProgressDialog
import android.content.SharedPreferences
import android.os.Bundle
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SearchView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.tabs.TabLayout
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
import com.galletix.thundersales.utils.SettingManager
import com.galletix.thundersales.utils.TransManager
import com.galletix.thundersales.views.adapter.AddToCartAdapter
import kotlinx.coroutines.Job

class AddToCartActivity : AppCompatActivity(),
    AddToCartAdapter.AdapterOnClick {
    companion object {
        private const val TAKE_PHOTO_PERMISSION = 10000
    }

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

    internal var isEditMode: Boolean = false
    private var mCartItemCount = 0
    private var isSearchItemCode: Boolean = false
    private lateinit var addCartLayout: GridLayoutManager
    private var position: Int = 0
    private var page: Int = 0
    private var isAllPage: Boolean = false
    private var isAllGroup: Boolean = false
    private var cartItemLimit: Int = 0
    var imgPathURL = ""
    private var isFromHome: Boolean = false
    private var isPriceRule: Boolean = false
    private var stockList = arrayListOf<Stock>()
    private var promotionList = arrayListOf<Promotion>()
    private var packageList = arrayListOf<StockPackage>()
    internal var userHasSettingList = arrayListOf<UserHasSetting>()
    internal var priceRuleList = arrayListOf<PriceRule>()
    private var pageFilterType: Int = 0
    private var layoutType = 1
    private var filterType = 1
    private var filterTypeSec: Int = 1
    private var sortingType: Int = 1
    internal var selectedGroup = ""
    private var selectedCategory = ""
    private var selectedBrand = ""
    private var selectedPage = StockPage()

    private var stkPageList = arrayListOf<StockPageGroup>()
    private var pInfo = ParentInfo()
    private var queryTextChangedJob: Job? = null
    private var isRefreshTab = true
    private var isViewCatalog: Boolean = false
    private var isShowSoldQty: Boolean = false
    private var isAutoOpenScanner: Boolean = false
    private lateinit var priceInfoDialog: AlertDialog
    private lateinit var proDialog: ProgressDialog
    private var isShowPackageDtl = false
    private var isShowPackageHdr = true
    private var isFOCType = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_add_to_cart)

        initObject()
        // savedInstanceState is null on a fresh start and non-null after recreation, and initData
        // receives it either way.
        initData(savedInstanceState)
        initView()
        loadDefaultData()

    }

    /**
     * Android calls this after onCreate and onStart, and only when a saved Bundle exists, so these
     * values replace whatever initData set from the same Bundle.
     */
    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        isFromHome = savedInstanceState.getBoolean("isFromHome")
        isEditMode = savedInstanceState.getBoolean("isEditMode")
        // The keys must match those written in onSaveInstanceState. A missing key makes
        // getSerializable return null, and the non-null cast then throws.
        transM.mTrans = savedInstanceState.getSerializable("trans") as Trans
        // This is an unchecked generic cast: only ArrayList is verified at runtime, and a wrong
        // element type surfaces later, where an element is used.
        transM.mTransDtlList =
            savedInstanceState.getSerializable("transDtlList") as ArrayList<TransDtl>
        transM.mPayList = savedInstanceState.getSerializable("payList") as ArrayList<Payment>

    }

    override fun onSaveInstanceState(outState: Bundle) {
        // These keys mirror the ones read back in onRestoreInstanceState, so renaming a key on
        // only one side breaks restoring.
        outState.putBoolean("isFromHome", isFromHome)
        outState.putBoolean("isEditMode", isEditMode)
        // mTrans must be non-null whenever the system saves state, or the !! throws here.
        outState.putSerializable("trans", transM.mTrans!!)
        // The detail and payment lists are stored as whole Serializable objects, so their elements
        // must be Serializable too, or saving fails at runtime.
        outState.putSerializable("transDtlList", transM.mTransDtlList)
        outState.putSerializable("payList", transM.mPayList)
        super.onSaveInstanceState(outState)
    }

}
