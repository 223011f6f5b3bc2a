/*
 * Shows a saved transaction's summary screen. It reads the transaction from saved state or the
 * launching intent, then loads its detail lines (and, for trans types 3 and 4, its payments) from
 * the local database off the main thread, and only after that builds the tab pager, remark bar and
 * total button. The options menu offers Resend, which posts the transaction to the API, uploads
 * each signature image in turn and records payment notifications. It also offers View PDF, which
 * either downloads a server-generated report or renders local HTML in an offscreen WebView and
 * prints it to a PDF file, with isLoading and isOpenPDF letting only one local job run at a time.
 */
package com.galletix.thundersales.views.tab.setting.transhistory

import android.app.AlertDialog
import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.print.PdfView
import android.provider.Settings
import android.util.Log
import android.util.SparseArray
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.ViewPager

import com.google.android.material.tabs.TabLayout
import com.galletix.thundersales.R
import com.galletix.thundersales.database.DatabaseManager
import com.galletix.thundersales.models.CompanyInfo
import com.galletix.thundersales.models.Payment
import com.galletix.thundersales.models.Trans
import com.galletix.thundersales.models.TransDtl
import com.galletix.thundersales.utils.APIManager
import com.galletix.thundersales.utils.ConfigureManager
import com.galletix.thundersales.utils.FileUtils
import com.galletix.thundersales.utils.MyUtils
import com.galletix.thundersales.utils.NetworkManager
import com.galletix.thundersales.utils.PDFManager
import com.galletix.thundersales.utils.TransManager
import com.galletix.thundersales.utils.extension.currency
import com.galletix.thundersales.utils.extension.toStringAsFixed
import com.galletix.thundersales.views.tab.END_PREVIEW_REQUEST
import com.galletix.thundersales.views.tab.order.summary.printer.view.PrinterThreeActivity
import com.galletix.thundersales.views.tab.order.summary.printer.view.printer4.PrinterFourActivity
import com.galletix.thundersales.views.tab.order.summary.remark.RemarkListActivity

import java.io.File
import java.util.concurrent.CountDownLatch

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.json.JSONArray
import org.json.JSONObject

/**
 * Holds the transaction being viewed plus the detail and payment lists that the pager fragments,
 * the totals dialog and the preview screens all read.
 */
class TransSummaryActivity : AppCompatActivity() {
    lateinit var db: DatabaseManager
    /**
     * Replaced wholesale in loadDefaultData; fragments and the preview intent get whatever list is
     * held at the time they are built, so it must be loaded before setupView runs.
     */
    var transDtlList: ArrayList<TransDtl> = ArrayList()
    /**
     * Filled only when trans_type is 3 or 4; for any other type it stays the empty list created
     * here.
     */
    var payList: ArrayList<Payment> = ArrayList()

    private lateinit var pagerAdapter: HistoryViewPagerAdapter
    /**
     * Nullable, but almost every method dereferences it with !!, so initData or
     * onRestoreInstanceState must have set it first.
     */
    var trans: Trans? = null
    private lateinit var viewPager: ViewPager
    private lateinit var tabLayout: TabLayout

    private lateinit var remarkBtn: Button
    private lateinit var previewBtn: Button
    private lateinit var totalAmtBtn: Button
    private lateinit var remarkBarLL: LinearLayout
    private lateinit var transRemark1Txt: TextView

    private lateinit var transM: TransManager
    private lateinit var pdfM: PDFManager
    lateinit var apiM: APIManager
    private lateinit var confM: ConfigureManager
    /**
     * Read from the "imageURL" preference (empty when unset) and handed to the detail fragment.
     */
    private var imgPathURL: String = ""
    /**
     * A value of 0, which is also the default when the preference is missing, opens
     * PrinterFourActivity for preview; any other value opens PrinterThreeActivity.
     */
    private var printerType: Int = 0

    /**
     * Its is_server_report flag chooses between the server report path and the local WebView PDF
     * path in showPDFReport.
     */
    private var compInfo: CompanyInfo = CompanyInfo()

