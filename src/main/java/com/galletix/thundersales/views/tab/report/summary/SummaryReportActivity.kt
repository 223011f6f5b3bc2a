/*
 * Fetches a sales summary from the API for one company and one date range, and shows it as a pager
 * of per-transaction-type totals above a list of rows for the selected type. onCreate sets up
 * state and views, then loads with company 0 and the month-to-date range. Every later tab change,
 * settings result, custom date or sync calls loadReport again with the values held in sumFilter.
 * loadReport replaces allDataArr, refills transTypeArr in place and recomputes filteredDataArr,
 * then on the main thread builds the tabs once and refreshes both adapters. The pager pages total
 * allDataArr per type, while the list reads only filteredDataArr, and taps open
 * SummaryReportDtlActivity with the current filter.
 */
package com.galletix.thundersales.views.tab.report.summary

import android.app.AlertDialog
import android.app.DatePickerDialog
import android.app.ProgressDialog
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import com.rd.PageIndicatorView
import com.galletix.thundersales.R
import com.galletix.thundersales.database.DatabaseManager
import com.galletix.thundersales.models.SummaryFilter
import com.galletix.thundersales.models.SummaryReport
import com.galletix.thundersales.utils.APIManager
import com.galletix.thundersales.utils.NetworkManager
import com.galletix.thundersales.views.tab.END_SUMMARY_SETTING_REQUEST
import com.galletix.thundersales.views.tab.mCurrency
import com.galletix.thundersales.views.tab.setting.configuration.reportSummaryDateTypeKey
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class SummaryReportActivity : AppCompatActivity() {

    lateinit var db: DatabaseManager
    lateinit var api: APIManager

    /**
     * Company ids as strings, filled from the first load only: "0" comes first and is shown as the
     * ALL tab, then each company_id. comSelectedIndex indexes it, and the entry is parsed back to
     * Int as the compId for loadReport.
     */
    var comFilterTitleArr = arrayListOf<String>()
    private var comSelectedIndex = 0
    lateinit var viewPager: ViewPager
    private lateinit var showAllBtn: Button
    private lateinit var companyTabLayout: TabLayout
    private lateinit var pageIndicatorView: PageIndicatorView
    lateinit var rv: RecyclerView
    private lateinit var adapter: SummaryReportAdapter

    /**
     * Starts at 1, the This Month tab, which matches the month-to-date range that initDate puts
     * into sumFilter.
     */
    private var dateSelectedIndex = 1
    private lateinit var dateTabLayout: TabLayout
    private var dateFilterTitleArr = arrayListOf<String>()

    /**
     * Every row of the last load; each pager page totals the rows of its own type from here.
     */
    var allDataArr = arrayListOf<SummaryReport>()
    /**
     * The only source of RecyclerView rows, so it must be reassigned before the list adapter is
     * notified.
     */
    var filteredDataArr = arrayListOf<SummaryReport>()

    /**
     * The same list object is handed to TransPagerAdapter, so loadReport clears and refills it
     * rather than reassigning it; a new list would leave the pager reading the old one.
     */
    var transTypeArr = arrayListOf<Int>()

    private val headerMap: HashMap<String, String> = HashMap()

    /**
     * Parent of every loadReport coroutine; onDestroy cancels it so pending loads stop before they
     * touch views.
     */
    private val loadJob = Job()

    /**
     * Holds the range as epoch seconds, display strings and Calendars, plus the selected trans
     * type; it is passed whole to the detail screen.
     */
    var sumFilter = SummaryFilter()
    private var accessToken = ""

    var idList = arrayListOf<String>()
    var emailList = arrayListOf<String>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_summary_report)
        this.title = "Summary Report"

        initObject()
        initData()
        initView()
        setupOnClickListener()
        // Must run after initView, because loadReport reads viewPager.currentItem and notifies
        // both adapters; 0 is the same id the ALL tab loads.
        loadReport(0, sumFilter.dateFrom, sumFilter.dateTo, sumFilter.transDateType)
    }

    private fun initObject() {
        db = DatabaseManager.getInstance(this)
        api = APIManager(this)
    }

    private fun initData() {
        var sp = getSharedPreferences("MyPref", MODE_PRIVATE)
        accessToken = sp.getString("accessToken", "")!!
        headerMap["authorization"] = "Bearer $accessToken"

        // Defaults to 0 when nothing was saved under the key; onActivityResult overwrites it when
        // the settings screen returns.
        sumFilter.transDateType = sp.getInt(reportSummaryDateTypeKey, 0)
        // Order matters: positions 0, 1 and 2 are the cases handled in setupTab's date tab
        // listener.
        dateFilterTitleArr.add("Today")
        dateFilterTitleArr.add("This Month")
        dateFilterTitleArr.add("Custom")
        initDate()
    }

    private fun initView() {
        companyTabLayout = findViewById(R.id.companyTabLayout)
        dateTabLayout = findViewById(R.id.dateTabLayout)
        viewPager = findViewById(R.id.view_pager)
        showAllBtn = findViewById(R.id.showAllBtn)
        // Starts with an empty list, so the pager shows no pages until the first load fills
        // transTypeArr.
        viewPager.adapter = TransPagerAdapter(transTypeArr)
        viewPager.offscreenPageLimit = 3
        viewPager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(
                position: Int,
                positionOffset: Float,
                positionOffsetPixels: Int
            ) {
            }

            override fun onPageSelected(position: Int) {
                // The list rows are derived from filteredDataArr.
                filteredDataArr = allDataArr.filter { o -> o.trans_type == transTypeArr[position] } as ArrayList<SummaryReport>
                // Because getItemPosition returns POSITION_NONE, this rebuilds every pager page,
                // not just the list.
                viewPager.adapter!!.notifyDataSetChanged()
                rv.adapter!!.notifyDataSetChanged()

                // Kept in sumFilter so reloads and the detail screen use the same type; the title
                // is looked up by id in the local trans_type table.
                sumFilter.transType = transTypeArr[position]
                sumFilter.transTypeTitle = db.getStringFromTable(
                    "trans_type",
                    "trans_type",
                    "WHERE id = ${sumFilter.transType}"
                )
            }

            override fun onPageScrollStateChanged(state: Int) {}
        })
        pageIndicatorView = findViewById(R.id.pageIndicatorView)

        adapter = SummaryReportAdapter()
        rv = findViewById(R.id.summaryRptRecView)
        rv.layoutManager = LinearLayoutManager(this)
        rv.itemAnimator = DefaultItemAnimator()
        rv.adapter = adapter
    }

    private fun initDate() {
        // Builds the month-to-date range: dateFrom is midnight on day 1 of this month and dateTo
        // is midnight today, both as epoch seconds in a Double.
        val curCal = Calendar.getInstance()
        // Both Calendars start at the current moment, and later only their year, month and day are
        // set, so their time of day stays as it was.
        sumFilter.dateFromCal = Calendar.getInstance()
        sumFilter.dateToCal = Calendar.getInstance()
        curCal.apply {
            set(Calendar.DAY_OF_MONTH, 1)
            set(Calendar.HOUR_OF_DAY, 0)
            clear(Calendar.MINUTE)
            clear(Calendar.SECOND)
            clear(Calendar.MILLISECOND)
        }
        sumFilter.dateFrom = curCal.timeInMillis / 1000.0
        // Calendar.MONTH is zero-based, hence + 1: month value 2 prints as 3, giving
        // day-month-year text with no zero padding.
        sumFilter.dateFromStr =
            "${curCal.get(Calendar.DAY_OF_MONTH)}-${curCal.get(Calendar.MONTH) + 1}-${curCal.get(Calendar.YEAR)}"
        sumFilter.dateFromCal!!.set(
            curCal.get(Calendar.YEAR),
            curCal.get(Calendar.MONTH),
            curCal.get(Calendar.DAY_OF_MONTH)
        )
        val dateTo = Calendar.getInstance()
        dateTo.apply {
            set(Calendar.HOUR_OF_DAY, 0)
            clear(Calendar.MINUTE)
            clear(Calendar.SECOND)
            clear(Calendar.MILLISECOND)
        }
        sumFilter.dateTo = dateTo.timeInMillis / 1000.0
        sumFilter.dateToStr =
            "${dateTo.get(Calendar.DAY_OF_MONTH)}-${dateTo.get(Calendar.MONTH) + 1}-${dateTo.get(Calendar.YEAR)}"
    }

    private fun setupOnClickListener() {
        showAllBtn.setOnClickListener {
            val intent = Intent(this, SummaryReportDtlActivity::class.java)
            intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
            // Agent "0" together with isShowAll marks the all-agents view; the selected company id
            // string and date tab title go along with it.
            intent.putExtra("agent", "0")
            intent.putExtra("compID", comFilterTitleArr[comSelectedIndex])
            intent.putExtra("date", dateFilterTitleArr[dateSelectedIndex])
            intent.putExtra("sumFilter", sumFilter)
            intent.putExtra("transTypeArr", transTypeArr)
            intent.putExtra("isShowAll", true)
            // The lists are attached only when non-empty, so the detail screen sees an absent
            // extra rather than an empty list.
            if (idList.isNotEmpty()) intent.putExtra("idList", idList)
            if (emailList.isNotEmpty()) intent.putExtra("emailList", emailList)
            startActivity(intent)
            overridePendingTransition(R.anim.anim_slide_in_left, R.anim.anim_slide_in_right)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == END_SUMMARY_SETTING_REQUEST) {
            if (resultCode == RESULT_OK) {
                val dateType = data!!.getIntExtra("dateType", 0)
                sumFilter.transDateType = dateType
                // Reloads with company 0, as onCreate does, not with the company in
                // comSelectedIndex.
                loadReport(
                    0,
                    sumFilter.dateFrom,
                    sumFilter.dateTo,
                    sumFilter.transDateType
                )
            }
        }
    }

    private fun loadReport(compId: Int, dateF: Double, dateT: Double, dateType: Int) {
        // The user cannot dismiss this dialog; it closes only at the end of the loading coroutine.
        val progressDialog = ProgressDialog(this)
        progressDialog.apply {
            setCancelable(false)
            setCanceledOnTouchOutside(false)
            setMessage("Loading...")
            show()
        }

        GlobalScope.launch(Dispatchers.Main + loadJob) {
            delay(300)
            // The page index is read after the delay and before the request, and it later decides
            // which trans type stays selected.
            val page = viewPager.currentItem
            // Only the API call runs on the IO dispatcher; view updates inside its callback are
            // posted with runOnUiThread.
            withContext(Dispatchers.IO) {
                api.getSummarySalesFromAPI(
                    compId,
                    SimpleDateFormat("yyyy-MM-dd", Locale.US).format((dateF * 1000).toLong()),
                    SimpleDateFormat("yyyy-MM-dd", Locale.US).format((dateT * 1000).toLong()),
                    dateType
                ) { result, id, email ->
                    allDataArr = result
                    idList = id
                    emailList = email
                    // Filled only while empty, and the first load is for company 0, so later loads
                    // for a single company keep the full tab list.
                    if (comFilterTitleArr.size == 0) {
                        comFilterTitleArr.add("0")

                        val groupBySeller: HashMap<Int, ArrayList<SummaryReport>> =
                            allDataArr.groupBy { it.company_id } as HashMap<Int, ArrayList<SummaryReport>>
                        // groupBy keeps the order in which keys first appear, so company tabs
                        // follow the order of the result; only the keys are used.
                        groupBySeller.forEach { (comId, _) ->
                            comFilterTitleArr.add(comId.toString())
                        }
                    }

                    transTypeArr.clear()
                    val groupByTransType: HashMap<Int, ArrayList<SummaryReport>> =
                        allDataArr.groupBy { it.trans_type } as HashMap<Int, ArrayList<SummaryReport>>
                    groupByTransType.forEach { (transType, _) ->
                        transTypeArr.add(transType)
                    }
                    // The transaction type of the current pager page is taken as the filter
                    (transTypeArr.getOrNull(page) ?: transTypeArr.lastOrNull())?.let {
                        sumFilter.transType = it
                        sumFilter.transTypeTitle = db.getStringFromTable(
                            "trans_type",
                            "trans_type",
                            "WHERE id = $it"
                        )
                    }

                    filteredDataArr = allDataArr.filter { o ->
                        o.trans_type == sumFilter.transType
                    } as ArrayList<SummaryReport>
                    runOnUiThread {
                        // Called here so the tabs are built only once comFilterTitleArr holds the
                        // ids from the result.
                        setupTab()
                        viewPager.adapter!!.notifyDataSetChanged()
                        rv.adapter!!.notifyDataSetChanged()
                    }
                }
            }
            // Runs after withContext returns, on the main dispatcher.
            progressDialog.dismiss()
        }
    }

    fun setupTab() {
        // Tabs and listeners are added only once; without the tabCount check every load would
        // append duplicates.
        if (companyTabLayout.tabCount == 0) {
            comFilterTitleArr.forEach {
                // Entry "0" is labelled ALL; other ids are looked up in the local company table.
                if (it != "0") {
                    val compStr = db.getStringFromTable(
                        "company_name",
                        "company",
                        "WHERE id = '$it'"
                    )
                    companyTabLayout.addTab(companyTabLayout.newTab().setText(compStr))
                } else {
                    companyTabLayout.addTab(companyTabLayout.newTab().setText("ALL"))
                }
            }
            // The listener is attached after the tabs are added, so any selection made while
            // adding them does not start a load.
            companyTabLayout.addOnTabSelectedListener(object :
                TabLayout.OnTabSelectedListener {
                override fun onTabSelected(tab: TabLayout.Tab) {
                    //Company Select Tab
                    comSelectedIndex = tab.position
                    // Reloads for the tapped company with the stored range; the ALL entry parses
                    // to 0.
                    loadReport(
                        comFilterTitleArr[comSelectedIndex].toInt(),
                        sumFilter.dateFrom,
                        sumFilter.dateTo,
                        sumFilter.transDateType
                    )
                }

                override fun onTabUnselected(tab: TabLayout.Tab) {}
                override fun onTabReselected(tab: TabLayout.Tab) {
                }
            })
        }

        if (dateTabLayout.tabCount == 0) {
            dateFilterTitleArr.forEach {
                dateTabLayout.addTab(dateTabLayout.newTab().setText(it))
            }
            // Selecting This Month before the listener exists only highlights it; that range was
            // already requested in onCreate.
            dateTabLayout.getTabAt(dateSelectedIndex)!!.select()
            dateTabLayout.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
                override fun onTabSelected(tab: TabLayout.Tab) {
                    // Date Range Select Tab
                    dateSelectedIndex = tab.position
                    val curDate = Calendar.getInstance()
                    when (tab.position) {
                        0 -> {
                            //For Daily
                            curDate.apply {
                                set(Calendar.HOUR_OF_DAY, 0)
                                clear(Calendar.MINUTE)
                                clear(Calendar.SECOND)
                                clear(Calendar.MILLISECOND)
                            }
                            // For Today, from and to are the same midnight, so the API gets the
                            // same yyyy-MM-dd for both ends.
                            sumFilter.dateFrom = curDate.timeInMillis / 1000.0
                            sumFilter.dateTo = curDate.timeInMillis / 1000.0
                            sumFilter.dateFromStr =
                                "${curDate.get(Calendar.DAY_OF_MONTH)}-${curDate.get(Calendar.MONTH) + 1}-${curDate.get(
                                    Calendar.YEAR
                                )}"
                            sumFilter.dateToStr =
                                "${curDate.get(Calendar.DAY_OF_MONTH)}-${curDate.get(Calendar.MONTH) + 1}-${curDate.get(
                                    Calendar.YEAR
                                )}"
                            // Only year, month and day change here; the Calendar's time of day is
                            // left as it was.
                            sumFilter.dateFromCal!!.set(
                                curDate.get(Calendar.YEAR),
                                curDate.get(Calendar.MONTH),
                                curDate.get(Calendar.DAY_OF_MONTH)
                            )
                            sumFilter.dateToCal!!.set(
                                curDate.get(Calendar.YEAR),
                                curDate.get(Calendar.MONTH),
                                curDate.get(Calendar.DAY_OF_MONTH)
                            )
                            loadReport(
                                comFilterTitleArr[comSelectedIndex].toInt(),
                                sumFilter.dateFrom,
                                sumFilter.dateTo,
                                sumFilter.transDateType
                            )
                        }
                        1 -> {
                            //For Monthly
                            curDate.apply {
                                clear(Calendar.MINUTE)
                                clear(Calendar.SECOND)
                                clear(Calendar.MILLISECOND)
                                set(Calendar.HOUR_OF_DAY, 0)
                            }
                            // dateTo is read at today's midnight before the day is moved to 1;
                            // reversing these steps would put both ends on the first of the month.
                            sumFilter.dateTo = curDate.timeInMillis / 1000.0
                            sumFilter.dateToStr =
                                "${curDate.get(Calendar.DAY_OF_MONTH)}-${curDate.get(Calendar.MONTH) + 1}-${curDate.get(
                                    Calendar.YEAR
                                )}"
                            sumFilter.dateToCal!!.set(
                                curDate.get(Calendar.YEAR),
                                curDate.get(Calendar.MONTH),
                                curDate.get(Calendar.DAY_OF_MONTH)
                            )

                            curDate.apply {
                                set(Calendar.DAY_OF_MONTH, 1)
                                set(Calendar.HOUR_OF_DAY, 0)
                            }

                            // Now the first of this month at midnight, the start of the range.
                            sumFilter.dateFrom = curDate.timeInMillis / 1000.0
                            sumFilter.dateFromStr =
                                "${curDate.get(Calendar.DAY_OF_MONTH)}-${curDate.get(Calendar.MONTH) + 1}-${curDate.get(
                                    Calendar.YEAR
                                )}"
                            sumFilter.dateFromCal!!.set(
                                curDate.get(Calendar.YEAR),
                                curDate.get(Calendar.MONTH),
                                curDate.get(Calendar.DAY_OF_MONTH)
                            )
                            loadReport(
                                comFilterTitleArr[comSelectedIndex].toInt(),
                                sumFilter.dateFrom,
                                sumFilter.dateTo,
                                sumFilter.transDateType
                            )
                        }

                        2 -> {
                            //Custom
                            customDateDialog()
                        }
                    }
                }

                override fun onTabUnselected(tab: TabLayout.Tab) {

                }

                override fun onTabReselected(tab: TabLayout.Tab) {
                    // Tapping an already selected Custom tab fires only onTabReselected, so the
                    // dialog is reopened from here.
                    if (tab.position == 2) {
                        customDateDialog()
                    }
                }

            })
        }
    }

    private fun customDateDialog() {
        val ctx = this
        val inflater: LayoutInflater = LayoutInflater.from(ctx)
        val customDateView: View = inflater.inflate(R.layout.dialog_date, null, false)
        val dateFromEditText: EditText = customDateView.findViewById(R.id.dateFromEditTxt)
        val dateToEditText: EditText = customDateView.findViewById(R.id.dateToEditTxt)
        dateFromEditText.setText(sumFilter.dateFromStr)
        dateToEditText.setText(sumFilter.dateToStr)
        // The initial picker values are read once, when the dialog is built, so reopening a picker
        // in the same dialog starts from the first date, not the last pick.
        val yearF = sumFilter.dateFromCal!!.get(Calendar.YEAR)
        val monF = sumFilter.dateFromCal!!.get(Calendar.MONTH)
        val dayF = sumFilter.dateFromCal!!.get(Calendar.DAY_OF_MONTH)

        dateFromEditText.setOnClickListener {
            DatePickerDialog(this, { _, year, month, dayOfMonth ->
                sumFilter.dateFromStr = "$dayOfMonth-${month + 1}-$year"
                dateFromEditText.setText(sumFilter.dateFromStr)
                // Picks update sumFilter's string and Calendar at once, and Cancel leaves them
                // that way; only Apply updates dateFrom and dateTo and reloads.
                sumFilter.dateFromCal!!.set(year, month, dayOfMonth)
            }, yearF, monF, dayF).show()
        }

        val yearT = sumFilter.dateToCal!!.get(Calendar.YEAR)
        val monT = sumFilter.dateToCal!!.get(Calendar.MONTH)
        val dayT = sumFilter.dateToCal!!.get(Calendar.DAY_OF_MONTH)

        dateToEditText.setOnClickListener {
            DatePickerDialog(this, { _, year, month, dayOfMonth ->
                sumFilter.dateToStr = "$dayOfMonth-${month + 1}-$year"
                dateToEditText.setText(sumFilter.dateToStr)
                sumFilter.dateToCal!!.set(year, month, dayOfMonth)
            }, yearT, monT, dayT).show()
        }

        val builder = AlertDialog.Builder(ctx)
        builder.setTitle("Custom Date")
        builder.setView(customDateView)
            .setPositiveButton("Apply") { _, _ ->
                sumFilter.dateFrom = sumFilter.dateFromCal!!.timeInMillis / 1000.0
                sumFilter.dateTo = sumFilter.dateToCal!!.timeInMillis / 1000.0
                loadReport(
                    comFilterTitleArr[comSelectedIndex].toInt(),
                    sumFilter.dateFrom,
                    sumFilter.dateTo,
                    sumFilter.transDateType
                )
            }.setNegativeButton("Cancel") { dialog, _ ->
                dialog.cancel()
            }
        builder.create().show()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.report_summary_menu, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.action_setting -> {
                val intent = Intent(this, SummarySettingActivity::class.java)
                intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
                startActivityForResult(intent, END_SUMMARY_SETTING_REQUEST)
                overridePendingTransition(R.anim.anim_slide_in_left, R.anim.anim_slide_in_right)
            }
            R.id.action_sync_data -> {
                if (!NetworkManager.isOnline(this)) {
                    Toast.makeText(this, "No internet connection", Toast.LENGTH_SHORT).show()
                    // When offline it returns false without loading; otherwise the selection falls
                    // through to super.
                    return false
                }
                loadReport(
                    comFilterTitleArr[comSelectedIndex].toInt(),
                    sumFilter.dateFrom,
                    sumFilter.dateTo,
                    sumFilter.transDateType
                )
            }
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onDestroy() {
        // Cancels the parent job before the views are torn down, which also cancels any running
        // loadReport coroutine.
        loadJob.cancel()
        super.onDestroy()
    }

    override fun onBackPressed() {
        super.onBackPressed()
        finish()
        overridePendingTransition(R.anim.slide_enter, R.anim.slide_exit)
    }

    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

    inner class SummaryReportAdapter : RecyclerView.Adapter<SummaryReportViewHolder>() {
        override fun onCreateViewHolder(
            parent: ViewGroup,
            viewType: Int
        ): SummaryReportViewHolder {
            val view =
                LayoutInflater.from(parent.context)
                    .inflate(R.layout.list_summary_report_row, parent, false)
            return SummaryReportViewHolder(view)
        }

        override fun onBindViewHolder(holder: SummaryReportViewHolder, position: Int) {
            // Reads filteredDataArr at bind time, so the rows always follow the last type
            // filtered.
            val item = filteredDataArr[position]
            holder.agentTxtView.text = item.agent
            // A non-empty email replaces the agent name as the row label.
            if (item.email.isNotEmpty()) {
                holder.agentTxtView.text = item.email
            }
            // The total is shown as is, while pager totals use two decimals.
            val amountText = "$mCurrency ${item.total}"
            holder.amountTxtView.text = amountText
            holder.vm.setOnClickListener {
                val intent = Intent(this@SummaryReportActivity, SummaryReportDtlActivity::class.java)
                intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
                // Same extras as the show-all button, plus the agent, created_by and email of this
                // row, and without isShowAll.
                intent.putExtra("agent", item.agent)
                intent.putExtra("created_by", item.created_by)
                intent.putExtra("email", item.email)
                intent.putExtra("compID", comFilterTitleArr[comSelectedIndex])
                intent.putExtra("date", dateFilterTitleArr[dateSelectedIndex])
                intent.putExtra("sumFilter", sumFilter)
                intent.putExtra("transTypeArr", transTypeArr)
                if (idList.isNotEmpty()) intent.putExtra("idList", idList)
                if (emailList.isNotEmpty()) intent.putExtra("emailList", emailList)
                startActivity(intent)
                overridePendingTransition(R.anim.anim_slide_in_left, R.anim.anim_slide_in_right)
            }
        }

        override fun getItemCount(): Int {
            return filteredDataArr.size
        }
    }

    class SummaryReportViewHolder(v: View) :
        RecyclerView.ViewHolder(v) {
        var vm = v
        var agentTxtView: TextView = v.findViewById(R.id.agentTxtView)
        var amountTxtView: TextView = v.findViewById(R.id.amountTxtView)
    }

    inner class TransPagerAdapter(private val list: ArrayList<Int>) : PagerAdapter() {
        override fun isViewFromObject(view: View, `object`: Any): Boolean {
            // Each page's key object is its own view, as returned by instantiateItem.
            return view === `object`
        }

        override fun getCount(): Int {
            return list.size
        }

        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            var view = LayoutInflater.from(container.context).inflate(
                R.layout.activity_summary_report_view_pager,
                container,
                false
            )
            var linearlayout = view.findViewById<LinearLayout>(R.id.view_pager_linear_layout)
            var txtTransType = view.findViewById<TextView>(R.id.txtTransType)
            var txtAmt = view.findViewById<TextView>(R.id.txtAmt)
            var cardHeaderBg = "#51B78E"
            linearlayout.setBackgroundColor(Color.parseColor(cardHeaderBg))
            // Page position maps straight to the type at that index in transTypeArr.
            val transType = list[position]

            val transTypeText = db.getStringFromTable(
                "trans_type",
                "trans_type",
                "WHERE id = $transType"
            )
            txtTransType.text = transTypeText

            // Every page sums the rows of its own trans type.
            val arr = arrayListOf<Double>()
            // Reads allDataArr at build time, so a rebuilt page totals the latest load.
            allDataArr.filter { it.trans_type == transType }.forEach {
                arr.add(it.total.toDouble())
            }
            val total = arr.sum()

            // Uses the default locale: a total of 1234.5 shows as the currency followed by
            // 1234.50, with that locale's decimal separator.
            val amt = String.format("%s %.2f", mCurrency, total)
            txtAmt.text = amt

            container.addView(view)
            return view
        }

        override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
            container.removeView(`object` as View)
        }

        override fun getItemPosition(`object`: Any): Int {
            // Makes every notifyDataSetChanged destroy and recreate all pages, so titles and
            // totals are recomputed after each load or page change.
            return POSITION_NONE
        }
    }
}
