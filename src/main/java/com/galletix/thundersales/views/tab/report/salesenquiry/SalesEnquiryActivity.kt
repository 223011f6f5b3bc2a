/*
 * Shows a sales enquiry report for one activity screen. Rows come from the local database, are
 * built into an HTML page with a jQuery DataTables table, and are shown in a WebView. initData
 * builds a SQL WHERE fragment and its bind values from the launching intent. showReportData then
 * runs loadData on the IO dispatcher and loads the resulting webSEData into the WebView on the
 * main thread. The menu can open ReportFilterActivity, whose result reruns the query through
 * onActivityResult. It can also sync sales history from the server, optionally after clearing the
 * local history tables, and then rebuild the default report. initObject must run before initView
 * and initData, because both later steps use dbManager.
 */
package com.galletix.thundersales.views.tab.report.salesenquiry

import android.app.AlertDialog
import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.text.TextUtils
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.galletix.thundersales.R
import com.galletix.thundersales.database.DatabaseManager
import com.galletix.thundersales.models.Customer
import com.galletix.thundersales.models.ReportFilterSetting
import com.galletix.thundersales.models.SyncLog
import com.galletix.thundersales.models.Trans
import com.galletix.thundersales.models.UserHasSetting
import com.galletix.thundersales.utils.APIManager
import com.galletix.thundersales.utils.NetworkManager
import com.galletix.thundersales.utils.extension.toStringAsFixed
import com.galletix.thundersales.utils.extension.toTwoDigits
import com.galletix.thundersales.views.tab.END_REPORT_FILTER_REQUEST
import com.galletix.thundersales.views.tab.report.filter.ReportFilterActivity

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class SalesEnquiryActivity : AppCompatActivity() {
    private lateinit var dbManager: DatabaseManager
    lateinit var apiManager: APIManager
    private lateinit var myPref: SharedPreferences
    /**
     * Set only by initData from the "fromBarChart" extra. When true, initData uses a stock-code
     * query, and onCreateOptionsMenu hides the sync and filter items.
     */
    private var fromChart = false

    private lateinit var salesEnquiryWebView: WebView
    /**
     * Last filter returned by ReportFilterActivity. It is passed back to that screen on the next
     * open, so the screen can start from the previous choices.
     */
    private var rFilter = ReportFilterSetting()
    /**
     * Written by loadData on the IO dispatcher and read by showReportData on the main thread only
     * after withContext returns. This ordering keeps the two accesses from overlapping.
     */
    private var webSEData = ""
    private var userHasSettingList: ArrayList<UserHasSetting> = ArrayList()
    private var salesEnquiryList = ArrayList<HashMap<String, String>>()
    private var stkCode: String = ""
    private var whrQuery: String = ""
    /**
     * Main-thread scope for the load and sync coroutines. It is cancelled in onDestroy.
     */
    private val uiScope = MainScope()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_sales_enquiry)
        title = "Sales Enquiry"
        initObject()
        initView()
        initData()
    }

    private fun initObject() {
        dbManager = DatabaseManager.getInstance(this)
        apiManager = APIManager(this)
        myPref = getSharedPreferences("MyPref", Context.MODE_PRIVATE)
    }

    /**
     * Builds the default WHERE clause, which keeps lines with positive quantity for the current
     * company. A customer filter can be added from a "trans" or "custInfo" extra. For example,
     * customer C001 gives "... AND h.cust_code = ? " with bind values ["C001"].
     */
    fun initData() {
        userHasSettingList = dbManager.getUserHasSetting()
        var fixedQuery = "WHERE d.quantity > 0 AND h.company_id = ${dbManager.compID}"
        // Stays null when the intent has no extras, so the query then runs with no bind values.
        var arrayList: ArrayList<String>? = null

        if (intent.extras != null) {
            arrayList = ArrayList()
            // If both extras are present, "trans" wins and "custInfo" is ignored.
            if (intent.hasExtra("trans") || intent.hasExtra("custInfo")) {
                fixedQuery += " AND h.cust_code = ? "
                if (intent.hasExtra("trans")) {
                    val trans = intent.extras!!["trans"] as Trans
                    arrayList.add(trans.cust_code)
                } else {
                    val customer = intent.extras!!["custInfo"] as Customer
                    arrayList.add(customer.cust_code)
                }
            }
            if (intent.hasExtra("fromBarChart")) {
                fromChart = intent.extras!!.getBoolean("fromBarChart", false)
                // A missing key gives null, and calling toString on it yields the text "null".
                stkCode = intent.extras!!.getString("stkCode").toString()
                whrQuery = intent.extras!!.getString("whrQuery").toString()
            }
        }
        // The chart path replaces the whole clause, including the quantity, company and customer
        // conditions. whrQuery is appended directly after the placeholder, so it must carry its
        // own leading space and connector.
        if(fromChart){
            fixedQuery = "WHERE d.stock_code = ?$whrQuery"
            arrayList = ArrayList()
            arrayList.add(stkCode)
            // The chart path uses an empty ORDER BY, so no row limit is applied.
            showReportData(fixedQuery, "", arrayList.toTypedArray())

        } else {
            // The default view is newest first and holds at most 200 rows.
            showReportData(fixedQuery, "ORDER BY h.created_at DESC, h.trans_no DESC LIMIT 200", arrayList?.toTypedArray())
        }
    }

    /**
     * JavaScript must be enabled, otherwise the DataTables scripts referenced by the generated
     * page will not run. Wide viewport plus overview mode fits the full-width table to the screen.
     */
    private fun initView() {
        salesEnquiryWebView = findViewById(R.id.salesEnquiryWebView)
        salesEnquiryWebView.settings.javaScriptEnabled = true
        salesEnquiryWebView.settings.builtInZoomControls = true
        salesEnquiryWebView.settings.displayZoomControls = false
        salesEnquiryWebView.settings.loadWithOverviewMode = true
        salesEnquiryWebView.settings.useWideViewPort = true
        salesEnquiryWebView.settings.setSupportZoom(true)
        // Skips the WebView cache so each load reads the asset files afresh.
        salesEnquiryWebView.settings.cacheMode = WebSettings.LOAD_NO_CACHE
        salesEnquiryWebView.requestFocus(View.FOCUS_DOWN)
    }

    /**
     * Rebuilds the whole page from scratch on every call. It is called from showReportData on the
     * IO dispatcher, so it must not touch views.
     */
    fun loadData(whrSql: String, orderBy: String, bindValue: Array<String>?) {
        var grandTotal = 0.0
        webSEData = ""
        salesEnquiryList = dbManager.getSalesInvHistoryForSalesEnquiry(whrSql, orderBy, bindValue)

        // Ends as finished_at of the last sync log entry returned. It stays empty if none is
        // returned, and becomes "null" if that field is null.
        var lastUpdate: String? = ""
        for (syncLog: SyncLog in dbManager.getSyncLog(10, 9)) {
            lastUpdate = syncLog.finished_at
        }

        webSEData = "<!DOCTYPE html><html><head>"
        webSEData += "<meta content=\"text/html; charset=utf-8\" http-equiv=\"content-type\">"
        webSEData += "<style> tr { background-color: white;} th { font-size: 20px; font-family: Arial;}td {font-family: Arial; font-size: 20px;} td.customer {text-align: left;} td.item {text-align: left;} td.quantity {text-align: center;} td.uom {text-align: center;}td.price {text-align: right;} td.discount {text-align: center;} td.docnumber {text-align: center;} td.date {text-align: center;} </style>"
        webSEData += "<link rel=\"stylesheet\" type=\"text/css\" href=\"datatable/bootstrap.css\">"
        webSEData += "<link rel=\"stylesheet\" type=\"text/css\" href=\"datatable/dataTables.bootstrap4.min.css\">"
        webSEData += "<script src=\"datatable/jquery-3.5.1.js\"></script>"
        webSEData += "<script src=\"datatable/jquery.dataTables.min.js\"></script>"
        webSEData += "<script src=\"datatable/dataTables.bootstrap4.min.js\"></script>"
        webSEData += "</head>"
        webSEData += "<script type=\"text/javascript\">"
        // Configures DataTables with 100 rows per page. In lengthMenu, -1 is the DataTables value
        // for "All". Initial sorting is descending by Date (column 1), then by Trans No. (column
        // 0).
        webSEData += "$(document).ready( function() {" +
                "$('#report-table').dataTable( {'pageLength': 100, 'lengthMenu': [[10, 25, 50, 100, -1], [10, 25, 50, 100, 'All']], 'order': [[1, 'desc'], [0, 'desc']]  }); })"
        webSEData += "</script>"
        webSEData += "<body style=\"margin:10px;\">"

        webSEData += "<h4 style='font-family: Arial;' > Sales Enquiry </h4>"
        // Each database value is HTML-encoded before insertion, so characters such as "<" or "&"
        // appear as text rather than markup.
        webSEData += "<p style=\"text-align: left; font-family: Arial; \"> Last Updated On : " + TextUtils.htmlEncode(lastUpdate.toString()) + " </p>"
        webSEData += "<table id=\"report-table\" class=\"table table-striped table-bordered\" table-layout=fixed border=\"1\" bordercolor=\"#f5f5f5\" cellpadding=\"4\" cellspacing=\"0\" width=\"100%\">"

        webSEData += "<thead><tr height=\"50\">"
        webSEData += "<th style=\"width: 12%;\"> Trans No. </th>"
        webSEData += "<th style=\"width: 12%;\"> Date </th>"
        webSEData += "<th style=\"width: 12%;\"> Customer </th>"
        webSEData += "<th style=\"width: 25%;\"> Item </th>"
        webSEData += "<th style=\"width: 8%;\"> Quantity </th>"
        webSEData += "<th style=\"width: 8%;\"> UOM </th>"
        webSEData += "<th style=\"width: 10%;\"> Price </th>"
        webSEData += "<th style=\"width: 8%;\"> Discount </th>"
        webSEData += "<th style=\"width: 10%;\"> Subtotal </th>"
        webSEData += "</tr></thead>"

        webSEData += "<tbody>"
        // Builds one table row per history line, in the order returned by the query. DataTables
        // then re-sorts the rows in the browser.
        for (item in salesEnquiryList) {
            webSEData += "<tr>"
            webSEData += "<td class=\"docnumber\"> <b>" + TextUtils.htmlEncode(item["trans_no"].toString()) + "</b></td>"
            webSEData += "<td class=\"date\">" + TextUtils.htmlEncode(item["created_at"].toString()) + "</td>"
            // The two name fields are joined with a space, and the customer code appears in bold
            // on a second line.
            webSEData += "<td class=\"customer\"> " + TextUtils.htmlEncode(item["cust_name"].toString()) + " " + TextUtils.htmlEncode(item["cust_name2"].toString()) + "<br><b>" + TextUtils.htmlEncode(item["cust_code"].toString()) + "</b></td>"
            webSEData += "<td class=\"item\"> " + TextUtils.htmlEncode(item["description"].toString()) + " <br><b>" + TextUtils.htmlEncode(item["stock_code"].toString()) + "</b> </td>"
            webSEData += "<td class=\"quantity\">" + TextUtils.htmlEncode(item["quantity"].toString()) + "</td>"
            webSEData += "<td class=\"uom\">" + TextUtils.htmlEncode(item["uom"].toString()) + "</td>"
            webSEData += "<td class=\"price\" style=\"color: #FFA500;\"><b>" + TextUtils.htmlEncode(item["unit_price"].toString()) + "</b></td>"
            webSEData += "<td class=\"discount\" style=\"color: #FF0000;\">" + if (item["disc_pattern"].toString() != "0") TextUtils.htmlEncode(item["disc_pattern"].toString()) else "</td>"
            // A missing or unparsable sub_total counts as 0.0, both in the cell and in the grand
            // total. For example, "12.5" adds 12.5 to grandTotal.
            webSEData += "<td class=\"price\">" + (item["sub_total"].toString().toDoubleOrNull() ?: 0.0).toStringAsFixed(2) + "</td>"
            grandTotal += item["sub_total"].toString().toDoubleOrNull() ?: 0.0
            webSEData += "</tr>"
        }
        webSEData += "</tbody>"

        // The footer has nine cells to match the nine header columns. It holds the label, seven
        // blanks, and the grand total under Subtotal.
        webSEData += "<tfoot style='text-align: center;'><tr>"
        webSEData += "<td><b> Total </b></td>"
        webSEData += "<td></td>"
        webSEData += "<td></td>"
        webSEData += "<td></td>"
        webSEData += "<td></td>"
        webSEData += "<td></td>"
        webSEData += "<td></td>"
        webSEData += "<td></td>"
        webSEData += "<td align='right'><b> " + grandTotal.toTwoDigits() + " </b></td>"
        webSEData += "</tr></tfoot>"

        webSEData += "</table><br></body></html>"
    }

    /**
     * Shows a non-cancellable progress dialog while the query and HTML build run off the main
     * thread. The base URL makes relative paths such as "datatable/jquery-3.5.1.js" resolve under
     * assets/html/.
     */
    private fun showReportData(whrSql: String, orderBy: String, bindValue: Array<String>?) {
        val pdlg = ProgressDialog(this)
        pdlg.setCancelable(false)
        pdlg.setCanceledOnTouchOutside(false)
        pdlg.setMessage("Loading....")
        pdlg.show()

        uiScope.launch {
            withContext(Dispatchers.IO) {
                loadData(whrSql, orderBy, bindValue)
            }
            salesEnquiryWebView.loadDataWithBaseURL(
                "file:///android_asset/html/",
                webSEData,
                "text/html",
                "utf-8",
                null
            )
            salesEnquiryWebView.loadDataWithBaseURL(
                "file:///android_asset/html/",
                webSEData,
                "text/html",
                "utf-8",
                null
            )
            // Runs only after the load calls complete, so the dialog covers the whole load.
            pdlg.dismiss()
        }
    }

    /**
     * Runs the two sync calls one after the other on the IO dispatcher, showing progress as 1/2
     * and then 2/2. The header call completes before the detail call starts.
     */
    private fun syncData() {
        var counter: Int = 1
        val totalCounter: Int = 2

        val pdlg = ProgressDialog(this)
        pdlg.setCancelable(false)
        pdlg.setCanceledOnTouchOutside(false)
        pdlg.setMessage(getString(R.string.txt_syncing) + "...")
        pdlg.show()
        // Cleared before the calls and read after them, so the result dialog shows what
        // accumulated during this run.
        apiManager.syncResult = ""

        uiScope.launch {
            pdlg.setMessage(
                getString(R.string.txt_syncing_data) + "..." + counter.toString() + "/" + totalCounter.toString()
            )
            withContext(Dispatchers.IO) {
                apiManager.callAndWaitSalesHistAPI()
            }
            counter++

            pdlg.setMessage(
                getString(R.string.txt_syncing_data) + "..." + counter.toString() + "/" + totalCounter.toString()
            )
            withContext(Dispatchers.IO) {
                apiManager.callAndWaitSalesHistDtlAPI()
            }

            pdlg.dismiss()
            val builder = AlertDialog.Builder(this@SalesEnquiryActivity)
            builder.setTitle(getString(R.string.txt_sync_complete))
            builder.setMessage(apiManager.syncResult).setCancelable(
                false
            ).setNegativeButton(
                "Close"
            ) { dialog, _ ->
                dialog.cancel()
                apiManager.syncResult = ""
                // Closing the result dialog reruns initData. This rebuilds the report with the
                // intent-based query rather than any filter applied from the menu.
                initData()
            }
            val syncDialog = builder.create()
            syncDialog.show()
        }
    }

    /**
     * Both menu items are hidden on the chart path, because the filter result would replace the
     * stock-code query.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        val inflater = menuInflater
        inflater.inflate(R.menu.report_do_menu, menu)
        if(fromChart) {
            val syncButton = menu.findItem(R.id.action_sync_data)
            val searchButton = menu.findItem(R.id.action_filter)
            syncButton.isVisible = false
            searchButton.isVisible = false
        }
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.action_filter -> {
                // SINGLE_TOP reuses the filter screen if it is already on top. The result comes
                // back through onActivityResult under END_REPORT_FILTER_REQUEST.
                val intent = Intent(this, ReportFilterActivity::class.java)
                intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
                intent.putExtra("viewFrom", "Sales Enquiry")
                intent.putExtra("rFilter", rFilter)
                startActivityForResult(intent, END_REPORT_FILTER_REQUEST)
                overridePendingTransition(
                    R.anim.anim_slide_in_left,
                    R.anim.anim_slide_in_right
                )
            }
            R.id.action_sync_data -> {
                // Sync needs the network, so the choice dialog is not shown when offline.
                if (!NetworkManager.isOnline(this)) {
                    Toast.makeText(this, "No internet connection", Toast.LENGTH_SHORT).show()
                    return true
                }

                val items = arrayOf<CharSequence>(
                    "Sync Now",
                    "Reset & Sync",
                    "Cancel"
                )

                val builder = AlertDialog.Builder(this)
                builder.setTitle("Sync Your Data")

                // The "item" value is the index into items: 0 syncs, 1 asks for confirmation
                // before clearing and syncing, and 2 closes.
                builder.setItems(items) { dialog, item ->
                    when (item) {
                        0 -> {
                            syncData()
                        }
                        1 -> {
                            val builder = AlertDialog.Builder(this)
                            builder.setTitle("Reset & Sync")
                            builder.setMessage("Are you sure you want to proceed?").setCancelable(
                                false
                            ).setNegativeButton(
                                "Cancel"
                            ) { dialog, _ ->
                                dialog.cancel()
                            }.setPositiveButton(
                                "Ok"
                            ) { _, _ ->
                                dbManager.deleteDataFromTable("temp_sales_inv_history", "")
                                dbManager.deleteDataFromTable("temp_sales_inv_history_dtl", "")
                                dbManager.deleteDataFromTable("sales_inv_history", "")
                                dbManager.deleteDataFromTable("sales_inv_history_dtl", "")

                                syncData()
                            }
                            val resetSyncDialog = builder.create()
                            resetSyncDialog.show()
                        }
                        2 -> {
                            dialog.cancel()
                        }
                    }
                }

                val syncDialog = builder.create()
                syncDialog.show()
            }
        }
        // Every path except the offline early return falls through to the superclass, which
        // handles items not matched here.
        return super.onOptionsItemSelected(item)
    }

    /**
     * Applies a filter only on RESULT_OK from the filter screen. Cancelling leaves the current
     * report and rFilter as they are.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == END_REPORT_FILTER_REQUEST && resultCode == RESULT_OK) {
            // Missing extras become empty strings. A missing bind list becomes null, so the query
            // then runs without bind values.
            val whereQuery = data?.getStringExtra("whereQuery").orEmpty()
            val orderBy = data?.getStringExtra("orderBy").orEmpty()
            val bindValue = data?.getStringArrayListExtra("bindValue")
            if (data?.extras?.getSerializable("rFilter") != null) {
                rFilter = data.extras?.getSerializable("rFilter") as ReportFilterSetting
            }

            showReportData(whereQuery,orderBy, bindValue?.toTypedArray())
        }
    }

    /**
     * Finishes with the slide transition so leaving the screen mirrors the animation used
     * elsewhere.
     */
    override fun onBackPressed() {
        super.onBackPressed()
        this.finish()
        overridePendingTransition(
            R.anim.slide_enter,
            R.anim.slide_exit
        )
    }

    /**
     * The toolbar up arrow behaves exactly like the back button.
     */
    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

    /**
     * Cancelling the scope stops pending load or sync coroutines. This prevents them from touching
     * the WebView or dialogs after the activity is destroyed.
     */
    override fun onDestroy() {
        uiScope.cancel()
        super.onDestroy()
    }
}
