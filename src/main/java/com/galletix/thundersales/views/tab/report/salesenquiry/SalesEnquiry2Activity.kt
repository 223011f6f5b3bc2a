/*
 * Shows the sales-invoice history of one stock item, passed in through the intent, as an HTML
 * table in a WebView, and lets the user open any listed invoice as a PDF. onCreate sets up the
 * managers, reads the item and company info from the extras and fills the header views. getData
 * then passes a WHERE clause to showReportData, which runs loadData on the IO dispatcher to build
 * webSEData and loads the result on the main thread. Tapping an invoice number calls the
 * JavaScript bridge, which renders invoice HTML into the offscreen pdfWebView; its onPageFinished
 * starts openPDFFile, which writes the PDF and opens it. The filter screen and the sync menu both
 * rerun the same query path, with new clauses or with freshly synced data.
 */
package com.galletix.thundersales.views.tab.report.salesenquiry

import android.app.Activity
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
import android.webkit.JavascriptInterface
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.galletix.thundersales.R
import com.galletix.thundersales.database.DatabaseManager
import com.galletix.thundersales.models.CompanyInfo
import com.galletix.thundersales.models.ReportFilterSetting
import com.galletix.thundersales.models.Stock
import com.galletix.thundersales.utils.APIManager
import com.galletix.thundersales.utils.NetworkManager
import com.galletix.thundersales.utils.PDFManager
import com.galletix.thundersales.utils.SettingManager
import com.galletix.thundersales.utils.TransManager
import com.galletix.thundersales.utils.extension.currency
import com.galletix.thundersales.utils.extension.priceEncrypt
import com.galletix.thundersales.utils.extension.toStringAsFixed
import com.galletix.thundersales.views.tab.END_REPORT_FILTER_REQUEST
import com.galletix.thundersales.views.tab.report.filter.ReportFilterActivity
import com.squareup.picasso.Picasso