    /**
     * Created in code and never attached to the layout; it exists only so loaded HTML can be
     * printed to a PDF.
     */
    private lateinit var myWebView: WebView
    /**
     * Set when a local PDF job starts and cleared only in the PdfView callbacks, so repeated View
     * PDF taps are ignored until the job ends.
     */
    private var isLoading = false
    /**
     * Set at the start of openPDFFile so a further onPageFinished for the same HTML does not start
     * a second print job; the callbacks clear it.
     */
    private var isOpenPDF = false

    /**
     * Created only on the local PDF path; the PdfView callbacks dismiss it, so it must exist
     * before openPDFFile can finish.
     */
    private lateinit var pdfProgress: ProgressDialog
    /**
     * Order matters: initObject supplies db for initData, initView finds the views setupView later
     * fills, and loadDefaultData runs last because it needs trans set.
     */
    override fun onCreate(savedInstanceState: Bundle?)  {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_trans_summary)
        title = "Summary"
        initObject()
        initView()
        initData(savedInstanceState)
        setupOnClickListener()
        this.loadDefaultData()
    }

    /**
     * Overwrites trans with the copy stored under "trans" by onSaveInstanceState.
     */
    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        this.trans = savedInstanceState.getSerializable("trans") as Trans
    }

    /**
     * Stores the transaction so a recreated activity can read it back in initData or
     * onRestoreInstanceState.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putSerializable("trans", this.trans)
    }

    /**
     * db, transM and pdfM come from getInstance calls, while apiM and confM are built fresh for
     * this activity.
     */
    private fun initObject() {
        db = DatabaseManager.getInstance(this)
        transM = TransManager.getInstance(this)
        pdfM = PDFManager.getInstance(this)
        apiM = APIManager(this)
        confM = ConfigureManager(this)
    }

    /**
     * Saved state wins over the intent; on a first launch the intent must carry extras with a
     * "trans" entry, or the !! and cast fail.
     */
    private fun initData(savedInstanceState: Bundle?) {
        if (savedInstanceState != null) {
            trans = savedInstanceState.getSerializable("trans") as Trans
        } else {
            val intent = intent
            val bundle = intent.extras!!
            trans = bundle.get("trans") as Trans
        }
        val prefs = this.getSharedPreferences("MyPref", Context.MODE_PRIVATE)
        imgPathURL = prefs.getString("imageURL", "")!!
        // With no "newPrinterType" stored this yields 0, which selects PrinterFourActivity.
        printerType = prefs.getInt("newPrinterType", 0)

        // Read once at creation; later changes to company info are not seen by this screen.
        compInfo = db.getOneCompanyInfo()
    }

    private fun initView() {
        viewPager = findViewById(R.id.viewPagerTransSummary)
        tabLayout = findViewById(R.id.tabLayoutTransSummary)

        remarkBtn = findViewById(R.id.remarkBtn)
        previewBtn = findViewById(R.id.previewBtn)
        totalAmtBtn = findViewById(R.id.totalAmtBtn)
        remarkBarLL = findViewById(R.id.remarkBarLL)
        transRemark1Txt = findViewById(R.id.transRemark1Txt)

        // Cache mode LOAD_NO_CACHE makes each load render the HTML just generated rather than a
        // cached page.
        myWebView = WebView(this)
        myWebView.settings.allowFileAccess = true
        myWebView.settings.javaScriptEnabled = true
        myWebView.settings.allowFileAccess = true
        myWebView.settings.cacheMode = WebSettings.LOAD_NO_CACHE
        myWebView.webViewClient = object : WebViewClient() {
            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                super.onPageStarted(view, url, favicon)
            }
            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                // Once the report HTML is rendered, print it to a PDF file
                if (!isOpenPDF) {
                    openPDFFile()
                }
            }
            // Returning true blocks every navigation away from the loaded report HTML, so the page
            // that gets printed is always the one just loaded.
            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                return true
            }
        }
    }

    /**
     * Runs on the main thread after loadDefaultData has filled the lists; the remark bar is reset
     * to hidden first and shown only when remark1 is non-empty.
     */
    private fun setupView() {
        remarkBarLL.visibility = View.GONE
        transRemark1Txt.text = ""
        if (trans!!.remark1.isNotEmpty()) {
            remarkBarLL.visibility = View.VISIBLE
            transRemark1Txt.text = String.format("Remark 1 : %s", trans!!.remark1)
        }
        // The total is formatted to two decimals before currency() is applied, for example 12.5
        // becomes "12.50".
        totalAmtBtn.text = currency(String.format("%.2f", trans!!.total_amt))
        // The pager is built here rather than in onCreate because the fragments need the loaded
        // lists; setupWithViewPager then takes tab titles from getPageTitle.
        this.setupViewPager(viewPager)
        tabLayout.setupWithViewPager(viewPager)
        // Selecting a tab only moves the pager to that position; positions 0 and 1 also write a
        // log line.
        tabLayout.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab) {
                viewPager.currentItem = tab.position
                when(tab.position) {
                    0-> {
                        Log.e("TAG", "TAB1")
                    }
                    1-> {
                        Log.e("TAG", "TAB2")
                    }
                }
            }
            override fun onTabUnselected(tab: TabLayout.Tab) {
            }
            override fun onTabReselected(tab: TabLayout.Tab) {
            }
        })
    }

    private fun setupOnClickListener() {
        // Opens the remark list for this transaction with isHistory set to true.
        remarkBtn.setOnClickListener {
            val intent = Intent(this, RemarkListActivity::class.java)
            intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
            intent.putExtra("trans", trans)
            intent.putExtra("isHistory", true)
            startActivity(intent)
            overridePendingTransition(R.anim.anim_slide_in_left, R.anim.anim_slide_in_right)
        }
        // Passes the detail and payment lists as extras along with isHistoryMode true; the result
        // comes back under END_PREVIEW_REQUEST.
        previewBtn.setOnClickListener {
            val intent = if (printerType == 0) {
                Intent(this, PrinterFourActivity::class.java)
            } else {
                Intent(this, PrinterThreeActivity::class.java)
            }
            intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
            intent.putExtra("trans", trans)
            intent.putExtra("transDtlList", transDtlList)
            intent.putExtra("payList", payList)
            intent.putExtra("isHistoryMode", true)
            startActivityForResult(intent, END_PREVIEW_REQUEST)
            overridePendingTransition(R.anim.anim_slide_in_left, R.anim.anim_slide_in_right)
        }
        // Builds a read-only totals breakdown: subtotal is bef_tax_amt plus the sum of every
        // line's disc_total_amt, so bef_tax_amt 90 with line discounts 5 and 5 gives item discount
        // 10 and subtotal 100.
        totalAmtBtn.setOnClickListener {
            val bfTotal = trans!!.bef_tax_amt
            val discTotal = trans!!.disc_total_amt
            var prodDiscTotalPrice = 0.00
            for (data in transDtlList) {
                prodDiscTotalPrice += data.disc_total_amt
            }
            val subTotal = bfTotal + prodDiscTotalPrice

            val ma = this
            val view = View.inflate(this, R.layout.dialog_trans_discount, null)
            val currentTxt = view.findViewById<TextView>(R.id.discCurrentTxtView)
            val percentTxt = view.findViewById<TextView>(R.id.discPercentTxtView)
            val amtTxt = view.findViewById<TextView>(R.id.discAmtTxtView)
            val percentDisc = view.findViewById<EditText>(R.id.discPercentEditTxt)
            val amtDisc = view.findViewById<EditText>(R.id.discAmtEditTxt)
            // The discount pattern line, preceded by a blank line, is appended only when
            // disc_pattern is non-empty.
            var discPattern = ""
            if (trans!!.disc_pattern.isNotEmpty()) {
                discPattern = "\n\nApply Discount : ${trans!!.disc_pattern}"
            }

            // Each amount goes through toStringAsFixed with 2 places and then currency();
            // deduction lines are shown in parentheses.
            var ds = "Subtotal : ${currency(toStringAsFixed(subTotal, 2))}\n"
            ds = ds + "Total Item Discount - : (${currency(toStringAsFixed(prodDiscTotalPrice, 2))})\n"
            ds = ds + "Total Discount - : (${currency(toStringAsFixed(discTotal, 2))})\n"
            ds = ds + "Tax Amount : ${currency(toStringAsFixed(trans!!.tax_amt, 2))}\n"
            ds = ds + "Coin Amount - : (${currency(toStringAsFixed(trans!!.coin_amt, 2))})\n"
            ds = ds + "Rounding : ${currency(toStringAsFixed(trans!!.five_cent_adj, 2))}\n"
            ds = ds + "Total Amount : ${currency(toStringAsFixed(trans!!.total_amt, 2))}$discPattern"

            currentTxt.text = ds
            // The dialog layout's discount inputs are hidden, so the dialog only displays the
            // summary text.
            percentTxt.visibility = View.GONE
            amtTxt.visibility = View.GONE
            percentDisc.visibility = View.GONE
            amtDisc.visibility = View.GONE

            // The dialog has a single Close button that cancels it.
            val history = AlertDialog.Builder(ma)
            history.setTitle("Total Summary")
            history.setView(view)
            history.setNegativeButton("Close") { dialog, _ ->
                dialog.cancel()
            }
            history.create().show()
        }
    }

    /**
     * pivot_id ends up as the id of the last row from getAllUserHasCompany, or 0 when there are
     * none; lastNo is next_number from the first matching row, or 0 when none match.
     */
    private fun performResend() {
        var pivot_id = 0
        val pivotList = db.getAllUserHasCompany()
        for (obj in pivotList) {
            pivot_id = obj.id
        }
        // The filter is built by string interpolation from trans_type and pivot_id.
        val whereClause = "WHERE trans_type_id = ${trans!!.trans_type} AND pivot_id = $pivot_id"
        val list = db.getTransNumber(whereClause)
        var lastNo = 0
        for (no in list) {
            lastNo = no.next_number
            break
        }
        // Shown before the coroutine starts and dismissed inside the API callback, so it stays up
        // until the send result arrives.
        val progress = ProgressDialog(this)
        progress.setCancelable(false)
        progress.setCanceledOnTouchOutside(false)
        progress.setMessage("Sending Data...1/1")
        progress.show()

        GlobalScope.launch(Dispatchers.Main) {
            withContext(Dispatchers.IO) {
                // The callback supplies a message, a count, a success flag and the response JSON;
                // the upload and notification steps below run only when the flag is true and the
                // count is above zero.
                apiM.postTransDataAPI(trans!!, lastNo, pivot_id) { msg, cnt, res, obj ->
                    if (res && cnt > 0) {
                        val signature: String? = trans!!.signature
                        if (!signature.isNullOrEmpty()) {
                            // The signature field holds a JSON array of strings; each element is
                            // uploaded on its own, one entry per list.
                            val arrayRD = JSONArray(trans!!.signature)
                            for (index in 0 until arrayRD.length()) {
                                val imageList = arrayListOf<HashMap<String, String?>>()
                                imageList.add(hashMapOf("Signature" to arrayRD.getString(index)))
                                if (imageList.isNotEmpty()) {
                                    runOnUiThread {
                                        progress.setMessage("Sending photo...")
                                    }
                                    // Block until the upload of this signature has completed
                                    apiM.sendPhotoLatch = CountDownLatch(1)
                                    apiM.uploadImage(imageList, "Other")
                                    apiM.sendPhotoLatch.await()
                                }
                            }
                        }
                        // For types 3 and 4, every object in the response's "payment" array yields
                        // one notification naming its trans_no (empty when the key is absent):
                        // "Invoice Payment Sent" for type 3, "Cash Sales Payment Sent" for type 4.
                        if (trans!!.trans_type == 3 || trans!!.trans_type == 4) {
                            if (obj.has("payment")) {
                                val array: JSONArray? = obj.getJSONArray("payment")
                                if (array != null) {
                                    for (i in 0 until array.length()) {
                                        val paymentObj: JSONObject = array.getJSONObject(i)
                                        val transNo = paymentObj.optString("trans_no", "")
                                        if (trans!!.trans_type == 3) {
                                            apiM.saveNotification("Invoice Payment Sent", "$transNo - Sent successful", 1)
                                        } else if (trans!!.trans_type == 4) {
                                            apiM.saveNotification("Cash Sales Payment Sent", "$transNo - Sent successful", 1)
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // The message is shown as a local notification and a toast whether the send
                    // succeeded or not.
                    runOnUiThread {
                        MyUtils.triggerLocalNotification(applicationContext, "Send Status", msg)
                        MyUtils.showToast(this@TransSummaryActivity, msg)
                    }
                    progress.dismiss()
                }
            }
        }
    }

    /**
     * Shows a blocking progress dialog, queries the database on the IO dispatcher, then returns to
     * the main thread for setupView, so the pager is built only once the lists are filled.
     */
    private fun loadDefaultData() {
        GlobalScope.launch(Dispatchers.Main) {
            val progress = ProgressDialog(this@TransSummaryActivity)
            progress.setCancelable(false)
            progress.setCanceledOnTouchOutside(false)
            progress.setMessage("Loading....")
            progress.show()
            withContext(Dispatchers.IO) {
                // Detail lines come back in ascending id order.
                transDtlList = db.getAllTransDtl("trans_dtl", trans!!, "", "ORDER BY id ASC")
                if (trans!!.trans_type == 3 || trans!!.trans_type == 4) {
                    val table = "payment"
                    val orderBy = "ORDER BY Date(created_at) ASC"
                    // Payments are matched on doc_trans_id equal to this transaction's id and
                    // ordered by the date of created_at.
                    var clause = "AND doc_trans_id = ${trans!!.id}"
                    payList = db.getAllPayment(table, clause, orderBy)
                }
            }
            setupView()
            progress.dismiss()
        }
    }

    /**
     * Always adds the Cart tab (titled with the line count, for example "Cart (3)") and the More
     * tab; a Payment tab is added only for trans_type 3, titled "Payment (2)" with two payments or
     * plain "Payment" with none.
     */
    private fun setupViewPager(viewPager: ViewPager) {
        pagerAdapter = HistoryViewPagerAdapter(supportFragmentManager)
        val historyDtlFrag = HistoryDtlFragment.newInstance()
        historyDtlFrag.trans = trans!!
        historyDtlFrag.transDtlList = transDtlList
        historyDtlFrag.imgPathURL = imgPathURL
        historyDtlFrag.compInfo = compInfo
        historyDtlFrag.transManager = transM

        // Positions must be added in ascending order, because fragments are keyed by position
        // while titles are kept in insertion order.
        pagerAdapter.addFrag(historyDtlFrag, "Cart (${transDtlList.size})", 0)

        val historyCustFrag = HistoryCustFragment.newInstance()
        historyCustFrag.trans = trans!!

        pagerAdapter.addFrag(historyCustFrag, "More", 1)

        if (trans!!.trans_type == 3) {
            val historyPayFrag = HistoryPayFragment.newInstance()
            historyPayFrag.payList = this.payList
            historyPayFrag.trans = trans!!

            var title = "Payment"
            if (payList.size > 0) {
                title += " (${payList.size})"
            }
            pagerAdapter.addFrag(historyPayFrag, title, 2)
        }
        viewPager.adapter = pagerAdapter
    }

    /**
     * With is_server_report equal to 1 the report is built on the server and downloaded; otherwise
     * local HTML is printed to PDF through myWebView.
     */
    private fun showPDFReport() {
        if (compInfo.is_server_report == 1) {
            // When offline it shows a dialog whose button opens Wi-Fi settings if the device is
            // still offline, and it returns without requesting a report.
            if (!NetworkManager.isOnline(this)) {
                val builder: AlertDialog.Builder = AlertDialog.Builder(this)
                builder.setTitle("No internet connection")
                builder.setMessage("Please turn on Wi-Fi or mobile data")
                    .setCancelable(false)
                    .setPositiveButton("Turn on Wi-Fi") { _, _ ->
                        if (!NetworkManager.isOnline(this)) {
                            startActivity(Intent(Settings.ACTION_WIFI_SETTINGS))
                        }
                    }
                builder.create().show()
                return
            }
            // Sales orders use getProformaIV as the file name when the pdfSetSOTitle setting is
            // on; every other case uses getTransServerFileName.
            var fileName = trans!!.getTransServerFileName()
            if (trans!!.isSO()) {
                if (confM.configure.pdfSetSOTitle) {
                    fileName = trans!!.getProformaIV()
                }
            }
            val progress = ProgressDialog(this)
            progress.setCancelable(false)
            progress.setCanceledOnTouchOutside(false)
            progress.setMessage("Loading...")
            progress.show()
            GlobalScope.launch(Dispatchers.Main) {
                withContext(Dispatchers.IO) {
                    // A null or empty url produces a "Failed to generate PDF" toast; otherwise the
                    // file is downloaded to cache as "<trans_no>.pdf" and opened.
                    apiM.generateServerReport(trans!!.trans_no, trans!!.company_id, fileName) { url, isPreview ->
                        if (!url.isNullOrEmpty()) {
                            FileUtils.downloadPdfToCache(this@TransSummaryActivity, url, "${trans!!.trans_no}.pdf") { pdfFile ->
                                if (pdfFile != null) {
                                    FileUtils.openPdf(this@TransSummaryActivity, pdfFile)
                                    runOnUiThread {
                                        progress.dismiss()
                                    }
                                } else {
                                    runOnUiThread {
                                        Toast.makeText(this@TransSummaryActivity, "Failed to generate PDF", Toast.LENGTH_LONG).show()
                                        progress.dismiss()
                                    }
                                }
                            }
                        } else {
                            runOnUiThread {
                                Toast.makeText(this@TransSummaryActivity, "Failed to generate PDF", Toast.LENGTH_LONG).show()
                                progress.dismiss()
                            }
                        }
                    }
                }
            }
        } else {
            // The guard stops a second local job while one is running; isLoading is reset only in
            // the PdfView callbacks.
            if (!isLoading) {
                isLoading = true
                GlobalScope.launch(Dispatchers.Main) {
                    pdfProgress = ProgressDialog(this@TransSummaryActivity)
                    pdfProgress.setCancelable(false)
                    pdfProgress.setCanceledOnTouchOutside(false)
                    pdfProgress.setMessage("Loading....")
                    pdfProgress.show()
                    withContext(Dispatchers.IO) {
                        generatePDFStr()
                    }
                }
            }
        }
    }

    /**
     * Builds the report HTML on the calling thread (the IO dispatcher in showPDFReport), then
     * loads it into the WebView on the UI thread, where WebView calls must run; onPageFinished
     * then starts openPDFFile.
     */
    fun generatePDFStr() {
        val htmlStr = pdfM.generatePDFStr(applicationContext, trans!!, transDtlList)
        runOnUiThread {
            myWebView.loadDataWithBaseURL(null, htmlStr, "text/html", "utf-8", null)
            myWebView.loadDataWithBaseURL(null, htmlStr, "text/html", "utf-8", null)
        }
    }

    /**
     * The TransPDF folder under the external cache is emptied and recreated on each run, so only
     * the newest PDF remains; the file is named after trans_no with slashes removed, so "INV/001"
     * becomes "INV001.pdf", and an empty trans_no gives "Draft.pdf".
     */
    private fun openPDFFile() {
        isOpenPDF = true
        val fileLocation = externalCacheDir!!.absolutePath + "/TransPDF"
        val fileName = if (trans!!.trans_no.isNotEmpty()) {
            trans!!.trans_no.replace("/", "") + ".pdf"
        } else {
            "Draft.pdf"
        }
        val file = File(fileLocation)
        if (!file.exists()) {
            file.mkdirs()
        } else {
            file.deleteRecursively()
            file.mkdir()
        }
        // Both callbacks dismiss the progress dialog and clear isLoading and isOpenPDF so another
        // PDF can be requested; on success the written file is opened.
        PdfView.createWebPdfJob(
            this, myWebView, file, fileName,
            object : PdfView.Callback {
                override fun success(path: String) {
                    pdfProgress.dismiss()
                    isLoading = false
                    isOpenPDF = false
                    PdfView.openPdfFile(this@TransSummaryActivity, path)
                }
                override fun failure() {
                    pdfProgress.dismiss()
                    isLoading = false
                    isOpenPDF = false
                    Toast.makeText(
                        this@TransSummaryActivity,
                        "Failed to generate PDF file",
                        Toast.LENGTH_SHORT
                    ).show()
                }
            }
        )
    }

    /**
     * Item 0 resends, item 1 shows the PDF, and item 2 (Cancel) has no branch, so choosing it only
     * closes the list.
     */
    private fun showOptionAlertDialog() {
        val resendList = listOf("Resend", "View PDF", "Cancel")
        val items = resendList.toTypedArray<CharSequence>()
        val builder = AlertDialog.Builder(this)
        builder.setTitle("Transaction Option")
        builder.setItems(items) { _, item ->
            when (item) {
                0 -> {
                    this.performResend()
                }
                1 -> {
                    this.showPDFReport()
                }
            }
        }
        builder.create().show()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.cartlist_menu, menu)
        return true
    }

    /**
     * Only action_more is handled here, by opening the option dialog; every other item goes to the
     * superclass.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.action_more) {
            this.showOptionAlertDialog()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Leaves the screen with the slide_enter and slide_exit transition.
     */
    override fun onBackPressed() {
        finish()
        overridePendingTransition(R.anim.slide_enter, R.anim.slide_exit)
        super.onBackPressed()
    }

    /**
     * Up navigation goes through onBackPressed, so it uses the same exit transition.
     */
    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

    /**
     * Fragments are stored in a SparseArray keyed by position and titles in a list by insertion
     * order; the two line up only when addFrag is called with positions 0, 1, 2 in turn.
     */
    inner class HistoryViewPagerAdapter(manager: FragmentManager) : FragmentPagerAdapter(manager) {
        var mFragments: SparseArray<Fragment> = SparseArray()
        private val mFragmentTitleList = ArrayList<String>()

        override fun getItem(position: Int): Fragment {
            return mFragments.get(position)
        }

        /**
         * The count is the number of fragments added: two, or three when the Payment tab exists.
         */
        override fun getCount(): Int {
            return mFragments.size()
        }

        override fun getPageTitle(position: Int): CharSequence? {
            return mFragmentTitleList[position]
        }

        fun addFrag(fragment: Fragment, title: String, position: Int) {
            mFragments.append(position, fragment)
            mFragmentTitleList.add(title)
        }

        /**
         * Replaces the Cart tab's title and calls notifyDataSetChanged so the linked TabLayout
         * redraws its labels.
         */
        fun updateTitle(title: String) {
            if (mFragmentTitleList.isNotEmpty()) {
                mFragmentTitleList[0] = title
                notifyDataSetChanged()
            }
        }

        /**
         * Writes index 2, so it works only when the Payment tab was added (trans_type 3); with two
         * titles the list index is out of range.
         */
        fun updatePayTitle(title: String) {
            if (mFragmentTitleList.isNotEmpty()) {
                mFragmentTitleList[2] = title
                notifyDataSetChanged()
            }
        }
    }
}
