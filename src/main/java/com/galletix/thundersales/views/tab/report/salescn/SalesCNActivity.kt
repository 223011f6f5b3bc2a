/*
 * Shows a credit-note report as an HTML table in a WebView, built from local database rows, and
 * turns a tapped transaction number into a PDF that is then opened. onCreate sets up the managers
 * and views, then initData builds a default WHERE clause and calls showReportData, which runs
 * loadData on the IO dispatcher to fill webCNData and loads it on the main thread. The filter
 * screen's result and the sync dialog both lead back into showReportData. A tap flows through the
 * "Android" JavaScript bridge, showPDFReport, generatePDFStr, the offscreen pdfWebView's
 * onPageFinished, openPDFFile and the PdfView callbacks, with isLoading and isOpenPDF keeping runs
 * from overlapping.
 */
package com.galletix.thundersales.views.tab.report.salescn

import android.app.Activity
import android.app.AlertDialog
import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.os.Bundle
import android.print.PdfView
import android.provider.Settings
import android.view.Menu
import android.view.MenuItem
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
import com.galletix.thundersales.models.SalesCnHist
import com.galletix.thundersales.models.Trans
import com.galletix.thundersales.models.UserHasSetting
import com.galletix.thundersales.utils.APIManager
import com.galletix.thundersales.utils.ConfigureManager
import com.galletix.thundersales.utils.NetworkManager
import com.galletix.thundersales.utils.PDFManager
import com.galletix.thundersales.views.tab.END_REPORT_FILTER_REQUEST
import com.galletix.thundersales.views.tab.report.filter.ReportFilterActivity

