package com.galletix.thundersales.views.tab.home

import android.content.Context
import android.content.SharedPreferences
import android.util.DisplayMetrics
import android.view.View
import android.view.WindowManager
import android.widget.Toast
import androidx.core.widget.NestedScrollView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.denzcoskun.imageslider.ImageSlider
import com.denzcoskun.imageslider.constants.ScaleTypes
import com.denzcoskun.imageslider.models.SlideModel
import com.google.android.gms.common.GooglePlayServicesNotAvailableException
import com.google.android.gms.common.GooglePlayServicesRepairableException
import com.google.android.gms.security.ProviderInstaller
import com.galletix.thundersales.R
import com.galletix.thundersales.constant.getKAppSlideShow
import com.galletix.thundersales.database.DatabaseManager
import com.galletix.thundersales.models.Features
import com.galletix.thundersales.models.SalesTarget
import com.galletix.thundersales.utils.APIManager
import com.galletix.thundersales.utils.NetworkManager
import com.galletix.thundersales.utils.SettingManager
import com.galletix.thundersales.utils.extension.toNumberFormat
import com.galletix.thundersales.views.adapter.HomeCollectionDataAdapter
import com.galletix.thundersales.views.adapter.HomeDashDataAdapter
import com.galletix.thundersales.views.adapter.HomeOtherDataAdapter
import com.galletix.thundersales.views.adapter.HomeRecentUseDataAdapter
import com.galletix.thundersales.views.adapter.HomeSalesDataAdapter
import com.galletix.thundersales.views.tab.setting.configuration.getShowSalesAmountKey
import java.security.NoSuchAlgorithmException
import javax.net.ssl.SSLContext

class HomeFragment : Fragment() {
    private lateinit var rootView : View
    private var isFromLogin: Boolean = false
    private var isPhone : Boolean = true

    private lateinit var api : APIManager
    private lateinit var db: DatabaseManager
    private lateinit var settM: SettingManager
    private lateinit var myPref : SharedPreferences
    private lateinit var recentDataAdapter : HomeRecentUseDataAdapter
    private lateinit var dashDataAdapter : HomeDashDataAdapter
    private lateinit var salesDataAdapter : HomeSalesDataAdapter
    private lateinit var collectionDataAdapter : HomeCollectionDataAdapter
    private lateinit var otherDataAdapter : HomeOtherDataAdapter
    private lateinit var swipeRefresh : SwipeRefreshLayout
    private lateinit var fragContext : Context

    private var dashboardList: ArrayList<String> = ArrayList()
    private var otherList: ArrayList<String> = ArrayList()
    private var featureList = ArrayList<Features>()
    private var salesTarget = SalesTarget()
    private var username = ""

    private var newVersion = ""
    private var targetAchieve = ""

    private var salesList = ArrayList<Double>()
    private var collectionList = ArrayList<Double>()

    private fun onNestedScrollChange(v: NestedScrollView, scrollX: Int, scrollY: Int, oldScrollX: Int, oldScrollY: Int) {
        // Any scroll of the nested view turns pull-to-refresh back on.
        swipeRefresh.isEnabled = true
    }

    private fun initializeSSLContext(context: Context) {
        try {
            SSLContext.getInstance("TLSv1.2")
        } catch (e: NoSuchAlgorithmException) {
        }

        try {
            // Failures are swallowed so the screen still loads when Play services cannot update
            // the security provider.
            ProviderInstaller.installIfNeeded(context)
        } catch (e: GooglePlayServicesRepairableException) {
        } catch (e: GooglePlayServicesNotAvailableException) {
        }
    }

    private fun initListener() {
        swipeRefresh.apply {
            setOnRefreshListener {
                refreshAction()
            }
        }
    }

    /** Set Dash Data Adapter */
    private fun setupAdapter() {
        recentDataAdapter = HomeRecentUseDataAdapter(requireActivity(), featureList, isPhone)
        // Visibility depends on featureList at this point, so the list must be filled before this
        // call.
        setupFeatureSection()

        // The adapter receives the targetAchieve string held at this moment, so getDashboardList
        // should run before this call for the percentage to appear.
        dashDataAdapter = HomeDashDataAdapter(requireActivity(), username, dashboardList, targetAchieve)

        salesDataAdapter = HomeSalesDataAdapter(requireActivity(), salesList)
        collectionDataAdapter = HomeCollectionDataAdapter(requireActivity(), collectionList)
        otherDataAdapter = HomeOtherDataAdapter(requireActivity(), otherList)
    }

