/*
 * Shows a sales invoice report in a WebView and turns a tapped invoice into a PDF. The SQL filter
 * comes from the launching intent, from a bar chart's own query, or from ReportFilterActivity.
 * loadData runs that query off the main thread and builds an HTML page with a DataTables table,
 * which showReportData loads with asset-relative paths. Tapping a transaction number calls back
 * into Kotlin through the "Android" JavaScript bridge. The PDF is then either fetched from the
 * server report service or rendered locally from HTML in an off-screen WebView.
 */
package com.galletix.thundersales.views.tab.report.salesiv

import android.app.AlertDialog
import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.os.Bundle
import android.print.PdfView
import android.provider.Settings
import android.text.TextUtils
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.webkit.JavascriptInterface
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.galletix.thundersales.R
import com.galletix.thundersales.database.DatabaseManager
import com.galletix.thundersales.models.CompanyInfo
import com.galletix.thundersales.models.Customer
import com.galletix.thundersales.models.ReportFilterSetting
import com.galletix.thundersales.models.SalesInvHist
import com.galletix.thundersales.models.SalesTarget
import com.galletix.thundersales.models.Trans
import com.galletix.thundersales.models.UserHasSetting
import com.galletix.thundersales.utils.APIManager
import com.galletix.thundersales.utils.ConfigureManager
import com.galletix.thundersales.utils.FileUtils
import com.galletix.thundersales.utils.NetworkManager
import com.galletix.thundersales.utils.PDFManager
import com.galletix.thundersales.views.tab.END_REPORT_FILTER_REQUEST
import com.galletix.thundersales.views.tab.report.filter.ReportFilterActivity