import java.io.File

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class SalesEnquiry2Activity : AppCompatActivity() {
    private lateinit var dbManager: DatabaseManager
    lateinit var apiManager: APIManager
    private lateinit var myPref: SharedPreferences
    lateinit var pdfM: PDFManager
    private lateinit var transManager: TransManager
    private lateinit var setM: SettingManager

    /**
     * Filter settings exchanged with ReportFilterActivity: sent on each open and replaced by the
     * one it returns. Only its date strings are read here, to print the filter-date line.
     */
    private var rFilter = ReportFilterSetting()
    private var compInfo = CompanyInfo()
    private lateinit var stk: Stock

    /**
     * Default clause built by getData. The company id is interpolated into the text, while the
     * stock code is bound through the ? placeholder.
     */
    private var whrSql: String = ""
    /**
     * Set by showPDFReport and read by openPDFFile to name the file, because the page-finished
     * callback that starts openPDFFile receives no invoice number.
     */
    private var transNo: String = ""

    private lateinit var stkCodeTxtView: TextView
    private lateinit var stkDescTxtView: TextView
    private lateinit var stkRefPriceTxtView: TextView
    private lateinit var stockImgView: ImageView

    private var stkImg = ""
    private var imgPath = ""

    private lateinit var salesEnquiryWebView: WebView
    /**
     * True from the start of showPDFReport until a PDF job callback runs. While it is set, both
     * WebAppInterface.showPDF and showPDFReport ignore new taps.
     */
    private var isLoading = false
    /**
     * Set as soon as openPDFFile starts, so another onPageFinished on pdfWebView cannot start a
     * second PDF job before the first one's callback clears it.
     */
    private var isOpenPDF = false

    /**
     * Page HTML written by loadData on the IO thread and read on the main thread only after
     * withContext has returned.
     */
    private var webSEData = ""
    var pdfHTMLStr = ""
    private lateinit var pdfProgress: ProgressDialog
    private lateinit var pdfWebView: WebView

    /**
     * One map per invoice line, keyed by column name such as trans_no, cust_code or unit_price.
     */
    private var salesEnquiryList: ArrayList<HashMap<String, String>> = ArrayList()

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only an OK result from the filter screen is handled. Missing extras fall back to empty
        // clauses and a null bind array, and rFilter is kept when none is returned.
        if (requestCode == END_REPORT_FILTER_REQUEST && resultCode == Activity.RESULT_OK) {
            val whereQuery = data?.getStringExtra("whereQuery") ?: ""
            val orderBy = data?.getStringExtra("orderBy") ?: ""
            val bindArr = data?.getStringArrayListExtra("bindValue")
            if (data?.getSerializableExtra("rFilter") != null) {
                rFilter = data.getSerializableExtra("rFilter") as ReportFilterSetting
            }
            // The returned clause replaces whrSql entirely, but loadData still drops any row whose
            // stock_code differs from stk.
            showReportData(whereQuery, orderBy, bindArr?.toTypedArray())
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_sales_enquiry2)
        // The order matters: getData and setupView read stk, which initData assigns only when the
        // intent has extras, and setupView writes to views that initView looks up.
        initObject()
        initData()
        initView()
        getData()
        setupView()
    }

    private fun initObject() {
        dbManager = DatabaseManager.getInstance(this)
        apiManager = APIManager(this)
        myPref = getSharedPreferences("MyPref", Context.MODE_PRIVATE)
        pdfM = PDFManager.getInstance(this)
        transManager = TransManager.getInstance(this)
        setM = SettingManager.getInstance(this)
    }

    internal fun initData() {
        val extras = intent.extras
        if (extras != null) {
            // The casts require the caller to put a Stock under "stk" and a CompanyInfo under
            // "compInfo"; the two image keys default to an empty string.
            stk = extras.get("stk") as Stock
            compInfo = extras.get("compInfo") as CompanyInfo
            stkImg = extras.getString("ImagePath", "")
            imgPath = extras.getString("ImageUrl", "")
        }
    }

    private fun initView() {
        pdfProgress = ProgressDialog(this)
        stockImgView = findViewById<ImageView>(R.id.stockImgView)
        stkCodeTxtView = findViewById<TextView>(R.id.stkCodeTxtView)
        stkDescTxtView = findViewById<TextView>(R.id.stkDescTxtView)
        stkRefPriceTxtView = findViewById<TextView>(R.id.stkRefPriceTxtView)
        salesEnquiryWebView = findViewById<WebView>(R.id.salesEnquiryWebView)
        salesEnquiryWebView.settings.javaScriptEnabled = true
        salesEnquiryWebView.settings.builtInZoomControls = true
        salesEnquiryWebView.settings.displayZoomControls = false
        salesEnquiryWebView.settings.loadWithOverviewMode = true
        salesEnquiryWebView.settings.useWideViewPort = true
        salesEnquiryWebView.settings.setSupportZoom(true)
        salesEnquiryWebView.settings.cacheMode = WebSettings.LOAD_NO_CACHE
        salesEnquiryWebView.requestFocus(130)
        // Exposed to page script as "Android"; the showAndroidPDF function in the generated page
        // calls Android.showPDF.
        salesEnquiryWebView.addJavascriptInterface(WebAppInterface(this), "Android")

        // Never attached to the layout; it only renders invoice HTML so that PdfView can print it
        // to a file.
        pdfWebView = WebView(this)
        pdfWebView.settings.javaScriptEnabled = true
        pdfWebView.settings.allowFileAccess = true
        pdfWebView.settings.cacheMode = WebSettings.LOAD_NO_CACHE
        pdfWebView.webViewClient = object : WebViewClient() {
            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                super.onPageStarted(view, url, favicon)
            }

            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                // Every page load of pdfWebView ends here; the isOpenPDF guard keeps a PDF job
                // already in progress from being started twice.
                if (!isOpenPDF) {
                    openPDFFile()
                }
            }

            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                // Returning true stops pdfWebView from navigating to any link inside the invoice
                // HTML.
                return true
            }
        }
    }

    private fun setupView() {
        stkCodeTxtView.text = stk.stock_code
        stkDescTxtView.text = stk.description

        // The reference price is formatted to the company's price_decimal places before the
        // currency suffix and unit of measure are added.
        val refPriceStr = stk.ref_price.toStringAsFixed(compInfo.price_decimal)
        stkRefPriceTxtView.text = "${refPriceStr.currency()} / ${stk.uom}"

        // The encoded text replaces the plain price only when both the user's encode flag and
        // isEncodeRefPrice hold; it encodes the already formatted string.
        if (setM.userSetting.isEncodePrice) {
            // encode reference price
            if (setM.isEncodeRefPrice()) {
                val refEncodePrice = refPriceStr.priceEncrypt(setM.userSetting.priceEncoding.price_enc_list)
                stkRefPriceTxtView.text = "${refEncodePrice.currency()} / ${stk.uom}"
            }
        }

        // An empty image name shows the bundled placeholder. Otherwise the URL is a plain
        // concatenation, so imgPath must already end with its separator.
        if (stkImg.isEmpty()) {
            Picasso.get().load(R.drawable.stock_dummy).into(stockImgView)
        } else {
            Picasso.get().load("${imgPath}${stkImg}").into(stockImgView)
        }
    }

    internal fun getData() {
        // The quantity > 0 condition leaves out zero and negative lines. Rows come newest first by
        // created_at, with trans_no breaking ties.
        whrSql = "WHERE d.quantity > 0 AND h.company_id = ${dbManager.compID} AND d.stock_code = ?"
        showReportData(whrSql, "ORDER BY h.created_at DESC, h.trans_no DESC", arrayOf(stk.stock_code))
    }

    internal fun loadData(whereQuery: String, orderBy: String, bindValue: Array<String>?) {
        webSEData = ""
        // Runs on the IO dispatcher when called from showReportData; the database query and the
        // whole page build happen off the main thread.
        salesEnquiryList = dbManager.getSalesInvHistoryForSalesEnquiry(whereQuery, orderBy, bindValue)

        var lastSyncDate = ""
        val syncLogList = dbManager.getSyncLog(10, 9)
        // Keeps finished_at from the last entry returned; an empty log leaves the Last Updated
        // line blank.
        for (data in syncLogList) {
            lastSyncDate = data.finished_at
        }

        webSEData = "<!DOCTYPE html><html><head>"
        webSEData += "<meta content=\"text/html; charset=utf-8\" http-equiv=\"content-type\">"
        webSEData += "<style> tr { background-color: white;} th {font-size: 20px; font-family: Arial;}" +
                "td {font-family: Arial; font-size: 20px;} td.customer {text-align: left;} td.item {text-align: center;} " +
                "td.quantity {text-align: center;} td.uom {text-align: center;}" +
                "td.price {text-align: right;value=0.00;} td.discount {text-align: center;} td.docnumber {text-align: center;} td.date {text-align: center;} </style>"
        webSEData += "<link rel=\"stylesheet\" type=\"text/css\" href=\"datatable/bootstrap.css\">"
        webSEData += "<link rel=\"stylesheet\" type=\"text/css\" href=\"datatable/dataTables.bootstrap4.min.css\">"
        webSEData += "<script src=\"datatable/jquery-3.5.1.js\"></script>"
        webSEData += "<script src=\"datatable/jquery.dataTables.min.js\"></script>"
        webSEData += "<script src=\"datatable/dataTables.bootstrap4.min.js\"></script>"
        webSEData += "</head>"
        // A small wrapper so that each row's onclick reaches WebAppInterface.showPDF through the
        // bridge.
        webSEData += "<script type=\"text/javascript\">function showAndroidPDF(transNo) { Android.showPDF(transNo); }"
        // DataTables shows 100 rows per page by default (-1 in lengthMenu means All). It first
        // sorts by column 1 (Date) descending, then by column 0 (No.) descending, matching the SQL
        // order.
        webSEData += "$(document).ready( function() {" +
                "$('#report-table').dataTable( {'pageLength': 100, " +
                "'lengthMenu': [[10, 25, 50, 100, -1], [10, 25, 50, 100, 'All']], " +
                "'order': [[1, 'desc'], [0, 'desc']]  }); })"
        webSEData += "</script>"
        webSEData += "<body style=\"margin:10px;\">"

        // The line appears only when a date is set. A from-date A with a to-date B prints "Filter
        // Date : A to B"; with only A it prints "Filter Date : A".
        if (rFilter.dateFromStr.isNotEmpty() || rFilter.dateToStr.isNotEmpty()) {
            val dateToStr = if (rFilter.dateToStr.isNotEmpty()) {
                "to ${rFilter.dateToStr}"
            } else {
                ""
            }
            webSEData += "<p style=\"text-align: left; font-family: Arial; \"><b> Filter Date : ${rFilter.dateFromStr} ${dateToStr} </b></p>"
        }

        webSEData += "<p style=\"text-align: left; font-family: Arial; \"> Last Updated On  : ${html(lastSyncDate)} </p>"
        webSEData += "<table id=\"report-table\" class=\"table table-striped table-bordered\" table-layout=fixed border=\"1\" bordercolor=\"#f5f5f5\" cellpadding=\"4\" cellspacing=\"0\" width=\"100%\">"
        webSEData += "<thead> <tr height=\"50\">"
        // The header order must match the cell order of each row below and the column indices used
        // in the DataTables order setting.
        webSEData += "<th style=\"width: 20%;\"> No. </th>"
        webSEData += "<th style=\"width: 20%;\"> Date </th>"
        webSEData += "<th style=\"width: 30%;\"> Customer </th>"
        webSEData += "<th style=\"width: 15%;\"> Qty </th>"
        webSEData += "<th style=\"width: 15%;\"> UOM </th>"
        webSEData += "<th style=\"width: 20%;\"> Price </th>"
        webSEData += "<th style=\"width: 10%;\"> Discount </th>"
        webSEData += "</tr></thead>"
        webSEData += "<tbody>"

        for (data in salesEnquiryList) {
            // Rows for other stock codes are skipped even if the query returned them.
            if (data["stock_code"] == stk.stock_code) {
                webSEData += "<tr>"
                // trans_no is escaped twice over: with jsAttr for the onclick string and with html
                // for the visible link text.
                webSEData += "<td style=\"text-align: center;\"><a href=\"#\" onclick=\"showAndroidPDF('${jsAttr(data["trans_no"])}')\"><b>${html(data["trans_no"])}</b></a></td>"
                webSEData += "<td class=\"date\">${html(data["created_at"])}</td>"
                webSEData += "<td class=\"customer\"> ${html(data["cust_name"])} ${html(data["cust_name2"])}<br><b>${html(data["cust_code"])}</b></td>"
                webSEData += "<td class=\"quantity\">${html(data["quantity"])}</td>"
                webSEData += "<td class=\"uom\">${html(data["uom"])}</td>"
                // A missing or non-numeric unit_price shows as 0.00. Prices here always use two
                // decimals, not compInfo.price_decimal.
                val price = (data["unit_price"] ?: "").toDoubleOrNull() ?: 0.0
                webSEData += "<td class=\"price\"; style=\"color: #FFA500;\"><b> ${price.toStringAsFixed(2)}</b></td>"
                webSEData += "<td class=\"discount\" style=\"color: #FF0000;\">${html(data["disc_pattern"])}</td>"
                webSEData += "</tr>"
            }
        }

        webSEData += "</tbody>"
        webSEData += "</table><br></body></html>"
    }

    /**
     * Kotlin's toString on a null value yields the text "null", so an absent column shows as that
     * word.
     */
    private fun html(value: Any?): String = TextUtils.htmlEncode(value.toString())

    /**
     * Escapes for a single-quoted JS string first, then HTML-encodes, because the value sits
     * inside an onclick attribute. The browser decodes entities before JS parses the string.
     * Backslashes must be doubled before quotes are escaped, or the added backslashes would be
     * doubled again. Example: O'Neil becomes O\'Neil, then O\&#39;Neil.
     */
    private fun jsAttr(value: Any?): String {
        val js = value.toString()
                .replace("\\", "\\\\")
                .replace("'", "\\'")
                .replace("\n", "\\n")
                .replace("\r", "\\r")
        return TextUtils.htmlEncode(js)
    }

    /**
     * The dialog cannot be cancelled, so the table cannot be touched until the query has run on
     * the IO dispatcher and the page has been handed to the WebView.
     */
    private fun showReportData(whereQuery: String, orderBy: String, bindValue: Array<String>?) {
        val loading = ProgressDialog(this)
        loading.setCancelable(false)
        loading.setCanceledOnTouchOutside(false)
        loading.setMessage("Loading....")
        loading.show()
        GlobalScope.launch(Dispatchers.Main) {
            withContext(Dispatchers.IO) {
                loadData(whereQuery, orderBy, bindValue)
            }
            // The asset base URL lets the datatable/ stylesheet and script paths in webSEData
            // resolve.
            salesEnquiryWebView.loadDataWithBaseURL("file:///android_asset/html/", webSEData, "text/html", "utf-8", null)
            salesEnquiryWebView.loadDataWithBaseURL("file:///android_asset/html/", webSEData, "text/html", "utf-8", null)
            loading.dismiss()
        }
    }


    /**
     * The progress dialog is created inside the coroutine and kept in pdfProgress so that either
     * callback in openPDFFile can dismiss it later.
     */
    private fun showPDFReport(transNo: String) {
        this.transNo = transNo
        if (!isLoading) {
            isLoading = true
            GlobalScope.launch(Dispatchers.Main) {
                pdfProgress = ProgressDialog(this@SalesEnquiry2Activity)
                pdfProgress.setCancelable(false)
                pdfProgress.setCanceledOnTouchOutside(false)
                pdfProgress.setMessage("Loading....")
                pdfProgress.show()

                withContext(Dispatchers.IO) {
                    // generatePDFStrForSalesSIV builds the invoice HTML from transNo on the IO
                    // dispatcher.
                    pdfHTMLStr = pdfM.generatePDFStrForSalesSIV(this@SalesEnquiry2Activity, transNo)
                }
                // The null base URL means the invoice HTML cannot resolve relative asset paths;
                // once loading ends, onPageFinished calls openPDFFile.
                pdfWebView.loadDataWithBaseURL(null, pdfHTMLStr, "text/html", "utf-8", null)
                pdfWebView.loadDataWithBaseURL(null, pdfHTMLStr, "text/html", "utf-8", null)
            }
        }
    }

    private fun openPDFFile() {
        isOpenPDF = true
        var pdfPath = "${externalCacheDir!!.absolutePath}/SalesInvPDF"
        // Slashes are removed so the name cannot create subfolders: "A/1" becomes "A1.pdf". An
        // empty transNo gives Draft.pdf.
        val fileName = if (transNo.length > 0) { "${transNo.replace("/", "")}.pdf" } else { "Draft.pdf" }

        // The folder is emptied or created before each job, so only the newest PDF is kept in the
        // cache.
        val file = File(pdfPath)
        if (!file.exists()) {
            file.mkdirs()
        } else {
            file.deleteRecursively()
            file.mkdir()
        }

        // Prints pdfWebView into the folder. Both callbacks dismiss the progress dialog and clear
        // isLoading and isOpenPDF, so the next tap can start a new job.
        PdfView.createWebPdfJob(this, pdfWebView, file, fileName, object : PdfView.Callback {
            override fun success(path: String) {
                pdfProgress.dismiss()
                isLoading = false
                isOpenPDF = false
                PdfView.openPdfFile(this@SalesEnquiry2Activity, path)
            }

            override fun failure() {
                pdfProgress.dismiss()
                isLoading = false
                isOpenPDF = false
                Toast.makeText(this@SalesEnquiry2Activity, "Failed to generate PDF file", Toast.LENGTH_SHORT).show()
            }
        })
    }

    /**
     * Runs the header sync and then the detail sync one after the other on the IO dispatcher, with
     * the dialog counting 1/2 and 2/2. It then reloads the table and shows apiManager.syncResult.
     */
    private fun syncData() {
        var startCount = 1
        var loadingMessageDialog = getString(R.string.txt_syncing_data)
        val syncCount = 2

        val loading = ProgressDialog(this)
        loading.setCancelable(false)
        loading.setCanceledOnTouchOutside(false)
        loading.setMessage(getString(R.string.txt_syncing) + "...")
        loading.show()
        // syncResult is cleared first so that the closing dialog shows only this run's messages.
        apiManager.syncResult = ""
        GlobalScope.launch(Dispatchers.Main) {
            loading.setMessage("$loadingMessageDialog...$startCount/$syncCount")
            withContext(Dispatchers.IO) {
                apiManager.callAndWaitSalesHistAPI()
            }

            startCount += 1
            loading.setMessage("$loadingMessageDialog...$startCount/$syncCount")

            withContext(Dispatchers.IO) {
                apiManager.callAndWaitSalesHistDtlAPI()
            }
            // Reloads with getData's default clause, not a clause returned by the filter screen;
            // rFilter itself is left unchanged.
            getData()

            loading.dismiss()
            val alertDialog = AlertDialog.Builder(this@SalesEnquiry2Activity)
            alertDialog.setTitle(getString(R.string.txt_sync_complete))
            alertDialog
                    .setMessage(apiManager.syncResult)
                    .setCancelable(false)
                    .setNegativeButton("Close") { dialog, _ ->
                        dialog.cancel()
                        apiManager.syncResult = ""
                        // initData re-reads the intent extras, resetting stk, compInfo and the
                        // image fields to the values first passed in.
                        initData()
                    }

            val alert = alertDialog.create()
            alert.show()
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.report_do_menu, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Handle item selection
        when (item.itemId) {
            R.id.action_filter -> {
                val intent = Intent(this, ReportFilterActivity::class.java)
                // The current rFilter goes along so the filter screen opens with the last choices;
                // its answer arrives in onActivityResult.
                intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
                intent.putExtra("rFilter", rFilter)
                intent.putExtra("viewFrom", "Sales Enquiry2")
                startActivityForResult(intent, END_REPORT_FILTER_REQUEST)
                overridePendingTransition(R.anim.anim_slide_in_left, R.anim.anim_slide_in_right)
            }
            R.id.action_sync_data -> {
                // Without a connection, the sync choices are never offered.
                if (!NetworkManager.isOnline(this)) {
                    Toast.makeText(this, "No internet connection", Toast.LENGTH_SHORT).show()
                    return true
                }

                // Index 0 syncs at once, index 1 asks for confirmation and then resets before
                // syncing, and index 2 only closes the list.
                val listItems = arrayOf("Sync Now", "Reset & Sync", "Cancel")
                val builder = AlertDialog.Builder(this)
                builder.setTitle("Sync Your Data")
                builder.setItems(listItems) { dialog, which ->
                    when(which) {
                        0 -> {
                            syncData()
                        }
                        1 -> {
                            val alertDialog = AlertDialog.Builder(this)
                            alertDialog.setTitle("Reset & Sync")

                            // Ok empties the temporary and main sales-history tables, headers and
                            // details, before syncing, so the sync refills them; Cancel leaves the
                            // data untouched.
                            alertDialog
                                    .setMessage("Are you sure you want to proceed?")
                                    .setCancelable(false)
                                    .setNegativeButton("Cancel") { dialog, _ ->
                                        dialog.cancel()
                                    }
                                    .setPositiveButton("Ok") { _, _ ->
                                        dbManager.deleteDataFromTable("temp_sales_inv_history", "")
                                        dbManager.deleteDataFromTable("temp_sales_inv_history_dtl", "")
                                        dbManager.deleteDataFromTable("sales_inv_history", "")
                                        dbManager.deleteDataFromTable("sales_inv_history_dtl", "")
                                        syncData()
                                    }
                            val alert = alertDialog.create()
                            alert.show()

                        }
                        2 -> {
                            dialog.cancel()
                        }
                    }
                }
                val alert = builder.create()
                alert.show()
            }
        }
        // Every item, handled or not, still falls through to the superclass.
        return super.onOptionsItemSelected(item)
    }

    override fun onBackPressed() {
        super.onBackPressed()
        finish()
        // The custom exit animation replaces the default transition of the finish call just above.
        overridePendingTransition(R.anim.slide_enter, R.anim.slide_exit)
    }

    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

    inner class WebAppInterface(private val mContext: Context) {
        @JavascriptInterface
        fun showToast(toast: String) {
            Toast.makeText(mContext, toast, Toast.LENGTH_SHORT).show()
        }

        @JavascriptInterface
        fun showPDF(transNo: String) {
            // Taps made while a PDF is being prepared are ignored here, before the toast and
            // before showPDFReport's own check.
            if (!isLoading) {
                Toast.makeText(mContext, transNo, Toast.LENGTH_SHORT).show()
                showPDFReport(transNo)
            }
        }
    }
}