    /** Setup Slider Views */
    private fun setupSliderViews() {
        val metrics = DisplayMetrics()
        val windowManager = requireActivity().getSystemService(Context.WINDOW_SERVICE) as WindowManager
        windowManager.defaultDisplay.getMetrics(metrics)
        val heightPixels = metrics.heightPixels
        val divAmount = 3.5
        // Tablet slider height is a fixed share of screen height, e.g. 1920 px / 3.5 = 548.57,
        // stored as 548 px.
        val heightCount: Double = heightPixels / divAmount

        val imageSlider: ImageSlider = rootView.findViewById(R.id.imageSlider)
        val imageList: ArrayList<SlideModel> = ArrayList()

        // On phones the layout's own slider height is kept.
        if (!isPhone) {
            imageSlider.layoutParams.height = heightCount.toInt()
        }

        if (isFromLogin) {
            for (image in getKAppSlideShow()) {
                val slideModel = SlideModel(image)
                imageList.add(slideModel)
            }

            imageSlider.setImageList(imageList, ScaleTypes.CENTER_INSIDE)
        } else {
            var bannerList: List<String>? = ArrayList()

            // Only the first company info entry provides the banners
            for (company in db.getCompanyInfo()) {
                bannerList = company.getBannerList(fragContext)
                break
            }

            // With no company row the list stays empty and the built-in slideshow is used instead.
            if (bannerList!!.size > 0) {
                for (image in bannerList) {
                    val slideModel = SlideModel(image)
                    imageList.add(slideModel)
                }

                // Company banners use FIT while the built-in images use CENTER_INSIDE.
                imageSlider.setImageList(imageList, ScaleTypes.FIT)
            } else {
                for (image in getKAppSlideShow()) {
                    val slideModel = SlideModel(image)
                    imageList.add(slideModel)
                }

                imageSlider.setImageList(imageList, ScaleTypes.CENTER_INSIDE)
            }
        }

        imageSlider.refreshDrawableState()
    }

    /** Setup Feature Section */
    private fun setupFeatureSection() {
        val featureLayout : View = rootView.findViewById(R.id.trans_lyt)
        val featureView: RecyclerView = featureLayout.findViewById(R.id.recycler_view_list)
        // Hidden first, then shown only when there are features, so an empty list leaves the
        // section gone.
        featureLayout.visibility = View.GONE
        featureView.visibility = View.GONE

        if (featureList.size > 0) {
            featureLayout.visibility = View.VISIBLE
            featureView.visibility = View.VISIBLE
        }
    }

