/*
 * Hosts the app's main tabbed activity and some top-level state other screens share: the currency
 * symbol, the activity request codes and a syncing flag. onCreate checks the login flag in
 * "MyPref" and loads the chosen company into the database manager. It then creates each tab's
 * fragment the first time that tab is shown and registers a receiver for reload broadcasts.
 * Reloads go through callHomeFragment, resetTransFragment and callNotificationFragment. Each finds
 * its fragment by the tag "tabN", skips the reload if that tab was never opened, and then
 * refreshes the bottom bar badges from database counts.
 */
package com.galletix.thundersales.views.tab

import android.app.AlertDialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.lifecycle.ProcessLifecycleOwner
import com.galletix.thundersales.R
import com.galletix.thundersales.constant.kDeviceVersion
import com.galletix.thundersales.constant.kIntentActionGetNotification
import com.galletix.thundersales.constant.kIntentActionReloadDashboard
import com.galletix.thundersales.constant.kIntentActionReloadNotification
import com.galletix.thundersales.constant.kIntentActionReloadOrders
import com.galletix.thundersales.constant.kIntentActionReloadSyncLog
import com.galletix.thundersales.constant.kIntentActionReloadTransObject
import com.galletix.thundersales.database.DatabaseManager
import com.galletix.thundersales.models.CompanyInfo
import com.galletix.thundersales.utils.AppManager
import com.galletix.thundersales.utils.MyUtils
import com.galletix.thundersales.utils.SettingManager
import com.galletix.thundersales.utils.listener.AppLifecycleListener
import com.galletix.thundersales.views.modules.login.LoginActivity
import com.galletix.thundersales.views.modules.stock.StockDetailActivity
import com.galletix.thundersales.views.tab.home.HomeFragment
import com.galletix.thundersales.views.tab.notification.NotificationFragment
import com.galletix.thundersales.views.tab.order.orderlist.OrderFragment
import com.galletix.thundersales.views.tab.report.ReportFragment
import com.galletix.thundersales.views.tab.setting.SettingFragment
import com.galletix.thundersales.views.tab.setting.configuration.currencyKey
import com.google.android.material.bottomnavigation.BottomNavigationView
import java.io.Serializable

/**
 * Starts as "RM" and is replaced in onCreate by the value saved under currencyKey, when one
 * exists; as a top-level var, every screen reads the same value.
 */
var mCurrency = "RM"
/**
 * Request codes for activity results; each value is distinct even where the numbers are out of
 * order. Here onActivityResult acts only on END_TRANS, END_PAY, END_EDIT_PAY and END_COMPANY.
 */
const val END_TRANS_REQUEST = 10001
const val END_VIEW_DTL_REQUEST = 10002
const val END_CART_REQUEST = 10003
const val END_COMPANY_REQUEST = 10004
const val END_SUMMARY_REQUEST = 10005
const val END_REMARK_REQUEST = 10006
const val END_GROUP_REQUEST = 10007
const val END_CATEGORY_REQUEST = 10008
const val END_PRICE_INFO_REQUEST = 10009
const val END_AGING_CUST_REQUEST = 10010
const val END_PREVIEW_REQUEST = 10011
const val END_PAY_REQUEST = 10012
const val END_EDIT_PAY_REQUEST = 10013
const val END_SORTING_REQUEST = 10015
const val END_FILTERING_REQUEST = 10016
const val END_DELIVERY_ADDRESS_REQUEST = 10017
const val END_REPORT_FILTER_REQUEST = 10018
const val END_REPORT_FILTER_DTL_REQUEST = 10019
const val END_BRAND_REQUEST = 10020
const val END_CHECKIN_REQUEST = 10021
const val END_UPLOADIMG_REQUEST = 10014
const val END_PROMOTION_REQUEST = 10022
const val END_PACKAGE_REQUEST = 10023
const val END_LOCATION_REQUEST = 10024
const val END_NEW_CUSTOMER_CK_REQUEST = 10025
const val END_CUSTOMER_MEMO_REQUEST = 10026
const val END_STOCK_BATCH_REQUEST = 10027
const val END_DRIVER_REQUEST = 10028
const val END_PAGE_REQUEST = 10029
const val END_SCAN_REQUEST = 10030
const val END_PROMOTION_ITEM_DTL_REQUEST = 10031
const val END_REPORT_SETTING_REQUEST = 10032
const val END_NEW_CUSTOMER_REQUEST = 10033
const val END_CUSTOMER_DETAIL_REQUEST = 10034
const val END_TRANS_GROUP_REQUEST = 10035
const val END_CART_TOTAL_REQUEST = 10036
const val END_APPLY_COIN_REQUEST = 10037
const val END_TERM_REQUEST = 10039
const val END_AGENT_REQUEST = 10038
const val END_STOCK_LOCATION_QTY_REQUEST = 10040
const val END_SUMMARY_SETTING_REQUEST = 10041
const val END_STOCK_DESC3_REQUEST = 10042
const val END_STOCK_TAKE_REQUEST = 10043
const val END_FILTER_REQUEST = 10044
const val END_SIGNATURE_REQUEST = 10045
const val END_CHART_FILTER_REQUEST = 10046
const val END_UDF_DTL_REQUEST = 10047
const val END_FILTER_CUST_REQUEST = 10048
const val END_STOCK_PAGE_GROUP_REQUEST = 10049
const val END_STOCK_GROUP_REQUEST = 10050
const val END_SIGNATURE_LIST_REQUEST = 10051
const val END_PROJECT_REQUEST = 10052

