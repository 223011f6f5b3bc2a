/*
 * Turns intent extras into a list of customer codes. initData then runs a refresh on the IO
 * dispatcher and loads the resulting webAgingData into agingWebView on the main thread. Links in
 * the page call back through the "Android" JavaScript interface into showPDFReport. That method
 * either hands the work to loadPdfReport, or builds pdfHTMLStr and renders it in an offscreen
 * WebView, whose onPageFinished turns the page into a PDF in the cache directory and opens it. The
 * settings screen and the sync menu both trigger a reload.
 */
package com.galletix.thundersales.views.tab.report.aging

import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.print.PdfView
import android.text.TextUtils
import android.view.Menu
import android.view.MenuItem
import android.webkit.JavascriptInterface
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.galletix.thundersales.R
import com.galletix.thundersales.database.DatabaseManager
import com.galletix.thundersales.models.Customer
import com.galletix.thundersales.models.CustomerAging
import com.galletix.thundersales.models.Payment
import com.galletix.thundersales.models.SalesCnHist
import com.galletix.thundersales.models.SalesInvHist
import com.galletix.thundersales.models.Trans
import com.galletix.thundersales.utils.APIManager
import com.galletix.thundersales.utils.NetworkManager
import com.galletix.thundersales.utils.PDFManager
import com.galletix.thundersales.views.tab.report.setting.ReportSettingActivity
import com.galletix.thundersales.views.tab.setting.configuration.myPrefKey
import com.galletix.thundersales.views.tab.setting.configuration.reportMonthToLatestKey
import com.galletix.thundersales.views.tab.setting.configuration.reportPDCHighlightKey
import com.galletix.thundersales.views.tab.setting.configuration.reportSixMonthColKey
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.File
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import kotlin.jvm.internal.Ref

/**
 * The aging of the customers' open documents as an HTML table: one customer ("cust", "trans" or
 * "payment" extra), or the customers of the "custList" extra when "isAllCust" is true. Tapping an
 * invoice or credit note opens its PDF, built by the server or locally from HTML.
 */
class AgingReportActivity : AppCompatActivity() {

    lateinit var db: DatabaseManager
    lateinit var api: APIManager
    lateinit var pdfM: PDFManager

    /**
     * Set from the tapped row's trans_type. It is 0 when the number is not found in agingList.
     */
    var openPDFTransType = 0
    var salesInvSingleList: ArrayList<SalesInvHist> = arrayListOf()
    var salesCNSingleList: ArrayList<SalesCnHist> = arrayListOf()
    /**
     * Written by preparePdfHtml on the IO thread, then read on the main thread right after
     * withContext returns.
     */
    var pdfHTMLStr = ""

