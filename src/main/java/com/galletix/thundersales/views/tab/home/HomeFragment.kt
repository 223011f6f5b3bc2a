package com.galletix.thundersales.views.tab.home

import android.content.Context
import android.content.SharedPreferences
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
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
import com.galletix.thundersales.R
import com.galletix.thundersales.database.DatabaseManager
import com.galletix.thundersales.models.Features
import com.galletix.thundersales.models.SalesTarget
import com.galletix.thundersales.utils.APIManager
import com.galletix.thundersales.utils.MyUtils
import com.galletix.thundersales.utils.NetworkManager
import com.galletix.thundersales.utils.SettingManager
import com.galletix.thundersales.views.adapter.HomeCollectionDataAdapter
import com.galletix.thundersales.views.adapter.HomeDashDataAdapter
import com.galletix.thundersales.views.adapter.HomeOtherDataAdapter
import com.galletix.thundersales.views.adapter.HomeRecentUseDataAdapter
import com.galletix.thundersales.views.adapter.HomeSalesDataAdapter
import com.galletix.thundersales.views.tab.MainActivity

/**
 * Home screen fragment showing the feature, dashboard, sales, collection and other lists.
 */
class HomeFragment : Fragment() {

    /**
     * No arguments are passed in. Session values are read from "MyPref" in initData.
     */
    companion object {
        @JvmStatic
        fun newInstance() = HomeFragment()
    }

    private var accessToken = ""
    private var username = ""
    private var isPhone = true

    private lateinit var fragContext: Context

    private lateinit var rootView: View
    private lateinit var homeNestedScrollView: NestedScrollView
    private lateinit var dashDataAdapter: HomeDashDataAdapter
    private lateinit var recentDataAdapter: HomeRecentUseDataAdapter
    private lateinit var otherDataAdapter: HomeOtherDataAdapter
    private lateinit var salesDataAdapter: HomeSalesDataAdapter
    private lateinit var collectionDataAdapter: HomeCollectionDataAdapter
    private lateinit var swipeRefresh: SwipeRefreshLayout
    private lateinit var myPref: SharedPreferences

    private lateinit var db: DatabaseManager
    lateinit var api: APIManager
    private lateinit var settM: SettingManager

    private var dashboardList = ArrayList<String>()
    private var otherList = ArrayList<String>()
    private var featureList = ArrayList<Features>()

    private var salesTarget = SalesTarget()

    private var newVersion = ""

    private var salesList = ArrayList<Double>()
    private var collectionList = ArrayList<Double>()

    private var isFromLogin: Boolean = false