var isSyncing = false

/**
 * The shell after the start: five tabs (Home, Transaction, Report, Notification, Setting) under a
 * bottom bar whose badges count the pending documents and the unread notifications. A user who is
 * not logged in goes to LoginActivity.
 */
class MainActivity : AppCompatActivity() {

    /**
     * Set only after the login check passes, so nothing reached before that check may use db or
     * bottomNav.
     */
    private lateinit var db: DatabaseManager
    private lateinit var prefs: SharedPreferences
    private lateinit var bottomNav: BottomNavigationView

    /**
     * Selection state of the transaction list; resetTransFragment clears both fields to false and
     * 0.
     */
    private var selectMultiple = false
    private var selectedItem = 0
    /**
     * Lets onDestroy unregister only when onCreate got past the login check, since unregistering a
     * receiver that was never registered throws IllegalArgumentException.
     */
    private var receiverRegistered = false
    private var lifecycleListener: AppLifecycleListener? = null

    /**
     * Parallel arrays indexed by tab position 0..4; the same position builds the fragment tag
     * "tab$index" and selects the newTab case, so reordering one means changing the other array,
     * newTab and the tag lookups below.
     */
    private val tabTitles = intArrayOf(R.string.title_home, R.string.title_transaction, R.string.title_report, R.string.title_notification, R.string.title_setting)
    private val tabIds = intArrayOf(R.id.navigation_home, R.id.navigation_transaction, R.id.navigation_report, R.id.navigation_notification, R.id.navigation_setting)

    // Reloads for the broadcasts that no screen of its own receives.
    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            when (intent.action) {
                // Each of the six registered actions maps to one reload; an action outside the
                // list would still refresh the badges.
                kIntentActionReloadDashboard, kIntentActionReloadSyncLog -> callHomeFragment(1)
                kIntentActionReloadOrders, kIntentActionReloadTransObject -> resetTransFragment()
                kIntentActionReloadNotification, kIntentActionGetNotification -> callNotificationFragment()
            }
            reloadBottomBarCount()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // "isLogin" defaults to false, so a fresh install goes to login; the return skips the
        // layout and leaves the lateinit fields unset.
        prefs = getSharedPreferences("MyPref", Context.MODE_PRIVATE)
        if (!prefs.getBoolean("isLogin", false)) {
            startActivity(Intent(this, LoginActivity::class.java))
            finish()
            return
        }
        setContentView(R.layout.activity_main)

        db = DatabaseManager.getInstance(this)
        // A stock link's company becomes the chosen company, as the company screen chooses it.
        if (intent.hasExtra("stkCode")) prefs.edit().putInt("companyID", intent.getIntExtra("comp_id", 0)).apply()
        // 0 stands for no chosen company; a stock link without "comp_id" also stores 0.
        db.compID = prefs.getInt("companyID", 0)
        SettingManager.getInstance(this).getUserSettingList()
        // getString returns the non-null default when the key is missing, so the current mCurrency
        // is kept.
        mCurrency = prefs.getString(currencyKey, mCurrency)!!

