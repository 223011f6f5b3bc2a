/*
 * Shows a summary of one transaction, lets the user turn this screen off for later transactions,
 * and opens the transaction as a PDF before returning to the main screen. The transaction and the
 * isFromHome flag come from the launch intent, or from saved state when the activity is recreated.
 * The company's is_server_report setting picks the PDF path. The server path asks the API for a
 * report, downloads it to the cache and opens it. The local path builds HTML off the main thread
 * and loads it into an offscreen WebView; when the page finishes loading, openPDFFile hands that
 * WebView to PDFManager, and the isLoading and isOpenPDF flags stop work from overlapping.
 */
package com.galletix.thundersales.views.tab.order.summary.sentstatus

import android.app.AlertDialog
import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.print.PdfView
import android.provider.Settings.ACTION_WIFI_SETTINGS
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.galletix.thundersales.R
import com.galletix.thundersales.database.DatabaseManager
import com.galletix.thundersales.models.CompanyInfo
import com.galletix.thundersales.models.Trans
import com.galletix.thundersales.utils.APIManager
import com.galletix.thundersales.utils.ConfigureManager
import com.galletix.thundersales.utils.FileUtils
import com.galletix.thundersales.utils.NetworkManager
import com.galletix.thundersales.utils.PDFManager
import com.galletix.thundersales.utils.TransManager
import com.galletix.thundersales.utils.extension.currency
import com.galletix.thundersales.utils.extension.toStringAsFixed
import com.galletix.thundersales.views.tab.MainActivity
import com.galletix.thundersales.views.tab.setting.configuration.showTransSentStatusScreenKey

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class SentStatusActivity : AppCompatActivity() {

    private lateinit var api: APIManager
    private lateinit var db: DatabaseManager
    private lateinit var pdfM: PDFManager
    private lateinit var transM: TransManager
    private lateinit var confM: ConfigureManager
    private lateinit var trans: Trans

    /**
     * Saved in onSaveInstanceState and read back on recreation, together with trans.
     */
    private var isFromHome: Boolean = false
    /**
     * Set when local PDF generation starts and cleared only by the PDFManager callbacks, so
     * repeated taps on the PDF button do nothing while a render is in progress.
     */
    private var isLoading: Boolean = false
    /**
     * Keeps onPageFinished from starting a second PDF conversion while one is running; both
     * PDFManager callbacks reset it.
     */
    private var isOpenPDF: Boolean = false
    /**
     * Holds an empty default until initData loads the stored company row; its is_server_report
     * field decides which PDF path showPDFReport takes.
     */
    private var compInfo = CompanyInfo()

    // UI
    private lateinit var transTypeTxt: TextView
    private lateinit var transNoTxt: TextView
    private lateinit var transAmtTxt: TextView
    private lateinit var transItemCountTxt: TextView
    private lateinit var transDateTimeTxt: TextView
    private lateinit var transStatusTxt: TextView
    private lateinit var switchTransSendStatus: Switch
    private lateinit var viewPDFBtn: Button
    private lateinit var doneBtn: Button
    private lateinit var pdfProgress: ProgressDialog
    private lateinit var pdfWebView: WebView
    /**
     * Written on the IO dispatcher inside withContext and read on Main once withContext has
     * returned, so the WebView always gets the finished HTML.
     */
    var pdfHTMLStr: String = ""


    /**
     * The order of these calls matters: initObject must run before initData because initData uses
     * db, and initView must run before setupViewData because setupViewData writes into the views.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_sent_status)
        initObject()
        initView()
        initData(savedInstanceState)
        setupViewData()
        setupOnClickListener()
    }

    /**
     * Reads the same keys that onSaveInstanceState writes and runs after onCreate, so it replaces
     * the values initData already took from the same bundle.
     */
    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        isFromHome = savedInstanceState.getBoolean("isFromHome")
        trans = savedInstanceState.getSerializable("trans") as Trans
    }

    override fun onSaveInstanceState(outState: Bundle) {
        outState.putBoolean("isFromHome", isFromHome)
        outState.putSerializable("trans", trans)
        super.onSaveInstanceState(outState)
    }

    private fun initObject() {
        db = DatabaseManager.getInstance(this)
        transM = TransManager.getInstance(this)
        api = APIManager(this)
        pdfM = PDFManager.getInstance(this)
        confM = ConfigureManager(this)
    }

    /**
     * Saved state takes priority over intent extras. On a first launch the intent must carry a
     * serialized Trans under "trans"; otherwise trans is never assigned and the first access to it
     * throws.
     */
    private fun initData(savedInstanceState: Bundle?) {
        if (savedInstanceState != null) {
            isFromHome = savedInstanceState.getBoolean("isFromHome")
            trans = savedInstanceState.getSerializable("trans") as Trans
        } else {
            val bundle: Bundle? = intent.extras
            if (bundle != null) {
                isFromHome = bundle.getBoolean("isFromHome", false)
                trans = bundle.get("trans") as Trans
            }
        }

        // Loaded here so that showPDFReport can later read is_server_report.
        compInfo = db.getOneCompanyInfo()
        setupViewData()
    }

    private fun initView() {
        supportActionBar?.setDisplayHomeAsUpEnabled(false)

        transTypeTxt = findViewById(R.id.transTypeTxt)
        transNoTxt = findViewById(R.id.transNoTxt)
        transAmtTxt = findViewById(R.id.transAmtTxt)
        transItemCountTxt = findViewById(R.id.transItemCountTxt)
        transDateTimeTxt = findViewById(R.id.transDateTimeTxt)
        transStatusTxt = findViewById(R.id.transStatusTxt)
        switchTransSendStatus = findViewById(R.id.switchTransSendStatus)

        viewPDFBtn = findViewById(R.id.viewPDFBtn)
        doneBtn = findViewById(R.id.doneBtn)

        // for report generating
        pdfProgress = ProgressDialog(this)
        // This WebView is never added to the layout; it exists only to render the report HTML so
        // PDFManager can turn it into a PDF.
        pdfWebView = WebView(this)
        pdfWebView.settings.javaScriptEnabled = true
        pdfWebView.settings.allowFileAccess = true
        pdfWebView.settings.cacheMode = WebSettings.LOAD_NO_CACHE
        pdfWebView.webViewClient = object : WebViewClient() {
            override fun onPageStarted(
                view: WebView?,
                url: String?,
                favicon: Bitmap?
            ) {
                super.onPageStarted(view, url, favicon)
            }

            // Fires once the generated HTML has been laid out, which is the earliest point at
            // which the page can be captured as a PDF.
            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                if (!isOpenPDF)
                    openPDFFile()
            }

            // Returning true stops any link in the report from navigating the WebView away from
            // the generated page.
            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                return true
            }
        }

    }

    private fun setupViewData() {
        title = trans.trans_no
        transTypeTxt.text = trans.getTransTypeFull()
        transNoTxt.text = trans.trans_no
        transAmtTxt.text = toStringAsFixed(trans.total_amt, 2).currency()

        // trans dtl
        val itemCount = db.getTableCountInt(
            "trans_dtl",
            "WHERE trans_id = ${trans.id}"
        )
        // The item count is the number of trans_dtl rows whose trans_id equals this transaction's
        // id.
        transItemCountTxt.text = itemCount.toString()
        transDateTimeTxt.text = trans.created_at
        transStatusTxt.text = "SUCCESSFUL"
        viewPDFBtn = findViewById(R.id.viewPDFBtn)
        doneBtn = findViewById(R.id.doneBtn)
    }

    private fun setupOnClickListener() {
        val sharedPref = getSharedPreferences("MyPref", Context.MODE_PRIVATE)
        val editor = sharedPref.edit()

        switchTransSendStatus.setOnCheckedChangeListener { buttonView, isChecked ->
            editor.putBoolean(showTransSentStatusScreenKey, !isChecked)
            // The preference stores the inverse of the switch, so turning the switch on saves
            // false under showTransSentStatusScreenKey.
            editor.apply()
        }

        viewPDFBtn.setOnClickListener {
            showPDFReport(trans.trans_no)
        }
        doneBtn.setOnClickListener {
            backToFirstActivity()
        }
    }

    private fun showPDFReport(transNo: String) {
        // A value of 1 fetches the report from the server; any other value renders it locally.
        if (compInfo.is_server_report==1) {
            // When there is no network, only the dialog is shown and the method returns before any
            // request is made.
            if (!NetworkManager.isOnline(this)) {
                val builder = AlertDialog.Builder(this)
                builder.setTitle("No internet connection")
                builder.setMessage("Please turn on Wi-Fi or mobile data")
                    .setCancelable(false)
                    .setPositiveButton("Turn on Wi-Fi") { dialog, which ->
                        if(!NetworkManager.isOnline(this)) {
                            // Open Wi-Fi settings if no network is connected
                            val intent = Intent(ACTION_WIFI_SETTINGS)
                            startActivity(intent)
                        }
                    }
                val alert = builder.create()
                alert.show()
                return
            }

            // Sales orders use the proforma name instead of the default server file name when the
            // pdfSetSOTitle setting is on.
            var fileName = trans.getTransServerFileName()
            if(trans.isSO()) {
                if(confM.configure.pdfSetSOTitle) {
                    fileName = trans.getProformaIV()
                }
            }

            val loadingDialog = ProgressDialog(this).apply {
                setCancelable(false)
                setCanceledOnTouchOutside(false)
                setMessage("Loading...")
                show()
            }
            // The API and download callbacks are not assumed to run on the main thread, so every
            // dialog and toast change below goes through runOnUiThread.
            GlobalScope.launch(Dispatchers.Main) {
                withContext(Dispatchers.IO) {
                    api.generateServerReport(transNo, trans.company_id, fileName) { result, error ->
                        if (!result.isNullOrEmpty()) {
                            // A non-empty result is used as the download source and is cached as
                            // "<transNo>.pdf"; an empty or null result leads straight to the
                            // failure toast.
                            FileUtils.downloadPdfToCache(this@SentStatusActivity, result, "$transNo.pdf") { pdfFile ->
                                if (pdfFile != null) {
                                    FileUtils.openPdf(this@SentStatusActivity, pdfFile)
                                    runOnUiThread { loadingDialog.dismiss() }
                                } else {
                                    runOnUiThread {
                                        Toast.makeText(this@SentStatusActivity, "Failed to generate PDF", Toast.LENGTH_LONG).show()
                                        loadingDialog.dismiss()
                                    }
                                }
                            }
                        } else {
                            runOnUiThread {
                                Toast.makeText(this@SentStatusActivity, "Failed to generate PDF", Toast.LENGTH_LONG).show()
                                loadingDialog.dismiss()
                            }
                        }
                    }
                }
            }

        } else {
            // Guard against re-entry; isLoading is cleared only when PDFManager reports success or
            // failure.
            if (!isLoading) {
                isLoading = true

                // A new dialog is assigned to the field so that the callbacks in openPDFFile
                // dismiss the one shown here.
                pdfProgress = ProgressDialog(this)
                pdfProgress.setCancelable(false)
                pdfProgress.setCanceledOnTouchOutside(false)
                pdfProgress.setMessage("Loading....")
                pdfProgress.show()

                GlobalScope.launch(Dispatchers.Main) {
                    withContext(Dispatchers.IO) {
                        val transDtlList = db.getAllTransDtl(
                            "trans_dtl",
                            trans,
                            whrSql = "",
                            orderBy = "ORDER BY id ASC"
                        )

                        // Detail rows are read in ascending id order and turned into HTML away
                        // from the main thread, because WebView calls must happen on Main.
                        pdfHTMLStr = pdfM.generatePDFStr(this@SentStatusActivity, trans, transDtlList)
                    }

                    // Loading HTML with a null base URL triggers onPageFinished, which starts
                    // openPDFFile.
                    pdfWebView.loadDataWithBaseURL(
                        null,
                        pdfHTMLStr,
                        "text/html",
                        "utf-8",
                        null
                    )

                    pdfWebView.loadDataWithBaseURL(
                        null,
                        pdfHTMLStr,
                        "text/html",
                        "utf-8",
                        null
                    )
                }

            }
        }


    }

    private fun openPDFFile() {
        // Set first so that any further onPageFinished calls during generation do not start
        // another conversion.
        isOpenPDF = true

        // Slashes are removed from the transaction number, so "SO/001" becomes "SO001.pdf". The
        // emptiness check reads transM.mTrans, which must not be null, while the name itself comes
        // from trans; when that check sees an empty number the file is "Draft.pdf".
        val fileName: String =
            if (transM.mTrans!!.trans_no.isNotEmpty()) trans.trans_no.replace(
                "/",
                ""
            ) + ".pdf" else "Draft.pdf"

        pdfM.generatePDFFile(
            false,
            fileName,
            this,
            pdfWebView,
            object : PDFManager.Callback {
                // Both callbacks dismiss the progress dialog and clear both flags, so the next tap
                // can generate a PDF again.
                override fun success(path: String) {
                    pdfProgress.dismiss()
                    isLoading = false
                    isOpenPDF = false
                    PdfView.openPdfFile(this@SentStatusActivity, path)
                }

                override fun failure() {
                    pdfProgress.dismiss()
                    isLoading = false
                    isOpenPDF = false
                    Toast.makeText(
                        this@SentStatusActivity,
                        "Failed to generate PDF file",
                        Toast.LENGTH_SHORT
                    ).show()
                }
            }
        )
    }

    private fun backToFirstActivity() {
        //this code for back to main and clear all activities in the middle
        val newIntent = Intent(this, MainActivity::class.java)
        // CLEAR_TOP with SINGLE_TOP brings an existing MainActivity to the front and removes the
        // activities above it instead of stacking a new copy.
        newIntent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
        // MainActivity receives the "EXIT" extra through this intent.
        newIntent.putExtra("EXIT", true)
        startActivityForResult(newIntent, 10001)
        overridePendingTransition(R.anim.slide_enter, R.anim.slide_exit)
    }

}