    private lateinit var agingWebView: WebView
    /**
     * Never attached to the layout. It exists only to render PDF HTML for PdfView.
     */
    private lateinit var pdfWebView: WebView
    private var custCodes = ArrayList<String>()
    private var agingList = ArrayList<CustomerAging>()
    private var webAgingData = ""
    private var transNo = ""
    /**
     * Created in showPDFReport. onPageFinished reads it, which holds because pdfWebView only loads
     * content started from showPDFReport.
     */
    private lateinit var pdfProgress: ProgressDialog
    /**
     * Holds the latest load or sync job, so onDestroy can cancel it.
     */
    private var loadJob: Job? = null
    private var syncDialog: ProgressDialog? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_aging_report)
        title = "Aging Report"

        db = DatabaseManager.getInstance(this)
        api = APIManager(this)
        pdfM = PDFManager.getInstance(this)

        agingWebView = findViewById(R.id.agingWebView)
        agingWebView.settings.javaScriptEnabled = true
        // The name "Android" must match the page script's Android.showPDF call, or the transaction
        // links stop working.
        agingWebView.addJavascriptInterface(WebAppInterface(), "Android")
        pdfWebView = WebView(this)
        pdfWebView.webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                // onPageFinished fires on every load. The isShowing check limits PDF creation to
                // loads made while the progress dialog is up, and both PdfView callbacks dismiss
                // that dialog.
                if (pdfProgress.isShowing) openPDFFile()
            }
        }
        initData(null)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        initData(intent)
    }

    /** Takes the customers from newIntent (or the current intent when null) and shows their aging. */
    @Suppress("UNCHECKED_CAST")
    fun initData(newIntent: Intent?) {
        // Replacing the activity's intent makes the hasExtra("trans") check below read the new
        // extras.
        if (newIntent != null) intent = newIntent
        custCodes = ArrayList()
        // The first matching branch wins. If isAllCust is true but "custList" is missing,
        // custCodes stays empty and generateAgingData applies no customer filter, listing the
        // whole company.
        when {
            intent.getBooleanExtra("isAllCust", false) ->
                (intent.getSerializableExtra("custList") as ArrayList<Customer>?)?.mapTo(custCodes) { it.cust_code }
            intent.hasExtra("cust") -> custCodes.add((intent.getSerializableExtra("cust") as Customer).cust_code)
            intent.hasExtra("trans") -> custCodes.add((intent.getSerializableExtra("trans") as Trans).cust_code)
            intent.hasExtra("payment") -> custCodes.add((intent.getSerializableExtra("payment") as Payment).cust_code)
        }
        loadJob = GlobalScope.launch(Dispatchers.Main) {
            withContext(Dispatchers.IO) {
                // This check is separate from the when above, so a "trans" extra picks the
                // by-trans refresh even when isAllCust is true.
                if (intent.hasExtra("trans")) changeCustomerByTransRefresh(this@AgingReportActivity)
                else changeCustomerRefresh(this@AgingReportActivity)
            }
            // The assets html folder is the base URL, so relative references in the page resolve
            // there.
            agingWebView.loadDataWithBaseURL("file:///android_asset/html/", webAgingData, "text/html", "utf-8", null)
        }
    }

    /** Reads the aging rows of the chosen customers and builds the page, as the report settings ask. */
    fun generateAgingData() {
        var whereSql = "WHERE a.company_id = ?"
        val bindValue = arrayListOf(db.compID.toString())
        if (custCodes.isNotEmpty()) {
            // With codes C1 and C2, this appends " AND a.cust_code IN (?,?)" and bindValue becomes
            // [compID, C1, C2]. The codes are bound as parameters, not spliced into the SQL.
            whereSql += " AND a.cust_code IN (" + custCodes.joinToString(",") { "?" } + ")"
            bindValue.addAll(custCodes)
        }
        agingList = db.getCustAging(whereSql, "ORDER BY a.cust_name, a.cust_code, a.created_at, a.trans_no", bindValue.toTypedArray())

        val pref = getSharedPreferences(myPrefKey, Context.MODE_PRIVATE)
        // The setting defaults to true, which gives 6 month columns.
        val months = if (pref.getBoolean(reportSixMonthColKey, true)) 6 else 5
        val pdcHighlight = pref.getBoolean(reportPDCHighlightKey, false)
        // Month columns are named after the calendar months back from this one, or by their age.
        val cal = Calendar.getInstance()
        val monthNames = (0 until months).map { i ->
            if (pref.getBoolean(reportMonthToLatestKey, false)) {
                // The first column names the current month, and each later column names the month
                // before it, because cal steps back once per column. Otherwise the labels read "1
                // Month", "2 Month", and so on.
                SimpleDateFormat("MMM yyyy", Locale.getDefault()).format(cal.time).also { cal.add(Calendar.MONTH, -1) }
            } else "${i + 1} Month"
        }

        var html = "<!DOCTYPE html><html><head><meta content=\"text/html; charset=utf-8\" http-equiv=\"content-type\">"
        html += "<style> th, td {font-family: Arial; font-size: 20px;} td.amount {text-align: right;} tr.pdc {background-color: #fff3b0;} </style>"
        html += "<script type=\"text/javascript\">function showAndroidPDF(transNo) { Android.showPDF(transNo); }</script></head>"
        html += "<body style=\"margin:10px;\"><h4 style='font-family: Arial;'> Aging Report </h4>"
        html += "<table border=\"1\" cellpadding=\"4\" cellspacing=\"0\" width=\"100%\"><thead><tr>"
        html += "<th>Trans No.</th><th>Customer</th><th>Term</th><th>Amount</th><th>PDC</th>"
        for (name in monthNames) html += "<th>${htmlText(name)}</th>"
        html += "</tr></thead><tbody>"
        // The slots are Amount, PDC, then one per month column. With months = 5 there are 7 slots,
        // so indices 0..6 cover total_amt through five_month, and six_month is neither shown nor
        // totalled.
        val totals = DoubleArray(months + 2)
        for (a in agingList) {
            val amounts = doubleArrayOf(a.total_amt, a.pdc, a.one_month, a.two_month, a.three_month, a.four_month, a.five_month, a.six_month)
            html += if (pdcHighlight && a.pdc != 0.0) "<tr class=\"pdc\">" else "<tr>"
            // Only rows with trans_type 3 to 5 get a PDF link; all other rows show plain text.
            html += if (a.trans_type in 3..5) {
                "<td><a href=\"#\" data-trans=\"${htmlText(a.trans_no)}\" onclick=\"showAndroidPDF(this.getAttribute('data-trans'))\"><b>${htmlText(a.trans_no)}</b></a>"
            } else "<td><b>${htmlText(a.trans_no)}</b>"
            html += "<br>${htmlText(a.created_at)}</td><td>${htmlText(a.cust_name)}<br><b>${htmlText(a.cust_code)}</b></td><td>${htmlText(a.term)}</td>"
            for (i in totals.indices) {
                // String.format uses the default locale, so the decimal separator follows the
                // device's language.
                html += "<td class=\"amount\">${String.format("%.2f", amounts[i])}</td>"
                totals[i] += amounts[i]
            }
            html += "</tr>"
        }
        // colspan 3 covers Trans No., Customer and Term, so each total lines up under its own
        // amount column.
        html += "</tbody><tfoot><tr><td colspan=\"3\"><b>Total</b></td>"
        for (total in totals) html += "<td class=\"amount\"><b>${String.format("%.2f", total)}</b></td>"
        webAgingData = "$html</tr></tfoot></table></body></html>"
    }

    /**
     * A null value becomes the text "null", because toString is called on the nullable value.
     */
    private fun htmlText(value: Any?): String = TextUtils.htmlEncode(value.toString())

    private fun showPDFReport(transNo: String) {
        this.transNo = transNo
        openPDFTransType = agingList.firstOrNull { it.trans_no == transNo }?.trans_type ?: 0
        // Each tap creates a new dialog and replaces the field that onPageFinished checks.
        pdfProgress = ProgressDialog(this)
        pdfProgress.setCancelable(false)
        pdfProgress.setMessage("Loading....")
        pdfProgress.show()
        GlobalScope.launch(Dispatchers.Main) {
            if (db.getOneCompanyInfo().is_server_report == 1) {
                // On the server path, the dialog is handed to loadPdfReport, and this coroutine
                // does not dismiss it.
                withContext(Dispatchers.IO) { loadPdfReport(this@AgingReportActivity, transNo, pdfProgress) }
            } else {
                withContext(Dispatchers.IO) { preparePdfHtml(this@AgingReportActivity, transNo) }
                // On the local path, this load triggers onPageFinished, which calls openPDFFile
                // while the dialog is still showing.
                pdfWebView.loadDataWithBaseURL(null, pdfHTMLStr, "text/html", "utf-8", null)
            }
        }
    }

    private fun openPDFFile() {
        // getExternalCacheDir can return null when shared storage is unavailable, in which case
        // the !! throws.
        val dir = File(externalCacheDir!!.absolutePath + "/AgingPDF")
        // The folder is wiped each time, so only the latest PDF is kept.
        dir.deleteRecursively()
        dir.mkdirs()
        // Slashes are removed so the number works as a file name: "INV/001" becomes "INV001.pdf".
        PdfView.createWebPdfJob(this, pdfWebView, dir, transNo.replace("/", "") + ".pdf", object : PdfView.Callback {
            override fun success(path: String) {
                pdfProgress.dismiss()
                PdfView.openPdfFile(this@AgingReportActivity, path)
            }

            override fun failure() {
                pdfProgress.dismiss()
                Toast.makeText(this@AgingReportActivity, "Failed to generate PDF file", Toast.LENGTH_SHORT).show()
            }
        })
    }

    inner class WebAppInterface {
        @JavascriptInterface
        fun showPDF(transNo: String) {
            // JavaScript interface calls arrive on a WebView background thread. The work is moved
            // to the main thread because showPDFReport creates dialogs and loads a WebView.
            runOnUiThread { showPDFReport(transNo) }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.aging_report_menu, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.action_sync_data -> {
                if (!NetworkManager.isOnline(this)) {
                    Toast.makeText(this, "No internet connection", Toast.LENGTH_SHORT).show()
                } else {
                    val pg = ProgressDialog(this)
                    pg.setCancelable(false)
                    api.syncResult = ""
                    // Kept in a field so onDestroy can dismiss the dialog if the activity closes
                    // during a sync.
                    syncDialog = pg
                    loadJob = GlobalScope.launch(Dispatchers.Main) {
                        syncData(pg, this@AgingReportActivity, Ref.IntRef().apply { element = 1 }, 2)
                    }
                }
                return true
            }
            R.id.action_setting -> {
                startActivityForResult(Intent(this, ReportSettingActivity::class.java), SETTING_REQUEST)
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The result code is not checked, so even a cancelled settings screen reloads the report.
        if (requestCode == SETTING_REQUEST) initData(null)
    }

    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

    override fun onDestroy() {
        // The job is cancelled and the dialog dismissed before super.onDestroy, so a pending load
        // or sync does not touch the closing activity.
        loadJob?.cancel()
        syncDialog?.dismiss()
        super.onDestroy()
    }

    companion object {
        private const val SETTING_REQUEST = 10031
    }
}
