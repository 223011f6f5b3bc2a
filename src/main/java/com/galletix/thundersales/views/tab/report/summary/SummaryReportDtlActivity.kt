/*
 * Shows one company's sales transactions, filtered by date range, agent or user, transaction type
 * and import status held in a SummaryFilter, and reloads the list every two minutes. The filter
 * state comes from the saved bundle or the launching intent. Every change goes through loadReport,
 * which runs loadReportData on the IO dispatcher and then resets the search filter and the titles;
 * changes come from the agent tabs, the date tabs, the custom date dialog, the filter screen, the
 * sync menu item and the timer. The inner adapter draws the shared filteredDataArr, and the search
 * box narrows it through SummaryRptFilter. Tapping a row offers a PDF, rendered from HTML in an
 * off-screen WebView into the external cache, or a receipt screen chosen by a saved printer
 * setting.
 */
package com.galletix.thundersales.views.tab.report.summary

import android.app.Activity
import android.app.AlertDialog
import android.app.DatePickerDialog
import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.CountDownTimer
import android.print.PdfView
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.EditText
import android.widget.Filter
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SearchView
import androidx.core.view.MenuItemCompat
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.tabs.TabLayout
import com.galletix.thundersales.R
import com.galletix.thundersales.database.DatabaseManager
import com.galletix.thundersales.models.PDFReport
import com.galletix.thundersales.models.PDFReportDtl
import com.galletix.thundersales.models.SummaryFilter
import com.galletix.thundersales.models.Trans
import com.galletix.thundersales.utils.APIManager
import com.galletix.thundersales.utils.ConfigureManager
import com.galletix.thundersales.utils.NetworkManager
import com.galletix.thundersales.utils.PDFManager
import com.galletix.thundersales.utils.extension.toDateFormat
import com.galletix.thundersales.views.adapter.SummaryRptFilter
import com.galletix.thundersales.views.tab.END_REPORT_FILTER_REQUEST
import com.galletix.thundersales.views.tab.mCurrency
import com.galletix.thundersales.views.tab.order.summary.printer.view.PrinterThreeActivity
import com.galletix.thundersales.views.tab.order.summary.printer.view.printer4.PrinterFourActivity
import com.galletix.thundersales.views.tab.setting.configuration.pdfDesc1ToStockCode
import com.galletix.thundersales.views.tab.setting.configuration.pdfShowDescription2Key
import com.galletix.thundersales.views.tab.setting.configuration.pdfShowRemark1Key

import java.io.File
import java.text.DecimalFormat
import java.util.Calendar

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * List, filter and PDF state live in fields shared by the lifecycle callbacks, the tab listeners,
 * the inner adapter and the PdfView callbacks.
 */
class SummaryReportDtlActivity : AppCompatActivity() {

    private lateinit var db: DatabaseManager
    lateinit var api: APIManager
    lateinit var pdfM: PDFManager
    /**
     * Created in initView and never attached to the layout. Its page-finished callback starts PDF
     * generation, so it must exist before any PDF is requested.
     */
    lateinit var pdfWebView: WebView
    private lateinit var confMgr: ConfigureManager

    private var searchView: SearchView? = null
    private lateinit var sharedPref: SharedPreferences

    private var dateTabLayout: TabLayout? = null
    private var agentTabLayout: TabLayout? = null
    private lateinit var sectionTitleTxtView: TextView

    private lateinit var adapter: SummaryReportDtlAdapter

    lateinit  var rv: RecyclerView
    /**
     * Passed in by the caller, then only saved, restored and forwarded to SummaryFilterActivity.
     * Nothing in this class reads its contents.
     */
    private var transTypeArr: ArrayList<Int> = ArrayList()

    /**
     * Set while openPDFFile is producing a file, so that another onPageFinished from the WebView
     * does not start a second job. Both PdfView callbacks clear it.
     */
    private var isOpenPDF = false
    var allDataArr: ArrayList<Trans> = ArrayList()
    /**
     * This is the list the adapter draws. setReportList swaps in a new reference rather than
     * copying into this one, so a SummaryRptFilter built earlier still points at the older list.
     */
    var filteredDataArr: ArrayList<Trans> = ArrayList()
    /**
     * Agent names for the agent tabs when idList is empty. An entry of "0" is shown as ALL, and
     * the tab position indexes straight back into this list.
     */
    var agentFilterTitleArr: ArrayList<String> = ArrayList()
    /**
     * Filled in initData. Its positions 0, 1 and 2 are the cases the date tab listener switches
     * on.
     */
    private var dateFilterTitleArr: ArrayList<String> = ArrayList()
    /**
     * Sent with every loadReportData call. It holds only the bearer authorization header built
     * from the stored access token.
     */
    private var headerMap: HashMap<String, String> = HashMap()
    /**
     * dateFrom and dateTo are epoch seconds held as Double. The Str and Cal fields mirror them for
     * display and for the date pickers.
     */
    var sumFilter = SummaryFilter()  // Summary Filter
    var pdfReportHeader = PDFReport()
    var pdfReportDtlList: ArrayList<PDFReportDtl> = ArrayList()