import java.io.File

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class SalesIVActivity : AppCompatActivity() {

    lateinit var db : DatabaseManager
    lateinit var api : APIManager
    private lateinit var confMgr: ConfigureManager
    lateinit var pdfM: PDFManager
    private lateinit var myPref: SharedPreferences

    private lateinit var salesIVWebView: WebView
    private lateinit var pdfWebView: WebView
    /**
     * Set only when the intent carries "fromBarChart"; it makes initData use the chart's whereSql
     * and value instead of the query built here, and hides the sync and filter menu items.
     */
    private var fromChart = false
    private var value: ArrayList<String>? = null

    private var rFilter : ReportFilterSetting = ReportFilterSetting()

    private var userHasSettingList : ArrayList<UserHasSetting> = arrayListOf()

    /**
     * Rows from the most recent query; loadData refills it each time it builds the page.
     */
    private var salesInvList: ArrayList<SalesInvHist> = arrayListOf()

    private var compInfo : CompanyInfo = CompanyInfo()
    /**
     * HTML written by loadData on the IO dispatcher and read afterwards on the main thread by
     * showReportData.
     */
    private var webIVData = ""
    var pdfHTMLStr = ""
    private var dateFrom = ""
    private var dateTo = ""
    /**
     * Stays true from the start of a local PDF render until a PdfView callback in openPDFFile
     * fires, so taps during that time are ignored. The server-report path does not change it.
     */
    private var isLoading = false
    /**
     * Set when openPDFFile starts so later onPageFinished events from the same PDF page do not
     * start a second print job; cleared in both PdfView callbacks.
     */
    private var isOpenPDF = false
    private lateinit var pdfProgress: ProgressDialog
    /**
     * Last transaction passed to showPDFReport; openPDFFile builds the PDF file name from it.
     */
    private var transNo = ""
    private var whereSql = ""
    /**
     * initObject must run before initData, which uses db. initView must also run before initData,
     * because initData ends in showReportData, which loads into salesIVWebView.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_sales_iv)
        title = "Sales Invoice"
        initObject()
        initView()
        initData()
    }

    private fun initObject() {
        db = DatabaseManager.getInstance(this)
        api = APIManager(this)
        confMgr = ConfigureManager(this)
        pdfM = PDFManager.getInstance(this)
        // Opened here but not read anywhere in this class.
        myPref = getSharedPreferences("MyPref", Context.MODE_PRIVATE)
    }

    /**
     * Builds the starting query from intent extras. With no extras, bindValue stays null and the
     * query is "WHERE h.company_id = <id> ORDER BY h.created_at DESC, h.trans_no DESC LIMIT 200".
     * A customer extra adds "AND h.cust_code = ?" and binds that code.
     */
    private fun initData() {
        compInfo = db.getOneCompanyInfo()
        userHasSettingList = db.getUserHasSetting()

        var whrSql = "WHERE h.company_id = " + db.compID + " "
        var orderBy = "LIMIT 200"

        var bindValue : ArrayList<String>? = null

        val bundle = intent.extras
        if (bundle != null) {
            bindValue = arrayListOf()
            // "trans" takes precedence over "custInfo" when both are present; only one cust_code
            // is bound.
            if (intent.hasExtra("trans") || intent.hasExtra("custInfo")) {
                whrSql += "AND h.cust_code = ? "
                if (intent.hasExtra("trans")) {
                    val trans: Trans = bundle.get("trans") as Trans
                    bindValue.add(trans.cust_code)
                } else {
                    val trans: Customer = bundle.get("custInfo") as Customer
                    bindValue.add(trans.cust_code)
                }
            }
            dateFrom = bundle.getString("dateFrom", "")
            dateTo = bundle.getString("dateTo", "")
            // The date range applies only when both dates are non-empty, and the agent restriction
            // is added only together with the date range.
            if (dateFrom.isNotEmpty() && dateTo.isNotEmpty()) {
                whrSql += "AND Date(h.created_at) BETWEEN ? AND ? "
                bindValue.add(dateFrom)
                bindValue.add(dateTo)

                val agentStr = SalesTarget().getAgentStr(this)
                if (agentStr.first.isNotEmpty()){
                    whrSql += "AND h.agent IN (" + agentStr.first + ") "
                }
                // The agent values are appended after the two dates, so any placeholders in the
                // agent clause must come after the BETWEEN placeholders in the SQL.
                bindValue.addAll(agentStr.second)
            }

            // When any filter value is bound, the 200-row cap is dropped. For example, a custInfo
            // extra for "C001" gives bindValue ["C001"], and all of that customer's invoices are
            // listed.
            if (bindValue.isNotEmpty()) {
                orderBy = ""
            }
            // The chart passes its full WHERE clause and its values; these replace everything
            // built above, and no ORDER BY is sent on that path.
            if (intent.hasExtra("fromBarChart")) {
                fromChart = bundle.getBoolean("fromBarChart", true)
                whereSql = bundle.getString("whr", "")
                value = bundle.get("bindvalue") as ArrayList<String>
            }
        }

        orderBy = "ORDER BY h.created_at DESC, h.trans_no DESC $orderBy"
        if (fromChart) {
            showReportData(whereSql, "", value?.toTypedArray())
        } else {
            showReportData(whrSql, orderBy, bindValue?.toTypedArray())
        }
    }

    /**
     * Sets up the visible report WebView with zoom, wide viewport, no cache and file access, so
     * the asset scripts and styles can load. It also creates pdfWebView, which is never attached
     * to the layout and is used only to render PDF HTML.
     */
    private fun initView() {
        pdfProgress = ProgressDialog(this)
        salesIVWebView = findViewById(R.id.salesIVWebView)
        salesIVWebView.settings.javaScriptEnabled = true
        salesIVWebView.settings.allowFileAccess = true
        salesIVWebView.settings.builtInZoomControls = true
        salesIVWebView.settings.displayZoomControls = false
        salesIVWebView.settings.loadWithOverviewMode = true
        salesIVWebView.settings.useWideViewPort = true
        salesIVWebView.settings.setSupportZoom(true)
        salesIVWebView.settings.cacheMode = WebSettings.LOAD_NO_CACHE
        salesIVWebView.requestFocus(View.FOCUS_DOWN)
        // Exposes WebAppInterface to page scripts as window.Android; the generated showAndroidPDF
        // function calls Android.showPDF.
        salesIVWebView.addJavascriptInterface(WebAppInterface(this), "Android")
        pdfWebView = WebView(this)
        pdfWebView.settings.javaScriptEnabled = true
        pdfWebView.settings.allowFileAccess = true
        pdfWebView.settings.cacheMode = WebSettings.LOAD_NO_CACHE
        pdfWebView.webViewClient = object : WebViewClient() {
            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                super.onPageStarted(view, url, favicon)
            }
            // A finished load of the PDF HTML starts the print job unless one is already running
            // for this render.
            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                if (!isOpenPDF) {
                    openPDFFile()
                }
            }
            // Returning true keeps any navigation inside the PDF page from loading a new URL.
            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                return true
            }
        }
    }

    /**
     * ReportFilterActivity returns a ready WHERE clause, an ORDER BY and the bind values. A
     * missing string becomes "" and missing values become null. The returned rFilter replaces the
     * stored one, so the filter screen reopens with the last settings.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == END_REPORT_FILTER_REQUEST && resultCode == RESULT_OK) {
            val whrSql = data?.getStringExtra("whereQuery") ?: ""
            val orderBySql = data?.getStringExtra("orderBy") ?: ""
            val bindValue = data?.getStringArrayListExtra("bindValue")
            if (data != null && data.getSerializableExtra("rFilter") != null) {
                rFilter = data.getSerializableExtra("rFilter") as ReportFilterSetting
            }
            showReportData(whrSql, orderBySql, bindValue?.toTypedArray())
        }
    }

    /**
     * Runs on the IO dispatcher from showReportData. It queries the invoices, builds the whole
     * page into webIVData, and sums total_amt for the footer.
     */
    internal fun loadData(whrSql: String, orderBySql: String, bindValue: Array<String>?) {
        webIVData = ""
        salesInvList = db.getSalesInvHistoryForReport(whrSql, orderBySql, bindValue)
        var lastSyncTime = ""
        // The loop keeps the finished_at of the last log returned, and an empty result leaves the
        // header text empty.
        for (log in db.getSyncLog(10, 9)) {
            lastSyncTime = log.finished_at
        }
        webIVData = "<!DOCTYPE html><html><head>"
        webIVData += "<meta content=\"text/html; charset=utf-8\" http-equiv=\"content-type\">"
        webIVData += "<style> tr { background-color: white;} th {font-size: 20px; font-family: Arial;}td {font-family: Arial; font-size: 20px; word-break: break-all;} td.date {text-align: center;} td.customer {text-align: left;} td.amount {text-align: right;} td.footer-amount {text-align: right; font-weight: bold;}  h4.header-title {text-align: left;font-family: Arial;} </style>"
        webIVData += "<link rel=\"stylesheet\" type=\"text/css\" href=\"datatable/bootstrap.css\">"
        webIVData += "<link rel=\"stylesheet\" type=\"text/css\" href=\"datatable/dataTables.bootstrap4.min.css\">"
        webIVData += "<script src=\"datatable/jquery-3.5.1.js\"></script>"
        webIVData += "<script src=\"datatable/jquery.dataTables.min.js\"></script>"
        webIVData += "<script src=\"datatable/dataTables.bootstrap4.min.js\"></script>"
        webIVData += "</head>"
        webIVData += "<script type=\"text/javascript\">"
        webIVData += "function showAndroidPDF(transNo) { Android.showPDF(transNo); }"
        webIVData += "$(document).ready( function() {"
        // DataTables shows 100 rows per page, and -1 in lengthMenu is its "All" option. Rows are
        // sorted by the Date column, then by transaction number, both descending, regardless of
        // the SQL ORDER BY.
        webIVData += "$('#report-table').dataTable( {'pageLength': 100, 'lengthMenu': [[10, 25, 50, 100, -1], [10, 25, 50, 100, 'All']], 'order': [[1, 'desc'], [0, 'desc']]  }); })"
        webIVData += "</script>"
        webIVData += "<body style=\"margin:10px;\">"

        webIVData += "<h4 style='font-family: Arial;'> Sales Invoice Report </h4>"
        webIVData += "<p style=\"text-align: left; font-family: Arial; \"> Last Updated On : ${htmlText(lastSyncTime)} </p>"

        webIVData += "<table id=\"report-table\" class=\"table table-striped table-bordered\" "
        webIVData += "table-layout=fixed border=\"1\" bordercolor=\"#f5f5f5\" cellpadding=\"4\" "
        webIVData += "cellspacing=\"0\" width=\"100%\">"

        webIVData += "<thead><tr height=\"50\">"
        webIVData += "<th style=\"width: 20%;\">Trans No.</th>"
        webIVData += "<th style=\"width: 20%;\">Date</th>"
        webIVData += "<th style=\"width: 40%;\"> Customer </th>"
        webIVData += "<th style=\"width: 20%;\"> Amount </th>"
        webIVData += "</tr></thead>"

        webIVData += "<tbody>"
        var total = 0.0
        for (hist in salesInvList) {
            webIVData += "<tr>"
            // The transaction number is HTML-encoded into a data attribute and read back with
            // getAttribute. The raw value therefore reaches Android.showPDF without being spliced
            // into the script text.
            webIVData += "<td style=\"text-align: center;\"><a href=\"#\" data-trans=\"" + htmlText(hist.trans_no) + "\" onclick=\"showAndroidPDF(this.getAttribute('data-trans'))\"><b>" + htmlText(hist.trans_no)  + "</b></a>"
            if (hist.ref1.isNotEmpty()) {
                webIVData += "<br>" + htmlText(hist.ref1)
            }
            webIVData += "</td>"
            webIVData += "<td class=\"date\">" + htmlText(hist.created_at) + "</td>"
            webIVData += "<td class=\"customer\">" + htmlText(hist.cust_name) + " " + htmlText(hist.cust_name2) + "<br>"
            webIVData += "<b>" + htmlText(hist.cust_code) + "</b></td>"
            // Uses the default locale, so the decimal separator follows the device setting. For
            // example, 1234.5 is shown as "1234.50".
            val amount = String.format("%.2f", hist.total_amt)
            webIVData += "<td class=\"amount\">" + amount + "</td>"
            total += hist.total_amt
            webIVData += "</tr>"
        }
        webIVData += "</tbody>"

        // The footer has four cells to match the four header columns; only the last one holds the
        // summed amount.
        webIVData += "<tfoot style=\"text-align: center;\"><tr><td><b>Total</b></td>"
        webIVData += "<td class=\"footer-amount\"> </td>"
        webIVData += "<td class=\"footer-amount\"> </td>"
        val totalText = String.format("%.2f", total)
        webIVData += "<td class=\"footer-amount\">" + totalText + "</td>"
        webIVData += "</tr></tfoot>"
        webIVData += "</table><br></body></html>"
    }

    /**
     * Everything shown in the page goes through this helper; a null value becomes the text "null",
     * since Kotlin's toString on a null Any? returns "null".
     */
    private fun htmlText(value: Any?): String = TextUtils.htmlEncode(value.toString())

    /**
     * Shows a non-cancelable progress dialog, builds the HTML on IO, then loads it on the main
     * thread and dismisses the dialog.
     */
    private fun showReportData(whrSql: String, orderBySql: String, bindValue: Array<String>?) {
        val mProgress = ProgressDialog(this)
        mProgress.setCancelable(false)
        mProgress.setCanceledOnTouchOutside(false)
        mProgress.setMessage("Loading....")
        mProgress.show()
        GlobalScope.launch(Dispatchers.Main) {
            withContext(Dispatchers.IO) {
                loadData(whrSql, orderBySql, bindValue)
            }
            salesIVWebView.loadDataWithBaseURL("file:///android_asset/html/", webIVData, "text/html", "utf-8", null)
            salesIVWebView.loadDataWithBaseURL("file:///android_asset/html/", webIVData, "text/html", "utf-8", null)
            mProgress.dismiss()
        }
    }

    /**
     * Runs the sales history header sync and then the detail sync one after the other, showing
     * "1/2" and "2/2" in the progress dialog. It then shows api.syncResult in a dialog.
     */
    private fun syncData() {
        val allTotalRun = 2
        var currentRun = 1
        val mProgress = ProgressDialog(this)
        mProgress.setCancelable(false)
        mProgress.setCanceledOnTouchOutside(false)
        mProgress.setMessage(getString(R.string.txt_syncing) + "...")
        mProgress.show()
        // syncResult is cleared first so the completion dialog shows only text from this run.
        api.syncResult = ""
        GlobalScope.launch(Dispatchers.Main) {
            mProgress.setMessage(getString(R.string.txt_syncing_data) + "...$currentRun/$allTotalRun")
            withContext(Dispatchers.IO) {
                api.callAndWaitSalesHistAPI()
            }
            currentRun++
            mProgress.setMessage(getString(R.string.txt_syncing_data) + "...$currentRun/$allTotalRun")
            withContext(Dispatchers.IO) {
                api.callAndWaitSalesHistDtlAPI()
            }
            mProgress.dismiss()
            val dialog = AlertDialog.Builder(this@SalesIVActivity)
            dialog.setTitle(getString(R.string.txt_sync_complete))
            dialog.setMessage(api.syncResult).setCancelable(false)
                .setNegativeButton("Close") { dialogInterface, _ ->
                    dialogInterface.cancel()
                    api.syncResult = ""
                    // After sync, the report is reloaded from the intent extras through initData,
                    // so a query chosen in the filter screen is not reapplied.
                    initData()
                }
            dialog.create().show()
        }
    }

    /**
     * Takes the server route when compInfo.is_server_report is 1 and the local HTML-to-PDF route
     * otherwise.
     */
    private fun showPDFReport(transNo: String) {
        this.transNo = transNo;
        val isUsingBackend = compInfo.is_server_report == 1
        if (isUsingBackend) {
            if (!NetworkManager.isOnline(this)) {
                val dialog = AlertDialog.Builder(this)
                dialog.setTitle("No internet connection")
                dialog.setMessage("Please turn on Wi-Fi or mobile data").setCancelable(false)
                    .setPositiveButton("Turn on Wi-Fi") { _, _ ->
                        if (!NetworkManager.isOnline(this)) {
                            startActivity(Intent(Settings.ACTION_WIFI_SETTINGS))
                        }
                    }
                dialog.create().show()
                return
            }
            val pDialog = ProgressDialog(this)
            pDialog.setCancelable(false)
            pDialog.setCanceledOnTouchOutside(false)
            pDialog.setMessage("Loading...")
            pDialog.show()
            GlobalScope.launch(Dispatchers.Main) {
                withContext(Dispatchers.IO) {
                    // The callback may run off the main thread, so every dialog and Toast change
                    // inside it goes through runOnUiThread. An empty or null path ends the request
                    // with a Toast.
                    api.generateServerReport(transNo, db.compID,"acc_sales_invoice") { pdfPath , reportError ->
                        if (pdfPath.isNullOrEmpty()) {
                            runOnUiThread { Toast.makeText(this@SalesIVActivity, "Failed to generate PDF", Toast.LENGTH_LONG).show()
                                pDialog.dismiss()
                            }
                            return@generateServerReport
                        }
                        // The file is cached under the transaction number with ".pdf" appended and
                        // opened once the download callback returns it; a null file gives the same
                        // failure Toast.
                        FileUtils.downloadPdfToCache(
                            this@SalesIVActivity,
                            pdfPath,
                            "$transNo.pdf"
                        ) { file ->
                            if (file != null) {
                                FileUtils.openPdf(this@SalesIVActivity, file)
                                runOnUiThread { pDialog.dismiss() }
                            } else {
                                runOnUiThread { Toast.makeText(this@SalesIVActivity, "Failed to generate PDF", Toast.LENGTH_LONG).show()
                                    pDialog.dismiss()
                                }
                            }
                        }
                    }
                }
            }
        } else if (!isLoading) {
            // Set before the coroutine starts, so a second tap that arrives before the HTML is
            // ready is ignored.
            isLoading = true
            GlobalScope.launch(Dispatchers.Main) {
                // A new dialog replaces pdfProgress each time, because openPDFFile's callbacks
                // dismiss whichever one is stored when they fire.
                pdfProgress = ProgressDialog(this@SalesIVActivity)
                pdfProgress.setCancelable(false)
                pdfProgress.setCanceledOnTouchOutside(false)
                pdfProgress.setMessage("Loading....")
                pdfProgress.show()
                withContext(Dispatchers.IO) {
                    pdfHTMLStr = pdfM.generatePDFStrForSalesSIV(this@SalesIVActivity, transNo)
                }

                // Loading into pdfWebView triggers onPageFinished, which calls openPDFFile; a null
                // base URL means the HTML cannot use relative asset paths.
                pdfWebView.loadDataWithBaseURL(
                    null,
                    pdfHTMLStr, "text/html", "utf-8", null
                )

                pdfWebView.loadDataWithBaseURL(
                    null,
                    pdfHTMLStr, "text/html", "utf-8", null
                )
            }
        }
    }

    /**
     * Prints pdfWebView's content to a PDF in external cache/SalesInvPDF. The file is named after
     * transNo with slashes removed, so "INV/0042" becomes "INV0042.pdf"; an empty transNo gives
     * "Draft.pdf".
     */
    private fun openPDFFile() {
        isOpenPDF = true
        val file = getExternalCacheDir()
        val path = file!!.absolutePath + "/SalesInvPDF"
        var fName = "Draft"
        if (transNo.isNotEmpty()) {
            fName = transNo.replace("/","")
        }
        fName += ".pdf"

        val dir = File(path)
        // An existing folder is deleted and recreated, so only the newest PDF stays in it.
        if (!dir.exists()) {
            dir.mkdirs()
        } else {
            dir.deleteRecursively()
            dir.mkdir()
        }

        PdfView.createWebPdfJob(this, pdfWebView, dir, fName, object : PdfView.Callback {
            // Both callbacks dismiss the progress dialog and clear isLoading and isOpenPDF, which
            // lets the next tap start a new render.
            override fun success(path: String) {
                pdfProgress.dismiss()
                isLoading = false
                isOpenPDF = false
                PdfView.openPdfFile(this@SalesIVActivity, path)
            }
            override fun failure() {
                pdfProgress.dismiss()
                isLoading = false
                isOpenPDF = false
                Toast.makeText(this@SalesIVActivity, "Failed to generate PDF file", Toast.LENGTH_SHORT).show()
            }
        })
    }

    inner class WebAppInterface(private val mContext: Context) {
        @JavascriptInterface
        fun showToast(toast: String) {
            Toast.makeText(mContext, toast, Toast.LENGTH_SHORT).show()
        }

        @JavascriptInterface
        fun showPDF(transNo: String) {
            // While a local PDF is rendering, taps are dropped. The offline warning appears only
            // when item images are enabled for PDFs; otherwise the request goes ahead offline.
            if (!isLoading) {
                if (!NetworkManager.isOnline(this@SalesIVActivity) && confMgr.configure.pdfShowItemImg) {
                    val builder = AlertDialog.Builder(this@SalesIVActivity)
                    builder.setTitle("No internet connection")
                    builder.setMessage("Please turn on Wi-Fi or mobile data").setCancelable(false)
                        .setPositiveButton("Turn on Wi-Fi") { _, _ ->
                            if (!NetworkManager.isOnline(this@SalesIVActivity)) {
                                startActivity(Intent(Settings.ACTION_WIFI_SETTINGS))
                            }
                        }
                    builder.create().show()
                } else {
                    // Shows the tapped transaction number as a Toast before starting the PDF.
                    Toast.makeText(mContext, transNo, Toast.LENGTH_SHORT).show()
                    showPDFReport(transNo)
                }
            }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.report_do_menu, menu)
        // A report opened from the chart keeps the chart's query, so sync and filter are hidden.
        if (fromChart) {
            val sync: MenuItem = menu.findItem(R.id.action_sync_data)
            val filter: MenuItem = menu.findItem(R.id.action_filter)
            sync.isVisible = false
            filter.isVisible = false
        }
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // Passes the current rFilter; the result comes back in onActivityResult under
            // END_REPORT_FILTER_REQUEST.
            R.id.action_filter -> {
                val intent = Intent(this, ReportFilterActivity::class.java)
                intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
                intent.putExtra("viewFrom", "Sales Invoice Report")
                intent.putExtra("rFilter", rFilter)
                startActivityForResult(intent, END_REPORT_FILTER_REQUEST)
                overridePendingTransition(R.anim.anim_slide_in_left, R.anim.anim_slide_in_right)
            }

            R.id.action_sync_data -> {
                if (!NetworkManager.isOnline(this)) {
                    Toast.makeText(this, "No internet connection", Toast.LENGTH_SHORT).show()
                    return true
                } else {
                    val myList: ArrayList<String> = arrayListOf()
                    myList.add("Sync Now")
                    myList.add("Reset & Sync")
                    myList.add("Cancel")
                    val syncList: Array<String> = myList.toTypedArray()

                    val dialog = AlertDialog.Builder(this)
                    dialog.setTitle("Sync Your Data")
                    // The list positions match myList: 0 syncs, 1 asks to confirm a reset first,
                    // and 2 closes the list.
                    dialog.setItems(syncList) { dialogInterface, i ->
                        when (i) {
                            0 -> {
                                syncData()
                            }

                            1 -> {
                                val mDialog = AlertDialog.Builder(this)
                                mDialog.setTitle("Reset & Sync")
                                mDialog.setMessage("Are you sure you want to proceed?").setCancelable(false)
                                    .setNegativeButton("Cancel") { mDialogInterface, _ -> mDialogInterface.cancel() }
                                    .setPositiveButton("Ok") { _, _ ->
                                        db.deleteDataFromTable("temp_sales_inv_history", "")
                                        db.deleteDataFromTable("temp_sales_inv_history_dtl", "")
                                        db.deleteDataFromTable("sales_inv_history", "")
                                        db.deleteDataFromTable("sales_inv_history_dtl", "")

                                        syncData()
                                    }
                                mDialog.create().show()
                            }

                            2 -> {
                                dialogInterface.cancel()
                            }
                        }
                    }
                    dialog.create().show()
                }
            }
        }

        // Handled items also fall through to the superclass, which processes the home/up item.
        return super.onOptionsItemSelected(item)
    }

    /**
     * After the default back handling, it finishes the activity and plays the slide-exit
     * animation.
     */
    override fun onBackPressed() {
        super.onBackPressed()
        finish()
        overridePendingTransition(R.anim.slide_enter, R.anim.slide_exit)
    }

    /**
     * Sends the toolbar up arrow through onBackPressed so it uses the same exit animation.
     */
    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }
}
