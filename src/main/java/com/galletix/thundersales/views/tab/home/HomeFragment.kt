/*
 * Drives the home tab. It reads the logged-in user and company from the MyPref preferences, builds
 * the lists for the feature, dashboard, sales, collection and other sections from local database
 * queries, and binds them to adapters on RecyclerViews placed under an image slider.
 * onActivityCreated runs setup in a fixed order (objects, data, adapters, views, listeners)
 * because each stage reads fields that the stage before it assigned. Cloud syncs start from the
 * options menu, from pull-to-refresh, or automatically right after login; each one is a coroutine
 * on the main dispatcher that moves every step to the IO dispatcher, keeps a blocking progress
 * dialog updated, and reloads the lists through the public update methods when it finishes. The
 * full sync stores its position in lastSyncNumber so an interrupted run resumes where it stopped,
 * and every sync routine in this class first runs an active-status check and ends the session
 * through kickUser when that check says so.
 */
package com.galletix.thundersales.views.tab.home

import android.app.AlertDialog
import android.app.ProgressDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.SharedPreferences
import android.os.Build
import android.os.Bundle
import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.TextView
import android.widget.Toast
import androidx.core.widget.NestedScrollView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.denzcoskun.imageslider.ImageSlider
import com.denzcoskun.imageslider.constants.ScaleTypes
import com.denzcoskun.imageslider.models.SlideModel
import com.galletix.thundersales.R
import com.galletix.thundersales.constant.kAppSlideShow
import com.galletix.thundersales.database.DatabaseManager
import com.galletix.thundersales.models.Features
import com.galletix.thundersales.models.SalesTarget
import com.galletix.thundersales.utils.APIManager
import com.galletix.thundersales.utils.MyUtils
import com.galletix.thundersales.utils.NetworkManager
import com.galletix.thundersales.utils.SettingManager
import com.galletix.thundersales.utils.extension.toNumberFormat
import com.galletix.thundersales.views.adapter.HomeCollectionDataAdapter
import com.galletix.thundersales.views.adapter.HomeDashDataAdapter
import com.galletix.thundersales.views.adapter.HomeOtherDataAdapter
import com.galletix.thundersales.views.adapter.HomeRecentUseDataAdapter
import com.galletix.thundersales.views.adapter.HomeSalesDataAdapter
import com.galletix.thundersales.views.modules.login.LoginActivity
import com.galletix.thundersales.views.tab.MainActivity
import com.galletix.thundersales.views.tab.isSyncing
import com.galletix.thundersales.views.tab.setting.configuration.showSalesAmountKey
import com.google.android.gms.common.GooglePlayServicesNotAvailableException
import com.google.android.gms.common.GooglePlayServicesRepairableException
import com.google.android.gms.security.ProviderInstaller
import java.security.NoSuchAlgorithmException
import java.util.concurrent.CountDownLatch
import javax.net.ssl.SSLContext
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext

/**
 * Home screen fragment showing the feature, dashboard, sales, collection and other lists.
 */
class HomeFragment : Fragment() {

    /**
     * Creates the fragment with no arguments; all of its state comes from the MyPref preferences
     * and the database, not from a fragment arguments bundle.
     */
    companion object {
        @JvmStatic
        fun newInstance() = HomeFragment()
    }

    /**
     * These three values are written to the instance state bundle. initData later reloads username
     * and accessToken from MyPref and recomputes isPhone, so the values restored in onCreate hold
     * only until onActivityCreated runs.
     */
    private var accessToken = ""
    private var username = ""
    private var isPhone = true

    /**
     * Set in onAttach, which runs before every other callback here. It is used to build dialogs,
     * progress dialogs and preference lookups, including inside the sync coroutines.
     */
    private lateinit var fragContext: Context

    private lateinit var rootView: View
    private lateinit var homeNestedScrollView: NestedScrollView
    private lateinit var dashDataAdapter: HomeDashDataAdapter
    private lateinit var recentDataAdapter: HomeRecentUseDataAdapter
    private lateinit var otherDataAdapter: HomeOtherDataAdapter
    private lateinit var salesDataAdapter: HomeSalesDataAdapter
    private lateinit var collectionDataAdapter: HomeCollectionDataAdapter
    /**
     * Assigned at the end of initView. The scroll listeners registered earlier in initView refer
     * to it, but they only fire after layout, by which time it is set.
     */
    private lateinit var swipeRefresh: SwipeRefreshLayout
    /**
     * The MyPref preferences, opened in initData. The full sync writes fromLogin, syncResult,
     * lastSyncDate and lastSyncNumber back to them, and kickUser clears them.
     */
    private lateinit var myPref: SharedPreferences

    /**
     * initData sets db.compID from the companyID preference; the dashboard count queries use it to
     * scope rows to the current company.
     */
    private lateinit var db: DatabaseManager
    lateinit var api: APIManager
    private lateinit var settM: SettingManager

    /**
     * The fragment owns these backing lists and hands the same instances to the adapters in
     * setupAdapter. The get* builders clear and refill them in place, and the update methods then
     * pass them to reloadData.
     */
    private var dashboardList = ArrayList<String>()
    private var otherList = ArrayList<String>()
    private var featureList = ArrayList<Features>()

    /**
     * getThisMonthSales fills this during getDashboardList, and its sales_amt and target_amt give
     * the dashboard ratio and amount text.
     */
    private var salesTarget = SalesTarget()

    /**
     * Read from the newVersion preference in initData; isUpdateVersion compares it against the
     * built-in version string.
     */
    private var newVersion = ""

    /**
     * After getSalesCollectionData, each list holds exactly two totals: index 0 from the temp
     * table and index 1 from the sent table for today onward.
     */
    private var salesList = ArrayList<Double>()
    private var collectionList = ArrayList<Double>()

    /**
     * Loaded from the fromLogin preference. It makes the slider use the built-in slides and
     * triggers the automatic full sync, which then writes the preference back to false and resets
     * this field.
     */
    private var isFromLogin: Boolean = false

