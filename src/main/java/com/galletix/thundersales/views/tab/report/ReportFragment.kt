/*
 * Shows the report menu. Report sections are read from the local database on an IO thread and
 * flattened into section headers and module rows for a RecyclerView. Favourite modules, saved as a
 * JSON string array in SharedPreferences, appear in a horizontal row above that list.
 * loadReportData and syncReport both run on the main dispatcher: each shows the progress state,
 * fetches data off the main thread, then calls generateSectionList, which rebuilds
 * listSectionArrayList and favReportList and notifies both adapters. Pull-to-refresh and the sync
 * menu item reach syncReport through refreshAction, which checks connectivity first; tapping a row
 * opens its report and a long press toggles it as a favourite.
 */
package com.galletix.thundersales.views.tab.report

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Filter
import android.widget.LinearLayout
import android.widget.ProgressBar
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

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.galletix.thundersales.R
import com.galletix.thundersales.database.DatabaseManager
import com.galletix.thundersales.models.ListOfSection
import com.galletix.thundersales.models.ReportHasModule
import com.galletix.thundersales.models.ReportSection
import com.galletix.thundersales.models.SectionChild
import com.galletix.thundersales.models.SectionHeader
import com.galletix.thundersales.utils.APIManager
import com.galletix.thundersales.utils.NetworkManager
import com.galletix.thundersales.views.adapter.ReportListFilter
import com.galletix.thundersales.views.tab.report.aging.AgingCustActivity
import com.galletix.thundersales.views.tab.report.customreport.CustomReportActivity
import com.galletix.thundersales.views.tab.report.orderstatus.OrderStatusActivity
import com.galletix.thundersales.views.tab.report.outstandingso.OutstandingSOActivity
import com.galletix.thundersales.views.tab.report.salescn.SalesCNActivity
import com.galletix.thundersales.views.tab.report.salesdo.SalesDOActivity
import com.galletix.thundersales.views.tab.report.salesenquiry.SalesEnquiryActivity
import com.galletix.thundersales.views.tab.report.salesiv.SalesIVActivity
import com.galletix.thundersales.views.tab.report.summary.SummaryReportActivity

import java.lang.reflect.Type

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Fragment - Report
 */
class ReportFragment : Fragment() {

    /**
     * Root view inflated in onCreateView; every findViewById in initView searches inside it.
     */
    private lateinit var reportView: View

    // Views
    private lateinit var swipeRefresh: SwipeRefreshLayout
    /**
     * Main list of section headers and report rows, backed by reportCustomAdapter.
     */
    private lateinit var reportRecView: RecyclerView
    private lateinit var customReportLayout: LinearLayout
    /**
     * Wrapper that hideRecView hides and fades while data is loading or syncing.
     */
    private lateinit var reportLayout: LinearLayout
    private lateinit var spinner: ProgressBar
    private lateinit var reportNestedScrollView: NestedScrollView

    /**
     * Horizontal one-row list of favourite reports; its adapter is created in setupFavAdapter and
     * refreshed through reloadFavReport.
     */
    private lateinit var favReportRecView: RecyclerView
    private lateinit var favReportAdapter: FavouriteReportAdapter
    private lateinit var favReportLayout: LinearLayout
    private lateinit var favRepTitle: TextView


    // Adapter
    private lateinit var reportCustomAdapter: ReportCustomAdapter


    // Others
    private lateinit var dbManager: DatabaseManager
    /**
     * Not private; syncReport uses it to pull report data, and refreshAction resets its
     * syncResult.
     */
    lateinit var apiManager: APIManager
    /**
     * Flattened rows for reportCustomAdapter: each named section contributes one SectionHeader
     * followed by one SectionChild per module. setReportList can replace this reference, after
     * which generateSectionList clears and refills the new list.
     */
    private var listSectionArrayList: ArrayList<ListOfSection> = ArrayList()

