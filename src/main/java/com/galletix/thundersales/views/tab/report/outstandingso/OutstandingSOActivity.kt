/*
 * custCode is the only filter, and an empty custCode means every customer of the company.
 * showReportData runs loadData on the IO dispatcher, which queries the rows and builds webSOData,
 * then loads that HTML on the main thread. Picking a customer in ReportCustActivity reloads the
 * report, and so does closing the sync result dialog. Syncing calls api.getAgingFromAPI, then
 * rebuilds the report from the local database.
 */
package com.galletix.thundersales.views.tab.report.outstandingso

import android.app.Activity
import android.app.AlertDialog
import android.app.ProgressDialog
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.Menu
import android.view.MenuItem
import android.webkit.WebView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.galletix.thundersales.R
import com.galletix.thundersales.database.DatabaseManager
import com.galletix.thundersales.models.Customer
import com.galletix.thundersales.models.SalesOutstandingSO
import com.galletix.thundersales.models.Trans
import com.galletix.thundersales.utils.APIManager
import com.galletix.thundersales.utils.NetworkManager
import com.galletix.thundersales.views.tab.report.customer.ReportCustActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Outstanding sales order lines synced with the aging data, as an HTML table: all customers, or
 * one customer picked from ReportCustActivity or given by the "trans" extra.
 */
class OutstandingSOActivity : AppCompatActivity() {
    lateinit var db: DatabaseManager
    lateinit var api: APIManager

    private lateinit var outstandingSOWebView: WebView
    /**
     * An empty string means no customer filter.
     */
    private var custCode = ""
    private var soList: ArrayList<SalesOutstandingSO> = ArrayList()
    private var webSOData = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_outstanding_so)
        title = "Outstanding SO"

        db = DatabaseManager.getInstance(this)
        api = APIManager(this)
        outstandingSOWebView = findViewById(R.id.outstandingSOWebView)
        // Without a "trans" extra, the report starts with all customers.
        custCode = (intent.getSerializableExtra("trans") as Trans?)?.cust_code ?: ""
        showReportData()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == CUST_REQUEST && resultCode == Activity.RESULT_OK) {
            // An OK result with no "cust" extra clears the filter and shows all customers again. A
            // cancelled pick keeps the current filter.
            custCode = (data?.getSerializableExtra("cust") as Customer?)?.cust_code ?: ""
            showReportData()
        }
    }

    internal fun loadData() {
        // For custCode "C001", the clause becomes "WHERE so.company_id = ? AND so.cust_code = ?"
        // with values [compID, "C001"]. Rows come newest first.
        var whereQuery = "WHERE so.company_id = ?"
        val bindValue = arrayListOf(db.compID.toString())
        if (custCode.isNotEmpty()) {
            whereQuery += " AND so.cust_code = ?"
            bindValue.add(custCode)
        }
        soList = db.getOutstandingSO(whereQuery, "ORDER BY so.created_at DESC, so.trans_no DESC", bindValue.toTypedArray())

        // Only outstanding_amount is totalled; the quantity columns have no total.
        var totalAmount = 0.0
        webSOData = "<!DOCTYPE html><html><head><meta content=\"text/html; charset=utf-8\" http-equiv=\"content-type\">"
        webSOData += "<style> th, td {font-family: Arial; font-size: 20px;} td.amount {text-align: right;} </style></head>"
        webSOData += "<body style=\"margin:10px;\"><h4 style='font-family: Arial;'> Outstanding SO Report </h4>"
        webSOData += "<table border=\"1\" cellpadding=\"4\" cellspacing=\"0\" width=\"100%\"><thead><tr>"
        webSOData += "<th>Trans No.</th><th>Customer</th><th>Item</th><th>Ordered</th><th>Delivered</th><th>Outstanding</th><th>Amount</th>"
        webSOData += "</tr></thead><tbody>"
        for (so in soList) {
            webSOData += "<tr><td><b>${htmlText(so.trans_no)}</b><br>${htmlText(so.created_at)}</td>"
            webSOData += "<td>${htmlText(so.cust_name)}<br><b>${htmlText(so.cust_code)}</b></td>"
            webSOData += "<td>${htmlText(so.description)}<br><b>${htmlText(so.stock_code)}</b> ${htmlText(so.uom)}</td>"
            webSOData += "<td class=\"amount\">${String.format("%.2f", so.order_qty)}</td>"
            webSOData += "<td class=\"amount\">${String.format("%.2f", so.transfer_qty)}</td>"
            webSOData += "<td class=\"amount\">${String.format("%.2f", so.outstanding_qty)}</td>"
            webSOData += "<td class=\"amount\">${String.format("%.2f", so.outstanding_amount)}</td></tr>"
            totalAmount += so.outstanding_amount
        }
        // colspan 6 covers the first six columns, so the total sits under Amount.
        webSOData += "</tbody><tfoot><tr><td colspan=\"6\"><b>Total</b></td>"
        webSOData += "<td class=\"amount\"><b>${String.format("%.2f", totalAmount)}</b></td></tr></tfoot></table></body></html>"
    }

    /**
     * A null field prints as "null", because toString is called on the nullable value.
     */
    private fun htmlText(value: Any?): String {
        return TextUtils.htmlEncode(value.toString())
    }

    private fun showReportData() {
        GlobalScope.launch(Dispatchers.Main) {
            // webSOData is written on the IO thread, and the main thread reads it only after
            // withContext returns, so the page receives the finished table.
            withContext(Dispatchers.IO) {
                loadData()
            }
            outstandingSOWebView.loadDataWithBaseURL("file:///android_asset/html/", webSOData, "text/html", "utf-8", null)
        }
    }

    private fun syncData() {
        // When offline, it shows a toast and returns before any dialog opens.
        if (!NetworkManager.isOnline(this)) {
            Toast.makeText(this, "No internet connection", Toast.LENGTH_SHORT).show()
            return
        }
        val pDialog = ProgressDialog(this)
        pDialog.setCancelable(false)
        pDialog.setMessage("${getString(R.string.txt_syncing_data)}...")
        pDialog.show()
        // Cleared before the call. The completion dialog shows whatever api.syncResult holds once
        // getAgingFromAPI returns.
        api.syncResult = ""

        GlobalScope.launch(Dispatchers.Main) {
            withContext(Dispatchers.IO) {
                // The network call runs on the IO dispatcher. The progress dialog stays up and
                // cannot be cancelled until the call returns.
                api.getAgingFromAPI()
            }
            pDialog.dismiss()
            AlertDialog.Builder(this@OutstandingSOActivity)
                .setTitle(getString(R.string.txt_sync_complete))
                .setMessage(api.syncResult)
                .setCancelable(false)
                .setNegativeButton("Close") { dialog, _ ->
                    dialog.cancel()
                    // Cleared again so the next sync starts from an empty result. The report is
                    // then rebuilt from the database.
                    api.syncResult = ""
                    showReportData()
                }
                .create().show()
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.report_outstanding_so_menu, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.action_cust -> {
                val intent = Intent(this, ReportCustActivity::class.java)
                // ReportCustActivity receives reportType 2. The Customer picked there comes back
                // under "cust" in onActivityResult.
                intent.putExtra("reportType", 2)
                startActivityForResult(intent, CUST_REQUEST)
                return true
            }
            R.id.action_sync_data -> {
                syncData()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

    companion object {
        private const val CUST_REQUEST = 10030
    }
}
