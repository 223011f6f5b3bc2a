/*
 * Shows a sales enquiry report. The filter comes from the launching intent or from the filter
 * screen's result, matching sales history rows are read from the local database on an IO thread,
 * and they are rendered as an HTML table that the bundled DataTables scripts page and sort inside
 * a WebView. Tapping a transaction number calls back through a JavaScript bridge. That builds
 * document HTML for the transaction, loads it into an off-screen WebView and, once loading
 * finishes, prints it to a PDF in the external cache and opens it. The isLoading and isOpenPDF
 * flags keep that chain to one export at a time. The options handler also covers a filter screen
 * and a two-step history sync, optionally after clearing the local tables, which ends by rerunning
 * initData.
 */
package com.galletix.thundersales.views.tab.report.salesenquiry

import android.app.AlertDialog
import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.os.Bundle
import android.print.PdfView
import android.text.TextUtils
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.webkit.JavascriptInterface
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.galletix.thundersales.R
import com.galletix.thundersales.database.DatabaseManager
import com.galletix.thundersales.models.ReportFilterSetting
import com.galletix.thundersales.utils.APIManager
import com.galletix.thundersales.utils.NetworkManager
import com.galletix.thundersales.utils.PDFManager
import com.galletix.thundersales.views.tab.END_REPORT_FILTER_REQUEST
import com.galletix.thundersales.views.tab.report.filter.ReportFilterActivity

import java.io.File

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Holds the filter, the last query result and the generated page as fields, so every reload
 * overwrites them rather than adding to them.
 */
class SalesEnquiryReportActivity : AppCompatActivity() {

    /**
     * True from the start of a PDF build until the print job reports success or failure; while
     * set, further transaction taps are ignored.
     */
    private var isLoading = false
    /**
     * Set as printing starts so a repeated onPageFinished for the same document cannot start a
     * second print job; both print callbacks clear it.
     */
    private var isOpenPDF = false

    /**
     * Current filter, shown in the header views and handed back to the filter screen so it opens
     * with the same choices.
     */
    private var rFilter = ReportFilterSetting()
    /**
     * Report page HTML; loadData empties it before rebuilding, so each load starts from nothing.
     */
    private var webSEData = ""
    private var salesEnquiryList = ArrayList<HashMap<String, String>>()
    /**
     * SQL condition taken from the launching intent, and read only when that intent also carries
     * rFilter.
     */
    private var whrQuery = ""

    private lateinit var dbManager: DatabaseManager
    private lateinit var myPref: SharedPreferences
    internal lateinit var apiManager: APIManager
    internal lateinit var pdfM: PDFManager

    private lateinit var filterCustTxtView: TextView
    private lateinit var filterStkTxtView: TextView
    private lateinit var filterDateTxtView: TextView
    private lateinit var filterStkGrpTxtView: TextView
    private lateinit var filterStkCatTxtView: TextView
    private lateinit var filterAgentTxtView: TextView
    private lateinit var salesEnquiryRptWebView: WebView