        bottomNav = findViewById(R.id.bottom_navigation)
        // An unknown item id gives indexOf -1, which showTab ignores.
        bottomNav.setOnNavigationItemSelectedListener { item ->
            showTab(tabIds.indexOf(item.itemId))
            true
        }
        // Only on first creation: after recreation the fragment manager restores the tab fragments
        // under their tags, and adding them again would duplicate them.
        if (savedInstanceState == null) showTab(0)

        // The reference is kept because the process lifecycle outlives this activity; onDestroy
        // must remove the same observer.
        lifecycleListener = AppLifecycleListener(this).also { ProcessLifecycleOwner.get().lifecycle.addObserver(it) }

        val filter = IntentFilter()
        for (action in arrayOf(kIntentActionReloadDashboard, kIntentActionReloadSyncLog, kIntentActionReloadOrders,
                kIntentActionReloadTransObject, kIntentActionReloadNotification, kIntentActionGetNotification)) {
            filter.addAction(action)
        }
        // Registered for exactly the six actions the receiver's when handles.
        registerReceiver(receiver, filter)
        receiverRegistered = true
        reloadBottomBarCount()

        // A stock link opens that stock's detail, as the stock list opens it.
        if (savedInstanceState == null) intent.getStringExtra("stkCode")?.let { code ->
            db.getAllStock(1, 1, null, 1, "", false, null).firstOrNull { it.stock_code == code }?.let { stk ->
                startActivity(Intent(this, StockDetailActivity::class.java).setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
                    .putExtra("stock", stk as Serializable).putExtra("imgPathURL", prefs.getString("imageURL", ""))
                    .putExtra("compInfo", (db.getCompanyInfo(stk.company_id).firstOrNull() ?: CompanyInfo()) as Serializable)
                    .putExtra("location", stk.location))
            }
        }
    }

    override fun onDestroy() {
        if (receiverRegistered) unregisterReceiver(receiver)
        lifecycleListener?.let { ProcessLifecycleOwner.get().lifecycle.removeObserver(it) }
        lifecycleListener = null
        super.onDestroy()
    }

    // A finished document or payment comes back here with "EXIT" and CLEAR_TOP: the lists reload.
    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        // Intents without EXIT true are ignored.
        if (intent != null && intent.getBooleanExtra("EXIT", false)) {
            reloadAfterDocument()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            // Reloads whatever the resultCode is, so a cancelled document also refreshes the
            // lists.
            END_TRANS_REQUEST, END_PAY_REQUEST, END_EDIT_PAY_REQUEST -> reloadAfterDocument()
            END_COMPANY_REQUEST -> {
                // Re-reads companyID and reloads user settings before Home and the transaction
                // list refresh, so they query the newly chosen company.
                db.compID = prefs.getInt("companyID", 0)
                SettingManager.getInstance(this).getUserSettingList()
                callHomeFragment(1)
                resetTransFragment()
                reloadBottomBarCount()
            }
        }
    }

    private fun reloadAfterDocument() {
        callHomeFragment(1)
        resetTransFragment()
        callNotificationFragment()
        reloadBottomBarCount()
    }

    private fun showTab(index: Int) {
        // -1 from indexOf means the item is not a known tab.
        if (index < 0) return
        val tag = "tab$index"
        val trans = supportFragmentManager.beginTransaction()
        // Tabs are hidden and shown instead of replaced, so each fragment keeps its views and
        // state between switches.
        for (frag in supportFragmentManager.fragments) {
            if (frag.tag != tag) trans.hide(frag)
        }
        val existing = supportFragmentManager.findFragmentByTag(tag)
        if (existing != null) {
            trans.show(existing)
        } else {
            // newTab is only null outside 0..4, which indexOf on tabIds never yields.
            newTab(index)?.let { trans.add(R.id.main_container, it, tag) }
        }
        // commitNow applies the change at once, so a findFragmentByTag right after this call finds
        // the new tab.
        trans.commitNow()
        // invalidateOptionsMenu rebuilds the menu for the tab now visible.
        title = getString(tabTitles[index])
        invalidateOptionsMenu()
    }

    // Each tab's fragment, once it is in the build.
    private fun newTab(index: Int): Fragment? = when (index) {
        // The case order does not matter; each index must match its position in tabIds.
        0 -> HomeFragment.newInstance()
        3 -> NotificationFragment()
        1 -> OrderFragment()
        2 -> ReportFragment.newInstance()
        4 -> SettingFragment.newInstance()
        else -> null
    }

    /** 1 reloads Home; 3 shows Home and runs the full sync from the cloud. */
    fun callHomeFragment(type: Int) {
        // Setting selectedItemId fires the bottom bar listener, which shows and if needed creates
        // tab0 before the lookup below, so type 3 always finds Home.
        if (type == 3) bottomNav.selectedItemId = R.id.navigation_home
        // For type 1 a Home tab that was never opened is skipped; it loads its data when first
        // created.
        val home = supportFragmentManager.findFragmentByTag("tab0") as HomeFragment? ?: return
        when (type) {
            1 -> {
                home.updateDashAdapter()
                home.updateFeatures()
                home.updateSalesCollectionAdapter()
            }
            3 -> home.syncAllDataFromCloud()
        }
    }

    fun callNotificationFragment() {
        (supportFragmentManager.findFragmentByTag("tab3") as NotificationFragment?)?.reloadNotification()
        // The badge is refreshed even when the notification tab was never opened.
        setNotificationCount()
    }

    fun callSettingFragment() {
        (supportFragmentManager.findFragmentByTag("tab4") as SettingFragment?)?.reloadReView()
    }

    fun resetTransFragment() {
        selectMultiple = false
        selectedItem = 0
        (supportFragmentManager.findFragmentByTag("tab1") as OrderFragment?)?.reloadPaymentOrTransList()
        reloadBottomBarCount()
    }

    fun reloadBottomBarCount() {
        var pending = 0
        // Adds trans_count over every type in the three temp tables; e.g. counts 3 and 1 give a
        // badge of 4.
        for (type in db.getAllTransTypeAndCount("temp_trans", "temp_payment", "temp_checkin")) {
            pending += type.trans_count
        }
        setBadge(R.id.navigation_transaction, pending)
        setNotificationCount()
    }

    fun setNotificationCount() {
        // Unseen rows in notifications plus unread rows in app_notification; e.g. 2 + 5 shows 7.
        setBadge(R.id.navigation_notification, db.getTableCountInt("notifications", "WHERE is_seen = 0") + db.getTableCountInt("app_notification", "WHERE is_read = 0"))
    }

    private fun setBadge(itemId: Int, count: Int) {
        // A count of zero or less removes the badge instead of showing 0.
        if (count > 0) {
            bottomNav.getOrCreateBadge(itemId).number = count
        } else {
            bottomNav.removeBadge(itemId)
        }
    }

    fun isSelectMultiple(): Boolean = selectMultiple

    fun setSelectMultiple(isSelect: Boolean) {
        selectMultiple = isSelect
    }

    fun setSelectedItem(count: Int) {
        selectedItem = count
    }

    /**
     * Compares dot-separated parts as numbers, with a missing or non-numeric part counted as 0:
     * "1.10" vs "1.9" gives 10 - 9 = 1, and "1.2" vs "1.2.0" gives 0. The sign is the result; its
     * size is the first part difference.
     */
    private fun compareVersions(a: String, b: String): Int {
        val x = a.split(".").map { it.trim().toIntOrNull() ?: 0 }
        val y = b.split(".").map { it.trim().toIntOrNull() ?: 0 }
        for (i in 0 until maxOf(x.size, y.size)) {
            val d = x.getOrElse(i) { 0 } - y.getOrElse(i) { 0 }
            if (d != 0) return d
        }
        return 0
    }

    /** Offers the newer version the start stored under "newVersion", or shows this one as current. */
    fun showCheckVersionDialog() {
        // A missing "newVersion" parses as version 0, so the dialog shows the current version
        // unless kDeviceVersion is also all zeros.
        val newVersion = prefs.getString("newVersion", "")!!
        val isNewer = compareVersions(newVersion, kDeviceVersion) > 0
        val alert = AlertDialog.Builder(this)
        alert.setTitle(getString(R.string.setting_str_version))
        if (isNewer) {
            alert.setMessage(getString(R.string.txt_new_version_available) + " (" + newVersion + ")")
                .setPositiveButton("Update Now") { _, _ -> MyUtils.openStore(this, AppManager.getInstance(this)) }
                .setNegativeButton("Ask Later", null)
        } else {
            alert.setMessage(getString(R.string.txt_current_version) + " (" + kDeviceVersion + ")")
                .setPositiveButton(getString(R.string.txt_ok), null)
        }
        // "Ask Later" and "OK" pass a null listener and only close the dialog.
        alert.create().show()
    }
}