    private var countDownTimer: CountDownTimer? = null
    private var reportProgress: ProgressDialog? = null
    /**
     * Despite its name, this is true from the start of loadReport until its coroutine finishes.
     * The sync menu item will not start a load while it is set.
     */
    private var isTimerRunning: Boolean = false
    /**
     * Blocks repeated PDF requests from showPDFReport. Only the success and failure callbacks in
     * openPDFFile set it back to false.
     */
    private var isLoading: Boolean = false

    /**
     * idList and emailList are read in parallel by tab position: emailList gives each agent tab
     * its label and idList the user id that is sent.
     */
    private var idList = ArrayList<String>()
    private var emailList = ArrayList<String>()

    private var created_by: String = ""
    /**
     * Company id kept as text. Every loadReport call converts it with toInt, which throws
     * NumberFormatException if it is empty or not numeric.
     */
    var compIDSelected = ""
    private var agentSelected = ""
    private var dateSelected = ""
    private var emailSelected = ""
    private var accessToken = ""
    private var isShowAll: Boolean = false
    var pdfHTMLStr: String = ""
    /**
     * The last transaction number given to openPDFFile, with slashes removed. It is kept so the
     * permission result can retry the same file.
     */
    private var pdfTransNo = ""
    /**
     * Set from the returned header in getSummaryDtlList. The WebView's onPageFinished reads it to
     * name the PDF.
     */
    var transNo = ""
    /**
     * These three flags are read from shared preferences in initData, defaulting to true, false
     * and false when the keys are absent.
     */
    private var isShowRemark1 = true
    private var isShowDescription2 = false
    private var desc1ToStockCode = false