    override fun onAttach(context: Context) {
        super.onAttach(context)

        this.fragContext = context
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // This only runs on recreation. The !! assumes both strings are in the bundle, which
        // onSaveInstanceState provides because it always writes them.
        if (savedInstanceState != null) {
            accessToken = savedInstanceState.getString("accessToken")!!
            username = savedInstanceState.getString("username")!!
            isPhone = savedInstanceState.getBoolean("isPhone")
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // Read before setup because setupSliderViews, called from initView, branches on it.
        isFromLogin = requireActivity().getSharedPreferences("MyPref", Context.MODE_PRIVATE).getBoolean("fromLogin", false)

        // Order matters. initObject creates db and settM, which initData uses. initData fills the
        // lists and targetAchieve that setupAdapter passes to the adapters. setupAdapter must
        // precede initView, which attaches those adapters to the RecyclerViews. initListener needs
        // swipeRefresh, which initView assigns.
        initObject()
        initData()
        setupAdapter()
        initView()
        initListener()

        // The automatic full sync runs only after login. When offline it just shows a toast and
        // leaves fromLogin set, so the sync is tried again the next time this fragment's activity
        // is created.
        if (isFromLogin) {
            if (NetworkManager.isOnline(requireActivity())) {
                syncAllDataFromCloud()
            } else {
                Toast.makeText(requireActivity(), "No internet connection", Toast.LENGTH_SHORT).show()
            }
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // Written so onCreate can restore the same three keys.
        outState.putString("accessToken", accessToken)
        outState.putString("username", username)
        outState.putBoolean("isPhone", isPhone)

        super.onSaveInstanceState(outState)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Enables the sync menu that onCreateOptionsMenu inflates and onOptionsItemSelected
        // handles.
        setHasOptionsMenu(true)

        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_home, container, false)
        // rootView is kept because setupAdapter, initView and setupSliderViews look up views
        // through it later, during onActivityCreated.
        return rootView
    }

    private fun initObject() {
        db = DatabaseManager.getInstance(requireActivity())
        api = APIManager(requireActivity())

        settM = SettingManager.getInstance(requireActivity())

        // Runs before any sync can start, so the security provider update happens before the first
        // network call from this fragment.
        initializeSSLContext(requireActivity())
    }

    private fun initData() {
        myPref = requireActivity().getSharedPreferences("MyPref", Context.MODE_PRIVATE)
        username = myPref.getString("username", "-")!!
        accessToken = myPref.getString("accessToken", "")!!
        newVersion = myPref.getString("newVersion", "")!!

        // Defaults to 0 when no company was stored. Every company_id filter in getDashboardList
        // uses this value.
        db.compID = myPref.getInt("companyID", 0)

        // Casts the hosting activity to MainActivity. The full sync also calls resetTransFragment
        // on it, so the fragment must live inside that activity.
        isPhone = MyUtils.checkIsPhoneOrTablet(activity as MainActivity)

        // Each builder below reads db, myPref or settM, which is why initObject and the preference
        // reads above must run first.
        getDashboardList()
        getModuleList()
        getOtherList("")
        getFeaturesList()
        getSalesCollectionData()
    }

    private fun initView() {
        homeNestedScrollView = rootView.findViewById(R.id.homeNestedScrollView)
        // Any scroll of the outer view turns pull-to-refresh back on, undoing what the inner
        // RecyclerView scroll listeners turn off.
        homeNestedScrollView.setOnScrollChangeListener(NestedScrollView.OnScrollChangeListener { v, scrollX, scrollY, oldScrollX, oldScrollY ->
            onNestedScrollChange(v, scrollX, scrollY, oldScrollX, oldScrollY)
        })

        //setup slider
        setupSliderViews()

        /* All Features RecyclerView */
        val transLyt = rootView.findViewById<View>(R.id.trans_lyt)
        // Several sections include the same item layout, so recycler_view_list and itemTitle
        // repeat. Each lookup goes through its own section view, here transLyt, to reach the right
        // include.
        val allFeaturesRecycler = transLyt.findViewById<View>(R.id.recycler_view_list) as RecyclerView
        val allFeaturesTitle = transLyt.findViewById<View>(R.id.itemTitle) as TextView
        allFeaturesTitle.text = getString(R.string.home_str_all_features)
        allFeaturesRecycler.setHasFixedSize(true)
        // Two rows that scroll sideways. The listener below turns pull-to-refresh off while this
        // list scrolls, and onNestedScrollChange turns it back on when the outer view scrolls.
        allFeaturesRecycler.layoutManager = GridLayoutManager(activity, 2, RecyclerView.HORIZONTAL, false)
        allFeaturesRecycler.adapter = recentDataAdapter
        allFeaturesRecycler.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                swipeRefresh.isEnabled = false
            }
        })


        /* Dashboard RecyclerView */
        val dashboardLyt = rootView.findViewById<View>(R.id.dashboard_lyt)
        val dashboardRecycler = dashboardLyt.findViewById<RecyclerView>(R.id.recycler_view_list)
        val dashboardTitle = dashboardLyt.findViewById<TextView>(R.id.itemTitle)
        dashboardTitle.text = getString(R.string.home_str_dashboard)
        dashboardRecycler.setHasFixedSize(true)
        // The same two-row horizontal grid as the feature list, showing the six dashboard entries
        // built by getDashboardList.
        dashboardRecycler.layoutManager = GridLayoutManager(fragContext, 2, RecyclerView.HORIZONTAL, false)
        dashboardRecycler.adapter = dashDataAdapter
        dashboardRecycler.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                swipeRefresh.isEnabled = false
            }
        })


        /* Sales Overview RecyclerView */
        val salesLyt = rootView.findViewById<View>(R.id.sales_lyt)
        val salesRecycler = salesLyt.findViewById<View>(R.id.sales_recycler_view_list) as RecyclerView
        val salesTitle = salesLyt.findViewById<View>(R.id.salesItemTitle) as TextView
        salesTitle.text = getString(R.string.home_str_sales_overview)
        salesRecycler.setHasFixedSize(true)
        // A vertical list with dividers showing the two sales totals from getSalesCollectionData.
        salesRecycler.addItemDecoration(DividerItemDecoration(activity, DividerItemDecoration.VERTICAL))
        salesRecycler.layoutManager = LinearLayoutManager(activity, RecyclerView.VERTICAL, false)
        salesRecycler.adapter = salesDataAdapter
        salesRecycler.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                swipeRefresh.isEnabled = false
            }
        })


        /* Collection Overview RecyclerView */
        val collectionLyt = rootView.findViewById<View>(R.id.collection_lyt)
        val collectionRecycler = collectionLyt.findViewById<View>(R.id.collection_recycler_view_list) as RecyclerView
        val collectionTitle = collectionLyt.findViewById<View>(R.id.collectionItemTitle) as TextView
        collectionTitle.text = getString(R.string.home_str_collection_overview)
        collectionRecycler.setHasFixedSize(true)
        // Mirrors the sales section, but bound to the two collection totals.
        collectionRecycler.addItemDecoration(DividerItemDecoration(activity, DividerItemDecoration.VERTICAL))
        collectionRecycler.layoutManager = LinearLayoutManager(activity, RecyclerView.VERTICAL, false)
        collectionRecycler.adapter = collectionDataAdapter
        collectionRecycler.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                swipeRefresh.isEnabled = false
            }
        })


        /* Other RecyclerView */
        val otherLyt = rootView.findViewById<View>(R.id.other_lyt)
        // The other section also uses the shared recycler_view_list and itemTitle ids, so both
        // lookups are scoped to otherLyt.
        val otherRecycler = otherLyt.findViewById<View>(R.id.recycler_view_list) as RecyclerView
        val otherTitle = otherLyt.findViewById<View>(R.id.itemTitle) as TextView
        otherTitle.text = getString(R.string.home_str_others)
        otherRecycler.setHasFixedSize(true)
        otherRecycler.itemAnimator = DefaultItemAnimator()
        otherRecycler.addItemDecoration(DividerItemDecoration(activity, DividerItemDecoration.VERTICAL))
        otherRecycler.layoutManager = LinearLayoutManager(activity, RecyclerView.VERTICAL, false)
        otherRecycler.adapter = otherDataAdapter
        otherRecycler.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                swipeRefresh.isEnabled = false
            }
        })

        swipeRefresh = rootView.findViewById(R.id.swipeRefresh)
        swipeRefresh.setColorSchemeColors(resources.getColor(R.color.colorPrimary))
    }

    /**
     * A percentage string such as "75%", computed in getDashboardList. setupAdapter passes it to
     * the dashboard adapter when the adapter is created.
     */
    private var targetAchieve = ""

    private fun onNestedScrollChange(v: NestedScrollView, scrollX: Int, scrollY: Int, oldScrollX: Int, oldScrollY: Int) {
        swipeRefresh.isEnabled = true
    }

    private fun initializeSSLContext(context: Context) {
        try {
            // Only looks up TLSv1.2. A NoSuchAlgorithmException is swallowed so fragment setup
            // continues.
            SSLContext.getInstance("TLSv1.2")
        } catch (e: NoSuchAlgorithmException) {
        }

        try {
            // Asks Google Play services to install or update the platform security provider. Both
            // failure types are swallowed, so the home screen still loads on devices without Play
            // services.
            ProviderInstaller.installIfNeeded(context)
        } catch (e: GooglePlayServicesRepairableException) {
        } catch (e: GooglePlayServicesNotAvailableException) {
        }
    }

    private fun initListener() {
        swipeRefresh.apply {
            setOnRefreshListener {
                // Pull-to-refresh syncs only the user info, not the full data set.
                refreshAction()
            }
        }
    }

    /** Set Dash Data Adapter */
    private fun setupAdapter() {
        // recentDataAdapter shows featureList, and setupFeatureSection then hides the feature
        // section if that list is empty. rootView must already exist, which onCreateView
        // guarantees.
        recentDataAdapter = HomeRecentUseDataAdapter(requireActivity(), featureList, isPhone)
        setupFeatureSection()

        // targetAchieve is passed as the string that getDashboardList produced during initData.
        // Kotlin strings are immutable, so later reassignments of the field do not reach this
        // adapter through this argument.
        dashDataAdapter = HomeDashDataAdapter(requireActivity(), username, dashboardList, targetAchieve)

        // The adapters receive the fragment's own list instances, so refilling those lists in
        // place and then calling reloadData keeps the lists and adapters in step.
        salesDataAdapter = HomeSalesDataAdapter(requireActivity(), salesList)
        collectionDataAdapter = HomeCollectionDataAdapter(requireActivity(), collectionList)
        otherDataAdapter = HomeOtherDataAdapter(requireActivity(), otherList)
    }

    /** Setup Slider Views */
    private fun setupSliderViews() {
        val metrics = DisplayMetrics()
        val windowManager = requireActivity().getSystemService(Context.WINDOW_SERVICE) as WindowManager
        // Uses the display height in pixels. A 2000 px tall screen gives 2000 / 3.5 ≈ 571, which
        // becomes the slider height on tablets; phones keep the height set in the layout.
        windowManager.defaultDisplay.getMetrics(metrics)
        val heightPixels = metrics.heightPixels
        val divAmount = 3.5
        val heightCount: Double = heightPixels / divAmount

        val imageSlider: ImageSlider = rootView.findViewById(R.id.imageSlider)
        val imageList: ArrayList<SlideModel> = ArrayList()

        if (!isPhone) {
            imageSlider.layoutParams.height = heightCount.toInt()
        }

        if (isFromLogin) {
            // Right after login the built-in kAppSlideShow images are shown with CENTER_INSIDE,
            // without consulting company data.
            for (image in kAppSlideShow) {
                val slideModel = SlideModel(image)
                imageList.add(slideModel)
            }

            imageSlider.setImageList(imageList, ScaleTypes.CENTER_INSIDE)
        } else {
            // Starts empty, so that when there are no company rows the fallback slides below
            // apply.
            var bannerList: List<String>? = ArrayList()

            // Only the first company info entry provides the banners
            for (company in db.getCompanyInfo()) {
                bannerList = company.getBannerList(fragContext)
                break
            }

            // Company banners are shown with FIT. If there are none, the built-in slides are used
            // with CENTER_INSIDE, the same as after login.
            if (bannerList!!.size > 0) {
                for (image in bannerList) {
                    val slideModel = SlideModel(image)
                    imageList.add(slideModel)
                }

                imageSlider.setImageList(imageList, ScaleTypes.FIT)
            } else {
                for (image in kAppSlideShow) {
                    val slideModel = SlideModel(image)
                    imageList.add(slideModel)
                }

                imageSlider.setImageList(imageList, ScaleTypes.CENTER_INSIDE)
            }
        }

        // updateBannerAdapter calls this again after syncs. Each call builds a fresh imageList and
        // replaces the images in the slider.
        imageSlider.refreshDrawableState()
    }

    /** Setup Feature Section */
    private fun setupFeatureSection() {
        val featureLayout : View = rootView.findViewById(R.id.trans_lyt)
        val featureView: RecyclerView = featureLayout.findViewById(R.id.recycler_view_list)
        // The section is hidden first and shown only when featureList has entries, so every call
        // matches the list's current size.
        featureLayout.visibility = View.GONE
        featureView.visibility = View.GONE

        if (featureList.size > 0) {
            featureLayout.visibility = View.VISIBLE
            featureView.visibility = View.VISIBLE
        }
    }

    /** Get Dashboard List */
    private fun getDashboardList() {
        // Produces six entries in fixed positions: 0 is the company name, 1 is sales against
        // target, 2 is the last sync date, and 3 to 5 are counts of temp_trans, customer and stock
        // rows for the current company.
        dashboardList.clear()

        for (i in 0..5) {
            when {
                i == 0 -> {
                    var cName = ""

                    // Uses the name of the company whose id equals db.compID. If no company
                    // matches, the entry is an empty string.
                    for (company in db.getAllCompany(true)) {
                        if (company.id == db.compID) {
                            cName = company.company_name
                            break
                        }
                    }

                    dashboardList.add(cName)
                }
                i == 1 -> {
                    // Defaults to true when the setting was never saved, so the amount is shown by
                    // default.
                    val showSalesAmt = myPref.getBoolean(showSalesAmountKey, true)
                    salesTarget.getThisMonthSales(fragContext, 0)

                    // Gives sales as a whole percent of target, clamped to 0..100. For example,
                    // 4500 of 6000 gives 75 and is stored as "75%", while 7000 of 5000 gives 140
                    // and is stored as 100.
                    var result: Int = Math.round(salesTarget.sales_amt / salesTarget.target_amt * 100).toInt()
                    result = if (result > 100) {
                        100
                    } else if (result < 0) {
                        0
                    }  else {
                        result
                    }

                    targetAchieve = "$result%"

                    // With the setting on, the entry reads "sales / target", both
                    // number-formatted; with it off, only the target is shown.
                    if (showSalesAmt) {
                        val msg = String.format("%s / %s", salesTarget.sales_amt.toNumberFormat(), salesTarget.target_amt.toNumberFormat())
                        dashboardList.add(msg)
                    } else {
                        val msg = String.format("%s", salesTarget.target_amt.toNumberFormat())
                        dashboardList.add(msg)
                    }
                }
                i == 2 -> {
                    // Mode 0 is Context.MODE_PRIVATE. lastSyncDate is written at the end of each
                    // full sync, so "-" appears until the first one completes.
                    val lastSync = requireActivity().getSharedPreferences("MyPref", 0).getString("lastSyncDate", "-")!!
                    dashboardList.add(lastSync)
                }
                i == 3 -> {
                    // compID is an Int, so it is placed straight into the condition text.
                    // getTableCount returns the count as a string, which goes into the list
                    // unchanged.
                    val cond = "WHERE company_id = ${db.compID}"
                    val qty = db.getTableCount("temp_trans", cond)
                    dashboardList.add(qty)
                }
                i == 4 -> {
                    val cond = "WHERE company_id = ${db.compID}"
                    val qty = db.getTableCount("customer", cond)
                    dashboardList.add(qty)
                }
                i == 5 -> {
                    val cond = "WHERE company_id = ${db.compID}"
                    val qty = db.getTableCount("stock", cond)
                    dashboardList.add(qty)
                }
            }
        }
    }

    /** Get Recent Transaction Use List */
    private fun getModuleList() : ArrayList<String> {
        // "History" is always first. "Check In" and "Stock Take" are added only when the module
        // table has at least one row with the listed module and sub-module ids. getFeaturesList
        // turns each returned title into a type 2 feature.
        val recentList = ArrayList<String>()
        recentList.add("History")

        val chkInQty = db.getIntFromTable("COUNT(id)", "module", "WHERE module_id = 14 AND sub_module_id = 28")
        if (chkInQty > 0) {
            recentList.add("Check In")
        }

        recentList.add("Customer List")
        recentList.add("Stock List")
        recentList.add("Dashboard")
        recentList.add("Offline Report")

        val stockQty = db.getIntFromTable("COUNT(id)", "module", "WHERE module_id = 1 AND sub_module_id = 70")
        if (stockQty > 0) {
            recentList.add("Stock Take")
        }

        return recentList
    }

    /** Get Other list */
    private fun getOtherList(nexSyncStockQty : String) {
        otherList.clear()

        // Shows the new version number when isUpdateVersion finds newVersion higher than the
        // built-in version; otherwise it shows the built-in version. In both cases the number is
        // in parentheses after the label.
        val msg = if (isUpdateVersion()) {
            String.format(getString(R.string.txt_new_version_available) + " (%s" + ")", newVersion)
        } else {
            String.format(getString(R.string.txt_current_version) + " (%s" + ")", "3.2.7")
        }

        otherList.add(msg)
        otherList.add(getString(R.string.txt_explore_more_features))

        // The third entry appears only when the stock quantity job has a positive period.
        // updateOtherAdapter passes the next run time, and an empty string leaves the time out.
        if (settM.userSetting.stkLocationQtyJobPeriod > 0) {
            if (nexSyncStockQty.isNotEmpty()) {
                otherList.add("Sync Stock Quantity - Running \nNext Sync : $nexSyncStockQty")
            } else {
                otherList.add("Sync Stock Quantity - Running")
            }
        }
    }

    /** Get Features List */
    private fun getFeaturesList() {
        // Type 1 entries come from transaction types and keep their ids. Type 2 entries are fixed
        // modules with id 0, so they can only be told apart by title. "Van Sales" is added only in
        // the van sales module, and "Daily Sales" and "Sales Enquiry" always come last.
        featureList.clear()

        for (transType in db.getAllTransType()) {
            val features = Features()
            features.id = transType.id
            features.title = transType.trans_type
            features.type = 1
            featureList.add(features)
        }

        for (module in getModuleList()) {
            val features = Features()
            features.id = 0
            features.title = module
            features.type = 2
            featureList.add(features)
        }

        if (settM.userSetting.isVanSalesModule) {
            val van = Features()
            van.id = 0
            van.title = "Van Sales"
            van.type = 2
            featureList.add(van)
        }

        val dailySales = Features()
        dailySales.id = 0
        dailySales.title = "Daily Sales"
        dailySales.type = 2
        featureList.add(dailySales)

        val salesEnquiry = Features()
        salesEnquiry.id = 0
        salesEnquiry.title = "Sales Enquiry"
        salesEnquiry.type = 2
        featureList.add(salesEnquiry)
    }

    /** Check whether a newer version is available */
    private fun isUpdateVersion() : Boolean {
        // An empty newVersion, which is the value when the preference is missing, always means no
        // update.
        if (newVersion.isNotEmpty()) {
            // Versions are compared part by part as numbers, e.g. "3.2.8" beats "3.2.7" and a
            // missing part counts as 0.
            val nVersion = newVersion.split(".").map { it.toDoubleOrNull() }
            val cVersion = "3.2.7".split(".").map { it.toDoubleOrNull() }

            // A non-numeric part in either string, such as "beta", makes the versions
            // incomparable, and the method returns false.
            if (null !in nVersion && null !in cVersion) {
                for (i in 0 until maxOf(nVersion.size, cVersion.size)) {
                    val hasNewVersion = nVersion.getOrNull(i) ?: 0.0
                    val currentVersion = cVersion.getOrNull(i) ?: 0.0
                    if (hasNewVersion != currentVersion)
                        return hasNewVersion > currentVersion
                }
            }
        }

        return false
    }

    /** Refresh Data */
    private fun refreshAction() {
        // When offline the spinner is stopped at once; otherwise syncUserInfo stops it when it
        // finishes.
        if (!NetworkManager.isOnline(fragContext)) {
            Toast.makeText(context, "No internet connection", Toast.LENGTH_SHORT).show()
            swipeRefresh.isRefreshing = false
            return
        }

        // Passing false makes syncUserInfo show a toast instead of a result dialog. Its coroutine
        // is queued on the main dispatcher, so the syncResult reset on the next line runs before
        // that sync begins.
        syncUserInfo(false)
        api.syncResult = ""
    }

    fun updateBannerAdapter() {
        // Rebuilds the slider from scratch. The sync routines call it after banners may have
        // changed.
        setupSliderViews()
    }


    fun updateRecentUseAdapter() {
        // Visibility here follows the number of transaction types in the database, while the
        // adapter gets featureList as it currently stands; getFeaturesList is not rerun.
        val tr = db.getAllTransType()
        recentDataAdapter.reloadData(featureList)

        rootView.findViewById<View>(R.id.trans_lyt).apply transLayout@{
            findViewById<RecyclerView>(R.id.recycler_view_list).apply {
                this@transLayout.visibility = View.VISIBLE
                visibility = View.VISIBLE

                // hide the section when there are no transaction types
                if (tr.size == 0) {
                    this@transLayout.visibility = View.GONE
                    visibility = View.GONE
                }
            }
        }

    }

    fun updateDashAdapter() {
        // Recomputes all six entries, including the sales ratio and the database counts, then
        // hands the refilled list to the adapter.
        getDashboardList()
        dashDataAdapter.reloadData(dashboardList)
    }

    fun updateFeatures() {
        // Rebuilds featureList, reloads the adapter, and re-applies the rule that hides the
        // section when the list is empty.
        getFeaturesList()
        recentDataAdapter.reloadData(featureList)
        setupFeatureSection()
    }

    fun updateOtherAdapter(time:String) {
        // time is shown as the next stock quantity sync; an empty string omits it.
        getOtherList(time)
        otherDataAdapter.reloadData(otherList)
    }

    private fun getSalesCollectionData() {
        // sales
        val todayDate = MyUtils.getTodayWithFormat("yyyy-MM-dd")
        // The temp tables have no date filter, so index 0 totals every unsent record of these
        // types, while index 1 totals sent records dated today or later.
        val tempRegularSales = db.getDoubleFromTable("SUM(total_amt)", "temp_trans",
                "WHERE trans_type IN ('1','2','3','4','11')")
        val regularSales = db.getDoubleFromTable("SUM(total_amt)", "trans",
                "WHERE trans_type IN ('1','2','3','4','11') AND Date(sent_at) >= " +
                        "'$todayDate'")

        // Appends without clearing. initData calls this while the lists are still empty, and
        // updateSalesCollectionAdapter clears them first.
        this.salesList.add(tempRegularSales)
        this.salesList.add(regularSales)


        // collection
        val tempCollection = db.getDoubleFromTable("SUM(total_amt)", "temp_payment",
                "WHERE trans_type = 6")
        val collection = db.getDoubleFromTable("SUM(total_amt)", "payment",
                "WHERE trans_type = 6 AND Date(sent_at) >= " +
                        "'$todayDate'")

        this.collectionList.add(tempCollection)
        this.collectionList.add(collection)
    }

    fun updateSalesCollectionAdapter() {
        // Clearing first keeps each list at exactly two entries.
        salesList.clear()
        collectionList.clear()
        getSalesCollectionData()
        salesDataAdapter.reloadData(salesList)
        collectionDataAdapter.reloadData(collectionList)
    }




    /**
     * Step 1 and step 42 always run. Steps 2 to 41 each run only when checkLastSyncNumber accepts
     * their progress number. Step 11 is also skipped in the van sales module. Runs on GlobalScope,
     * and skips the final UI updates when the fragment is no longer added.
     */
    fun syncAllDataFromCloud() {
        /********* SYNC DATA START *********/
        var syncText = 1.0
        // The progress total is 40 steps, or 39 in the van sales module. In that module the stock
        // location quantity step is skipped, and every later step takes a counter value one lower.
        var maxSyncText = 40.0
        if (settM.userSetting.isVanSalesModule) maxSyncText -= 1.0
        // The dialog cannot be cancelled, so the user waits through the whole sequence. Both exits
        // below, kick and completion, dismiss it.
        val progressDialog = ProgressDialog(fragContext)
        progressDialog.setCancelable(false)
        progressDialog.setCanceledOnTouchOutside(false)
        progressDialog.setMessage("${getString(R.string.txt_syncing)}...")

        progressDialog.show()
        // Launched on the main dispatcher so dialog updates run on the UI thread. Each fetch moves
        // to the IO dispatcher with withContext, which suspends until it returns, so the steps run
        // strictly one after another.
        GlobalScope.launch(Dispatchers.Main) {
            val exitLoop = Ref.BooleanRef()
            val latch = CountDownLatch(0)
            withContext(Dispatchers.IO) {
                // The active-status check reports through exitLoop. When exitLoop is set, the
                // dialog closes and kickUser ends the session before any data is fetched.
                waitForActiveStatus(latch, exitLoop)
            }
            if (exitLoop.element) {
                progressDialog.dismiss()
                kickUser()
                return@launch
            }

            progressDialog.setMessage(syncMessage(syncText, maxSyncText))

            // Resume rule: a step runs only when its number is at least the stored lastSyncNumber,
            // and that number is saved before the step starts. If the app stops during step 12,
            // the next run skips steps 1 to 11 and restarts at 12. The final write of 1 makes the
            // following sync start from the top.
            if (checkLastSyncNumber(syncText)) {
                saveLastSyncNumber(syncText)
                withContext(Dispatchers.IO) {
                    fetchUserInfo()
                }
            }
            // syncText advances even when a step is skipped, so each number stays tied to a
            // position in this sequence.
            syncText++
            progressDialog.setMessage(syncMessage(syncText, maxSyncText))

            if (checkLastSyncNumber(syncText)) {
                saveLastSyncNumber(syncText)
                withContext(Dispatchers.IO) {
                    api.getAccSettingFromAPI()
                }
            }
            syncText++
            progressDialog.setMessage(syncMessage(syncText, maxSyncText))

            if (checkLastSyncNumber(syncText)) {
                saveLastSyncNumber(syncText)
                withContext(Dispatchers.IO) {
                    api.getPriceEncryptFromAPI()
                }
            }
            syncText++
            progressDialog.setMessage(syncMessage(syncText, maxSyncText))

            if (checkLastSyncNumber(syncText)) {
                saveLastSyncNumber(syncText)
                withContext(Dispatchers.IO) {
                    syncCustomerFetchCust(this@HomeFragment)
                }
            }
            syncText++
            progressDialog.setMessage(syncMessage(syncText, maxSyncText))

            if (checkLastSyncNumber(syncText)) {
                saveLastSyncNumber(syncText)
                withContext(Dispatchers.IO) {
                    syncCustomerFetchInfo(this@HomeFragment)
                }
            }
            syncText++
            progressDialog.setMessage(syncMessage(syncText, maxSyncText))

            if (checkLastSyncNumber(syncText)) {
                saveLastSyncNumber(syncText)
                withContext(Dispatchers.IO) {
                    syncCustomerFetchAddInfo(this@HomeFragment)
                }
            }
            syncText++
            progressDialog.setMessage(syncMessage(syncText, maxSyncText))

            if (checkLastSyncNumber(syncText)) {
                saveLastSyncNumber(syncText)
                withContext(Dispatchers.IO) {
                    fetchCustGroup()
                }
            }
            syncText++
            progressDialog.setMessage(syncMessage(syncText, maxSyncText))

            if (checkLastSyncNumber(syncText)) {
                saveLastSyncNumber(syncText)
                withContext(Dispatchers.IO) {
                    callStockApi()
                }
            }
            syncText++
            progressDialog.setMessage(syncMessage(syncText, maxSyncText))

            if (checkLastSyncNumber(syncText)) {
                saveLastSyncNumber(syncText)
                withContext(Dispatchers.IO) {
                    fetchStkLocation()
                }
            }

            // In the van sales module this step and its increment are left out entirely, which is
            // why maxSyncText was reduced by one.
            if (!settM.userSetting.isVanSalesModule) {
                syncText++
                progressDialog.setMessage(syncMessage(syncText, maxSyncText))

                if (checkLastSyncNumber(syncText)) {
                    saveLastSyncNumber(syncText)
                    withContext(Dispatchers.IO) {
                        fetchStkLocationQty()
                    }
                }
            }

            syncText++
            progressDialog.setMessage(syncMessage(syncText, maxSyncText))

            if (checkLastSyncNumber(syncText)) {
                saveLastSyncNumber(syncText)
                withContext(Dispatchers.IO) {
                    callStockUomApi()
                }
            }
            syncText++
            progressDialog.setMessage(syncMessage(syncText, maxSyncText))

            if (checkLastSyncNumber(syncText)) {
                saveLastSyncNumber(syncText)
                withContext(Dispatchers.IO) {
                    fetchStkPriceTag()
                }
            }
            syncText++
            progressDialog.setMessage(syncMessage(syncText, maxSyncText))

            if (checkLastSyncNumber(syncText)) {
                saveLastSyncNumber(syncText)
                withContext(Dispatchers.IO) {
                    fetchStkMiscOnly()
                }
            }
            syncText++
            progressDialog.setMessage(syncMessage(syncText, maxSyncText))

            if (checkLastSyncNumber(syncText)) {
                saveLastSyncNumber(syncText)
                withContext(Dispatchers.IO) {
                    fetchStkBatch()
                }
            }
            syncText++
            progressDialog.setMessage(syncMessage(syncText, maxSyncText))

            if (checkLastSyncNumber(syncText)) {
                saveLastSyncNumber(syncText)
                withContext(Dispatchers.IO) {
                    fetchStkPackage()
                }
            }

            syncText++
            progressDialog.setMessage(syncMessage(syncText, maxSyncText))

            if (checkLastSyncNumber(syncText)) {
                saveLastSyncNumber(syncText)
                withContext(Dispatchers.IO) {
                    fetchPromotion()
                }
            }

            syncText++
            progressDialog.setMessage(syncMessage(syncText, maxSyncText))

            if (checkLastSyncNumber(syncText)) {
                saveLastSyncNumber(syncText)
                withContext(Dispatchers.IO) {
                    fetchStkImg()
                }
            }

            syncText++
            progressDialog.setMessage(syncMessage(syncText, maxSyncText))

            if (checkLastSyncNumber(syncText)) {
                saveLastSyncNumber(syncText)
                withContext(Dispatchers.IO) {
                    fetchStockAddtInfo()
                }
            }

            syncText++
            progressDialog.setMessage(syncMessage(syncText, maxSyncText))

            if (checkLastSyncNumber(syncText)) {
                saveLastSyncNumber(syncText)
                withContext(Dispatchers.IO) {
                    fetchStockPage()
                }
            }

            syncText++
            progressDialog.setMessage(syncMessage(syncText, maxSyncText))

            if (checkLastSyncNumber(syncText)) {
                saveLastSyncNumber(syncText)
                withContext(Dispatchers.IO) {
                    fetchStockPageGroup()
                }
            }

            syncText++
            progressDialog.setMessage(syncMessage(syncText, maxSyncText))

            if (checkLastSyncNumber(syncText)) {
                saveLastSyncNumber(syncText)
                withContext(Dispatchers.IO) {
                    fetchStockPageItem()
                }
            }

            syncText++
            progressDialog.setMessage(syncMessage(syncText, maxSyncText))

            if (checkLastSyncNumber(syncText)) {
                saveLastSyncNumber(syncText)
                withContext(Dispatchers.IO) {
                    syncAging()
                }
            }

            syncText++
            progressDialog.setMessage(syncMessage(syncText, maxSyncText))

            if (checkLastSyncNumber(syncText)) {
                saveLastSyncNumber(syncText)
                withContext(Dispatchers.IO) {
                    fetchSalesTarget()
                }
            }

            syncText++
            progressDialog.setMessage(syncMessage(syncText, maxSyncText))

            if (checkLastSyncNumber(syncText)) {
                saveLastSyncNumber(syncText)
                withContext(Dispatchers.IO) {
                    syncSalesHistoryCall(this@HomeFragment)
                }
            }

            syncText++
            progressDialog.setMessage(syncMessage(syncText, maxSyncText))

            if (checkLastSyncNumber(syncText)) {
                saveLastSyncNumber(syncText)
                withContext(Dispatchers.IO) {
                    syncSalesHistoryDetailCall(this@HomeFragment)
                }
            }

            syncText++
            progressDialog.setMessage(syncMessage(syncText, maxSyncText))

            if (checkLastSyncNumber(syncText)) {
                saveLastSyncNumber(syncText)
                withContext(Dispatchers.IO) {
                    syncSalesDoHist()
                }
            }

            syncText++
            progressDialog.setMessage(syncMessage(syncText, maxSyncText))

            if (checkLastSyncNumber(syncText)) {
                saveLastSyncNumber(syncText)
                withContext(Dispatchers.IO) {
                    syncSalesDoHistDtl()
                }
            }

            syncText++
            progressDialog.setMessage(syncMessage(syncText, maxSyncText))

            if (checkLastSyncNumber(syncText)) {
                saveLastSyncNumber(syncText)
                withContext(Dispatchers.IO) {
                    api.getCNHistFromAPI()
                }
            }

            syncText++
            progressDialog.setMessage(syncMessage(syncText, maxSyncText))

            if (checkLastSyncNumber(syncText)) {
                saveLastSyncNumber(syncText)
                withContext(Dispatchers.IO) {
                    api.getReportFromAPI()
                }
            }

            syncText++
            progressDialog.setMessage(syncMessage(syncText, maxSyncText))

            if (checkLastSyncNumber(syncText)) {
                saveLastSyncNumber(syncText)
                withContext(Dispatchers.IO) {
                    api.getAccShipperFromAPI()
                }
            }

            syncText++
            progressDialog.setMessage(syncMessage(syncText, maxSyncText))

            if (checkLastSyncNumber(syncText)) {
                saveLastSyncNumber(syncText)
                withContext(Dispatchers.IO) {
                    api.getProjectFromAPI()
                }
            }

            syncText++
            progressDialog.setMessage(syncMessage(syncText, maxSyncText))

            if (checkLastSyncNumber(syncText)) {
                saveLastSyncNumber(syncText)
                withContext(Dispatchers.IO) {
                    api.getSyncLogFromAPI()
                }
            }

            syncText++
            progressDialog.setMessage(syncMessage(syncText, maxSyncText))

            if (checkLastSyncNumber(syncText)) {
                saveLastSyncNumber(syncText)
                withContext(Dispatchers.IO) {
                    api.getAppNotification()
                }
            }

            syncText++
            progressDialog.setMessage(syncMessage(syncText, maxSyncText))

            if (checkLastSyncNumber(syncText)) {
                saveLastSyncNumber(syncText)
                withContext(Dispatchers.IO) {
                    // Despite its name, this call runs under counter value 34, or 33 in the van
                    // sales module. The syncCloudStep names are one or two above the numbers
                    // actually stored in lastSyncNumber.
                    syncCloudStep35()
                }
            }

            syncText++
            progressDialog.setMessage(syncMessage(syncText, maxSyncText))

            if (checkLastSyncNumber(syncText)) {
                saveLastSyncNumber(syncText)
                withContext(Dispatchers.IO) {
                    syncCloudStep36()
                }
            }

            syncText++
            progressDialog.setMessage(syncMessage(syncText, maxSyncText))

            if (checkLastSyncNumber(syncText)) {
                saveLastSyncNumber(syncText)
                withContext(Dispatchers.IO) {
                    syncCloudStep37()
                }
            }

            syncText++
            progressDialog.setMessage(syncMessage(syncText, maxSyncText))

            if (checkLastSyncNumber(syncText)) {
                saveLastSyncNumber(syncText)
                withContext(Dispatchers.IO) {
                    syncCloudStep38()
                }
            }

            syncText++
            progressDialog.setMessage(syncMessage(syncText, maxSyncText))

            if (checkLastSyncNumber(syncText)) {
                saveLastSyncNumber(syncText)
                withContext(Dispatchers.IO) {
                    syncCloudStep39()
                }
            }

            syncText++
            progressDialog.setMessage(syncMessage(syncText, maxSyncText))

            if (checkLastSyncNumber(syncText)) {
                saveLastSyncNumber(syncText)
                withContext(Dispatchers.IO) {
                    syncCloudStep40()
                }
            }

            syncText++
            progressDialog.setMessage(syncMessage(syncText, maxSyncText))

            if (checkLastSyncNumber(syncText)) {
                saveLastSyncNumber(syncText)
                withContext(Dispatchers.IO) {
                    syncCloudStep41()
                }
            }

            // The log post runs on every completed run, after all numbered steps, and is not
            // recorded in lastSyncNumber.
            val todayDate = MyUtils.getTodayDate()
            val deviceName = Build.MANUFACTURER + " " + Build.MODEL

            withContext(Dispatchers.IO) {
                postSalesSyncLog(todayDate, deviceName, "3.2.7")
            }

            progressDialog.dismiss()

            // Setting fromLogin to false stops the automatic sync on the next start, and setting
            // lastSyncNumber back to 1 closes the resume window. syncResult is stored here because
            // api.syncResult is cleared below, and the details button reads this stored copy.
            val mPref = myPref.edit()
            mPref.putBoolean("fromLogin", false)
            mPref.putString("syncResult", api.syncResult)
            mPref.putString("lastSyncDate", todayDate)
            mPref.putInt("lastSyncNumber", 1)
            mPref.apply()

            // Reloads the user settings after the fetches, before updateFeatures checks the van
            // sales flag again.
            settM.getUserSettingList()
            // If the user left the fragment during the sync, only the shared flags are reset. The
            // view updates and dialogs below need an attached fragment.
            if (!isAdded) {
                isSyncing = false
                api.syncResult = ""
                isFromLogin = false
                return@launch
            }
            updateDashAdapter()
            updateFeatures()
            updateOtherAdapter("")
            (activity as MainActivity).resetTransFragment()
            // isSyncing is the shared flag from the tab package. On this path it is cleared after
            // the lists have been rebuilt.
            isSyncing = false
            api.syncResult = ""
            isFromLogin = false
            updateBannerAdapter()

            // Sends a broadcast with the EnableService action. FLAG_INCLUDE_STOPPED_PACKAGES lets
            // it reach receivers in apps that are in the stopped state.
            val enableProxy = Intent()
            enableProxy.action = "com.thundersales.EnableService"
            enableProxy.flags = Intent.FLAG_INCLUDE_STOPPED_PACKAGES
            requireActivity().sendBroadcast(enableProxy)

            val finishMsg = "${getString(R.string.txt_last_sync_update)} $todayDate"
            val builder = AlertDialog.Builder(fragContext)
            builder.setTitle(getString(R.string.txt_sync_complete))
                .setMessage(finishMsg)
                .setCancelable(false)
                .setPositiveButton(getString(R.string.order_str_close)) { dialog, id ->
                    dialog.cancel()
                }
                .setNegativeButton(getString(R.string.txt_show_dtl)) { dialog, id ->
                    val syncResult = myPref.getString("syncResult", "")!!
                    // Reads the result text from preferences, because the in-memory api.syncResult
                    // has already been reset by the time the button is pressed.
                    MyUtils.showDialog(
                        fragContext,
                        getString(R.string.txt_sync_result),
                        syncResult
                    )
                }
            val alert = builder.create()
            alert.show()
        }
    }


    private fun syncCustomer() {

        // Three steps, shown as 1/3, 2/3 and 3/3, with no resume tracking.
        var count = 1.00

        val dialog = ProgressDialog(fragContext)
        dialog.setCancelable(false)//set cancelable to false
        dialog.setCanceledOnTouchOutside(false)
        dialog.setMessage("${getString(R.string.txt_syncing)}...")

        dialog.show()

        val maxVal = 3.00
        GlobalScope.launch(Dispatchers.Main) {
            val latch = CountDownLatch(0)

            val latchIsZero = Ref.BooleanRef()

            withContext(Dispatchers.IO) {
                // Sets latchIsZero when the session must end; the coroutine then dismisses the
                // dialog and calls kickUser.
                syncCustomerActiveCheck(this@HomeFragment, latch, latchIsZero)
            }

            if (latchIsZero.element) {
                dialog.dismiss()
                kickUser()
                return@launch
            }

            dialog.setMessage(syncMessage(count, maxVal))
            withContext(Dispatchers.IO) {
                syncCustomerFetchCust(this@HomeFragment)
            }
            count++
            dialog.setMessage(syncMessage(count, maxVal))

            withContext(Dispatchers.IO) {
                syncCustomerFetchInfo(this@HomeFragment)
            }

            count++
            dialog.setMessage(syncMessage(count, maxVal))
            withContext(Dispatchers.IO) {
                syncCustomerFetchAddInfo(this@HomeFragment)
            }

            dialog.dismiss()
            // Only the dashboard is reloaded, since its customer count is the section this sync
            // affects.
            updateDashAdapter()
            val builder = AlertDialog.Builder(fragContext)
            builder.setTitle(getString(R.string.txt_sync_complete))
                .setMessage(api.syncResult)
                .setCancelable(false)
                .setNegativeButton(getString(R.string.order_str_close)) { dialog, _ ->
                    dialog.cancel()
                    // The result text is cleared only when the dialog closes, so it stays visible
                    // until then.
                    api.syncResult = ""
                }
            val alert = builder.create()
            alert.show()
        }
    }


    /**
     * Stock sync - runs each sync step on the IO dispatcher and shows progress
     */
    private fun syncStock() {
        var step         = 1.0
        // Without the van sales module the messages count from 1 to 15, one per step from
        // syncStockStep2 to fetchStockPageItem.
        var totalSteps   = 15.0
        // Gives 14 steps in the van sales module, where fetchStkLocationQty is skipped.
        totalSteps      -= if (settM.userSetting.isVanSalesModule)  1.0 else 0.0
        val pd           = ProgressDialog(fragContext)
        pd.setCancelable(false)
        pd.setCanceledOnTouchOutside(false)
        pd.setMessage("${getString(R.string.txt_syncing)}...")
        pd.show()

        GlobalScope.launch(Dispatchers.Main) {
            val isKickUser = Ref.BooleanRef()
            val latch      = CountDownLatch(0)
            withContext(Dispatchers.IO) { syncStockActiveCheck(this@HomeFragment, latch, isKickUser) }
            // Stops before any stock step when the active check asks for the session to end.
            if (isKickUser.element) { pd.dismiss(); kickUser(); return@launch }

            pd.setMessage(syncMessage(step, totalSteps))
            withContext(Dispatchers.IO) { syncStockStep2() }
            step++; pd.setMessage(syncMessage(step, totalSteps))
            withContext(Dispatchers.IO) { syncStockUOM() }
            step++; pd.setMessage(syncMessage(step, totalSteps))
            withContext(Dispatchers.IO) { syncStkPriceTag() }
            step++; pd.setMessage(syncMessage(step, totalSteps))
            withContext(Dispatchers.IO) { fetchStkLocation() }

            // The step counter only advances when fetchStkLocationQty actually runs.
            if(!settM.userSetting.isVanSalesModule) {
                step++; pd.setMessage(syncMessage(step, totalSteps))
                withContext(Dispatchers.IO) { fetchStkLocationQty() }
            }
            step++; pd.setMessage(syncMessage(step, totalSteps))
            withContext(Dispatchers.IO) { fetchStockBatch() }
            step++; pd.setMessage(syncMessage(step, totalSteps))
            withContext(Dispatchers.IO) { syncStkMisc() }
            step++; pd.setMessage(syncMessage(step, totalSteps))
            withContext(Dispatchers.IO) { fetchStkPackage() }
            step++; pd.setMessage(syncMessage(step, totalSteps))
            withContext(Dispatchers.IO) { fetchPromotion() }
            step++; pd.setMessage(syncMessage(step, totalSteps))
            withContext(Dispatchers.IO) { fetchCustGroup() }
            step++; pd.setMessage(syncMessage(step, totalSteps))
            withContext(Dispatchers.IO) { syncStkImg() }
            step++; pd.setMessage(syncMessage(step, totalSteps))
            withContext(Dispatchers.IO) { syncStockAddtInfo() }
            step++; pd.setMessage(syncMessage(step, totalSteps))
            withContext(Dispatchers.IO) { syncStockPageCall(this@HomeFragment) }
            step++; pd.setMessage(syncMessage(step, totalSteps))
            withContext(Dispatchers.IO) { syncStockPageGroupCall(this@HomeFragment) }
            step++; pd.setMessage(syncMessage(step, totalSteps))
            withContext(Dispatchers.IO) { fetchStockPageItem() }

            pd.dismiss()
            updateDashAdapter()

            val syncResDialog = AlertDialog.Builder(fragContext)
            syncResDialog.setTitle(getString(R.string.txt_sync_complete))
            syncResDialog.setMessage(api.syncResult).setCancelable(false)
            syncResDialog.setNegativeButton(getString(R.string.order_str_close))
            { dialogInterface, _ -> dialogInterface.cancel(); api.syncResult = "" }
                .create().show()
        }
    }


    private fun syncSalesHistory() {
        var n = 1.0
        val pd = ProgressDialog(fragContext)
        pd.setCancelable(false)
        pd.setCanceledOnTouchOutside(false)
        pd.setMessage(getString(R.string.txt_syncing) + "...")
        pd.show()

        GlobalScope.launch(Dispatchers.Main) {
            var isKick = false
            val count = CountDownLatch(0)

            withContext(Dispatchers.IO) {
                // checkSalesHistory returns true when the session must end.
                isKick = api.checkSalesHistory(count)
            }
            if (isKick) {
                pd.dismiss()
                kickUser()
            } else {
                // Two stages, shown as 1/2 and 2/2, one for each part call.
                pd.setMessage(syncMessage(n, 2.0))
                withContext(Dispatchers.IO) { api.syncSalesHistoryPart2() }

                n++
                pd.setMessage(syncMessage(n, 2.0))
                withContext(Dispatchers.IO) { api.syncSalesHistoryPart3() }

                pd.dismiss()
                val builder = AlertDialog.Builder(fragContext)
                builder.setTitle(getString(R.string.txt_sync_complete))
                builder.setMessage(api.syncResult)
                    .setCancelable(false)
                    .setNegativeButton(
                        getString(R.string.order_str_close)
                    ) { dialog, _ ->
                        dialog.cancel()
                        api.syncResult = ""
                    }
                val alert = builder.create()
                alert.show()
            }
        }
    }

    private fun syncUserInfo(isShow: Boolean) {
        val pd = ProgressDialog(fragContext)
        pd.setCancelable(false)
        pd.setCanceledOnTouchOutside(false)
        pd.setMessage(getString(R.string.txt_syncing) + "...")
        pd.show()

        GlobalScope.launch(Dispatchers.Main) {
            var isKick = false
            val count = CountDownLatch(0)

            withContext(Dispatchers.IO) {
                // checkUserInfo returns true when the session must end.
                isKick = api.checkUserInfo(count)
            }

            if (isKick) {
                pd.dismiss()
                kickUser()
            } else {
                // A single progress stage: both part calls run under the 1/1 message.
                val n = 1.0
                val total = 1.0

                pd.setMessage(syncMessage(n, total))
                withContext(Dispatchers.IO) { api.syncUserInfoPart2() }

                withContext(Dispatchers.IO) { api.syncUserInfoPart3() }

                // Reloads settM's user settings after parts 2 and 3 have run.
                settM.getUserSettingList()

                pd.dismiss()
                // Stops the pull-to-refresh spinner that refreshAction left running.
                swipeRefresh.isRefreshing = false
                updateBannerAdapter()
                updateDashAdapter()

                val i = Intent()
                i.action = "com.thundersales.EnableService"
                i.flags = Intent.FLAG_INCLUDE_STOPPED_PACKAGES
                // Sends the same EnableService broadcast as the end of the full sync.
                requireActivity().sendBroadcast(i)

                // The menu path passes true and gets a result dialog; pull-to-refresh passes false
                // and gets a toast, with the result text discarded.
                if (isShow) {
                    val builder = AlertDialog.Builder(fragContext)
                    builder.setTitle(getString(R.string.txt_sync_complete))
                    builder.setMessage(api.syncResult)
                        .setCancelable(false)
                        .setNegativeButton(
                            getString(R.string.order_str_close)
                        ) { dialog, _ ->
                            dialog.cancel()
                            api.syncResult = ""
                        }
                    val alert = builder.create()
                    alert.show()
                } else {
                    api.syncResult = ""
                    MyUtils.showToast(
                        fragContext,
                        getString(R.string.txt_sync_setting_complete)
                    )
                }
            }
        }
    }

    // Steps 35 … 37 fetch the app labels, the trans UDFs and the mobile sync log; 38 … 41 have
    // nothing to do, so the sync goes on to the next step.
    private fun syncCloudStep35() = api.getAppLabelFromAPI()
    private fun syncCloudStep36() = api.getDefaultTransUdfFromAPI()
    private fun syncCloudStep37() = api.getMobileSyncLogFromAPI()
    private fun syncCloudStep38() {}
    private fun syncCloudStep39() {}
    private fun syncCloudStep40() {}
    private fun syncCloudStep41() {}

    private fun syncMessage(count: Double, total: Double): String {
        // With count 3 and total 40, the text reads the label, then "...3/40", then the percentage
        // with no decimals on the next line. The label falls back to "Syncing data" when the
        // fragment is detached.
        val percentage = MyUtils.calculatePercentage(count, total)
        val str = context?.getString(R.string.txt_syncing_data) ?: "Syncing data"
        return String.format("$str...%.0f/%.0f\n%.0f%%", count, total, percentage)
    }

    private fun saveLastSyncNumber(n: Double) {
        // Does nothing when context is null, so a detached fragment stops recording progress.
        val sharedPref = context?.getSharedPreferences("MyPref", Context.MODE_PRIVATE)
        val editor = sharedPref?.edit()
        if (editor != null) {
            editor.putInt("lastSyncNumber", n.toInt())
            editor.apply()
        }
    }

    private fun checkLastSyncNumber(n: Double): Boolean {
        val sharedPref = context?.getSharedPreferences("MyPref", Context.MODE_PRIVATE)
        // A missing preference and a detached fragment both give 1, so every step passes; for
        // example, 1.0 becomes 1, and 1 ≥ 1.
        val lastSyncNumber = sharedPref?.getInt("lastSyncNumber", 1) ?: 1
        return n.toInt() >= lastSyncNumber
    }

    private fun kickUser() {
        // Clears every MyPref entry, including the token, companyID and lastSyncNumber, before
        // showing the dialog.
        val editor = myPref.edit()
        editor.clear()
        editor.apply()

        val builder = AlertDialog.Builder(requireActivity())
        builder.setTitle("Session Expired")
        builder.setMessage("You have been kicked out by system")
            .setCancelable(false)
            .setNegativeButton(
                getString(R.string.order_str_close)
            ) { dialog, _ ->
                startActivity(Intent(requireActivity(), LoginActivity::class.java))
                requireActivity().finish()
                dialog.cancel()
            }
        val alert = builder.create()
        alert.show()
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.homefragment_menu, menu)
        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {

            // When offline, only a toast is shown. When online, syncResult is cleared so the
            // chosen sync starts with an empty log.
            R.id.action_sync_data -> {
                if (NetworkManager.isOnline(fragContext)) {
                    api.syncResult = ""
                    val options = ArrayList<String>()
                    options.add(getString(R.string.home_str_sync_all_data))
                    options.add(getString(R.string.home_str_sync_customer_data))
                    options.add(getString(R.string.home_str_sync_stock_data))
                    options.add(getString(R.string.home_str_sync_sales_history))
                    options.add(getString(R.string.home_str_sync_user_info))
                    options.add(getString(R.string.home_str_cancel))

                    val optArr = options.toTypedArray()
                    val builder = AlertDialog.Builder(fragContext)
                    builder.setTitle(getString(R.string.home_str_cloud_data_sync))
                    // Indices follow the order of the options list above
                    builder.setItems(optArr) { _, i ->
                        when (i) {
                            0 -> {
                                // Starts the sync, which runs off the main thread behind its progress dialog.
                                runBlocking {
                                    api.syncAllData()
                                }
                            }

                            // runBlocking waits on the calling thread, here the main thread inside
                            // the click handler, until api.syncCustomerOnly returns.
                            1 -> {
                                runBlocking {
                                    api.syncCustomerOnly()
                                }
                            }

                            2 -> {
                                runBlocking {
                                    api.syncWarehouseOnly()
                                }

                            }

                            // Indices 3 and 4 use this fragment's own routines. The Cancel entry
                            // at index 5 has no branch; choosing any item closes the list.
                            3 -> {
                                syncSalesHistory()
                            }

                            4 -> {
                                syncUserInfo(true)
                            }
                        }
                    }
                    builder.create().show()
                } else {
                    Toast.makeText(context, "No internet connection", Toast.LENGTH_SHORT).show()
                }
                // Returns true for the sync item whether or not the device is online, so the menu
                // event counts as handled.
                true
            }

            else -> super.onOptionsItemSelected(item)
        }
    }


    // Handles a choice from the sync options menu
    private fun onSyncOptionSelected(di: DialogInterface, i: Int) {
        when (i) {
            // The indices follow the option order from onOptionsItemSelected: five actions, then
            // Cancel at index 5.
            0 -> syncAllDataFromCloud()
            1 -> syncCustomer()
            2 -> syncStock()
            3 -> {
                if (!NetworkManager.isOnline(requireActivity())) {
                    Toast.makeText(requireActivity(), "No internet connection", Toast.LENGTH_SHORT).show()
                    return
                }
                // "Continue Sync" keeps the stored history; "Reset & Sync" asks for confirmation
                // first.
                val items = arrayOf<CharSequence>("Continue Sync", "Reset & Sync", "Cancel")
                AlertDialog.Builder(requireActivity()).apply {
                    setTitle("Sync Sales History")
                    setItems(items) { dialog, which ->
                        when (which) {
                            0 -> syncSalesHistory()
                            1 -> {
                                AlertDialog.Builder(requireActivity()).apply {
                                    setTitle("Reset & Sync")
                                    setMessage("Are you sure you want to proceed?")
                                    setCancelable(false)
                                    setNegativeButton("Cancel") { d, _ -> d.cancel() }
                                    // After confirmation, calls deleteDataFromTable on the two
                                    // temp and two sent sales invoice history tables, then starts
                                    // syncSalesHistory.
                                    setPositiveButton(getString(R.string.txt_ok)) { _, _ ->
                                        db.deleteDataFromTable("temp_sales_inv_history", "")
                                        db.deleteDataFromTable("temp_sales_inv_history_dtl", "")
                                        db.deleteDataFromTable("sales_inv_history", "")
                                        db.deleteDataFromTable("sales_inv_history_dtl", "")
                                        syncSalesHistory()
                                    }
                                }.show()
                            }
                            2 -> dialog.cancel()
                        }
                    }
                }.show()
            }
            4 -> syncUserInfo(true)
            5 -> di.cancel()
        }
    }

    private fun oldImageSlider() {
    }


}
