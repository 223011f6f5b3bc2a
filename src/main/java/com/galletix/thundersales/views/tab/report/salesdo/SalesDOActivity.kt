/*
 * Shows a delivery-order history report in a WebView and turns a tapped order into a PDF. loadData
 * reads rows from the local database and builds a full HTML page with a DataTables table on an IO
 * thread. showReportData then loads that page with the bundled assets as its base. A tap on a
 * transaction number calls back into Kotlin through the "Android" JavaScript bridge, which either
 * asks the server for a report and opens the downloaded file, or renders locally built HTML in a
 * hidden WebView and prints it to a PDF. The isLoading and isOpenPDF flags tie these asynchronous
 * steps together, and only the print callbacks clear them.
 */
package com.galletix.thundersales.views.tab.report.salesdo

import android.app.Activity
import android.app.AlertDialog
import android.app.ProgressDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.os.Bundle
import android.print.PdfView
import android.provider.Settings
import android.text.TextUtils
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
import com.galletix.thundersales.models.ReportFilterSetting
import com.galletix.thundersales.models.SalesDoHist
import com.galletix.thundersales.models.UserHasSetting
import com.galletix.thundersales.utils.APIManager
import com.galletix.thundersales.utils.ConfigureManager
import com.galletix.thundersales.utils.FileUtils
import com.galletix.thundersales.utils.NetworkManager
import com.galletix.thundersales.utils.PDFManager
import com.galletix.thundersales.views.tab.END_REPORT_FILTER_REQUEST
import com.galletix.thundersales.views.tab.report.filter.ReportFilterActivity
import java.io.File
import java.io.Serializable
import kotlin.io.deleteRecursively
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class SalesDOActivity : AppCompatActivity() {
    lateinit var db: DatabaseManager
    lateinit var api: APIManager

    private lateinit var confMgr: ConfigureManager
    private lateinit var pdfM: PDFManager
    private lateinit var pdfProgress: ProgressDialog
    private lateinit var myPref: SharedPreferences
    private lateinit var salesDOWebView: WebView
    private lateinit var pdfWebView: WebView

    /**
     * Filter state passed to the filter screen and replaced by whatever that screen returns, so
     * reopening the filter shows the last choices.
     */
    private var rFilter: ReportFilterSetting = ReportFilterSetting()
    private var userHasSettingList: ArrayList<UserHasSetting> = ArrayList()

    /**
     * Rows of the current report, replaced on each loadData call.
     */
    private var salesDoList: ArrayList<SalesDoHist> = ArrayList()
    /**
     * Holds the single row looked up for the PDF being printed; openPDFFile names the output file
     * from it.
     */
    private var salesDoSingleList: ArrayList<SalesDoHist> = ArrayList()
    private var compInfo: CompanyInfo = CompanyInfo()
    /**
     * HTML of the report page; loadData writes it on an IO thread, and the main thread reads it
     * only after that work has returned.
     */
    private var webDOData: String = ""
    /**
     * HTML for the local PDF, set by generatePDFStr before the hidden WebView loads it.
     */
    private var pdfHTMLStr = ""
    /**
     * True from the start of a local PDF job until a print callback runs; showPDF and
     * showPDFReport ignore taps while it is set.
     */
    private var isLoading: Boolean = false
    /**
     * Set when printing starts, so a second onPageFinished for the same page does not start
     * another print job.
     */
    private var isOpenPDF: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_sales_do)
        title = "Delivery Order"

        // Order matters: initView registers the bridge whose calls use db and confMgr, and
        // initData and the first query both need db, so initObject must run first.
        initObject()
        initView()
        initData()
        // The first view shows the newest 200 orders of the current company, latest date first
        // with the trans number as tie-break, and binds no values.
        showReportData("WHERE h.company_id = ${db.compID}", "ORDER BY h.created_at DESC, h.trans_no DESC LIMIT 200", null)
    }

    private fun initObject() {
        db = DatabaseManager.getInstance(this)
        api = APIManager(this)
        confMgr = ConfigureManager(this)
        pdfM = PDFManager.getInstance(this)

        myPref = getSharedPreferences("MyPref", Context.MODE_PRIVATE)
    }

    internal fun initData() {
        // Company info later decides in showPDFReport whether PDFs come from the server
        // (is_server_report == 1) or are built locally.
        compInfo = db.getOneCompanyInfo()
        userHasSettingList = db.getUserHasSetting()
    }

    private fun initView() {
        pdfProgress = ProgressDialog(this)
        salesDOWebView = findViewById(R.id.salesDOWebView)
        // JavaScript must be on for DataTables and for the inline showAndroidPDF handler; file
        // access lets the relative datatable/ links resolve under the asset base URL.
        salesDOWebView.settings.javaScriptEnabled = true
        salesDOWebView.settings.allowFileAccess = true
        salesDOWebView.settings.builtInZoomControls = true
        salesDOWebView.settings.displayZoomControls = false
        salesDOWebView.settings.loadWithOverviewMode = true
        salesDOWebView.settings.useWideViewPort = true
        salesDOWebView.settings.setSupportZoom(true)
        salesDOWebView.settings.cacheMode = WebSettings.LOAD_NO_CACHE
        salesDOWebView.requestFocus()
        // The name "Android" must match the Android.showPDF call that loadData writes into the
        // page.
        salesDOWebView.addJavascriptInterface(WebAppInterface(this), "Android")

        // PDF WebView (hidden)
        pdfWebView = WebView(this)
        pdfWebView.settings.javaScriptEnabled = true
        pdfWebView.settings.allowFileAccess = true
        pdfWebView.settings.cacheMode = WebSettings.LOAD_NO_CACHE

        // This client drives the local PDF: loading pdfHTMLStr triggers onPageFinished, which
        // hands the rendered page to openPDFFile.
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

            // Returning true keeps any link in the PDF page from navigating away from the loaded
            // HTML.
            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                return true
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Only a successful return from the filter screen started with END_REPORT_FILTER_REQUEST
        // reloads the report.
        if (requestCode == END_REPORT_FILTER_REQUEST && resultCode == Activity.RESULT_OK) {
            // Missing extras fall back to empty clauses and a null bind array, and a missing
            // rFilter keeps the previous filter.
            val whereQuery = data?.getStringExtra("whereQuery") ?: ""
            val orderBy = data?.getStringExtra("orderBy") ?: ""
            val stringArrayList: ArrayList<String>? = data?.getStringArrayListExtra("bindValue")
            rFilter = (data?.getSerializableExtra("rFilter") as ReportFilterSetting?) ?: rFilter

            showReportData(whereQuery, orderBy, stringArrayList?.toTypedArray())
        }
    }

    /**
     * Runs on an IO thread from showReportData; it only builds the string and touches no views.
     */
    internal fun loadData(whrSql: String, orderBy: String, bindValue: Array<String>?) {
        webDOData = ""
        salesDoList = db.getSalesDOHistory(whrSql, orderBy, bindValue)

        var lastUpdated = ""
        // The loop keeps the finished_at of the last log returned, so the header shows that entry;
        // with no logs it stays empty.
        val syncLogList = db.getSyncLog(10, 21)
        for (log in syncLogList) {
            lastUpdated = log.finished_at
        }

        var amount: Double
        var totalAmount = 0.00

        webDOData = "<!DOCTYPE html><html><head>"
        // Required meta tags
        webDOData += "<meta content=\"text/html; charset=utf-8\" http-equiv=\"content-type\">"
        webDOData += "<style> tr { background-color: white;} th {font-size: 20px; font-family: Arial;}td {font-family: Arial; font-size: 20px;} td.date {text-align: center;} td.customer {text-align: left;} td.amount {text-align: right;} td.footer-amount {text-align: right; font-weight: bold;} h4.header-title {text-align: left;font-family: Arial;} </style>"
        webDOData += "<link rel=\"stylesheet\" type=\"text/css\" href=\"datatable/bootstrap.css\">"
        webDOData += "<link rel=\"stylesheet\" type=\"text/css\" href=\"datatable/dataTables.bootstrap4.min.css\">"
        webDOData += "<script src=\"datatable/jquery-3.5.1.js\"></script>"
        webDOData += "<script src=\"datatable/jquery.dataTables.min.js\"></script>"
        webDOData += "<script src=\"datatable/dataTables.bootstrap4.min.js\"></script>"
        webDOData += "</head>"
        //For Android OS
        webDOData += "<script type=\"text/javascript\">function showAndroidPDF(transNo) { Android.showPDF(transNo); }"
        // DataTables shows 100 rows per page, where -1 in lengthMenu is the "All" choice. On
        // screen it sorts by the Date column and then Trans No., both descending, over the SQL
        // order.
        webDOData += "$(document).ready( function() {$('#report-table').dataTable( {'pageLength': 100, 'lengthMenu': [[10, 25, 50, 100, -1], [10, 25, 50, 100, 'All']], 'order': [[1, 'desc'], [0, 'desc']]  }); })"
        webDOData += "</script>"
        webDOData += "<body style=\"margin:10px;\">"
        webDOData += "<h4 style='font-family: Arial;'> Delivery Order Report </h4>"
        webDOData += "<p style=\"text-align: left; font-family: Arial; \"> Last Updated On : ${htmlText(lastUpdated)} </p>"
        webDOData += "<table id=\"report-table\" class=\"table table-striped table-bordered\" table-layout=fixed border=\"1\" bordercolor=\"#f5f5f5\" cellpadding=\"4\" cellspacing=\"0\" width=\"100%\">"
        webDOData += "<thead><tr height=\"50\">"
        webDOData += "<th style=\"width: 20%;\">Trans No.</th>"
        webDOData += "<th style=\"width: 20%;\">Date</th>"
        webDOData += "<th style=\"width: 40%;\"> Customer </th>"
        webDOData += "<th style=\"width: 20%;\"> Amount </th>"
        webDOData += "</tr></thead>"
        webDOData += "<tbody>"

        for (hist: SalesDoHist in salesDoList) {
            webDOData += "<tr>"
            // The trans number goes into a data attribute and the click handler reads it back, so
            // it reaches showAndroidPDF as an encoded attribute value rather than being spliced
            // into script text.
            webDOData += "<td style=\"text-align: center;\"><a href=\"#\" data-trans=\"${htmlText(hist.trans_no)}\" onclick=\"showAndroidPDF(this.getAttribute('data-trans'))\"><b>${htmlText(hist.trans_no)}</b></a>"
            if (hist.ref1.isNotEmpty()) {
                webDOData += "<br>${htmlText(hist.ref1)}"
            }
            webDOData += "</td>"
            webDOData += "<td class=\"date\">${htmlText(hist.created_at)}</td>"
            webDOData += "<td class=\"customer\">${htmlText(hist.cust_name)} ${htmlText(hist.cust_name2)}<br><b>${htmlText(hist.cust_code)}</b></td>"
            amount = hist.total_amt
            // Example: rows of 12.5 and 7.25 print as 12.50 and 7.25, and the footer shows their
            // running sum as 19.75.
            webDOData += "<td class=\"amount\">${String.format("%.2f", amount)}</td>"

            totalAmount += amount
            webDOData += "</tr>"
        }

        webDOData += "</tbody>"
        // The footer needs four cells to line up with the four header columns; only the last one
        // holds a value.
        webDOData += "<tfoot style=\"text-align: center;\"><tr><td><b>Total</b></td>"
        webDOData += "<td class=\"footer-amount\"> </td>"
        webDOData += "<td class=\"footer-amount\"> </td>"
        webDOData += "<td class=\"footer-amount\">${String.format("%.2f", totalAmount)}</td>"
        webDOData += "</tr></tfoot>"
        webDOData += "</table><br></body></html>"
    }

    /**
     * Every database value goes through this before being put into the page, so characters such as
     * < and & show as text instead of markup.
     */
    private fun htmlText(value: Any?): String {
        return TextUtils.htmlEncode(value.toString())
    }

    /**
     * The dialog cannot be cancelled, so the user waits until the query and page build finish; it
     * is dismissed on the main thread after the page is handed to the WebView.
     */
    private fun showReportData(whrSql: String, orderBy: String, bindValue: Array<String>?) {
        val pDialog = ProgressDialog(this)
        pDialog.setCancelable(false)
        pDialog.setCanceledOnTouchOutside(false)
        pDialog.setMessage("Loading....")
        pDialog.show()
        GlobalScope.launch(Dispatchers.Main) {
            withContext(Dispatchers.IO) {
                loadData(whrSql, orderBy, bindValue)
            }

            // The base URL points at the bundled html assets, so the datatable/ references in the
            // page resolve locally.
            salesDOWebView.loadDataWithBaseURL("file:///android_asset/html/", webDOData, "text/html", "utf-8", null)
            salesDOWebView.loadDataWithBaseURL("file:///android_asset/html/", webDOData, "text/html", "utf-8", null)
            pDialog.dismiss()
        }
    }

    /**
     * Runs the header sync and then the detail sync, one after the other on IO, with the counter
     * in the dialog going from 1/2 to 2/2.
     */
    private fun syncData() {
        var tableCount = 1
        val totalTable = 2
        val pDialog = ProgressDialog(this)
        pDialog.setCancelable(false)
        pDialog.setCanceledOnTouchOutside(false)
        pDialog.setMessage("${getString(R.string.txt_syncing)}...")
        pDialog.show()
        // syncResult collects messages from both API calls, so it is cleared before starting and
        // again when the result dialog closes.
        api.syncResult = ""

        GlobalScope.launch(Dispatchers.Main) {
            pDialog.setMessage("${getString(R.string.txt_syncing_data)}...$tableCount/$totalTable")
            withContext(Dispatchers.IO) {
                api.callAndWaitSalesDoHistAPI()
            }
            tableCount += 1
            pDialog.setMessage("${getString(R.string.txt_syncing_data)}...$tableCount/$totalTable")
            withContext(Dispatchers.IO) {
                api.callAndWaitSalesDoHistDtlAPI()
            }

            pDialog.dismiss()
            // show syncing result dialog
            val builder = AlertDialog.Builder(this@SalesDOActivity)
            builder.setTitle(getString(R.string.txt_sync_complete))
            builder.setMessage(api.syncResult)
                .setCancelable(false)
                .setNegativeButton("Close") { dialog: DialogInterface, _: Int ->
                    dialog.cancel()
                    // reset sync result
                    api.syncResult = ""
                    // Closing reloads company info and user settings; the table in the WebView is
                    // not queried again here.
                    initData()
                }
            val alert = builder.create()
            alert.show()
        }
    }

    /**
     * Picks the PDF source from the company setting: server reports need a connection and open a
     * downloaded file, while local reports go through the hidden WebView.
     */
    private fun showPDFReport(transNo: String) {
        if (compInfo.is_server_report == 1) {
            if (!NetworkManager.isOnline(this)) { // NO
                val builder = AlertDialog.Builder(this)
                builder.setTitle("No internet connection")
                builder.setMessage("Please turn on Wi-Fi or mobile data")
                    .setCancelable(false)
                    .setPositiveButton("Turn on Wi-Fi") { _: DialogInterface?, _: Int ->  // If still offline, open the Wi-Fi settings
                        if (!NetworkManager.isOnline(this@SalesDOActivity)) {
                            this@SalesDOActivity.startActivity(Intent(Settings.ACTION_WIFI_SETTINGS))
                        }
                    }
                val alert = builder.create()
                alert.show()
            } else { //YES
                val pDialog = ProgressDialog(this)
                pDialog.setCancelable(false)
                pDialog.setCanceledOnTouchOutside(false)
                pDialog.setMessage("Loading...")
                pDialog.show()

                GlobalScope.launch(Dispatchers.Main) {
                    withContext(Dispatchers.IO) {
                        // The callback may run off the main thread, so every dialog and toast
                        // change goes through runOnUiThread, and both failure branches also
                        // dismiss the dialog.
                        api.generateServerReport(transNo, db.compID, "acc_delivery_order") { success, error ->
                            if (!success.isNullOrEmpty()) {
                                // A non-empty success value is passed on to the download with a
                                // file named after the trans number; a null file means the
                                // download failed.
                                FileUtils.downloadPdfToCache(this@SalesDOActivity, success, "${transNo}.pdf") { file ->
                                    if (file != null) {
                                        // File downloaded, now open it
                                        FileUtils.openPdf(this@SalesDOActivity, file)
                                        runOnUiThread { pDialog.dismiss() }
                                    } else {
                                        runOnUiThread {
                                            Toast.makeText(this@SalesDOActivity, "Failed to generate PDF", Toast.LENGTH_LONG).show()
                                            pDialog.dismiss()
                                        }
                                    }
                                }
                            } else {
                                runOnUiThread {
                                    Toast.makeText(this@SalesDOActivity, "Failed to generate PDF", Toast.LENGTH_LONG).show()
                                    pDialog.dismiss()
                                }
                            }
                        }
                    }
                }
            }
        } else {
            // isLoading stays true until a print callback in openPDFFile clears it, so repeat taps
            // are dropped while the PDF is generated.
            if (!isLoading) {
                isLoading = true

                GlobalScope.launch(Dispatchers.Main) {
                    // Each job makes a new dialog and stores it in pdfProgress, so the print
                    // callbacks can dismiss it.
                    pdfProgress = ProgressDialog(this@SalesDOActivity)
                    pdfProgress.setCancelable(false)
                    pdfProgress.setCanceledOnTouchOutside(false)
                    pdfProgress.setMessage("Loading....")
                    pdfProgress.show()

                    withContext(Dispatchers.IO) {
                        generatePDFStr(transNo)
                    }

                    // Loading the HTML fires onPageFinished in the hidden view's client, and the
                    // job carries on in openPDFFile.
                    pdfWebView.loadDataWithBaseURL(null, pdfHTMLStr, "text/html", "utf-8", null)
                    pdfWebView.loadDataWithBaseURL(null, pdfHTMLStr, "text/html", "utf-8", null)
                }
            }
        }
    }

    /**
     * Runs on IO and fills both pdfHTMLStr and salesDoSingleList, which the later main-thread
     * steps read.
     */
    internal fun generatePDFStr(transNo: String) {
        pdfHTMLStr = pdfM.generatePDFStrForSalesDO(this, transNo)

        // The company id is formatted into the clause while the trans number is bound through ?,
        // and LIMIT 1 leaves at most one row.
        val whrSql = String.format("WHERE h.company_id = %d AND h.trans_no = ?", db.compID)
        salesDoSingleList = db.getSalesDOHistory(whrSql, "ORDER BY h.trans_no DESC LIMIT 1", arrayOf(transNo))
    }

    /**
     * Called from onPageFinished once the PDF HTML has rendered.
     */
    private fun openPDFFile() {
        isOpenPDF = true
        val path = externalCacheDir!!.absolutePath + "/SalesDoPDF"
        var filename = "Draft.pdf"
        // The last row with a non-empty trans number names the file, with slashes removed so the
        // name stays one path segment. For example, DO/0001 becomes DO0001.pdf; with no such row
        // the name stays Draft.pdf.
        for (hist: SalesDoHist in salesDoSingleList) {
            if (hist.trans_no.isNotEmpty()) {
                filename = hist.trans_no.replace("/", "") + ".pdf"
            }
        }

        val f = File(path)
        // Recreate the output directory
        if (!f.exists()) {
            f.mkdirs()
        } else {
            // An existing folder is deleted with its contents and made again, so only the newest
            // PDF remains in SalesDoPDF.
            f.deleteRecursively()
            f.mkdir()
        }

        // Both callbacks dismiss the progress dialog and clear isLoading and isOpenPDF, which lets
        // the next tap start a new PDF.
        PdfView.createWebPdfJob(this, pdfWebView, f, filename, object : PdfView.Callback {
            override fun success(path: String) {
                pdfProgress.dismiss()
                isLoading = false
                isOpenPDF = false
                PdfView.openPdfFile(this@SalesDOActivity, path)
            }

            override fun failure() {
                pdfProgress.dismiss()
                isLoading = false
                isOpenPDF = false
                Toast.makeText(this@SalesDOActivity, "Failed to generate PDF file", Toast.LENGTH_SHORT).show()
            }
        })
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.report_do_menu, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {

        when (item.itemId) {
            R.id.action_filter -> {
                val intent = Intent(this, ReportFilterActivity::class.java)
                // Sends viewFrom "DO" and the current filter; the chosen filter comes back through
                // onActivityResult.
                intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
                intent.putExtra("viewFrom", "DO")
                intent.putExtra("rFilter", rFilter as Serializable)
                startActivityForResult(intent, END_REPORT_FILTER_REQUEST)
                overridePendingTransition(R.anim.anim_slide_in_left, R.anim.anim_slide_in_right)
            }
            R.id.action_sync_data -> {

                // Offline returns true at once, without the super call that every other path
                // makes.
                if (!NetworkManager.isOnline(this)) { // NO
                    Toast.makeText(this, "No internet connection", Toast.LENGTH_SHORT).show()
                    return true
                } else {
                    val options = arrayOf<CharSequence>("Sync Now", "Reset & Sync", "Cancel")
                    val builder = AlertDialog.Builder(this)
                    builder.setTitle("Sync Your Data")
                    builder.setItems(options) { dialog: DialogInterface, option: Int ->
                        if (options[option] == "Sync Now") {
                            syncData()
                        } else if (options[option] == "Reset & Sync") {
                            val builder2 = AlertDialog.Builder(this)
                            builder2.setTitle("Reset & Sync")
                            // Confirming empties the temp and main header and detail history
                            // tables before a full sync, so the old rows are gone before any new
                            // data arrives.
                            builder2.setMessage("Are you sure you want to proceed?")
                                .setCancelable(false)
                                .setNegativeButton("Cancel") { dialog2: DialogInterface, _: Int -> dialog2.cancel() }
                                .setPositiveButton("Ok") { _: DialogInterface?, _: Int ->
                                    db.deleteDataFromTable("temp_sales_do_history", "")
                                    db.deleteDataFromTable("temp_sales_do_history_dtl", "")

                                    db.deleteDataFromTable("sales_do_history", "")
                                    db.deleteDataFromTable("sales_do_history_dtl", "")
                                    syncData()
                                }
                            val alert2 = builder2.create()
                            alert2.show()
                        } else if (options[option] == "Cancel") {
                            dialog.cancel()
                        }
                    }
                    val alert = builder.create()
                    alert.show()
                }
            }
        }

        // Handled items still fall through to the super call, whose result becomes the return
        // value.
        return super.onOptionsItemSelected(item)
    }

    override fun onBackPressed() {
        super.onBackPressed()
        // finish after super.onBackPressed closes the activity explicitly before the exit
        // animation is set.
        finish()
        overridePendingTransition(R.anim.slide_enter, R.anim.slide_exit)
    }

    override fun onSupportNavigateUp(): Boolean {
        // The toolbar up arrow acts like Back, including the slide animation.
        onBackPressed()
        return true
    }

    // Sales Do Web App Interface
    inner class WebAppInterface(private val mContext: Context) {
        @JavascriptInterface
        fun showToast(toast: String) {
            Toast.makeText(mContext, toast, Toast.LENGTH_SHORT).show()
        }

        @JavascriptInterface
        fun showPDF(transNo: String) {
            // The isLoading check stops repeat taps only on the local path, since the server path
            // never sets it.
            if (!isLoading) { // Prevent double tap
                if (!NetworkManager.isOnline(this@SalesDOActivity)) { // NO
                    // Item images in the PDF need an internet connection
                    if (confMgr.configure.pdfShowItemImg) {
                        val builder = AlertDialog.Builder(this@SalesDOActivity)
                        builder.setTitle("No internet connection")
                        builder.setMessage("Please turn on Wi-Fi or mobile data")
                            .setCancelable(false)
                            .setPositiveButton("Turn on Wi-Fi") { _: DialogInterface?, _: Int ->  // If still offline, open the Wi-Fi settings
                                if (!NetworkManager.isOnline(this@SalesDOActivity)) {
                                    this@SalesDOActivity.startActivity(Intent(Settings.ACTION_WIFI_SETTINGS))
                                }
                            }
                        val alert = builder.create()
                        alert.show()
                        return
                    }
                }
                // Shows the tapped trans number as a toast before the PDF is generated.
                Toast.makeText(mContext, transNo, Toast.LENGTH_SHORT).show()

                showPDFReport(transNo)
            }
        }
    }
}