    private lateinit var pdfProgress: ProgressDialog
    private lateinit var pdfWebView: WebView
    /**
     * Document HTML for the selected transaction, built off the main thread and then loaded into
     * pdfWebView.
     */
    internal var pdfHTMLStr = ""
    /**
     * Transaction being exported; openPDFFile uses it to name the output file.
     */
    private var transNo = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_sales_enquiry_report)
        title = "Sales Enquiry"
        // The order matters: initObject must set dbManager before initData queries it, and
        // initView must bind the text views before initData writes to them.
        initObject()
        initView()
        initData()
    }

    private fun initObject(){
        dbManager = DatabaseManager.getInstance(this)
        apiManager = APIManager(this)
        pdfM = PDFManager.getInstance(this)
        myPref = getSharedPreferences("MyPref", Context.MODE_PRIVATE)
    }

    /**
     * Runs at start and again after a sync. It fills the filter header views from rFilter, then
     * queries. With no extras bindValue stays null; with extras but no rFilter it is an empty list
     * and the condition and order stay empty.
     */
    internal fun initData(){
        val bundle: Bundle? = intent.extras
        var orderBy = ""
        var bindValue: ArrayList<String>? = null

        if(bundle != null){
            bindValue = ArrayList<String>()
            if(intent.hasExtra("rFilter")){ rFilter = bundle.get("rFilter") as ReportFilterSetting
                whrQuery = bundle.getString("whereQuery").toString()
                bindValue = bundle.get("bindValue") as ArrayList<String>
                orderBy = bundle.getString("orderBy").toString()
            }
        }

        // region filter report
        if(rFilter.custFilter.isNotEmpty() && rFilter.custName.isNotEmpty()){
            // With both values set, the view reads e.g. "Main Store (C001)"; with only the code it
            // shows the code alone; otherwise the layout text stays.
            filterCustTxtView.text = "${rFilter.custName} (${rFilter.custFilter})"
        }else if(rFilter.custFilter.isNotEmpty()){
            filterCustTxtView.text = rFilter.custFilter
        }

        if(rFilter.itemFilter.isNotEmpty() && rFilter.itemName.isNotEmpty()){
            filterStkTxtView.text = "${rFilter.itemName} (${rFilter.itemFilter})"
        }else if(rFilter.itemFilter.isNotEmpty()){
            filterStkTxtView.text = rFilter.itemFilter
        }

        // Both ends give "A - B", only a start gives "From A", and only an end gives "Until B".
        if(rFilter.dateFromStr.isNotEmpty() && rFilter.dateToStr.isNotEmpty()){
            filterDateTxtView.text = "${rFilter.dateFromStr} - ${rFilter.dateToStr}"
        }else if(rFilter.dateFromStr.isNotEmpty()){
            filterDateTxtView.text = "From ${rFilter.dateFromStr}"
        }else if(rFilter.dateToStr.isNotEmpty()){
            filterDateTxtView.text = "Until ${rFilter.dateToStr}"
        }

        if(rFilter.groupFilter.isNotEmpty()){
            filterStkGrpTxtView.text = rFilter.groupFilter
        }

        if(rFilter.categoryFilter.isNotEmpty()){
            filterStkCatTxtView.text = rFilter.categoryFilter
        }

        if(rFilter.agentFilter.isNotEmpty()){
            filterAgentTxtView.text = rFilter.agentFilter
        }
        //endregion

        showReportData(whrQuery,orderBy, bindValue?.toTypedArray())
    }

    /**
     * Registered on the report WebView under the name Android; the page script calls showPDF
     * through it when a transaction number is tapped.
     */
    inner class WebAppInterface(private val mContext: Context) {
        @JavascriptInterface
        fun showToast(toast: String) {
            Toast.makeText(mContext, toast, Toast.LENGTH_SHORT).show()
        }

        @JavascriptInterface
        fun showPDF(transNo: String) {
            // Taps arriving while an export is running are dropped; otherwise the tapped number is
            // echoed as a toast before the export starts.
            if(!isLoading){
                Toast.makeText(mContext,transNo,Toast.LENGTH_SHORT).show()
                showPDFReport(transNo)
            }
        }
    }


    /**
     * Binds the header views and the report WebView, then sets up the off-screen pdfWebView whose
     * page-finished callback drives PDF printing.
     */
    private fun initView(){
        filterCustTxtView = findViewById<TextView>(R.id.filterCustTxtView)
        filterStkTxtView = findViewById<TextView>(R.id.filterStkTxtView)
        filterDateTxtView = findViewById<TextView>(R.id.filterDateTxtView)
        filterStkGrpTxtView = findViewById<TextView>(R.id.filterStkGrpTxtView)
        filterStkCatTxtView = findViewById<TextView>(R.id.filterStkCatTxtView)
        filterAgentTxtView = findViewById<TextView>(R.id.filterAgentTxtView)
        salesEnquiryRptWebView = findViewById<WebView>(R.id.salesEnquiryRptWebView)

        // JavaScript must be on for DataTables and the showAndroidPDF link; wide viewport with
        // overview mode fits the wide table to the screen, with pinch zoom but no on-screen zoom
        // buttons.
        salesEnquiryRptWebView.settings.javaScriptEnabled = true
        salesEnquiryRptWebView.settings.builtInZoomControls = true
        salesEnquiryRptWebView.settings.displayZoomControls = false
        salesEnquiryRptWebView.settings.loadWithOverviewMode = true
        salesEnquiryRptWebView.settings.useWideViewPort = true
        salesEnquiryRptWebView.settings.setSupportZoom(true)
        salesEnquiryRptWebView.settings.cacheMode = WebSettings.LOAD_NO_CACHE
        salesEnquiryRptWebView.requestFocus(View.FOCUS_DOWN)
        // The name "Android" must match the object the page script in loadData calls.
        salesEnquiryRptWebView.addJavascriptInterface(WebAppInterface(this), "Android")

        pdfProgress = ProgressDialog(this)
        // Never attached to the layout; it exists only to render document HTML for the print job.
        pdfWebView = WebView(this)

        pdfWebView.settings.javaScriptEnabled = true
        pdfWebView.settings.allowFileAccess = true
        pdfWebView.settings.cacheMode = WebSettings.LOAD_NO_CACHE
        // Returning true from shouldOverrideUrlLoading keeps any navigation inside the document
        // from replacing the loaded page.
        pdfWebView.webViewClient = object : WebViewClient() {
            override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
                super.onPageStarted(view, url, favicon)
            }

            // This is the second half of showPDFReport: loading the document HTML triggers this
            // callback, which hands off to openPDFFile.
            override fun onPageFinished(view: WebView, url: String) {
                super.onPageFinished(view, url)
                // the PDF is printed once the generated HTML has finished loading
                if(!isOpenPDF){
                    openPDFFile()
                }
            }

            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                return true
            }

        }
    }

    /**
     * A null value becomes the text "null" before encoding; special characters become entities,
     * e.g. a<b & 'c' gives a&lt;b &amp; &#39;c&#39;.
     */
    private fun html(value: Any?): String = TextUtils.htmlEncode(value.toString())

    /**
     * Backslashes are escaped first so the backslashes added by later replacements are not doubled
     * again; line and paragraph separators are escaped because they end a string literal in older
     * JavaScript engines.
     */
    private fun jsEscape(value: String): String = value
        .replace("\\", "\\\\")
        .replace("'", "\\'")
        .replace("\"", "\\\"")
        .replace("\n", "\\n")
        .replace("\r", "\\r")
        .replace("\u2028", "\\u2028")
        .replace("\u2029", "\\u2029")

    /**
     * Called on the IO dispatcher from showReportData; it fills salesEnquiryList and webSEData,
     * which the main thread reads once withContext returns.
     */
    internal fun loadData(whrSql: String, orderBy: String, bindValue: Array<String>?){
        var lastSync = ""
        webSEData = ""
        salesEnquiryList = dbManager.getSalesInvHistoryForSalesEnquiry(whrSql,orderBy,bindValue)
        // The loop leaves lastSync as finished_at of the last row returned, or empty when there is
        // none.
        var syncLogList = dbManager.getSyncLog(10,9)
        for(sync in syncLogList){
            lastSync = sync.finished_at
        }
        webSEData += "<!DOCTYPE html><html><head>"
        webSEData += "<meta content=\"text/html; charset=utf-8\" http-equiv=\"content-type\">"
        webSEData += "<style> tr { background-color: white;} " +
                "th { font-size: 20px; font-family: Arial;}" +
                "td {font-family: Arial; font-size: 20px;} " +
                "td.customer {text-align: left;} " +
                "td.item {text-align: left;} " +
                "td.quantity {text-align: center;} " +
                "td.uom {text-align: center;}" +
                "td.price {text-align: right;} " +
                "td.discount {text-align: center;} " +
                "td.docnumber {text-align: center;} " +
                "td.date {text-align: center;}" +
                " </style>"
        // These relative paths resolve against the base URL given in showReportData, so the files
        // come from the assets html/datatable folder.
        webSEData += "<link rel=\"stylesheet\" type=\"text/css\" href=\"datatable/bootstrap.css\">"
        webSEData += "<link rel=\"stylesheet\" type=\"text/css\" href=\"datatable/dataTables.bootstrap4.min.css\">"
        webSEData += "<script src=\"datatable/jquery-3.5.1.js\"></script>"
        webSEData += "<script src=\"datatable/jquery.dataTables.min.js\"></script>"
        webSEData += "<script src=\"datatable/dataTables.bootstrap4.min.js\"></script>"
        webSEData += "</head>"
        // showAndroidPDF forwards a tapped transaction number to WebAppInterface.showPDF.
        webSEData += "<script type=\"text/javascript\">function showAndroidPDF(transNo) { Android.showPDF(transNo); }"
        // 100 rows per page, with -1 in the length menu meaning All; the initial sort is column 1
        // (Date) descending, then column 0 (Trans No.) descending.
        webSEData += "$(document).ready( function() {" +
                "$('#report-table').dataTable( {" +
                "'pageLength': 100," +
                " 'lengthMenu': [[10, 25, 50, 100, -1], [10, 25, 50, 100, 'All']]," +
                " 'order': [[1, 'desc'], [0, 'desc']] " +
                " }); })"
        webSEData += "</script>"
        webSEData += "<body style=\"margin:10px;\">"
        webSEData += "<p style=\"text-align: left; font-family: Arial; \"> Last Updated On : ${html(lastSync)} </p>"
        webSEData += "<table id=\"report-table\" class=\"table table-striped table-bordered\" table-layout=fixed border=\"1\" bordercolor=\"#f5f5f5\" cellpadding=\"4\" cellspacing=\"0\" width=\"100%\">"
        webSEData += "<thead><tr height=\"50\">"
        // Eight columns whose widths add up to 95%; body and footer rows must also have eight
        // cells for DataTables to lay them out.
        webSEData += "<th style=\"width: 12%;\"> Trans No. </th>"
        webSEData += "<th style=\"width: 12%;\"> Date </th>"
        webSEData += "<th style=\"width: 12%;\"> Customer </th>"
        webSEData += "<th style=\"width: 25%;\"> Item </th>"
        webSEData += "<th style=\"width: 8%;\"> Quantity </th>"
        webSEData += "<th style=\"width: 8%;\"> UOM </th>"
        webSEData += "<th style=\"width: 10%;\"> Price </th>"
        webSEData += "<th style=\"width: 8%;\"> Discount </th>"
        webSEData += "</tr></thead>"
        webSEData += "<tbody>"
        // One table row per returned map; the keys read below must match those returned by
        // getSalesInvHistoryForSalesEnquiry.
        for(salesEnquiry in salesEnquiryList) {
            webSEData += "<tr>"
            // The transaction number sits inside a JavaScript string that sits inside an HTML
            // attribute. The browser decodes entities from the attribute before the script runs,
            // so the value is JS-escaped first and HTML-encoded second. For example, O'Neil
            // becomes O\'Neil and then O\&#39;Neil, and the script finally sees 'O\'Neil'.
            webSEData += "<td style=\"text-align: center;\"><a href=\"#\" onclick=\"showAndroidPDF('${html(jsEscape(salesEnquiry["trans_no"].toString()))}')\"><b>${html(salesEnquiry["trans_no"])}</b></a></td>"
            webSEData += "<td class=\"date\">${html(salesEnquiry["created_at"])}</td>"
            // Both name fields share one line, with the customer code in bold beneath them.
            webSEData += "<td class=\"customer\"> ${html(salesEnquiry["cust_name"])} ${html(salesEnquiry["cust_name2"])}<br><b>${html(salesEnquiry["cust_code"])}</b></td>"
            webSEData += "<td class=\"item\"> ${html(salesEnquiry["description"])} <br><b>${html(salesEnquiry["stock_code"])}</b> </td>"
            webSEData += "<td class=\"quantity\">${html(salesEnquiry["quantity"])}</td>"
            webSEData += "<td class=\"uom\">${html(salesEnquiry["uom"])}</td>"
            webSEData += "<td class=\"price\" style=\"color: #FFA500;\"><b>${html(salesEnquiry["unit_price"])}</b></td>"
            // Only a disc_pattern other than "0" is printed; a "0" leaves the discount cell blank.
            webSEData += "<td class=\"discount\" style=\"color: #FF0000;\">" + (if(salesEnquiry["disc_pattern"] != "0") html(salesEnquiry["disc_pattern"]) else "</td>")
            webSEData += "</tr>"
        }
        webSEData += "</tbody>"
        // The footer carries only the label; the other seven cells are empty.
        webSEData += "<tfoot style='text-align: center;'><tr>"
        webSEData += "<td><b> Total </b></td>"
        webSEData += "<td></td>"
        webSEData += "<td></td>"
        webSEData += "<td></td>"
        webSEData += "<td></td>"
        webSEData += "<td></td>"
        webSEData += "<td></td>"
        webSEData += "<td></td>"
        webSEData += "</tr></tfoot>"
        webSEData += "</table><br></body></html>"
    }

    private fun showReportData(whrSql: String, orderBy: String, bindValue: Array<String>?){
        val myProgress = ProgressDialog(this)
        myProgress.setCancelable(false)
        myProgress.setCanceledOnTouchOutside(false)
        myProgress.setMessage("Loading....")
        myProgress.show()
        GlobalScope.launch(Dispatchers.Main) {
            withContext(Dispatchers.IO) {
                loadData(whrSql,orderBy,bindValue)
            }
            salesEnquiryRptWebView.loadDataWithBaseURL("file:///android_asset/html/", webSEData, "text/html", "utf-8", null)
            salesEnquiryRptWebView.loadDataWithBaseURL("file:///android_asset/html/", webSEData, "text/html", "utf-8", null)
            // Dismissed once the load is queued, not when the page finishes rendering.
            myProgress.dismiss()
        }
    }

    /**
     * transNo is stored before the guard, so the file name follows the last tap. The document HTML
     * is built by PDFManager on the IO dispatcher and loaded into pdfWebView, and its
     * page-finished callback then calls openPDFFile.
     */
    private fun showPDFReport(transNo: String){
        this.transNo = transNo
        if(!isLoading){
            isLoading = true
            GlobalScope.launch(Dispatchers.Main) {
                // A new dialog is assigned to the field each time, so the print callbacks dismiss
                // the one shown for this export.
                pdfProgress = ProgressDialog(this@SalesEnquiryReportActivity)
                pdfProgress.setCancelable(false)
                pdfProgress.setCanceledOnTouchOutside(false)
                pdfProgress.setMessage("Loading....")
                pdfProgress.show()
                withContext(Dispatchers.IO) {
                    pdfHTMLStr = pdfM.generatePDFStrForSalesSIV(this@SalesEnquiryReportActivity, transNo)
                }
                pdfWebView.loadDataWithBaseURL(null, pdfHTMLStr, "text/html", "utf-8", null)
                pdfWebView.loadDataWithBaseURL(null, pdfHTMLStr, "text/html", "utf-8", null)
            }
        }
    }

    /**
     * Sets isOpenPDF at once and prints pdfWebView into a fresh SalesInvPDF folder under the
     * external cache directory.
     */
    private fun openPDFFile() {
        isOpenPDF = true
        var outputFilePath = getExternalCacheDir()!!.absolutePath + "/SalesInvPDF"
        var pdfFileName = "Draft.pdf"
        if(transNo.isNotEmpty()){
            // Slashes are stripped because they would act as path separators, e.g. SI/001 becomes
            // SI001.pdf; an empty transNo gives Draft.pdf.
            pdfFileName = transNo.replace("/","") + ".pdf"
        }
        // An existing folder is deleted with its contents and recreated, so only the newest PDF
        // remains; a missing one is created with any missing parents.
        val folder = File(outputFilePath)
        if (!folder.exists()) {
            var wallpaperDirectory: File? = File(outputFilePath)
            wallpaperDirectory?.mkdirs()
        } else {
            folder.deleteRecursively()
            folder.mkdir()
        }
        // Both callbacks dismiss the progress dialog and clear both flags so the next tap can
        // start an export; success opens the file at the returned path.
        PdfView.createWebPdfJob(this, pdfWebView, folder, pdfFileName, object : PdfView.Callback {
            override fun success(path: String) {
                pdfProgress.dismiss()
                isLoading = false
                isOpenPDF = false
                PdfView.openPdfFile(this@SalesEnquiryReportActivity, path)
            }

            override fun failure() {
                pdfProgress.dismiss()
                isLoading = false
                isOpenPDF = false
                Toast.makeText(this@SalesEnquiryReportActivity, "Failed to generate PDF file", Toast.LENGTH_SHORT).show()
            }
        })
    }

    /**
     * Calls the history API and then the detail API, each on the IO dispatcher, showing 1/2 and
     * then 2/2 in the dialog. syncResult is emptied first so the final dialog shows only this
     * run's messages.
     */
    private fun syncData(){
        val myProgress = ProgressDialog(this)
        myProgress.setCancelable(false)
        myProgress.setCanceledOnTouchOutside(false)
        myProgress.setMessage(getString(R.string.txt_syncing) + "...")
        myProgress.show()
        apiManager.syncResult = ""
        var startCount = 1
        GlobalScope.launch(Dispatchers.Main) {
            myProgress.setMessage(getString(R.string.txt_syncing_data) + "..." + startCount.toString() + "/" + 2.toString())
            withContext(Dispatchers.IO) { apiManager.callAndWaitSalesHistAPI() }
            startCount += 1
            myProgress.setMessage(getString(R.string.txt_syncing_data) + "..." + startCount.toString() + "/" + 2.toString())
            withContext(Dispatchers.IO) { apiManager.callAndWaitSalesHistDtlAPI() }
            myProgress.dismiss()
            val builder: AlertDialog.Builder = AlertDialog.Builder(this@SalesEnquiryReportActivity)
            builder.setTitle(getString(R.string.txt_sync_complete))

            // Closing clears the result and calls initData, which reruns the query with the filter
            // from the launching intent.
            builder.setMessage(apiManager.syncResult)
                .setCancelable(false)
                .setNegativeButton("Close") { dialog, i ->
                    dialog.cancel()
                    apiManager.syncResult = ""
                    initData()
                }
            builder.create().show()
        }
    }

    /**
     * Hides both the sync and the filter items of the shared report menu.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.report_do_menu, menu)
        val syncMenu = menu.findItem(R.id.action_sync_data)
        val filterMenu = menu.findItem(R.id.action_filter)
        syncMenu.isVisible = false
        filterMenu.isVisible = false
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.action_filter -> {
                // SINGLE_TOP with the current rFilter opens the filter screen on the present
                // choices; its answer comes back in onActivityResult under
                // END_REPORT_FILTER_REQUEST.
                val intent = Intent(this, ReportFilterActivity::class.java)
                intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
                intent.putExtra("viewFrom", "Sales Enquiry")
                intent.putExtra("rFilter", rFilter)
                startActivityForResult(intent, END_REPORT_FILTER_REQUEST)
                overridePendingTransition(R.anim.anim_slide_in_left, R.anim.anim_slide_in_right)
            }
            R.id.action_sync_data -> {
                if (NetworkManager.isOnline(this)) {
                    // Item positions map to the cases below: 0 syncs, 1 asks to confirm a reset, 2
                    // cancels.
                    val items = arrayListOf<String>()
                    items.add("Sync Now")
                    items.add("Reset & Sync")
                    items.add("Cancel")
                    val itemsArray = items.toTypedArray<CharSequence>()
                    val builder = AlertDialog.Builder(this)
                    builder.setTitle("Sync Your Data")
                    builder.setItems(itemsArray) { dialog, which ->
                        when (which) {
                            0 -> syncData()
                            // After confirmation, the temp and main sales history tables, headers
                            // and details, are each cleared with an empty condition before syncing
                            // from scratch.
                            1 -> {
                                val builderReset: AlertDialog.Builder = AlertDialog.Builder(this)
                                builderReset.setTitle("Reset & Sync")
                                builderReset.setMessage("Are you sure you want to proceed?")
                                    .setCancelable(false)
                                    .setNegativeButton("Cancel") { dialog, i ->
                                        dialog.cancel()
                                    }
                                    .setPositiveButton("Ok") { dialog, i ->
                                        dbManager.deleteDataFromTable("temp_sales_inv_history", "")
                                        dbManager.deleteDataFromTable("temp_sales_inv_history_dtl", "")
                                        dbManager.deleteDataFromTable("sales_inv_history", "")
                                        dbManager.deleteDataFromTable("sales_inv_history_dtl", "")
                                        syncData()
                                    }
                                builderReset.create().show()
                            }
                            2 -> dialog.cancel()
                        }
                    }
                    builder.create().show()
                } else {
                    Toast.makeText(this, "No internet connection", Toast.LENGTH_SHORT).show()
                    // Offline, it returns true at once, so the superclass never handles the item.
                    return true
                }
            }
        }
        // The filter and online sync branches fall through to the superclass result.
        return super.onOptionsItemSelected(item)
    }

    /**
     * A missing query or order defaults to empty, and a null bindValue gives no bind arguments.
     * rFilter is replaced only when one is returned, so a later open of the filter screen starts
     * from it.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if(requestCode == END_REPORT_FILTER_REQUEST ){
            if(resultCode == RESULT_OK){
                val whereQuery = data?.getStringExtra("whereQuery")?: ""
                val orderBy = data?.getStringExtra("orderBy")?: ""
                val bindValue = data?.getStringArrayListExtra("bindValue")
                if(data?.getSerializableExtra("rFilter") != null){
                    rFilter = data?.getSerializableExtra("rFilter") as ReportFilterSetting
                }
                showReportData(whereQuery, orderBy, bindValue?.toTypedArray())
            }
        }
    }

    override fun onBackPressed() {
        super.onBackPressed()
        finish()
        // Plays the slide exit animation as the screen closes.
        overridePendingTransition(R.anim.slide_enter,R.anim.slide_exit)
    }

    /**
     * The toolbar up arrow takes the same path as the back key.
     */
    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }
}