    override fun onAttach(context: Context) {
        super.onAttach(context)

        // This context is kept for the dashboard layout manager in initView.
        this.fragContext = context
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        if (savedInstanceState != null) {
            // These keys are always written in onSaveInstanceState, so the non-null assertions
            // hold for a bundle this fragment saved. initData later reassigns accessToken,
            // username and isPhone from preferences.
            accessToken = savedInstanceState.getString("accessToken")!!
            username = savedInstanceState.getString("username")!!
            isPhone = savedInstanceState.getBoolean("isPhone")
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // This reads the same "MyPref" file that initData opens later. The flag is read before
        // initObject, so it is known before anything is loaded.
        isFromLogin = requireActivity().getSharedPreferences("MyPref", Context.MODE_PRIVATE).getBoolean("fromLogin", false)

        // Order matters here. initObject must run before initData, which writes db.compID.
        // setupAdapter must run before initView, which attaches the lateinit adapters; otherwise
        // UninitializedPropertyAccessException is thrown.
        initObject()
        initData()
        setupAdapter()
        initView()
        initListener()

        // A cloud sync runs only when the "fromLogin" flag is set and the device is online. When
        // offline, only a toast is shown and no sync is retried here.
        if (isFromLogin) {
            if (NetworkManager.isOnline(requireActivity())) {
                syncAllDataFromCloud()
            } else {
                Toast.makeText(requireActivity(), "No internet connection", Toast.LENGTH_SHORT).show()
            }
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        outState.putString("accessToken", accessToken)
        outState.putString("username", username)
        outState.putBoolean("isPhone", isPhone)

        super.onSaveInstanceState(outState)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        setHasOptionsMenu(true)

        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_home, container, false)
        return rootView
    }

    private fun initObject() {
        db = DatabaseManager.getInstance(requireActivity())
        api = APIManager(requireActivity())

        settM = SettingManager.getInstance(requireActivity())

        initializeSSLContext(requireActivity())
    }

    private fun initData() {
        myPref = requireActivity().getSharedPreferences("MyPref", Context.MODE_PRIVATE)
        // The non-null defaults ("-" and "") mean these calls return null only if null was stored
        // explicitly.
        username = myPref.getString("username", "-")!!
        accessToken = myPref.getString("accessToken", "")!!
        newVersion = myPref.getString("newVersion", "")!!

        // companyID falls back to 0 when it was never stored.
        db.compID = myPref.getInt("companyID", 0)

        // This throws ClassCastException if the fragment is hosted by any activity other than
        // MainActivity.
        isPhone = MyUtils.checkIsPhoneOrTablet(activity as MainActivity)

        getDashboardList()
        getModuleList()
        getOtherList("")
        getFeaturesList()
        getSalesCollectionData()
    }

    private fun initView() {
        homeNestedScrollView = rootView.findViewById(R.id.homeNestedScrollView)
        homeNestedScrollView.setOnScrollChangeListener { v, scrollX, scrollY, oldScrollX, oldScrollY ->
            onHomeScroll(v, scrollX, scrollY, oldScrollX, oldScrollY)
        }

        //setup slider
        setupSliderViews()

        /* All Features RecyclerView */
        val transLyt = rootView.findViewById<View>(R.id.trans_lyt)
        // Several included layouts reuse the ids recycler_view_list and itemTitle. The lookup must
        // start from each container (transLyt, dashboardLyt, otherLyt), not rootView, or it
        // returns the first match.
        val allFeaturesRecycler = transLyt.findViewById<View>(R.id.recycler_view_list) as RecyclerView
        val allFeaturesTitle = transLyt.findViewById<View>(R.id.itemTitle) as TextView
        allFeaturesTitle.text = getString(R.string.home_str_all_features)
        // Item changes do not alter the list's own size, so RecyclerView can skip relayout of the
        // list itself.
        allFeaturesRecycler.setHasFixedSize(true)
        // With HORIZONTAL orientation, span count 2 means two rows that scroll sideways, so items
        // fill column by column.
        allFeaturesRecycler.layoutManager = GridLayoutManager(activity, 2, RecyclerView.HORIZONTAL, false)
        allFeaturesRecycler.adapter = recentDataAdapter
        allFeaturesRecycler.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                // swipeRefresh is assigned at the end of initView, but this listener reads it only
                // when a scroll happens, which is after setup. Any scroll of an inner list turns
                // pull-to-refresh off.
                swipeRefresh.isEnabled = false
            }
        })


        /* Dashboard RecyclerView */
        val dashboardLyt = rootView.findViewById<View>(R.id.dashboard_lyt)
        val dashboardRecycler = dashboardLyt.findViewById<RecyclerView>(R.id.recycler_view_list)
        val dashboardTitle = dashboardLyt.findViewById<TextView>(R.id.itemTitle)
        dashboardTitle.text = getString(R.string.home_str_dashboard)
        dashboardRecycler.setHasFixedSize(true)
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
        // A vertical divider is drawn between rows of this vertical list.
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
        val otherRecycler = otherLyt.findViewById<View>(R.id.recycler_view_list) as RecyclerView
        val otherTitle = otherLyt.findViewById<View>(R.id.itemTitle) as TextView
        otherTitle.text = getString(R.string.home_str_others)
        otherRecycler.setHasFixedSize(true)
        // Only this list sets an item animator explicitly.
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

        // This must stay in initView, because the scroll listeners above dereference swipeRefresh.
        swipeRefresh = rootView.findViewById(R.id.swipeRefresh)
        swipeRefresh.setColorSchemeColors(resources.getColor(R.color.colorPrimary))
    }

    private var targetAchieve = ""

}
