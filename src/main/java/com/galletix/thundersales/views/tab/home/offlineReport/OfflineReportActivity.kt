/*
 * Lists the report modules available offline, read from the local database, and opens the matching
 * report screen when a row is tapped. onCreate sets up objects, views, data and listeners in that
 * order. Loading runs in a coroutine on the main dispatcher: it reads report sections on the IO
 * dispatcher, filters them into listSectionArrayList and notifies the inner adapter, which reads
 * that same list directly. Pull-to-refresh and the sync menu item first check the network, then
 * call the API manager's report fetch and rerun the same read-and-filter step. While the
 * swipe-refresh spinner is showing, row taps are ignored.
 */
package com.galletix.thundersales.views.tab.home.offlineReport

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.galletix.thundersales.R
import com.galletix.thundersales.database.DatabaseManager
import com.galletix.thundersales.models.ListOfSection
import com.galletix.thundersales.models.ReportHasModule
import com.galletix.thundersales.models.ReportSection
import com.galletix.thundersales.models.SectionChild
import com.galletix.thundersales.utils.APIManager
import com.galletix.thundersales.utils.NetworkManager
import com.galletix.thundersales.views.tab.report.aging.AgingCustActivity
import com.galletix.thundersales.views.tab.report.orderstatus.OrderStatusActivity
import com.galletix.thundersales.views.tab.report.outstandingso.OutstandingSOActivity
import com.galletix.thundersales.views.tab.report.salescn.SalesCNActivity
import com.galletix.thundersales.views.tab.report.salesdo.SalesDOActivity
import com.galletix.thundersales.views.tab.report.salesenquiry.SalesEnquiryActivity
import com.galletix.thundersales.views.tab.report.salesiv.SalesIVActivity
import com.galletix.thundersales.views.tab.report.summary.SummaryReportActivity

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class OfflineReportActivity : AppCompatActivity() {

    /**
     * Rows shown by the adapter. generateSectionList clears and refills this list on the main
     * dispatcher, and the adapter reads it by reference without keeping a copy.
     */
    private var listSectionArrayList = ArrayList<ListOfSection>()
    /**
     * getReportListFromDB replaces this list on an IO thread. generateSectionList reads it only
     * after that withContext block has returned, so the read always follows the write.
     */
    private var reportSectionArrayList = ArrayList<ReportSection>()

    /**
     * The SupervisorJob keeps one failed launch from cancelling the scope, so later refreshes can
     * still run. onDestroy cancels the scope so pending work stops with the activity.
     */
    private val activityScope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    /**
     * Created in initObject. refreshAction clears its syncResult after each sync is started.
     */
    lateinit var apiM: APIManager

    private lateinit var dbM: DatabaseManager
    private lateinit var offlineReportAdapter: OfflineReportAdapter
    private lateinit var swipeRefresh: SwipeRefreshLayout
    private lateinit var reportRecView: RecyclerView
    private lateinit var reportLayout: LinearLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_offline_report)

        title = "Offline Report"

        // initView must run before initData, because the load uses swipeRefresh, reportLayout and
        // offlineReportAdapter, all lateinit fields set in initView.
        initObject()
        initView()
        initData()
        initListener()
    }

    private fun initObject() {
        dbM = DatabaseManager.getInstance(this)
        apiM = APIManager(this)
    }

    private fun initData() {
        loadReportData()
    }

    private fun initView() {
        reportLayout = findViewById(R.id.rep_layout)
        reportRecView = findViewById(R.id.reportRecView)
        swipeRefresh = findViewById(R.id.swipeRefresh)
        swipeRefresh.setColorSchemeColors(resources.getColor(R.color.colorPrimary))

        // The adapter keeps no data of its own. It reads listSectionArrayList on every count and
        // bind.
        offlineReportAdapter = OfflineReportAdapter()
        reportRecView.adapter = offlineReportAdapter
        reportRecView.layoutManager = LinearLayoutManager(this)
        reportRecView.itemAnimator = DefaultItemAnimator()
        reportRecView.addItemDecoration(DividerItemDecoration(this, DividerItemDecoration.VERTICAL))
    }

    private fun initListener() {
        swipeRefresh.setOnRefreshListener {
            refreshAction()
        }
    }

    /**
     * Async Task to load the report from database and display them
     */
    private fun loadReportData() {
        // showProgress(true) runs first, then a 300 ms delay before any work starts, so the
        // spinner stays visible for at least that long.
        activityScope.launch(Dispatchers.Main) {
            showProgress(true)
            delay(300)

            // withContext suspends this coroutine until the database read finishes, so
            // generateSectionList sees the new sections.
            withContext(Dispatchers.IO) { getReportListFromDB() }
            generateSectionList()

            showProgress(false)
        }
    }

    /**
     * Get List of Section from Database
     */
    fun getReportListFromDB() {
        // Replaces the field with whatever list dbM returns, rather than changing the old list in
        // place.
        reportSectionArrayList = dbM.getReportSection()
    }

    /**
     * Create a list of section for UI display
     */
    fun generateSectionList() {
        listSectionArrayList.clear()

        for (rDA in reportSectionArrayList) {
            // Skips a section whose name is empty, is the literal text "null", or has no modules.
            if (rDA.name.isNotEmpty() && rDA.name != "null" && rDA.moduleList.size > 0) {
                for (mA in rDA.moduleList) {
                    // Only modules with an empty udf make rows, so setChild is always passed an
                    // empty udf.
                    if (mA.udf.isEmpty()) {
                        // These four sub-module names never become rows. Example: modules "Aging"
                        // (udf ""), "Summary Report" (udf "") and "X" (udf "abc") produce one row,
                        // "Aging".
                        if (mA.sub_module != "Summary Report" &&
                            mA.sub_module != "Order Status Report" &&
                            mA.sub_module != "Sales Commision Report" &&
                            mA.sub_module != "Top Customer Report"
                        ) {
                            // The adapter later reads this child's name to choose its title, its
                            // subtitle and the screen it opens.
                            val child = SectionChild()
                            child.setChild(mA.sub_module, mA.udf)
                            listSectionArrayList.add(child)
                        }
                    }
                }
            }
        }

        // This function runs on the main dispatcher from both loadReportData and syncReport, and
        // the adapter notification is posted to the UI thread.
        runOnUiThread {
            offlineReportAdapter.notifyDataSetChanged()
        }
    }

    /**
     * Display loading icon
     */
    private fun showProgress(show: Boolean) {
        // Both branches do the same thing. true hides the report layout and starts the spinner,
        // and false reverses both.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            hideRecView(show)
            swipeRefresh.isRefreshing = show
        } else {
            hideRecView(show)
            swipeRefresh.isRefreshing = show
        }
    }

    /**
     * hide/show the main layout for loading
     */
    private fun hideRecView(show: Boolean) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            val shortAnimTime: Long =
                resources.getInteger(android.R.integer.config_shortAnimTime).toLong()

            // Visibility switches at once, and alpha animates to 0 when hiding or to 1 when
            // showing. The end listener applies the same visibility again.
            reportLayout.visibility = if (show) View.GONE else View.VISIBLE
            reportLayout.animate().setDuration(shortAnimTime).alpha((if (show) 0 else 1).toFloat())
                .setListener(object : AnimatorListenerAdapter() {
                    override fun onAnimationEnd(animation: Animator) {
                        reportLayout.visibility = if (show) View.GONE else View.VISIBLE
                    }
                })
        } else {
            reportLayout.visibility = if (show) View.GONE else View.VISIBLE
        }
    }

    /**
     * On Pull Swipe refresh report
     */
    private fun refreshAction() {
        // A swipe has already turned the spinner on, so the offline path must turn it off here or
        // it keeps spinning.
        val isInternet: Boolean = NetworkManager.isOnline(this)
        if (!isInternet) {
            Toast.makeText(this, "No internet connection", Toast.LENGTH_SHORT).show()
            swipeRefresh.isRefreshing = false
            return
        }

        // syncReport only launches the coroutine and returns, so the syncResult reset on the next
        // line runs before the API fetch begins.
        syncReport()
        apiM.syncResult = ""
    }

    /**
     * Sync Report
     */
    private fun syncReport() {
        activityScope.launch(Dispatchers.Main) {
            showProgress(true)
            delay(300)

            // The API fetch and the database reread run as two IO blocks one after the other. The
            // list is rebuilt only after both have finished.
            withContext(Dispatchers.IO) { apiM.getReportFromAPI() }

            withContext(Dispatchers.IO) { getReportListFromDB() }
            generateSectionList()

            showProgress(false)
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.reportfragment_menu, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.action_sync_data -> {
                // refreshAction checks the network again. This offline path returns without
                // touching the spinner, because the menu tap never started it.
                val isInternet: Boolean = NetworkManager.isOnline(this)
                if (!isInternet) {
                    Toast.makeText(this, "No internet connection", Toast.LENGTH_SHORT).show()
                    return true
                }

                refreshAction()

                return true
            }
        }
        // Any other menu item goes to the superclass.
        return super.onOptionsItemSelected(item)
    }

    /**
     * ------------- Adapter/ViewHolder -------------
     **/

    inner class OfflineReportAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        /**
         * The inflater is made once from the activity context and reused for every row.
         */
        private val inflater = LayoutInflater.from(this@OfflineReportActivity)

        override fun getItemCount(): Int {
            // The count comes straight from the shared list, so it changes as soon as that list is
            // refilled.
            return listSectionArrayList.size
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val view = inflater.inflate(R.layout.report_section_child, parent, false)
            return MyViewHolderChild(view)
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val view = holder as MyViewHolderChild

            // RAW DATA
            val returnData = listSectionArrayList[position]

            // SET VALUE
            view.titleTxtView.text = returnData.name

            // Two raw module names get a "Report" suffix in the title. Every other name is shown
            // as it is.
            when (returnData.name) {
                "Aging" -> view.titleTxtView.text = "Aging Report"
                "Sales Enquiry" -> view.titleTxtView.text = "Sales Enquiry Report"
            }

            // Row holders are reused, so the subtitle is cleared first. Otherwise a recycled row
            // could keep the offline-mode text.
            view.dtlTitleTxtView.text = ""
            // Only these names get the offline-mode subtitle. Any other row has a blank subtitle.
            if (returnData.name == "Aging" ||
                returnData.name == "Aging Report" ||
                returnData.name == "Delivery Order Report" ||
                returnData.name == "Sales Invoice Report" ||
                returnData.name == "Sales Enquiry" ||
                returnData.name == "Outstanding SO Report" ||
                returnData.name == "Credit Note Report" ||
                returnData.name == "Order Status Report"
            ) {
                view.dtlTitleTxtView.text = getString(R.string.txt_offline_mode)
            }

            // ON ITEM CLICK
            val name = returnData.name
            view.itemView.setOnClickListener {
                // PREVENT OVERLOADING
                if (swipeRefresh.isRefreshing) {
                    return@setOnClickListener
                }

                Toast.makeText(it.context, name, Toast.LENGTH_SHORT).show()

                // Both the raw names and the display names are matched. A name with no branch
                // shows the toast and then does nothing.
                when (returnData.name) {
                    "Aging Report", "Aging" -> {
                        val intent = Intent(this@OfflineReportActivity, AgingCustActivity::class.java)
                        // With FLAG_ACTIVITY_SINGLE_TOP, a report screen that is already on top of
                        // the stack is reused instead of starting a new one.
                        intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
                        startActivity(intent)
                        overridePendingTransition(R.anim.anim_slide_in_left, R.anim.anim_slide_in_right)
                    }
                    "Credit Note Report" -> {
                        val intent = Intent(this@OfflineReportActivity, SalesCNActivity::class.java)
                        intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
                        startActivity(intent)
                        overridePendingTransition(R.anim.anim_slide_in_left, R.anim.anim_slide_in_right)
                    }
                    "Summary Report" -> {
                        val intent = Intent(this@OfflineReportActivity, SummaryReportActivity::class.java)
                        intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
                        startActivity(intent)
                        overridePendingTransition(R.anim.anim_slide_in_left, R.anim.anim_slide_in_right)
                    }
                    "Delivery Order Report" -> {
                        val intent = Intent(this@OfflineReportActivity, SalesDOActivity::class.java)
                        intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
                        startActivity(intent)
                        overridePendingTransition(R.anim.anim_slide_in_left, R.anim.anim_slide_in_right)
                    }
                    "Outstanding SO Report" -> {
                        val intent = Intent(this@OfflineReportActivity, OutstandingSOActivity::class.java)
                        intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
                        startActivity(intent)
                        overridePendingTransition(R.anim.anim_slide_in_left, R.anim.anim_slide_in_right)
                    }
                    "Sales Invoice Report" -> {
                        val intent = Intent(this@OfflineReportActivity, SalesIVActivity::class.java)
                        intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
                        startActivity(intent)
                        overridePendingTransition(R.anim.anim_slide_in_left, R.anim.anim_slide_in_right)
                    }
                    "Sales Enquiry" -> {
                        val intent = Intent(this@OfflineReportActivity, SalesEnquiryActivity::class.java)
                        intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
                        startActivity(intent)
                        overridePendingTransition(R.anim.anim_slide_in_left, R.anim.anim_slide_in_right)
                    }
                    "Order Status Report" -> {
                        val intent = Intent(this@OfflineReportActivity, OrderStatusActivity::class.java)
                        intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
                        startActivity(intent)
                        overridePendingTransition(R.anim.anim_slide_in_left, R.anim.anim_slide_in_right)
                    }
                    else -> {
                        return@setOnClickListener
                    }
                }
            }
        }

        inner class MyViewHolderChild(itemView: View) : RecyclerView.ViewHolder(itemView) {
            /**
             * The holder looks up both text views once, so a bind only sets their text.
             */
            var titleTxtView: TextView = itemView.findViewById(R.id.titleTxtView)
            var dtlTitleTxtView: TextView = itemView.findViewById(R.id.dtlTitleTxtView)
        }
    }

    override fun onDestroy() {
        // Cancelling here stops any running load or sync before its views are torn down.
        activityScope.cancel()
        super.onDestroy()
    }

    override fun onBackPressed() {
        // Finishes after the default back handling, then plays this screen's own exit animation.
        super.onBackPressed()
        finish()
        overridePendingTransition(R.anim.slide_enter, R.anim.slide_exit)
    }

    override fun onSupportNavigateUp(): Boolean {
        // Up navigation goes through the same back path, so it gets the same exit animation.
        onBackPressed()
        return true
    }
}