import java.io.File

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class SalesCNActivity : AppCompatActivity() {

    private lateinit var db: DatabaseManager
    lateinit var api: APIManager
    private lateinit var confM: ConfigureManager
    private lateinit var myPref: SharedPreferences
    private lateinit var salesCNWebView: WebView
    /**
     * Created in code and never attached to the layout; it only renders the per-transaction HTML
     * so PdfView can print it to a file.
     */
    private lateinit var pdfWebView: WebView
    private lateinit var pdfM: PDFManager

    private var userHasSettingList = ArrayList<UserHasSetting>()
    /**
     * Rows currently shown in the report, replaced on every loadData call.
     */
    private var salesCNList = ArrayList<SalesCnHist>()
    /**
     * Rows for the one transaction being exported; openPDFFile reads it only for the file name.
     */
    private var salesCNSingleList = ArrayList<SalesCnHist>()
    private var compInfoList = ArrayList<CompanyInfo>()

    /**
     * Written by loadData on the IO dispatcher and read on the main thread only after withContext
     * returns, so the reader always sees the finished page.
     */
    private var webCNData = ""
    /**
     * Filled by generatePDFStr before pdfWebView loads it, following the same IO-then-main order
     * as webCNData.
     */
    private var pdfHTMLStr = ""
    /**
     * Set in showPDFReport and cleared only in the PdfView success or failure callbacks, so
     * further taps are ignored until the current export ends.
     */
    private var isLoading = false
    /**
     * Set at the start of openPDFFile, so later onPageFinished calls during the same export do not
     * start a second print job.
     */
    private var isOpenPDF = false
    /**
     * Sent to the filter screen and replaced by its result, so reopening the filter shows the last
     * selections.
     */
    private var rFilter: ReportFilterSetting = ReportFilterSetting()
    /**
     * Assigned here and replaced with a fresh dialog on each export, so the PdfView callbacks
     * always dismiss the most recent one.
     */
    private lateinit var pdfProgress:ProgressDialog

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_sales_cn)
        title = "Credit Note"

        // Order matters: initData needs db from initObject, and the coroutine it starts writes
        // into salesCNWebView from initView.
        initObject()
        initView()
        initData()
    }

    private fun initObject() {
        db = DatabaseManager.getInstance(this)
        api = APIManager(this)
        confM = ConfigureManager(this)
        pdfM = PDFManager.getInstance(this)
        myPref = getSharedPreferences("MyPref", Context.MODE_PRIVATE)
    }

    /**
     * Builds the default query: the current company's credit notes, narrowed to one customer when
     * started with a "trans" or "custInfo" extra. "trans" wins when both are present. For example,
     * cust_code C001 with compID 5 gives WHERE h.company_id = 5 AND h.cust_code = "C001". No bind
     * values are passed.
     */
    internal fun initData(){
        compInfoList = db.getCompanyInfo()
        userHasSettingList = db.getUserHasSetting()

        var whrSQL = "WHERE h.company_id = " + db.compID

        if (intent.hasExtra("trans") || intent.hasExtra("custInfo")) {
            var custCode = ""
            if (intent.hasExtra("trans")) {
                custCode = (intent.extras!!.get("trans") as Trans).cust_code
            } else {
                custCode = (intent.extras!!.get("custInfo") as Customer).cust_code
            }
            whrSQL = "$whrSQL AND h.cust_code = \"" + custCode + "\" "
        }

        // Newest first, ties broken by descending trans_no, capped at 200 rows.
        val orderBy = "ORDER BY h.created_at DESC, h.trans_no DESC LIMIT 200"

        this@SalesCNActivity.showReportData(whrSQL, orderBy, null)
    }

    private fun initView() {
        pdfProgress = ProgressDialog(this)

        salesCNWebView = findViewById(R.id.salesCNWebView)
        salesCNWebView.settings.javaScriptEnabled = true
        salesCNWebView.settings.allowFileAccess = true
        salesCNWebView.settings.builtInZoomControls = true
        salesCNWebView.settings.displayZoomControls = false
        salesCNWebView.settings.loadWithOverviewMode = true
        salesCNWebView.settings.useWideViewPort = true
        salesCNWebView.settings.setSupportZoom(true)
        salesCNWebView.settings.cacheMode = WebSettings.LOAD_NO_CACHE

        salesCNWebView.requestFocus()
        // The name "Android" must match the object called by showAndroidPDF in the page script
        // built in loadData.
        salesCNWebView.addJavascriptInterface(WebAppInterface(this), "Android")

        pdfWebView = WebView(this)
        pdfWebView.settings.javaScriptEnabled = true
        pdfWebView.settings.allowFileAccess = true
        pdfWebView.settings.cacheMode = WebSettings.LOAD_NO_CACHE

        // This client drives the export: when the PDF HTML finishes loading, the file is printed.
        pdfWebView.webViewClient = object : WebViewClient() {
            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                super.onPageStarted(view, url, favicon)
            }

            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                if (!isOpenPDF) {
                    openPDFFile()
                }
            }

            // Returning true blocks every navigation, so links in the PDF page cannot replace the
            // content being printed.
            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                return true
            }
        }

    }

    /**
     * True only if some entry matches both the setting id and the exact value string; an empty
     * list gives false.
     */
    private fun checkUserSetting(id: Int, value: String): Boolean {
        for (uHs in userHasSettingList) {
            if (uHs.setting_id == id && uHs.value == value) {
                return true
            }
        }
        return false
    }

    /**
     * Applies the filter screen's result. Missing strings become empty and missing bind values
     * become null before they go to the report query. rFilter is kept if the result carries none.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == END_REPORT_FILTER_REQUEST && resultCode == Activity.RESULT_OK) {
            val whereQuery = data?.getStringExtra("whereQuery")?: ""
            val orderBy = data?.getStringExtra("orderBy")?: ""
            val bindList = data?.getStringArrayListExtra("bindValue")
            var bindValue = bindList?.toTypedArray()

            val rf = data?.getSerializableExtra("rFilter")
            if (rf != null) {
                rFilter = rf as ReportFilterSetting
            }

            showReportData(whereQuery,orderBy,bindValue)
        }
    }

    /**
     * Runs on the IO dispatcher from showReportData. It queries the rows, then concatenates a full
     * HTML page with styles, DataTables scripts and the table into webCNData.
     */
    internal fun loadData(whereQuery: String?, orderBy: String?, bindValue: Array<String>?) {
        var lastUpdateDate = ""
        webCNData = ""

        //get credit note history
        salesCNList = db.getSalesCNHistoryForReport(whereQuery ?: "", orderBy ?: "", bindValue)

        // lastUpdateDate ends up as finished_at of the last row returned, or empty when the log
        // query returns nothing.
        val sl = db.getSyncLog(10, 23)
        for (s in sl){
            lastUpdateDate = s.finished_at
        }

        webCNData = """<!DOCTYPE html><html><head>"""
        webCNData += """<meta content="text/html; charset=utf-8" http-equiv="content-type">"""
        webCNData += """<style> tr { background-color: white;} th {font-size: 20px; font-family: Arial;}td {font-family: Arial; font-size: 20px;} td.date {text-align: center;} td.customer {text-align: left;} td.amount {text-align: right;} td.footer-amount {text-align: right; font-weight: bold;} h4.header-title {text-align: left;font-family: Arial;} </style>"""
        webCNData += """<link rel="stylesheet" type="text/css" href="datatable/bootstrap.css">"""
        webCNData += """<link rel="stylesheet" type="text/css" href="datatable/dataTables.bootstrap4.min.css">"""
        webCNData += """<script src="datatable/jquery-3.5.1.js"></script>"""
        webCNData += """<script src="datatable/jquery.dataTables.min.js"></script>"""
        webCNData += """<script src="datatable/dataTables.bootstrap4.min.js"></script>"""
        webCNData += """</head>"""

        //javascript function
        webCNData += """<script type="text/javascript">function showAndroidPDF(transNo) { Android.showPDF(transNo); }"""
        // DataTables starts with 100 rows per page, where -1 in lengthMenu means "All". It sorts
        // first by column 1 (Date), then column 0 (Trans No.), both descending, using zero-based
        // column indexes.
        webCNData += """$(document).ready( function() {$('#report-table').dataTable( {'pageLength': 100, 'lengthMenu': [[10, 25, 50, 100, -1], [10, 25, 50, 100, 'All']], 'order': [[1, 'desc'], [0, 'desc']]  }); })"""
        webCNData += """</script>"""

        webCNData += """<body style="margin:10px;">"""
        webCNData += """<h4 style='font-family: Arial;'> Credit Note Report </h4>"""
        webCNData += """<p style="text-align: left; font-family: Arial; "> Last Updated On : $lastUpdateDate </p>"""

        //generate credit note table html
        webCNData += """<table id="report-table" class="table table-striped table-bordered" table-layout=fixed border="1" bordercolor="#f5f5f5" cellpadding="4" cellspacing="0" width="100%">"""
        webCNData += """<thead><tr height="50">"""
        webCNData += """<th style="width: 20%;">Trans No.</th>"""
        webCNData += """<th style="width: 20%;">Date</th>"""
        webCNData += """<th style="width: 40%;"> Customer </th>"""
        webCNData += """<th style="width: 20%;"> Amount </th>"""

        webCNData += """</tr></thead>"""
        webCNData += """<tbody>"""
        var salesTotal = 0.0;
        for (s in salesCNList) {
            webCNData += """<tr>"""
            // Clicking calls showAndroidPDF with this trans_no, which crosses the bridge into
            // WebAppInterface.showPDF.
            webCNData += """<td style="text-align: center;"><a href="#" onclick="showAndroidPDF('${s.trans_no}')"><b>${s.trans_no}</b></a></td>"""
            webCNData += """<td class="date">${s.created_at}</td>"""
            webCNData += """<td class="customer">${s.cust_name} ${s.cust_name2}<br><b>${s.cust_code}</b></td>"""
            // Two decimals in the default locale, e.g. 1234.5 becomes "1234.50". The total adds
            // the unrounded amounts and is formatted once below.
            val amountStr = String.format("%.2f", s.total_amt)
            webCNData += """<td class="amount">${amountStr}</td>"""
            salesTotal += s.total_amt

            webCNData += """</tr>"""
        }

        webCNData += """</tbody>"""
        // Four footer cells line up with the four header columns, with the total under Amount.
        webCNData += """<tfoot style="text-align: center;"><tr><td><b>Total</b></td>"""
        webCNData += """<td class="footer-amount"> </td>"""
        webCNData += """<td class="footer-amount"> </td>"""
        var totalAmountStr = String.format("%.2f", salesTotal)
        webCNData += """<td class="footer-amount">${totalAmountStr}</td>"""
        webCNData += """</tr></tfoot>"""
        webCNData += """</table><br></body></html>"""
    }

    /**
     * Blocks input with a non-cancelable dialog while the query runs off the main thread. The page
     * is then loaded with the assets html folder as its base URL, so relative paths such as
     * datatable/jquery-3.5.1.js resolve to bundled assets. The dialog closes once the load call is
     * made, not when the page finishes rendering.
     */
    private fun showReportData(whereQuery: String?, orderBy: String?, bindValue: Array<String>?) {
        val progressDialog = ProgressDialog(this)
        progressDialog.setCancelable(false)
        progressDialog.setCanceledOnTouchOutside(false)
        progressDialog.setMessage("Loading....")
        progressDialog.show()

        GlobalScope.launch(Dispatchers.Main) {
            withContext(Dispatchers.IO) { loadData(whereQuery,orderBy,bindValue) }
            salesCNWebView.loadDataWithBaseURL("file:///android_asset/html/", webCNData, "text/html", "utf-8", null);
            salesCNWebView.loadDataWithBaseURL("file:///android_asset/html/", webCNData, "text/html", "utf-8", null);
            progressDialog.dismiss()
        }
    }

    /**
     * Pulls credit-note history from the server on the IO dispatcher, then shows api.syncResult in
     * a dialog. Clearing syncResult first means the dialog shows only this run's message.
     */
    private fun syncData() {

        val progressDialog = ProgressDialog(this)
        progressDialog.setCancelable(false)
        progressDialog.setCanceledOnTouchOutside(false)
        progressDialog.setMessage("${getString(R.string.txt_syncing)}...")
        progressDialog.show()
        api.syncResult = ""

        // A single sync step, so the counter reads 1/1.
        val maxCount = 1

        GlobalScope.launch(Dispatchers.Main) {
            progressDialog.setMessage("${getString(R.string.txt_syncing_data)}...${1}/${maxCount}")
            withContext(Dispatchers.IO) { api.getCNHistFromAPI() }

            progressDialog.dismiss()
            val builder = AlertDialog.Builder(this@SalesCNActivity)
            builder.setTitle(getString(R.string.txt_sync_complete))
            builder.setMessage(api.syncResult)
                .setCancelable(false)
                .setNegativeButton("Close") { dialog, _ ->
                    dialog.cancel()
                    api.syncResult = ""
                    // Reloads with the default query from initData rather than the last filter
                    // result, although rFilter is kept for the next visit to the filter screen.
                    initData()
                }
            builder.create().show()
        }
    }

    /**
     * Starts an export only when none is running. The HTML is built off the main thread, and
     * loading it into pdfWebView fires onPageFinished, which continues in openPDFFile.
     */
    private fun showPDFReport(transNo: String) {

        if (!isLoading) {
            isLoading = true

            GlobalScope.launch(Dispatchers.Main) {
                pdfProgress = ProgressDialog(this@SalesCNActivity)
                pdfProgress.setCancelable(false)
                pdfProgress.setCanceledOnTouchOutside(false)
                pdfProgress.setMessage("Loading....")
                pdfProgress.show()

                withContext(Dispatchers.IO) { generatePDFStr(transNo) }
                pdfWebView.loadDataWithBaseURL("file:///android_asset/html/", pdfHTMLStr, "text/html", "utf-8", null);
                pdfWebView.loadDataWithBaseURL("file:///android_asset/html/", pdfHTMLStr, "text/html", "utf-8", null);
            }
        }
    }

    /**
     * Runs on the IO dispatcher. It builds the PDF HTML, then loads this transaction's row so
     * openPDFFile can name the file.
     */
    internal fun generatePDFStr(transNo: String){
        pdfHTMLStr = pdfM.generatePDFStrForSalesCN(this@SalesCNActivity, transNo)
        val loadWhereSql = String.format("WHERE h.company_id = %d AND h.trans_no = '%s'", db.compID, transNo)
        salesCNSingleList = db.getSalesCNHistory(loadWhereSql, "", null)
    }

    /**
     * Picks the file name from the last non-empty trans_no with slashes removed, e.g. "CN/15"
     * becomes "CN15.pdf", or "Draft.pdf" when no row matches. It then prints pdfWebView into the
     * cache folder.
     */
    private fun openPDFFile() {

        isOpenPDF = true
        // externalCacheDir is force-unwrapped, so a null value throws here.
        val rootPath = File(externalCacheDir!!.absolutePath + "/SalesInvPDF")
        var filename = "Draft.pdf"

        for (s in salesCNSingleList) {
            if (s.trans_no.isNotEmpty()) {
                filename = s.trans_no.replace("/", "") + ".pdf"
            }
        }
        // An existing folder is deleted with its contents and recreated, so it holds only the
        // current export.
        if (!rootPath.exists()) {
            rootPath.mkdirs()
        } else {
            rootPath.deleteRecursively()
            rootPath.mkdir()
        }

        // Both callbacks dismiss the dialog and reset isLoading and isOpenPDF; only success opens
        // the file.
        PdfView.createWebPdfJob(this, pdfWebView, rootPath, filename, object : PdfView.Callback {
            override fun success(path: String) {
                pdfProgress.dismiss()
                isLoading = false
                isOpenPDF = false
                PdfView.openPdfFile(this@SalesCNActivity, path)

            }
            override fun failure() {
                pdfProgress.dismiss()
                isLoading = false
                isOpenPDF = false
                Toast.makeText(this@SalesCNActivity, "Failed to generate PDF file", Toast.LENGTH_SHORT).show()
            }
        })

    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        val inflater = menuInflater
        inflater.inflate(R.menu.report_do_menu, menu)
        return true
    }

    /**
     * The filter item opens the filter screen for "CN" with the current rFilter, and its result
     * comes back to onActivityResult under the same request code. Sync asks for confirmation only
     * when online; offline it shows a toast and returns true. Every other path falls through to
     * super.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.action_filter -> {
                val filterIntent = Intent(this, ReportFilterActivity::class.java)
                filterIntent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
                filterIntent.putExtra("viewFrom", "CN")
                filterIntent.putExtra("rFilter", rFilter)
                this.startActivityForResult(filterIntent, END_REPORT_FILTER_REQUEST)
                this.overridePendingTransition(R.anim.anim_slide_in_left,R.anim.anim_slide_in_right)
            }
            R.id.action_sync_data -> {
                if (NetworkManager.isOnline(this)) {

                    val builder = AlertDialog.Builder(this)
                    builder.setTitle("Sync Your Data")
                    builder.setMessage("Do you want to sync data now?")
                        .setCancelable(false)
                        .setNegativeButton("Cancel") { dialog, _ ->
                            dialog.cancel()
                        }.setPositiveButton("Sync Now") { _, _ ->
                            syncData()
                        }
                    builder.create().show()
                } else {
                    Toast.makeText(this, "No internet connection", Toast.LENGTH_SHORT).show()
                    return true
                }

            }
        }
        return super.onOptionsItemSelected(item)
    }

    inner class WebAppInterface(private val mContext: Context) {
        @JavascriptInterface
        fun showToast(toast: String) {
            Toast.makeText(mContext, toast, Toast.LENGTH_SHORT).show()
        }

        @JavascriptInterface
        fun showPDF(transNo: String) {
            // Online, the export starts at once. Offline, when the pdfShowItemImg setting is on, a
            // prompt to enable Wi-Fi appears instead and no PDF is made; otherwise the export runs
            // offline. The button checks connectivity again before opening Wi-Fi settings.
            if (!isLoading) {
                if (NetworkManager.isOnline(this@SalesCNActivity)) {
                    Toast.makeText(mContext, transNo, Toast.LENGTH_SHORT).show()
                    showPDFReport(transNo)
                } else {
                    if (confM.configure.pdfShowItemImg) {
                        val builder = AlertDialog.Builder(this@SalesCNActivity)
                        builder.setTitle("No internet connection")
                        builder.setMessage("Please turn on Wi-Fi or mobile data")
                            .setCancelable(false)
                            .setPositiveButton("Turn on Wi-Fi") { _, _ ->
                                if (!NetworkManager.isOnline(this@SalesCNActivity)) {
                                    startActivity(Intent(Settings.ACTION_WIFI_SETTINGS))
                                }
                            }
                        builder.create().show()
                    } else {
                        Toast.makeText(mContext, transNo, Toast.LENGTH_SHORT).show()
                        showPDFReport(transNo)
                    }
                }
            }
        }

    }

    /**
     * Closes the screen with the custom slide transition.
     */
    override fun onBackPressed() {
        super.onBackPressed()
        finish()
        overridePendingTransition(R.anim.slide_enter, R.anim.slide_exit)
    }

    /**
     * The toolbar up arrow behaves exactly like the back button.
     */
    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }
}