    /** Get Dashboard List */
    private fun getDashboardList() {
        // Cleared in place, not replaced, so an adapter already holding this list sees the new
        // entries.
        dashboardList.clear()

        // Six entries in fixed order: company name, sales/target, last sync, then row counts for
        // temp_trans, customer and stock in the current company.
        for (i in 0..5) {
            when {
                i == 0 -> {
                    var cName = ""

                    // If no company matches compID, an empty name is added so the later entries
                    // keep their positions.
                    for (company in db.getAllCompany(true)) {
                        if (company.id == db.compID) {
                            cName = company.company_name
                            break
                        }
                    }

                    dashboardList.add(cName)
                }
                i == 1 -> {
                    val showSalesAmt = myPref.getBoolean(getShowSalesAmountKey(), true)
                    // This must run before sales_amt and target_amt are read below, since it fills
                    // them on salesTarget.
                    salesTarget.getThisMonthSales(fragContext, 0)

                    // Worked example: sales 750 and target 1000 give 0.75 * 100 = 75, so "75%" is
                    // shown.
                    var result: Int = Math.round(salesTarget.sales_amt / salesTarget.target_amt * 100).toInt()
                    // Clamp to 0..100 so overshooting the target shows at most 100% and the figure
                    // never goes negative.
                    result = if (result > 100) {
                        100
                    } else if (result < 0) {
                        0
                    }  else {
                        result
                    }

                    targetAchieve = "$result%"

                    if (showSalesAmt) {
                        val msg = String.format("%s / %s", salesTarget.sales_amt.toNumberFormat(), salesTarget.target_amt.toNumberFormat())
                        dashboardList.add(msg)
                    } else {
                        val msg = String.format("%s", salesTarget.target_amt.toNumberFormat())
                        dashboardList.add(msg)
                    }
                }
                i == 2 -> {
                    // "-" is shown until a last sync date has been stored.
                    val lastSync = requireActivity().getSharedPreferences("MyPref", 0).getString("lastSyncDate", "-")!!
                    dashboardList.add(lastSync)
                }
                i == 3 -> {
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
        val recentList = ArrayList<String>()
        recentList.add("History")

        // "Check In" is offered only when that module row exists.
        val chkInQty = db.getIntFromTable("COUNT(id)", "module", "WHERE module_id = 14 AND sub_module_id = 28")
        if (chkInQty > 0) {
            recentList.add("Check In")
        }

        recentList.add("Customer List")
        recentList.add("Stock List")
        recentList.add("Dashboard")
        recentList.add("Offline Report")

        // "Stock Take" is offered only when its module row exists.
        val stockQty = db.getIntFromTable("COUNT(id)", "module", "WHERE module_id = 1 AND sub_module_id = 70")
        if (stockQty > 0) {
            recentList.add("Stock Take")
        }

        return recentList
    }

    /** Get Other list */
    private fun getOtherList(nexSyncStockQty : String) {
        // Cleared in place for the same reason as the other shared lists.
        otherList.clear()

        val msg = if (isUpdateVersion()) {
            String.format(getString(R.string.txt_new_version_available) + " (%s" + ")", newVersion)
        } else {
            // This version string must match the one in isUpdateVersion, or the label and the
            // update check disagree.
            String.format(getString(R.string.txt_current_version) + " (%s" + ")", "3.2.7")
        }

        otherList.add(msg)
        otherList.add(getString(R.string.txt_explore_more_features))

        // The stock sync line appears only when a job period above zero is set.
        if (settM.userSetting.stkLocationQtyJobPeriod > 0) {
            // Without a next sync time, only the running status is shown.
            if (nexSyncStockQty.isNotEmpty()) {
                otherList.add("Sync Stock Quantity - Running \nNext Sync : $nexSyncStockQty")
            } else {
                otherList.add("Sync Stock Quantity - Running")
            }
        }
    }

    /** Get Features List */
    private fun getFeaturesList() {
        // Cleared in place because recentDataAdapter holds this same list.
        featureList.clear()

        for (transType in db.allTransType) {
            val features = Features()
            features.id = transType.id
            features.title = transType.trans_type
            // Transaction types carry their own id and type 1; fixed module entries use id 0 and
            // type 2.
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
        if (newVersion.isNotEmpty()) {
            // Versions are compared as plain numbers with the dots stripped, e.g. "3.2.8" becomes
            // 328 and beats 327 for "3.2.7".
            val nVersion = newVersion.replace(".", "")
            val cVersion = "3.2.7".replace(".","")
            val hasNewVersion = nVersion.toDoubleOrNull()
            val currentVersion = cVersion.toDoubleOrNull()

            // A version that does not parse as a number never counts as newer.
            if (hasNewVersion != null && currentVersion != null) {
                if (hasNewVersion > currentVersion)
                    return true
            }
        }

        return false
    }

    /** Refresh Data */
    private fun refreshAction() {
        if (!NetworkManager.isOnline(fragContext)) {
            Toast.makeText(context, "No internet connection", Toast.LENGTH_SHORT).show()
            // Stops the spinner, which would otherwise keep turning after the early return.
            swipeRefresh.isRefreshing = false
            return
        }

        syncUserInfo(false)
        api.syncResult = ""
    }

    fun updateBannerAdapter() {
        setupSliderViews()
    }

}