    /**
     * Order matters here. initObject must run before initView because setTitle queries db.
     * initData must run before initView and the first loadReport because both read sumFilter and
     * compIDSelected.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_summary_report_dtl)
        initObject()
        initData(savedInstanceState)
        initView()
        // First load with the incoming filter; the refresh timer starts separately in onResume.
        loadReport(compIDSelected.toInt(), sumFilter.dateFrom, sumFilter.dateTo, "asc", "", agentSelected
            , sumFilter.importStatus, sumFilter.transType, sumFilter.transDateType, created_by)
    }

    /**
     * Reads the same keys that initData reads from a saved bundle. The two list keys are taken
     * from the bundle only when the launching intent carried the matching extra.
     */
    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        agentSelected = savedInstanceState.getString("agent", "")
        created_by = savedInstanceState.getString("created_by", "")
        emailSelected = savedInstanceState.getString("email", "")
        compIDSelected = savedInstanceState.getString("compID", "")
        dateSelected = savedInstanceState.getString("date", "")
        sumFilter = savedInstanceState.getSerializable("sumFilter") as SummaryFilter
        transTypeArr = savedInstanceState.getSerializable("transTypeArr") as ArrayList<Int>
        if (intent.hasExtra("idList")) {
            idList = savedInstanceState.getSerializable("idList") as ArrayList<String>
        }
        if (intent.hasExtra("emailList")) {
            emailList = savedInstanceState.getSerializable("emailList") as ArrayList<String>
        }
        isShowAll = savedInstanceState.getBoolean("isShowAll", false)
        // isShowAll forces transaction type 0, which setTitle shows as All Transactions, whatever
        // type was saved.
        if (isShowAll) {
            sumFilter.transType = 0
            sumFilter.transTypeTitle = ""
        }
    }

    /**
     * The keys written here are the ones read back in initData and onRestoreInstanceState.
     * sumFilter and the lists are stored as Serializable.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        outState.putString("agent", agentSelected)
        outState.putString("created_by", created_by)
        outState.putString("email", emailSelected)
        outState.putString("compID", compIDSelected)
        outState.putString("date", dateSelected)
        outState.putSerializable("sumFilter", sumFilter)
        outState.putSerializable("transTypeArr", transTypeArr)
        outState.putSerializable("idList", idList)
        outState.putSerializable("emailList", emailList)
        outState.putBoolean("isShowAll", isShowAll)
        super.onSaveInstanceState(outState)
    }

    /**
     * Every resume builds and starts a new two-minute timer, and onPause cancels it. The countdown
     * therefore restarts from 02:00 each time the screen comes back.
     */
    override fun onResume() {
        super.onResume()
        runCountDownTimer()
    }

    override fun onPause() {
        super.onPause()
        try {
            countDownTimer?.cancel()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onDestroy() {
        // reportProgress refers only to the dialog from the most recent loadReport call, so it is
        // dismissed before the activity goes.
        reportProgress?.dismiss()
        super.onDestroy()
        try {
            countDownTimer?.cancel()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only a RESULT_OK return from the filter screen replaces sumFilter and reloads; a
        // cancelled return keeps the current filter. The !! requires the result intent to be
        // present.
        if (requestCode == END_REPORT_FILTER_REQUEST && resultCode == Activity.RESULT_OK) {
            sumFilter = data!!.getSerializableExtra("sumFilter") as SummaryFilter
            loadReport(compIDSelected.toInt(), sumFilter.dateFrom, sumFilter.dateTo, "asc", "", agentSelected
                , sumFilter.importStatus, sumFilter.transType, sumFilter.transDateType, created_by)
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Reacts only to request code 101. When the first permission is granted it retries
        // openPDFFile with pdfTransNo, which already has its slashes removed.
        if (requestCode == 101) {
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                openPDFFile(pdfTransNo)
            } else {
                Toast.makeText(this@SummaryReportDtlActivity, "Please allow permission to open PDF",
                    Toast.LENGTH_LONG).show()
            }
        }
    }

    /////////////////////  My Function  /////////////////////
    private fun initObject() {
        // DatabaseManager and PDFManager come from getInstance, while APIManager and
        // ConfigureManager are constructed fresh for this activity.
        db = DatabaseManager.getInstance(this)
        api = APIManager(this)
        pdfM = PDFManager.getInstance(this)
        confMgr = ConfigureManager(this)
    }

    /**
     * Reads preferences and builds the auth header first. It then takes the filter state from the
     * saved bundle when there is one, otherwise from the launching intent. sumFilter and
     * transTypeArr are cast with no null check, so whichever source is used must hold both.
     */
    private fun initData(savedInstanceState: Bundle?) {
        sharedPref = getSharedPreferences("MyPref", Context.MODE_PRIVATE)
        accessToken = sharedPref.getString("accessToken", "")!!
        isShowRemark1 = sharedPref.getBoolean(pdfShowRemark1Key, true)
        isShowDescription2 = sharedPref.getBoolean(pdfShowDescription2Key, false)
        desc1ToStockCode = sharedPref.getBoolean(pdfDesc1ToStockCode, false)

        headerMap["authorization"] = "Bearer $accessToken"
        // setupTab preselects a date tab by matching dateSelected against these exact strings.
        dateFilterTitleArr.add("Today")
        dateFilterTitleArr.add("This Month")
        dateFilterTitleArr.add("Custom")

        if (savedInstanceState != null) {
            agentSelected = savedInstanceState.getString("agent", "")
            created_by = savedInstanceState.getString("created_by", "")
            emailSelected = savedInstanceState.getString("email", "")
            compIDSelected = savedInstanceState.getString("compID", "")
            dateSelected = savedInstanceState.getString("date", "")
            sumFilter = savedInstanceState.getSerializable("sumFilter") as SummaryFilter
            transTypeArr = savedInstanceState.getSerializable("transTypeArr") as ArrayList<Int>
            if (intent.hasExtra("idList")) {
                idList = savedInstanceState.getSerializable("idList") as ArrayList<String>
            }
            if (intent.hasExtra("emailList")) {
                emailList = savedInstanceState.getSerializable("emailList") as ArrayList<String>
            }
            isShowAll = savedInstanceState.getBoolean("isShowAll", false)
            if (isShowAll) {
                sumFilter.transType = 0
                sumFilter.transTypeTitle = ""
            }
        } else {
            // A missing string extra becomes an empty string. For compID that makes the later
            // toInt calls throw.
            agentSelected = intent.getStringExtra("agent") ?: ""
            created_by = intent.getStringExtra("created_by") ?: ""
            emailSelected = intent.getStringExtra("email") ?: ""
            compIDSelected = intent.getStringExtra("compID") ?: ""
            dateSelected = intent.getStringExtra("date") ?: ""
            sumFilter = intent.getSerializableExtra("sumFilter") as SummaryFilter
            transTypeArr = intent.getSerializableExtra("transTypeArr") as ArrayList<Int>
            if (intent.hasExtra("idList")) {
                idList = intent.getSerializableExtra("idList") as ArrayList<String>
            }
            if (intent.hasExtra("emailList")) {
                emailList = intent.getSerializableExtra("emailList") as ArrayList<String>
            }
            isShowAll = intent.getBooleanExtra("isShowAll", false)
            if (isShowAll) {
                sumFilter.transType = 0
                sumFilter.transTypeTitle = ""
            }
        }
    }

    private fun initView() {
        setTitle()
        agentTabLayout = findViewById(R.id.agentTabLayout) as TabLayout?
        dateTabLayout = findViewById(R.id.dateTabLayout) as TabLayout?
        sectionTitleTxtView = findViewById(R.id.sectionTitleTxtView) as TextView
        adapter = SummaryReportDtlAdapter()
        rv = findViewById(R.id.summaryRptDtlRecView) as RecyclerView
        rv.layoutManager = LinearLayoutManager(this)
        rv.itemAnimator = DefaultItemAnimator()
        rv.adapter = adapter

        // The WebView is configured to run JavaScript and to read files, so the rendered report
        // can use local resources.
        pdfWebView = WebView(this)
        pdfWebView.settings.javaScriptEnabled = true
        pdfWebView.settings.allowFileAccess = true
        // Never serves the page from cache, so each load renders the current HTML.
        pdfWebView.settings.cacheMode = WebSettings.LOAD_NO_CACHE

        pdfWebView.webViewClient = object : WebViewClient() {
            // Each finished page load starts a PDF for transNo unless one is already in progress.
            // Loading HTML into pdfWebView is therefore what triggers file creation.
            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                if (!isOpenPDF) {
                    openPDFFile(transNo)
                }
            }

            // Returning true with no handling drops every navigation, so the loaded report page
            // stays in place while it is printed.
            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                return true
            }
        }
    }

    private fun setTitle() {
        // Type 0 stands for all types; any other id is looked up by id in the trans_type table.
        if (sumFilter.transType == 0) {
            this.title = "All Transactions"
        } else {
            this.title = db.getStringFromTable("trans_type", "trans_type", "WHERE id = ${sumFilter.transType}")
        }
    }

    private fun setSectionTitle(otherInfo: String?) {
        // With 5 rows and "00:01:35" this shows "5 Record(s) in the list (00:01:35)". With null
        // the bracketed part is left out.
        sectionTitleTxtView.text = otherInfo?.let { String.format("%d Record(s) in the list (%s)", filteredDataArr.size, otherInfo) }  ?: String.format("%d Record(s) in the list", filteredDataArr.size)
    }

    private fun runCountDownTimer() {
        // Counts down 120000 ms in 1000 ms ticks, updating the section title on each tick.
        countDownTimer = object : CountDownTimer(120000, 1000) {  // 2 minutes
            override fun onTick(millisUntilFinished: Long) {
                val f = DecimalFormat("00")
                // For 95000 ms left: hr is 95000/3600000 = 0, min is 95000/60000 % 60 = 1, sec is
                // 95000/1000 % 60 = 35, shown as "00:01:35". Within two minutes hr is always 0.
                val hr = (millisUntilFinished / 3600000) % 24
                val min = (millisUntilFinished / 60000) % 60
                val sec = (millisUntilFinished / 1000) % 60
                setSectionTitle("${f.format(hr)}:${f.format(min)}:${f.format(sec)}")
            }

            // Reloads with the current filter, shows 00:00:00 and restarts this same timer.
            // Refreshes repeat every two minutes while the activity is resumed.
            override fun onFinish() {
                loadReport(compIDSelected.toInt(), sumFilter.dateFrom, sumFilter.dateTo, "asc", "", agentSelected
                    , sumFilter.importStatus, sumFilter.transType, sumFilter.transDateType, created_by)
                setSectionTitle("00:00:00")
                this.start()
            }
        }.start()
    }

    /**
     * Shows a progress dialog the user cannot cancel and waits 300 ms on the main thread. It then
     * runs loadReportData on the IO dispatcher with these arguments and headerMap. Back on the
     * main thread it drops the cached search filter, refreshes both titles and clears
     * isTimerRunning. Every caller here passes "asc" for dateO and "" for search.
     */
    private fun loadReport(comp_id: Int, dateF: Double, dateT: Double, dateO: String, search: String, agent: String
                           , importStatus: Int, transType: Int, dateType: Int, userId: String) {
        isTimerRunning = true
        val mProgress = ProgressDialog(this)
        mProgress.setCancelable(false)
        mProgress.setCanceledOnTouchOutside(false)
        mProgress.setMessage("Loading...")
        mProgress.show()
        // Stored so onDestroy can dismiss whichever load dialog is still showing.
        reportProgress = mProgress

        GlobalScope.launch(Dispatchers.Main) {
            delay(300)

            withContext(Dispatchers.IO) {
                loadReportData(comp_id, dateF, dateT, dateO, search, agent, importStatus, transType
                    , dateType, userId, headerMap)
            }
            // Dropping the filter makes the next searchFilter call build a fresh SummaryRptFilter
            // around the list present after this load.
            adapter.filter = null

            setTitle()
            // Null drops the countdown text until the timer's next tick writes it again.
            setSectionTitle(null)
            isTimerRunning = false
            mProgress.dismiss()
        }
    }

    /**
     * Each block adds tabs and a listener only while its TabLayout is empty, so calling this again
     * after a reload adds nothing twice. The !! requires both tab layouts to exist in the inflated
     * layout.
     */
    fun setupTab() {
        val tabCount1: Int
        // TAB AGENT
        with(agentTabLayout!!) {
            tabCount1 = tabCount
            if (tabCount1 == 0) {
                // When user ids were supplied, tabs come from emailList, which lines up by
                // position with idList. An entry of "0" becomes ALL, and the entry equal to
                // emailSelected is preselected.
                if (idList.isNotEmpty()) {
                    for (s in emailList) {
                        if (s != "0") {
                            if (s == emailSelected) {
                                addTab(newTab().setText(s), true)
                            } else {
                                addTab(newTab().setText(s))
                            }
                        } else {
                            addTab(newTab().setText("ALL"))
                        }
                    }
                } else {
                    val size = agentFilterTitleArr.size
                    for (index in 0 until size) {
                        if (agentFilterTitleArr[index] == "0") {
                            addTab(newTab().setText("ALL"))
                        } else {
                            if (agentFilterTitleArr[index] == agentSelected) {
                                addTab(newTab().setText(agentFilterTitleArr[index]), true)
                            } else {
                                addTab(newTab().setText(agentFilterTitleArr[index]))
                            }
                        }
                    }
                }

                // The listener is attached after the tabs are added. Preselecting a tab above
                // therefore does not trigger a load.
                addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
                    override fun onTabSelected(tab: TabLayout.Tab) {
                        if (idList.isNotEmpty()) {
                            emailSelected = emailList[tab.position]
                            // Position 0 loads with an empty user id rather than idList[0]; other
                            // positions pass their matching user id. emailSelected changes here
                            // but agentSelected stays as it was.
                            if (tab.position == 0) {
                                loadReport(compIDSelected.toInt(), sumFilter.dateFrom, sumFilter.dateTo, "asc"
                                    , "", agentSelected, sumFilter.importStatus, sumFilter.transType
                                    , sumFilter.transDateType, "")
                            } else {
                                loadReport(compIDSelected.toInt(), sumFilter.dateFrom, sumFilter.dateTo, "asc"
                                    , "", agentSelected, sumFilter.importStatus, sumFilter.transType
                                    , sumFilter.transDateType, idList[tab.position])
                            }
                        } else {
                            // In agent mode the tab's own text becomes agentSelected, including
                            // "0" for the ALL tab, and the creator filter stays created_by.
                            agentSelected = agentFilterTitleArr[tab.position]
                            loadReport(compIDSelected.toInt(), sumFilter.dateFrom, sumFilter.dateTo, "asc"
                                , "", agentSelected, sumFilter.importStatus, sumFilter.transType
                                , sumFilter.transDateType, created_by)
                        }
                    }

                    override fun onTabUnselected(tab: TabLayout.Tab) {
                    }

                    override fun onTabReselected(tab: TabLayout.Tab) {
                    }
                })
            }
        }

        // TAB DATE
        with(dateTabLayout!!) {
            // Tab order follows dateFilterTitleArr, so positions 0, 1 and 2 mean Today, This Month
            // and Custom.
            if (tabCount == 0) {
                val size = dateFilterTitleArr.size

                for (index in 0 until size) {
                    if (dateFilterTitleArr[index] == dateSelected) {
                        addTab(newTab().setText(dateFilterTitleArr[index]), true)
                    } else {
                        addTab(newTab().setText(dateFilterTitleArr[index]))
                    }
                }

                addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
                    override fun onTabSelected(tab: TabLayout.Tab) {
                        dateSelected = dateFilterTitleArr[tab.position]
                        val cal = Calendar.getInstance()
                        when (tab.position) {
                            0 -> {
                                // Moves the current time to midnight today. For example, 14:20
                                // becomes 00:00 of the same day.
                                cal.set(Calendar.HOUR_OF_DAY, 0)
                                cal.clear(Calendar.MINUTE)
                                cal.clear(Calendar.SECOND)
                                cal.clear(Calendar.MILLISECOND)
                                // dateFrom and dateTo get the same value, midnight today in epoch
                                // seconds.
                                sumFilter.dateFrom = cal.timeInMillis / 1000.0
                                sumFilter.dateTo = cal.timeInMillis / 1000.0
                                // Calendar.MONTH is zero-based, hence the + 1 in the "d-M-yyyy"
                                // text.
                                sumFilter.dateFromStr = "${cal.get(Calendar.DAY_OF_MONTH)}-${cal.get(Calendar.MONTH) + 1}-${cal.get(Calendar.YEAR)}"
                                sumFilter.dateToStr = "${cal.get(Calendar.DAY_OF_MONTH)}-${cal.get(Calendar.MONTH) + 1}-${cal.get(Calendar.YEAR)}"
                                // set(year, month, day) changes only the date fields, so each Cal
                                // keeps its own time of day.
                                sumFilter.dateFromCal!!.set(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH))
                                sumFilter.dateToCal!!.set(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH))
                                loadReport(compIDSelected.toInt(), sumFilter.dateFrom, sumFilter.dateTo, "asc", ""
                                    , agentSelected, sumFilter.importStatus, sumFilter.transType, sumFilter.transDateType, created_by)
                            }
                            1 -> {
                                // Midnight today is captured as dateTo before the calendar is
                                // moved. For example, on the 15th at 14:20 dateTo becomes the 15th
                                // at 00:00.
                                cal.clear(Calendar.MINUTE)
                                cal.clear(Calendar.SECOND)
                                cal.clear(Calendar.MILLISECOND)
                                cal.set(Calendar.HOUR_OF_DAY, 0)
                                sumFilter.dateTo = cal.timeInMillis / 1000.0
                                sumFilter.dateToStr = "${cal.get(Calendar.DAY_OF_MONTH)}-${cal.get(Calendar.MONTH) + 1}-${cal.get(Calendar.YEAR)}"
                                sumFilter.dateToCal!!.set(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH))
                                // Moving DATE to 1 after dateTo has been captured gives dateFrom
                                // as the 1st at 00:00. Swapping these steps would lose dateTo.
                                cal.set(Calendar.DATE, 1)
                                cal.set(Calendar.HOUR_OF_DAY, 0)
                                sumFilter.dateFrom = cal.timeInMillis / 1000.0
                                sumFilter.dateFromStr = "${cal.get(Calendar.DAY_OF_MONTH)}-${cal.get(Calendar.MONTH) + 1}-${cal.get(Calendar.YEAR)}"
                                sumFilter.dateFromCal!!.set(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH))
                                loadReport(compIDSelected.toInt(), sumFilter.dateFrom, sumFilter.dateTo, "asc", ""
                                    , agentSelected, sumFilter.importStatus, sumFilter.transType, sumFilter.transDateType, created_by)
                            }
                            2 -> {
                                // Custom does not load by itself; only the dialog's Apply button
                                // starts a load.
                                customDateDialog()
                            }
                        }
                    }

                    override fun onTabUnselected(tab: TabLayout.Tab) {
                    }

                    override fun onTabReselected(tab: TabLayout.Tab) {
                        // Tapping the already selected Custom tab fires reselect, not select, so
                        // the dialog is reopened here.
                        if (tab.position == 2) {
                            customDateDialog()
                        }
                    }
                })
            }
        }
    }

    private fun customDateDialog() {
        val mDialogView = View.inflate(this, R.layout.dialog_date, null)
        val dateFromEditTxt = mDialogView.findViewById(R.id.dateFromEditTxt) as EditText
        val dateToEditTxt = mDialogView.findViewById(R.id.dateToEditTxt) as EditText

        dateFromEditTxt.setText(sumFilter.dateFromStr)
        dateToEditTxt.setText(sumFilter.dateToStr)

        // Date From
        val fromYear = sumFilter.dateFromCal!!.get(Calendar.YEAR)
        val fromMonth = sumFilter.dateFromCal!!.get(Calendar.MONTH)
        val fromDay = sumFilter.dateFromCal!!.get(Calendar.DAY_OF_MONTH)

        dateFromEditTxt.setOnClickListener {
            val dpd = DatePickerDialog(this, DatePickerDialog.OnDateSetListener { _, year, monthOfYear, dayOfMonth ->
                sumFilter.dateFromStr = "$dayOfMonth-${monthOfYear + 1}-$year"
                dateFromEditTxt.setText(sumFilter.dateFromStr)
                sumFilter.dateFromCal!!.set(year, monthOfYear, dayOfMonth)
            }, fromYear, fromMonth, fromDay)
            dpd.show()
        }

        // Date To
        val toYear = sumFilter.dateToCal!!.get(Calendar.YEAR)
        val toMonth = sumFilter.dateToCal!!.get(Calendar.MONTH)
        val toDay = sumFilter.dateToCal!!.get(Calendar.DAY_OF_MONTH)

        dateToEditTxt.setOnClickListener {
            val dpd = DatePickerDialog(this, DatePickerDialog.OnDateSetListener { _, year, monthOfYear, dayOfMonth ->
                sumFilter.dateToStr = "$dayOfMonth-${monthOfYear + 1}-$year"
                dateToEditTxt.setText(sumFilter.dateToStr)
                sumFilter.dateToCal!!.set(year, monthOfYear, dayOfMonth)
            }, toYear, toMonth, toDay)
            dpd.show()
        }

        val builder = AlertDialog.Builder(this)
        builder.setTitle("Custom Date")
        builder.setView(mDialogView)
            .setPositiveButton("Apply") { _, _ ->
                sumFilter.dateFrom = sumFilter.dateFromCal!!.timeInMillis / 1000.0
                sumFilter.dateTo = sumFilter.dateToCal!!.timeInMillis / 1000.0
                loadReport(compIDSelected.toInt(), sumFilter.dateFrom, sumFilter.dateTo, "asc", "", agentSelected
                    , sumFilter.importStatus, sumFilter.transType, sumFilter.transDateType, created_by)
            }
            .setNegativeButton("Cancel") { dialog, _ ->
                dialog.cancel()
            }
        builder.create().show()
    }

    fun getSummaryDtlList(trans: Trans) {
        // Stores the header and lines returned for this transaction. transNo is taken from the
        // returned header and later names the PDF.
        api.getSummaryDetailFromAPI(trans.company_id, trans.trans_no, sumFilter.transDateType) { pdfHeader, data ->
            pdfReportHeader = pdfHeader
            pdfReportDtlList = data
            transNo = pdfReportHeader.trans_no
        }
    }

    private fun showPDFReport(trans: Trans) {
        // A PDF request is ignored while an earlier one is running. isLoading stays true until
        // openPDFFile's success or failure callback clears it.
        if (!isLoading) {
            isLoading = true

            val mProgress = ProgressDialog(this)
            mProgress.setCancelable(false)
            mProgress.setCanceledOnTouchOutside(false)
            mProgress.setMessage("Loading...")
            mProgress.show()

            GlobalScope.launch(Dispatchers.Main) {
                withContext(Dispatchers.IO) {
                    // The progress dialog is handed to loadPdfReportData rather than dismissed
                    // here.
                    loadPdfReportData(trans, mProgress)
                }
            }
        }
    }

    private fun openPDFFile(trans_no: String) {
        isOpenPDF = true
        // The !! requires external cache storage to be available.
        val cacheDir = getExternalCacheDir()!!.absolutePath + "/SalesInvPDF"
        var pdfName: String

        pdfTransNo = trans_no
        if (pdfTransNo.isNotEmpty()) {
            // Slashes would be read as folders, so "INV/001" becomes "INV001.pdf". An empty number
            // gives "Draft.pdf".
            pdfTransNo = pdfTransNo.replace("/", "")
            pdfName = "$pdfTransNo.pdf"
        } else {
            pdfName = "Draft.pdf"
        }

        val pdfDir = File(cacheDir)
        if (!pdfDir.exists()) {
            pdfDir.mkdirs()
        } else {
            // An existing folder is deleted with its contents and recreated, so each call writes
            // into an empty folder.
            pdfDir.deleteRecursively()
            pdfDir.mkdir()
        }
        // Prints the WebView's current page to pdfDir/pdfName. On success the file is opened; on
        // failure a toast is shown. Both paths clear isLoading and isOpenPDF.
        PdfView.createWebPdfJob(this, pdfWebView, pdfDir, pdfName, object: PdfView.Callback {
            override fun success(path: String) {
                isLoading = false
                isOpenPDF = false
                PdfView.openPdfFile(this@SummaryReportDtlActivity, path)
            }

            override fun failure() {
                isLoading = false
                isOpenPDF = false
                Toast.makeText(this@SummaryReportDtlActivity, "Failed to generate PDF file", Toast.LENGTH_SHORT).show()
            }
        })
    }

    ///////////////////// Create Adapter for Recycler View /////////////////////
    inner class SummaryReportDtlAdapter : RecyclerView.Adapter<SummaryReportDtlViewHolder>() {

        /**
         * loadReport sets this back to null after each load, so searchFilter rebuilds it around
         * the new list.
         */
        var filter: SummaryRptFilter? = null

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SummaryReportDtlViewHolder {
            val vm = LayoutInflater.from(parent.context).inflate(R.layout.list_report_summary_dtl, parent, false)
            return SummaryReportDtlViewHolder(vm)
        }

        override fun onBindViewHolder(holder: SummaryReportDtlViewHolder, position: Int) {
            // Runs a trans_type database lookup on every bind. The number shown is position + 1,
            // so it follows the filtered order, not any id.
            val trans: Trans = filteredDataArr[position]
            holder.transNoTxtView.text = String.format("%s. %s (%s)", (position + 1).toString(), trans.trans_no,
                db.getStringFromTable("trans_type", "trans_type", "WHERE id = ${trans.trans_type}"))

            holder.custTxtView.text = String.format("(%s) %s", trans.cust_code, trans.cust_name)
            holder.amountTxtView.text = String.format("%s %.2f", mCurrency, trans.total_amt)
            holder.dateTxtView.text = trans.created_at.toDateFormat()
            // Date type 1 shows sent_at in place of created_at.
            if (sumFilter.transDateType == 1) {
                holder.dateTxtView.text = trans.sent_at.toDateFormat()
            }
            // Status id 4 shows the tick. Resource 0 clears the image, so a recycled row does not
            // keep a tick from an earlier item.
            if (trans.trans_status_id == 4) {
                holder.imgTick.setImageResource(R.drawable.tick)
            } else {
                holder.imgTick.setImageResource(0)
            }

            holder.vm.setOnClickListener {
                // Only indexes 0 and 1 are handled below. Choosing Cancel just closes the list.
                val items = arrayOf<CharSequence>("PDF", "Receipt", "Cancel")
                val builder = AlertDialog.Builder(this@SummaryReportDtlActivity)
                builder.setTitle("View As")
                builder.setItems(items) { _, item ->
                    when (item) {
                        0 -> {
                            // Only the PDF path checks connectivity; the receipt path does not.
                            if (!NetworkManager.isOnline(this@SummaryReportDtlActivity)) {
                                Toast.makeText(this@SummaryReportDtlActivity, "No internet connection", Toast.LENGTH_SHORT).show()
                            } else {
                                showPDFReport(trans)
                            }
                        }

                        1 -> {
                            // A newPrinterType of 0, also used when the key is unset, opens
                            // PrinterFourActivity; any other value opens PrinterThreeActivity.
                            val intent = if (sharedPref.getInt("newPrinterType", 0) == 0) {
                                Intent(this@SummaryReportDtlActivity, PrinterFourActivity::class.java)
                            } else {
                                Intent(this@SummaryReportDtlActivity, PrinterThreeActivity::class.java)
                            }
                            val mProgress = ProgressDialog(this@SummaryReportDtlActivity)
                            mProgress.setCancelable(false)
                            mProgress.setCanceledOnTouchOutside(false)
                            mProgress.setMessage("Loading...")
                            mProgress.show()

                            // printReceipt runs on the main dispatcher with the activity, the
                            // chosen intent, the shown dialog and the tapped row.
                            GlobalScope.launch(Dispatchers.Main) {
                                printReceipt(this@SummaryReportDtlActivity, intent, mProgress, trans)
                            }
                        }
                    }
                }
                builder.create().show()
            }
        }

        override fun getItemCount(): Int {
            return filteredDataArr.size
        }

        /**
         * The filter is built on the first call after each load, with the list held at that call.
         * Later calls return that same instance.
         */
        fun searchFilter(): Filter {
            if (filter == null) {
                filter = SummaryRptFilter(filteredDataArr, this)
            }
            return filter as SummaryRptFilter
        }

        fun setReportList(listOfTrans: ArrayList<Trans>) {
            // Replaces the activity's filteredDataArr reference and redraws every row.
            filteredDataArr = listOfTrans
            notifyDataSetChanged()
        }

    }

    class SummaryReportDtlViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        /**
         * Finds the row views once per holder, so each bind only sets text, images and the click
         * listener.
         */
        var vm: View = itemView
        var transNoTxtView = itemView.findViewById(R.id.transNoTxtView) as TextView
        var custTxtView = itemView.findViewById(R.id.custTxtView) as TextView
        var amountTxtView = itemView.findViewById(R.id.amountTxtView) as TextView
        var dateTxtView = itemView.findViewById(R.id.dateTxtView) as TextView
        var imgTick = itemView.findViewById(R.id.imgTick) as ImageView
    }


    /////////////////////  Menu Function  /////////////////////
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.report_summary_dtl_menu, menu)

        val searchItem = menu.findItem(R.id.action_search)
        // The menu's search item must have a SearchView action view, or this cast throws.
        searchView = MenuItemCompat.getActionView(searchItem) as SearchView

        searchView!!.queryHint = "Search"
        searchView!!.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextChange(newText: String): Boolean {
                // Filters on every keystroke through the cached filter. Returning false leaves the
                // SearchView's default handling in place.
                adapter.searchFilter().filter(newText)
                return false
            }

            override fun onQueryTextSubmit(query: String): Boolean {
                return false
            }
        })
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // Sync is refused while offline or while a load started by loadReport is still
            // running.
            R.id.action_sync_data -> {
                if (!NetworkManager.isOnline(this)) {
                    Toast.makeText(this, "No internet connection", Toast.LENGTH_SHORT).show()
                    return false
                } else if (isTimerRunning) {
                    return false
                } else {
                    loadReport(compIDSelected.toInt(), sumFilter.dateFrom, sumFilter.dateTo, "asc", "", agentSelected
                        , sumFilter.importStatus, sumFilter.transType, sumFilter.transDateType, created_by)
                }
            }

            R.id.action_filter -> {
                val intent = Intent(this, SummaryFilterActivity::class.java)
                // The filter screen gets the current filter and type list. Its result comes back
                // through onActivityResult under END_REPORT_FILTER_REQUEST.
                intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
                intent.putExtra("sumFilter", sumFilter)
                intent.putExtra("transTypeArr", transTypeArr)
                startActivityForResult(intent, END_REPORT_FILTER_REQUEST)
                overridePendingTransition(R.anim.anim_slide_in_left, R.anim.anim_slide_in_right)
            }
        }
        // Both handled items fall through to the superclass, so its result is returned for them
        // too.
        return super.onOptionsItemSelected(item)
    }

    override fun onBackPressed() {
        // Closes the screen with the slide_enter and slide_exit transition.
        super.onBackPressed()
        finish()
        overridePendingTransition(R.anim.slide_enter, R.anim.slide_exit)
    }

    override fun onSupportNavigateUp(): Boolean {
        // The toolbar's Up arrow closes the screen the same way as the Back button.
        onBackPressed()
        return true
    }

}