    /**
     * Sections last read from the database; getReportListFromDB replaces the whole reference
     * rather than editing the list in place.
     */
    private var reportSectionArrayList: ArrayList<ReportSection> = ArrayList()
    /**
     * Favourite names decoded from the favourite_report preference, used both to build
     * favReportList and to decide the long-press dialog's add or remove choice.
     */
    private var favouriteArrayList: ArrayList<String> = ArrayList()
    /**
     * Modules from reportSectionArrayList whose sub_module appears in favouriteArrayList, in
     * section order and then module order.
     */
    private var favReportList: ArrayList<ReportHasModule> = ArrayList()
    private lateinit var myPref: SharedPreferences
    /**
     * Handles for the two coroutines launched in GlobalScope, kept so onDestroyView can cancel
     * them.
     */
    private var loadJob: Job? = null
    private var syncJob: Job? = null

    companion object {

        /**
         * View-type codes returned by getItemViewType and matched in onCreateViewHolder and
         * onBindViewHolder.
         */
        private const val LAYOUT_HEADER = 0
        private const val LAYOUT_ROW = 1

        @JvmStatic
        fun newInstance(): ReportFragment {
            return ReportFragment()
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        // Inflate the layout for this fragment
        reportView = inflater.inflate(R.layout.fragment_report, container, false)

        // Order matters here. initObject creates dbManager before initData reads it. initData's
        // coroutine is dispatched to Main rather than run immediately, so its body starts after
        // initView has assigned swipeRefresh, reportLayout and the adapter that showProgress and
        // generateSectionList use.
        initObject()
        initData()
        initView()
        initListener()

        return reportView
    }

    override fun onDestroyView() {
        // Cancellation is observed at suspension points such as delay and withContext, so a job
        // cancelled there does not go on to generateSectionList or showProgress.
        loadJob?.cancel()
        syncJob?.cancel()
        super.onDestroyView()
    }

    private fun initObject() {
        // All three objects are built from the host activity. myPref is the private MyPref file
        // that getFavourite and saveFavourite share through the favourite_report key.
        dbManager = DatabaseManager.getInstance(requireActivity())
        apiManager = APIManager(requireActivity())
        myPref = requireActivity().getSharedPreferences("MyPref", Context.MODE_PRIVATE)
    }

    private fun initData() {
        loadReportData()
    }

    private fun initView() {

        // Required for onCreateOptionsMenu to be called, which is what adds the sync menu item.
        setHasOptionsMenu(true)

        // View
        reportNestedScrollView = reportView.findViewById(R.id.reportNestedScrollView)
        // Any scroll of the page turns pull-to-refresh back on after a horizontal scroll of the
        // favourites row has disabled it.
        reportNestedScrollView.setOnScrollChangeListener { _, _, _, _, _ ->
            swipeRefresh.isEnabled = true
        }

        reportLayout = reportView.findViewById(R.id.rep_layout)
        customReportLayout = reportView.findViewById(R.id.custom_rep_layout)
        reportRecView = reportView.findViewById(R.id.reportRecView)
        spinner = reportView.findViewById(R.id.progressBar)
        swipeRefresh = reportView.findViewById(R.id.swipeRefresh)


        // Adapter
        reportCustomAdapter = ReportCustomAdapter()
        // The adapter reads listSectionArrayList directly, so it shows nothing until
        // generateSectionList fills the list and notifies it.
        reportRecView.adapter = reportCustomAdapter
        reportRecView.layoutManager = LinearLayoutManager(context)
        reportRecView.itemAnimator = DefaultItemAnimator()
        reportRecView.addItemDecoration(DividerItemDecoration(activity, DividerItemDecoration.VERTICAL))

        // SwipeRefreshLayout
        swipeRefresh.setColorSchemeColors(resources.getColor(R.color.colorPrimary))


        // Fav Layout
        favReportLayout = reportView.findViewById(R.id.fav_rep_layout)
        favRepTitle = favReportLayout.findViewById(R.id.favRepTitle)
        favReportRecView = favReportLayout.findViewById(R.id.fav_report_rec_list)

        // Runs after swipeRefresh is assigned, because the scroll listener added there reads it.
        setupFavAdapter()
    }

    /**
     * Load or Reload Fav Adapter
     */
    private fun setupFavAdapter() {

        // Receives the current list objects. reloadFavReport hands the lists over again later,
        // since getFavourite may have replaced favouriteArrayList with a new object.
        favReportAdapter = FavouriteReportAdapter(requireActivity(), favReportList, favouriteArrayList, myPref, this)
        favReportRecView.setHasFixedSize(true)
        // One span with horizontal orientation lays the favourites out as a single scrolling row.
        favReportRecView.layoutManager = GridLayoutManager(activity, 1, GridLayoutManager.HORIZONTAL, false)
        favReportRecView.adapter = favReportAdapter

        favReportRecView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                // A horizontal drag of the favourites row disables pull-to-refresh, so the gesture
                // does not also start a refresh; vertical scrolls of the page re-enable it.
                if (dx != 0) swipeRefresh.isEnabled = false
            }
        })

        // The favourites block is shown only when at least one saved favourite matches a loaded
        // module.
        favReportLayout.visibility = View.GONE
        if (favReportList.isNotEmpty()) favReportLayout.visibility = View.VISIBLE
    }

    /**
     * Reload Fav Adapter
     */
    private fun reloadFavReport() {
        // Applies the same visibility rule as setupFavAdapter, checked again after each rebuild.
        favReportLayout.visibility = View.GONE
        if (favReportList.isNotEmpty()) favReportLayout.visibility = View.VISIBLE

        favReportAdapter.reloadData(favReportList, favouriteArrayList)
    }

    private fun initListener() {
        swipeRefresh.setOnRefreshListener { refreshAction() }
    }

    /**
     * Whatever the SDK version, show=true hides the report list and turns on the refresh spinner,
     * and show=false reverses both.
     */
    private fun showProgress(show: Boolean) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            hideRecView(show)
            swipeRefresh.isRefreshing = show
        } else {
            hideRecView(show)
            swipeRefresh.isRefreshing = show
        }
    }

    private fun hideRecView(show: Boolean) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {

            // The fade duration comes from the platform's short animation time resource.
            val shortAnimTime: Long = resources.getInteger(android.R.integer.config_shortAnimTime).toLong()
            // Alpha animates towards 0 when hiding and towards 1 when showing; onAnimationEnd
            // applies the same visibility again once the fade finishes.
            reportLayout.visibility = if (show) View.GONE else View.VISIBLE
            reportLayout.animate().setDuration(shortAnimTime).alpha(
                if (show) 0F else 1f
            ).setListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    reportLayout.visibility = if (show) View.GONE else View.VISIBLE
                }
            })

        } else {
            reportLayout.visibility = if (show) View.GONE else View.VISIBLE
        }
    }

    /**
     * Loading Report Data
     */
    fun loadReportData() {

        // The coroutine is started in GlobalScope and cancelled in onDestroyView. The
        // fragment must still be attached when it finishes, because generateSectionList calls
        // requireActivity, which throws otherwise.
        loadJob = GlobalScope.launch(Dispatchers.Main) {

            // The progress state is on screen for 300 ms before the database read starts.
            showProgress(true)
            delay(300)

            // Get list of Report from DB
            withContext(Dispatchers.IO) {
                // Runs on an IO thread; reportSectionArrayList has been reassigned before
                // execution resumes on Main.
                getReportListFromDB()
            }

            // Generate Section List
            generateSectionList()
            // Because generateSectionList runs on the main thread, its runOnUiThread block
            // executes immediately, so both adapters are already refreshed when the progress state
            // is cleared.
            showProgress(false)
        }

    }

    // Get List of Report from DB
    internal fun getReportListFromDB() {
        // Called on an IO dispatcher from both loadReportData and syncReport.
        reportSectionArrayList = dbManager.getReportSection()
    }

    /**
     * generate List from report
     */
    fun generateSectionList() {

        // This runs on Main (from loadReportData, syncReport and the favourite dialog), and the
        // view work below is posted through runOnUiThread.
        listSectionArrayList.clear()

        // Get favourite
        getFavourite()

        // Sections whose name is empty or the literal string null are skipped along with all their
        // modules. Example: Sales with modules A and B, plus Purchase with none, give Header
        // Sales, Child A, Child B, Header Purchase.
        for (reportSection in reportSectionArrayList) {

            // generate list
            if (reportSection.name.isNotEmpty() && reportSection.name != "null") {
                val sectionHeader = SectionHeader()
                sectionHeader.setHeader(reportSection.name)
                listSectionArrayList.add(sectionHeader)


                // generate module list
                if (reportSection.moduleList.size > 0) {
                    for (reportSubModule: ReportHasModule in reportSection.moduleList) {
                        val sectionChild =
                            SectionChild()
                        sectionChild.setChild(reportSubModule.sub_module, reportSubModule.udf)
                        listSectionArrayList.add(sectionChild)
                    }
                }
            }
        }

        // notifyDataSetChanged and the favourite reload must run on the UI thread.
        requireActivity().runOnUiThread {
            reportCustomAdapter.notifyDataSetChanged()
            reloadFavReport()
        }
    }

    /**
     * Get Favourite Report List
     */
    private fun getFavourite() {

        // Cleared first so that repeated calls rebuild the favourites from scratch instead of
        // appending to them.
        favReportList.clear()

        val gsonObject = Gson()
        val json = myPref.getString("favourite_report", "")
        // With no saved JSON, favReportList stays empty and favouriteArrayList keeps whatever it
        // held before.
        if (!json.isNullOrEmpty()) {
            val type: Type = object : TypeToken<ArrayList<String>>() {}.type
            // Gson decodes the stored JSON array of strings into a new ArrayList, replacing the
            // previous list object.
            favouriteArrayList = gsonObject.fromJson(json, type)

            for (reportSection: ReportSection in reportSectionArrayList) {
                // generate module list
                if (reportSection.moduleList.size > 0) {
                    for (reportSubModule: ReportHasModule in reportSection.moduleList) {
                        // Matching is on sub_module, so the favourites row follows database order,
                        // not the order in which names were saved. Names saved as B then A still
                        // yield A first when A comes first in the sections. A module listed in two
                        // sections is added twice.
                        if (favouriteArrayList.contains(reportSubModule.sub_module)) {
                            favReportList.add(reportSubModule)
                        }
                    }
                }
            }


        }
    }

    /**
     * Save Favourites Report List
     */
    private fun saveFavourite(favouriteList: ArrayList<String>) {
        // Stores the whole list as one JSON array under favourite_report, the key getFavourite
        // decodes. apply writes asynchronously, while the in-memory list already holds the change.
        val prefsEditor: SharedPreferences.Editor = myPref.edit()
        val gsonObject = Gson()
        val json: String = gsonObject.toJson(favouriteList)
        prefsEditor.putString("favourite_report", json)
        prefsEditor.apply()
    }

    // Sync Action
    private fun refreshAction() {

        // When offline, shows a toast, stops the refresh spinner the pull gesture started and
        // returns without syncing.
        val isOnline = NetworkManager.isOnline(requireContext())
        if (!isOnline) {
            Toast.makeText(context, "No internet connection", Toast.LENGTH_SHORT).show()
            swipeRefresh.isRefreshing = false
            return
        }

        // syncReport only launches its coroutine on Main, which is dispatched later, so syncResult
        // is reset here before the sync body begins.
        syncReport()
        apiManager.syncResult = ""
    }

    private fun syncReport() {

        syncJob = GlobalScope.launch(Dispatchers.Main) {

            showProgress(true)
            delay(300)

            // sync Report
            withContext(Dispatchers.IO) {
                // The three steps run in order: the API sync must finish before the DB is read,
                // and the DB read must finish before the list is rebuilt.
                apiManager.getReportFromAPI()
            }

            // Get new list of Report from DB
            withContext(Dispatchers.IO) {
                // Re-reads the sections from the database after the API call has returned,
                // replacing reportSectionArrayList.
                getReportListFromDB()
            }

            // regenerate list
            withContext(Dispatchers.Main) {
                // Execution is already on Main here; generateSectionList therefore runs on the UI
                // thread, where its runOnUiThread block runs immediately.
                generateSectionList()
            }

            showProgress(false)
        }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.reportfragment_menu, menu)
        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {

        val id = item.itemId

        // refreshAction repeats this connectivity check. When offline, this path shows the toast
        // and consumes the event without touching swipeRefresh.
        if (id == R.id.action_sync_data) {
            val isOnline = NetworkManager.isOnline(requireContext())
            if (!isOnline) {
                Toast.makeText(context, "No internet connection", Toast.LENGTH_SHORT).show()
                return true
            }

            refreshAction()

            return true
        }

        // Any other menu item falls through to the default handling.
        return super.onOptionsItemSelected(item)
    }


    /**
     * Report List RecView Adapter
     */
    inner class ReportCustomAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

        /**
         * Built from the fragment's context when initView constructs the adapter.
         */
        private val inflater: LayoutInflater = LayoutInflater.from(context)

        /**
         * Created lazily by searchFilter and reused after that.
         */
        var filter: ReportListFilter? = null

        /**
         * isHeader decides which of the two layout codes a position maps to.
         */
        override fun getItemViewType(position: Int): Int {
            return if (listSectionArrayList[position].isHeader) LAYOUT_HEADER
            else LAYOUT_ROW
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            return if (viewType == LAYOUT_HEADER) {
                val view = inflater.inflate(R.layout.report_section_header, parent, false)
                MyViewHolderHeader(view)
            } else {
                val view = inflater.inflate(R.layout.report_section_child, parent, false)
                MyViewHolderChild(view)
            }
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            if (holder.itemViewType == LAYOUT_HEADER) {
                val myViewHolderHeader = holder as MyViewHolderHeader
                val sectionHeader = listSectionArrayList[position] as SectionHeader

                // Server names are shown as given, except the four known section names, which are
                // replaced by localized string resources.
                myViewHolderHeader.tvHeader.text = sectionHeader.name

                when (sectionHeader.name) {
                    "Sales" -> myViewHolderHeader.tvHeader.text = requireActivity().getString(R.string.txt_sales)
                    "Purchase" -> myViewHolderHeader.tvHeader.text = requireActivity().getString(R.string.txt_purchase)
                    "Inventory" -> myViewHolderHeader.tvHeader.text = requireActivity().getString(R.string.txt_inventory)
                    "Coming Soon" -> myViewHolderHeader.tvHeader.text = requireActivity().getString(R.string.txt_coming_soon)
                }
            } else {
                val myViewHolderChild = holder as MyViewHolderChild
                val sectionChild = listSectionArrayList[position] as SectionChild
                // Two raw names get a longer display title. All later checks and the tap handling
                // still use the raw name, not the displayed text.
                myViewHolderChild.titleTxtView.text = sectionChild.name
                when (sectionChild.name) {
                    "Aging" -> myViewHolderChild.titleTxtView.text = "Aging Report"
                    "Sales Enquiry" -> myViewHolderChild.titleTxtView.text = "Sales Enquiry Report"
                }

                // The default detail line says the report needs a connection, and the names
                // checked below switch it to the offline-mode text. Example: Delivery Order Report
                // shows the offline text, while Summary Report keeps the connection text.
                myViewHolderChild.dtlTitleTxtView.text = activity!!.getString(R.string.txt_required_internet_connection)

                if (sectionChild.name == "Aging" || sectionChild.name == "Aging Report") {
                    myViewHolderChild.dtlTitleTxtView.text = activity!!.getString(R.string.txt_offline_mode)
                }

                if (sectionChild.name == "Delivery Order Report") {
                    myViewHolderChild.dtlTitleTxtView.text = activity!!.getString(R.string.txt_offline_mode)
                }

                if (sectionChild.name == "Sales Invoice Report") {
                    myViewHolderChild.dtlTitleTxtView.text = activity!!.getString(R.string.txt_offline_mode)
                }

                if (sectionChild.name == "Sales Enquiry") {
                    myViewHolderChild.dtlTitleTxtView.text = activity!!.getString(R.string.txt_offline_mode)
                }

                if (sectionChild.name == "Outstanding SO Report") {
                    myViewHolderChild.dtlTitleTxtView.text = activity!!.getString(R.string.txt_offline_mode)
                }

                if (sectionChild.name == "Credit Note Report") {
                    myViewHolderChild.dtlTitleTxtView.text = activity!!.getString(R.string.txt_offline_mode)
                }

                // Captures the raw name, so the toast for Aging reads Aging even though the row
                // shows Aging Report.
                val reportName = sectionChild.name
                myViewHolderChild.itemView.setOnClickListener {
                    // Taps are ignored while a load or sync is showing the refresh spinner.
                    if (swipeRefresh.isRefreshing) return@setOnClickListener

                    Toast.makeText(holder.itemView.context, reportName, Toast.LENGTH_SHORT).show()

                    // Each known name opens its own activity as single-top with the slide
                    // transition; any other name goes to the else branch.
                    when (sectionChild.name) {
                        "Aging", "Aging Report" -> {
                            val intent = Intent(activity, AgingCustActivity::class.java)
                            intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
                            activity!!.startActivity(intent)
                            activity!!.overridePendingTransition(R.anim.anim_slide_in_left, R.anim.anim_slide_in_right)
                            return@setOnClickListener
                        }
                        "Summary Report" -> {
                            val intent = Intent(activity, SummaryReportActivity::class.java)
                            intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
                            activity!!.startActivity(intent)
                            activity!!.overridePendingTransition(R.anim.anim_slide_in_left, R.anim.anim_slide_in_right)
                            return@setOnClickListener
                        }
                        "Delivery Order Report" -> {
                            val intent = Intent(activity, SalesDOActivity::class.java)
                            intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
                            activity!!.startActivity(intent)
                            activity!!.overridePendingTransition(R.anim.anim_slide_in_left, R.anim.anim_slide_in_right)
                            return@setOnClickListener
                        }
                        "Outstanding SO Report" -> {
                            val intent = Intent(activity, OutstandingSOActivity::class.java)
                            intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
                            activity!!.startActivity(intent)
                            activity!!.overridePendingTransition(R.anim.anim_slide_in_left, R.anim.anim_slide_in_right)
                            return@setOnClickListener
                        }
                        "Credit Note Report" -> {
                            val intent = Intent(activity, SalesCNActivity::class.java)
                            intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
                            activity!!.startActivity(intent)
                            activity!!.overridePendingTransition(R.anim.anim_slide_in_left, R.anim.anim_slide_in_right)
                            return@setOnClickListener
                        }
                        "Sales Invoice Report" -> {
                            val intent = Intent(activity, SalesIVActivity::class.java)
                            intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
                            activity!!.startActivity(intent)
                            activity!!.overridePendingTransition(R.anim.anim_slide_in_left, R.anim.anim_slide_in_right)
                            return@setOnClickListener
                        }
                        "Sales Enquiry" -> {
                            val intent = Intent(activity, SalesEnquiryActivity::class.java)
                            intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
                            activity!!.startActivity(intent)
                            activity!!.overridePendingTransition(R.anim.anim_slide_in_left, R.anim.anim_slide_in_right)
                            return@setOnClickListener
                        }
                        "Order Status Report" -> {
                            val intent = Intent(activity, OrderStatusActivity::class.java)
                            intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
                            activity!!.startActivity(intent)
                            activity!!.overridePendingTransition(R.anim.anim_slide_in_left, R.anim.anim_slide_in_right)
                            return@setOnClickListener
                        }
                        else -> {

                            // The literal string null counts as no link, just like an empty
                            // string. With a link, CustomReportActivity receives the title and the
                            // link as extras.
                            if (sectionChild.udf.isNotEmpty() && sectionChild.udf != "null") {
                                // If have UDF link (Custom Report)
                                val intent = Intent(activity, CustomReportActivity::class.java)
                                intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
                                intent.putExtra("reportTitle", sectionChild.name)
                                intent.putExtra("udfLink", sectionChild.udf)
                                activity!!.startActivity(intent)
                                activity!!.overridePendingTransition(R.anim.anim_slide_in_left, R.anim.anim_slide_in_right)
                                return@setOnClickListener

                            } else {
                                // If don't have UDF link
                                val builder =
                                    AlertDialog.Builder(context!!)
                                // A row with neither a known name nor a link only shows a
                                // non-cancellable notice, dismissed with its Ok button.
                                builder.setTitle("Report")
                                builder.setMessage("Please subscribe to view this report")
                                    .setCancelable(false)
                                    .setNegativeButton("Ok") { dialog, id ->
                                        dialog.cancel()
                                    }
                                val alert = builder.create()
                                alert.show()
                                return@setOnClickListener
                            }
                        }
                    }
                }

                // A long press asks for confirmation, then toggles the report in the favourites.
                myViewHolderChild.itemView.setOnLongClickListener {
                    // on click childReportItemLayout(Long)

                    val builder =
                        AlertDialog.Builder(requireContext())

                    var msg = "Add to favourite list ?"
                    var isFavChecked = false

                    // isFavChecked is fixed when the dialog opens, and it decides whether Yes
                    // removes or adds the name.
                    if (favouriteArrayList.contains(sectionChild.name)) {
                        msg = "Remove from favourite list ?"
                        isFavChecked = true
                    }

                    builder.setTitle("Confirmation Message")
                    builder.setMessage(msg).setCancelable(false)
                        .setPositiveButton("Yes") { _, _ ->

                            // Yes
                            getFavourite()
                            // getFavourite has just reloaded the saved list from preferences, so
                            // the toggle applies to the persisted state. The list is then saved,
                            // and both the report list and the favourites row are rebuilt.
                            if (isFavChecked) favouriteArrayList.remove(sectionChild.name) else favouriteArrayList.add(sectionChild.name)
                            saveFavourite(favouriteArrayList)
                            generateSectionList()

                        }
                        .setNegativeButton("No") { dialog, _ ->
                            dialog.cancel()
                        }
                    builder.create().show()
                    // Returning true consumes the long press, so the tap handler does not also
                    // fire.
                    true
                }

            }
        }

        override fun getItemCount(): Int {
            // Headers and rows are counted together, since both live in listSectionArrayList.
            return listSectionArrayList.size
        }

        inner class MyViewHolderHeader(itemView: View) : RecyclerView.ViewHolder(itemView) {
            var tvHeader: TextView = itemView.findViewById(R.id.tvHeader)
        }

        inner class MyViewHolderChild(itemView: View) : RecyclerView.ViewHolder(itemView) {

            var titleTxtView: TextView = itemView.findViewById(R.id.titleTxtView)
            var dtlTitleTxtView: TextView = itemView.findViewById(R.id.dtlTitleTxtView)
        }

        /**
         * The filter receives the list object that is current at first access, and the same filter
         * instance is returned afterwards.
         */
        val searchFilter: Filter
            get() {
                if (filter == null) {
                    filter = ReportListFilter(listSectionArrayList, this)
                }
                return filter as ReportListFilter
            }

        /**
         * Because this is an inner class, the assignment replaces the fragment's
         * listSectionArrayList field; notifyDataSetChanged then redraws every row from the new
         * list.
         */
        fun setReportList(tempList: ArrayList<ListOfSection>) {
            listSectionArrayList = tempList
            notifyDataSetChanged()
        }

    }

}
