/*
 * Builds a text receipt or report preview for one of several modes and sends it to a Sunmi
 * printer, or renders it as HTML in an off-screen WebView and turns it into a shareable PDF.
 * onCreate must run initObject, initData, initView and generatePreview in that order: initData
 * needs the database and receipt manager, initView reads the mode flags, and generatePreview
 * writes into the EditText that initView finds. initData chooses the mode from the intent extras:
 * van sales, daily end sales, daily end stock, payment, collection, or otherwise a single
 * transaction. generatePreview fills previewTextString and printData, which the print and PDF
 * paths then read. Printing or sharing an unconfirmed payment or transaction first marks it
 * confirmed in the temp tables and gives it a number if it has none.
 */
package com.galletix.thundersales.views.tab.order.summary.printer.view

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.app.ProgressDialog
import android.content.ContentValues
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.os.Build
import android.os.Bundle
import android.print.PdfView
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.EditText
import android.widget.Toast

import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat

import com.ahmedelsayed.sunmiprinterutill.PrintMe
import com.galletix.thundersales.R
import com.galletix.thundersales.database.DatabaseManager
import com.galletix.thundersales.models.CompanyInfo
import com.galletix.thundersales.models.Payment
import com.galletix.thundersales.models.PaymentDtl
import com.galletix.thundersales.models.Stock
import com.galletix.thundersales.models.Trans
import com.galletix.thundersales.models.TransDtl
import com.galletix.thundersales.models.UserInfo
import com.galletix.thundersales.utils.MyUtils
import com.galletix.thundersales.utils.PDFManager
import com.galletix.thundersales.utils.ReceiptManager
import com.galletix.thundersales.utils.SettingManager
import com.galletix.thundersales.utils.TransManager
import com.galletix.thundersales.views.tab.MainActivity
import com.galletix.thundersales.views.tab.report.summary.SummaryReportDtlActivity
import com.galletix.thundersales.views.tab.setting.transhistory.TransHistoryActivity

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class PrinterThreeActivity : AppCompatActivity() {

    /**
     * Collection mode only: read from the "transType" extra as an Int. The value 3 selects the
     * daily receipt over the collection report.
     */
    private var transTypeID = 0
    private var isPayment = false
    private var isCollection = false
    private var isSummary = false
    private var isVanSalesClosing = false
    private var isDailyEndSales = false
    private var isDailyEndStock = false
    private var isFromVanSales = false
    private var isNewPayment = false
    /**
     * Set while openPDFFile is producing a PDF, so that further onPageFinished calls from the
     * WebView do not start a second file.
     */
    private var isOpenPDF = false
    private var isStkReport = false
    /**
     * The exact text sent to the printer. It is copied from previewTextString at the end of every
     * generatePreview call.
     */
    private var printData: String = ""
    private lateinit var previewEditTxt: EditText
    private lateinit var recM: ReceiptManager
    private lateinit var transM: TransManager
    private lateinit var pdfM: PDFManager
    private lateinit var printMe: PrintMe
    private lateinit var db: DatabaseManager
    private lateinit var setM: SettingManager
    private var trans: Trans = Trans()
    private var transDtlList: ArrayList<TransDtl> = arrayListOf()
    private var payList: ArrayList<Payment> = arrayListOf()
    private var compInfoList: ArrayList<CompanyInfo> = arrayListOf()
    /**
     * The assembled preview. In van sales closing mode it is the sum of three sections; in every
     * other mode it is recM.printStr. It is also the source of the PDF HTML.
     */
    private var previewTextString: String = ""
    private lateinit var connectProgress: ProgressDialog
    private lateinit var myWebView: WebView
    /**
     * Name read from the trans_type table by the transaction's type id. Only the plain transaction
     * mode sets it.
     */
    private var transType: String = ""

    /**
     * The permission results are only logged. btnReceiptPrint checks again on the next tap, so the
     * user has to press print again after granting.
     */
    private val requestPermissions = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { permissions ->
        permissions.entries.forEach {
            Log.d("aaron", "${it.key} = ${it.value}")
        }
    }

    /**
     * Guards showPDFReport against a second PDF run. It is cleared only by the success or failure
     * callback in openPDFFile.
     */
    private var isLoading: Boolean = false
    /**
     * In history mode the records come from the non-temp tables, no confirmation is asked and no
     * transaction number is generated.
     */
    private var isHistoryMode: Boolean = false

    // Van Sales Report
    private var openDate = ""
    private var closeDate = ""
    /**
     * Defaults to true when the van sales intent does not carry the flag.
     */
    private var isOpenStatus = true
    private var userCode = ""
    private var location = ""
    private var stkList = arrayListOf<Stock>()

    // Van Sales Closing
    private var transList = arrayListOf<Trans>()

    // Daily Report
    private var compName = ""
    private var agentCode = ""
    private var dateFilter = ""
    private var dailyEndSales = arrayListOf<Payment>()
    private var tolCashSales = arrayListOf<Payment>()
    private var tolIVCollected = arrayListOf<Payment>()
    private var outPayCollectionList = arrayListOf<Payment>()
    private var dailyEndStkList = arrayListOf<Stock>()

    private var payHdr : Payment = Payment()
    private var payDtlList: ArrayList<PaymentDtl> = arrayListOf()

    // Collection Report
    private var dateFrom: String = ""
    private var dateTo: String = ""
    private var userInfoList: ArrayList<UserInfo> = arrayListOf<UserInfo>()

    /**
     * The call order matters. initObject must come before initData, which uses db and recM.
     * initData must come before initView, which reads isPayment, isNewPayment and payHdr. initView
     * must come before generatePreview, which writes to previewEditTxt.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_printer_three)
        setTitle("Print Preview (Sunmi)")
        initObject()
        initData(savedInstanceState)
        initView()
        generatePreview()
    }

    /**
     * Runs after onCreate, so these values replace what initData set, but the preview already
     * built is not regenerated. isSummary comes from the intent extras, not from the saved bundle.
     */
    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        isPayment = savedInstanceState!!.getBoolean("isPayment", false)
        payHdr = savedInstanceState.getSerializable("payHdr") as Payment
        isHistoryMode = savedInstanceState.getBoolean("isHistoryMode", false)
        isNewPayment = savedInstanceState.getBoolean("isNewPayment", false)

        trans = savedInstanceState.getSerializable("trans") as Trans
        transType = savedInstanceState.getString("transType","")
        transDtlList = savedInstanceState.getSerializable("transDtlList") as ArrayList<TransDtl>
        payList = savedInstanceState.getSerializable("payList") as ArrayList<Payment>
        isHistoryMode = savedInstanceState.getBoolean("isHistoryMode", false)

        val bundle = this.intent.extras
        isSummary = bundle!!.getBoolean("isSummary", false)
    }

    /**
     * The transaction and payment state is saved in every mode, including report modes. For report
     * intents initData ignores this state and reads the intent again.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        outState.putBoolean("isPayment", isPayment)
        outState.putSerializable("payHdr", payHdr)
        outState.putBoolean("isHistoryMode", isHistoryMode)
        outState.putBoolean("isNewPayment", isNewPayment)

        outState.putSerializable("trans", trans)
        outState.putString("transType", transType)
        outState.putSerializable("transDtlList", transDtlList)
        outState.putSerializable("payList", payList)
        outState.putBoolean("isSummary", isSummary)
        super.onSaveInstanceState(outState)
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    /**
     * Report intents always rebuild from the intent rather than saved state. An intent that
     * carries isCollection together with isPayment is not treated as a report, so it can restore
     * the saved payment.
     */
    private fun isReportIntent(): Boolean {
        val i = this.intent
        return i.hasExtra("isVanSales") || i.hasExtra("isDailyEndSales") || i.hasExtra("isDailyEndStock") ||
                (i.hasExtra("isCollection") && !i.hasExtra("isPayment"))
    }

    /**
     * PrintMe is created for this activity. The managers are obtained through getInstance.
     */
    private fun initObject(){
        db = DatabaseManager.getInstance(this)
        transM = TransManager.getInstance(this)
        recM = ReceiptManager.getInstance(this)
        pdfM = PDFManager.getInstance(this)
        printMe = PrintMe(this)
        setM = SettingManager.getInstance(this)
    }

    private fun initView(){
        previewEditTxt = findViewById<EditText>(R.id.previewEditTxt)
        // A single dialog shared by the PDF path: showPDFReport shows it and the openPDFFile
        // callbacks dismiss it.
        connectProgress = ProgressDialog(this).also{
            it.setCancelable(false)
            it.setCanceledOnTouchOutside(false)
            it.setMessage("Loading....")
        }

        // Initial the WebView
        myWebView = WebView(this)
        myWebView.settings.javaScriptEnabled = true
        myWebView.settings.allowFileAccess = true
        myWebView.settings.cacheMode = 2
        myWebView.webViewClient = object : WebViewClient() {

            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                super.onPageStarted(view, url, favicon)
            }

            // Each finished page load triggers PDF generation unless a generation is already under
            // way, as shown by isOpenPDF.
            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                if(!isOpenPDF){
                    openPDFFile()
                }
            }

            // Returning true stops the WebView from following any link, so it stays on the loaded
            // receipt HTML.
            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                return true
            }
        }

        // A new payment that is already confirmed hides the Up arrow. onBackPressed likewise
        // refuses to leave, so the user exits through the done menu.
        if (isPayment && isNewPayment && payHdr.is_confirm == 1 ) {
            supportActionBar?.setDisplayHomeAsUpEnabled(false)
        }
    }

    private fun initData(savedInstanceState: Bundle?){
        // Saved state wins only on re-creation of a receipt or payment screen. Report intents and
        // first launches read the intent extras.
        if (savedInstanceState != null && !isReportIntent()) {
            isPayment = savedInstanceState.getBoolean("isPayment", false)
            payHdr = savedInstanceState.getSerializable("payHdr") as Payment
            isHistoryMode = savedInstanceState.getBoolean("isHistoryMode", false)
            isNewPayment = savedInstanceState.getBoolean("isNewPayment", false)

            trans = savedInstanceState.getSerializable("trans") as Trans
            transType = savedInstanceState.getString("transType","")
            transDtlList = savedInstanceState.getSerializable("transDtlList") as ArrayList<TransDtl>
            payList = savedInstanceState.getSerializable("payList") as ArrayList<Payment>
            isHistoryMode = savedInstanceState.getBoolean("isHistoryMode", false)

            val bundle = this.intent.extras
            isSummary = bundle!!.getBoolean("isSummary", false)

        } else {
            val intent = this.intent
            // With no extras every field keeps its default, and the preview is built from an empty
            // Trans.
            if(intent.extras != null) {
                // The branches are tried in this order, so an intent that carries several markers
                // takes only the first matching mode.
                if(intent.hasExtra("isVanSales")){
                    val bundle = intent.extras

                    isVanSalesClosing = bundle!!.getBoolean("isVanSalesClosing", false)
                    isFromVanSales = bundle!!.getBoolean("isVanSales", false)

                    // isStkReport is read only for a plain van sales report. A closing reads
                    // transList and payList instead, each only when present.
                    if(!isVanSalesClosing){
                        isStkReport = bundle!!.getBoolean("isStkReport", false)
                    }else{
                        if (intent.hasExtra("transList")) {
                            transList = bundle.get("transList") as ArrayList<Trans>
                        }
                        if (intent.hasExtra("payList")) {
                            payList = bundle.get("payList") as ArrayList<Payment>
                        }
                    }

                    // Van Sales Report
                    location = bundle!!.getString("location", "")
                    openDate = bundle!!.getString("openDate","")
                    closeDate = bundle!!.getString("closeDate","")
                    userCode = bundle!!.getString("userCode","")
                    // Unlike the optional lists above, stkList is cast without a presence check,
                    // so van sales callers must supply it.
                    stkList = bundle!!.get("stkList") as ArrayList<Stock>
                    isOpenStatus = bundle!!.getBoolean("isOpenStatus", true)

                }else if(intent.hasExtra("isDailyEndSales")){
                    val bundle = intent.extras
                    if (intent.hasExtra("isDailyEndSales")) {
                        isDailyEndSales = bundle!!.getBoolean("isDailyEndSales", false)
                    }
                    if (intent.hasExtra("tolCashSales")) {
                        tolCashSales = bundle!!.get("tolCashSales") as ArrayList<Payment>
                    }
                    if (intent.hasExtra("dailyEndSales")) {
                        dailyEndSales = bundle!!.get("dailyEndSales") as ArrayList<Payment>
                    }
                    if (intent.hasExtra("tolIVCollected")) {
                        tolIVCollected = bundle!!.get("tolIVCollected") as ArrayList<Payment>
                    }
                    if (intent.hasExtra("outPayCollectionList")) {
                        outPayCollectionList = bundle!!.get("outPayCollectionList") as ArrayList<Payment>
                    }
                    if (intent.hasExtra("compName")) {
                        compName = "${bundle!!.getString("compName")}"
                    }
                    if (intent.hasExtra("agentCode")) {
                        agentCode = "${bundle!!.getString("agentCode")}"
                    }
                    if (intent.hasExtra("dateFilter")) {
                        dateFilter = "${bundle!!.getString("dateFilter")}"
                    }
                }else if(intent.hasExtra("isDailyEndStock")){
                    val bundle = intent.extras
                    if (intent.hasExtra("isDailyEndStock")) {
                        isDailyEndStock = bundle!!.getBoolean("isDailyEndStock", false)
                    }
                    if (intent.hasExtra("dailyEndStkList")) {
                        dailyEndStkList = bundle!!.get("dailyEndStkList") as ArrayList<Stock>
                    }
                    if (intent.hasExtra("compName")) {
                        compName = "${bundle!!.getString("compName")}"
                    }
                    if (intent.hasExtra("agentCode")) {
                        agentCode = "${bundle!!.getString("agentCode")}"
                    }
                    if (intent.hasExtra("dateFilter")) {
                        dateFilter = "${bundle!!.getString("dateFilter")}"
                    }
                }else if(intent.hasExtra("isPayment")){
                    // The key here is "isHistory", whereas the transaction branch reads
                    // "isHistoryMode".
                    val bundle = intent.extras
                    isPayment = bundle!!.getBoolean("isPayment")
                    payHdr = bundle!!.get("payHdr") as Payment

                    isHistoryMode = bundle!!.getBoolean("isHistory",false)
                    isNewPayment = bundle!!.getBoolean("isNewPayment",false)
                }else if(intent.hasExtra("isCollection")){
                    val bundle = intent.extras
                    isCollection = bundle!!.getBoolean("isCollection")
                    // The extra must hold an Int, because the cast is direct.
                    transTypeID = bundle!!.get("transType") as Int
                    dateFrom  = bundle!!.getString("dateFrom","")
                    dateTo = bundle!!.getString("dateTo","")
                    if(intent.hasExtra("isFromVanSales")){
                        isFromVanSales = intent.getBooleanExtra("isFromVanSales", false)
                    }

                    // transList is needed only for type 3, which is the only case in which
                    // generatePreview passes it to generateDailyReceipt.
                    if(transTypeID == 3){
                        transList = bundle!!.get("transList") as ArrayList<Trans>
                    }
                    payList = bundle!!.get("payList") as ArrayList<Payment>

                }else{
                    // The default transaction mode requires the trans, transDtlList and payList
                    // extras. The type name is looked up by trans.trans_type, for example the id 4
                    // gives "WHERE id = 4".
                    val bundle = intent.extras
                    trans = bundle!!.get("trans") as Trans
                    transType = db.getStringFromTable("trans_type", "trans_type",
                            "WHERE id = ${trans.trans_type} ")
                    transDtlList = bundle!!.get("transDtlList") as ArrayList<TransDtl>
                    payList = bundle!!.get("payList") as ArrayList<Payment>
                    isHistoryMode = bundle!!.getBoolean("isHistoryMode",false)
                    isSummary = bundle!!.getBoolean("isSummary",false)
                }
            }
        }

        // This runs on every path, because generatePreview reads compInfoList and
        // recM.printSetting whichever mode was chosen.
        compInfoList = db.getCompanyInfo()
        recM.getPrinterSetting();
    }

    /**
    *
    * Button Click Listeners
    * -----------------------------------------------------------------------------------------
    */

    fun btnReceiptPrint(v: View){
        // From Android 12 (API level S), nearby-device permission is needed. If either permission
        // is denied, the method requests both and returns without printing.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S){
            if(ActivityCompat.checkSelfPermission(this,
                    Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_DENIED ||
                ActivityCompat.checkSelfPermission(this,
                    Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_DENIED){
                requestPermissions.launch(arrayOf(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT))
                MyUtils.showToast(this,"Please allow nearby devices permission")
                return
            }
        }

        // Only an unconfirmed receipt or payment asks for confirmation. History, van sales, daily
        // end and collection reports print straight away.
        val status = if (isPayment) payHdr.is_confirm else trans.is_confirm
        // Only an unconfirmed receipt or payment outside history, van sales, daily end and
        // collection modes reaches the dialog. For a payment the status is payHdr.is_confirm;
        // otherwise it is trans.is_confirm.
        if(status == 0 && !isHistoryMode && !isFromVanSales && !isDailyEndSales
            && !isDailyEndStock && !(isCollection)){
            val builder = AlertDialog.Builder(this)
            builder.setTitle("Print Confirmation")
            builder.setMessage("Are you confirm you want to print? "
                    + "You can't edit anymore once you confirm this transaction.")
                    .setCancelable(false)
                    .setPositiveButton("Confirm") { dialog, id ->
                        updateConfirmStatus()
                        // The number check must come after confirming and before printing. It
                        // regenerates the preview, so printData then carries the new number.
                        checkTransNoEmptyOrNot()
                        checkAndPrintData()
                    }
                    .setNegativeButton("Cancel") { dialog, id ->
                        dialog.cancel()
                    }
            val alert = builder.create()
            alert.show()

        }else{

            // History records keep their existing numbers, so only live records are checked for an
            // empty number.
            if (!isHistoryMode) checkTransNoEmptyOrNot()
            checkAndPrintData()
        }
    }

    /**
     *
     * Re-useable Methods
     * ----------------------------------------------------------------------------------------
     */

    private fun generateTransNo(){
        if (isPayment) {
            payHdr.generateTransNoForPayment(this)
        }else{
            trans.generateTransNo(this)
            checkAndUpdatePayTranNo()
        }
    }

    /**
     * The test is on the payment's number for a payment, trans.trans_no otherwise. When it is
     * empty, a number is generated and the preview is rebuilt so printData carries it.
     */
    private fun checkTransNoEmptyOrNot() {
        if((if (isPayment) payHdr.trans_no else trans.trans_no).length == 0){
            generateTransNo()
            previewTextString = ""
            printData = previewTextString
            generatePreview()
        }
    }

    // Only the first payment of the list is updated
    private fun checkAndUpdatePayTranNo(){
        if(trans.trans_type == 4){
            payList.firstOrNull()?.let {
                it.trans_no = trans.trans_no
                it.doc_trans_no= trans.trans_no

                val payValues = ContentValues().also {
                    it.put("trans_no ", trans.trans_no)
                    it.put("doc_trans_no ", trans.trans_no)
                }
                db.updateTableRow("temp_payment",payValues,"id = ?",it.id.toString())

                val payDtlValues = ContentValues().also {
                    it.put("ko_trans_no", trans.trans_no)
                }
                db.updateTableRow("temp_payment_dtl",payDtlValues, "trans_id = ?",it.id.toString())
            }
        }
    }

    /**
     * The in-memory flag and the temp table row are both set, to temp_payment for a payment and
     * temp_trans for a transaction. The row is matched by the record's id.
     */
    private fun updateConfirmStatus(){
        if (isPayment) {
            payHdr.is_confirm = 1
        }
        else {
            trans.is_confirm = 1
        }

        val tableName = when (isPayment) {
            true -> "temp_payment"
            else -> "temp_trans"
        }

        val id = when (isPayment) {
            true -> payHdr.id
            else -> trans.id
        }
        val values = ContentValues().also {

            it.put("is_confirm", 1)
        }
        db.updateTableRow(tableName,values, "id = ?",id.toString())

        // Hiding Up here matches initView, so a newly confirmed payment cannot be left by Up or
        // back.
        if(isPayment && isNewPayment){
            supportActionBar?.setDisplayHomeAsUpEnabled(false)
        }

        // A type 4 transaction also confirms its first payment, in memory and in temp_payment.
        if(trans.trans_type == 4){
            payList.firstOrNull()?.let {
                it.is_confirm = 1
                val values = ContentValues().also {
                    it.put("is_confirm", 1)
                }
                db.updateTableRow("temp_payment",values, "id = ?",it.id.toString())
            }
        }

    }

    /**
     * Each section is built after its own recM.initPrint call and then read from recM.printStr.
     * For van sales closing, the van sales report, the daily receipt and the collection report are
     * joined into previewTextString in that order.
     */
    private fun generatePreview(){
        // The condition reduces to isFromVanSales or isCollection. Both force receiptSizeType to 0
        // before the print is initialised.
        if((isFromVanSales && !isCollection) || isCollection)
            recM.printSetting.receiptSizeType = 0

        recM.initPrint()
        if(isFromVanSales && !isCollection){
            recM.generateVanSalesReport(isStkReport, isOpenStatus, openDate, closeDate, stkList, compInfoList, userCode, location)

            if(isVanSalesClosing) {
                previewTextString = recM.printStr
                recM.initPrint()
                recM.generateDailyReceipt(openDate, closeDate, transList, payList, compInfoList, true)
                previewTextString += recM.printStr;

                recM.initPrint()
                recM.generateCollectionReport(openDate, closeDate, payList, compInfoList, userInfoList)
                previewTextString += recM.printStr;
            }
        }else if(isDailyEndSales){
            //gen Daily End Sales Report
            recM.generateDailyEndSalesReport(dailyEndSales, tolCashSales, tolIVCollected,
                    outPayCollectionList, compName, agentCode, dateFilter)
        }else if(isDailyEndStock){
            //gen Daily End Stock Report
            recM.generateDailyEndStockReport(dailyEndStkList, compName, agentCode, dateFilter)
        }else if (isPayment){
            // History payments read their details from payment_dtl; live payments read them from
            // temp_payment_dtl.
            if (isHistoryMode)
                payDtlList = db.getAllPaymentDtl("payment_dtl", payHdr.id)
            else
                payDtlList = db.getAllPaymentDtl("temp_payment_dtl", payHdr.id)

            // The customer is matched by the quoted cust_code, branch_type 'B' and the payment's
            // company_id. For example, cust_code C01 and company 2 give: WHERE cust_code = "C01"
            // AND branch_type = 'B' AND company_id = 2.
            val filter = "WHERE cust_code = \"" + payHdr.cust_code + "\"" +
                    " AND branch_type = 'B' AND company_id = " + payHdr.company_id

            val customerInfo = db.getCustomerInfo(filter, "")
            recM.generatePaymentReceipt(this, payHdr, payDtlList, compInfoList, customerInfo)
        } else if(isCollection) {
            if (transTypeID == 3) {
                recM.generateDailyReceipt(dateFrom, dateTo, transList, payList, compInfoList, isFromVanSales)
            } else {
                recM.generateCollectionReport(dateFrom, dateTo, payList, compInfoList, userInfoList)
            }
        } else{
            // receiptType 0 and 1 choose between the two layouts. Any other value calls no
            // generator, so the preview is whatever recM.printStr holds after initPrint.
            if(recM.printSetting.receiptType == 0){
                recM.generateReceiptString(transType, trans,
                        transDtlList, payList, compInfoList)
            }else if(recM.printSetting.receiptType == 1){
                recM.generateReceiptTwoStr(transType, trans,
                        transDtlList, payList, compInfoList)
            }
        }

        // Van sales closing has already assembled previewTextString from three sections, so
        // printStr, which holds only the last section, must not replace it.
        if(!isVanSalesClosing)
            previewTextString = recM.printStr
        previewEditTxt.setText(previewTextString)
        printData = previewTextString
    }

    /**
     * The local named isLoading is the progress dialog. It is separate from the isLoading field
     * that guards PDF generation.
     */
    private fun checkAndPrintData(){
        val isLoading = ProgressDialog(this)
        val progressDialog: ProgressDialog = isLoading.also{
            it.setCancelable(false)
            it.setCanceledOnTouchOutside(false)
            it.setMessage("Loading....")
            it.show()
        }

        GlobalScope.launch(Dispatchers.Main) {
            // The 300 ms pause on the main thread lets the progress dialog appear before
            // sendTextToPrinter runs.
            delay(300)
            printMe.sendTextToPrinter(printData, 20.0f, true, false, -1)
            // The print count is updated for the payment or the transaction by its id. The history
            // flag is passed along with it.
            if (isPayment) payHdr.updatePrintCount(this@PrinterThreeActivity, payHdr.id, this@PrinterThreeActivity.isHistoryMode)
            else trans.updateTransPrintCount(this@PrinterThreeActivity, trans.id, this@PrinterThreeActivity.isHistoryMode)
            // The preview is rebuilt after the count update, so the next print reads the current
            // record state.
            generatePreview()
            progressDialog.dismiss()
        }
    }

    /**
     * History, van sales, daily end, collection and summary modes share at once. Otherwise an
     * unconfirmed record gets a second confirmation dialog, and a confirmed one only has its
     * number checked before sharing.
     */
    private fun sharePDFConfirmation(){
        val builder = AlertDialog.Builder(this)
        builder.setTitle("E-Receipt")
        builder.setMessage("Do you want to share e-receipt now?")
                .setCancelable(false)
                .setPositiveButton("Share") { dialog, id ->

                    if(isHistoryMode || isFromVanSales || isDailyEndSales || isDailyEndStock || isCollection || isSummary){
                        showPDFReport()
                        return@setPositiveButton
                    }

                    val status = if (isPayment) payHdr.is_confirm else trans.is_confirm

                    if(status == 0 ){
                        val builder = AlertDialog.Builder(this)
                        builder.setTitle("E-Receipt")
                        builder.setMessage("Are you confirm you want to share e-receipt? "
                                + "You can't edit anymore once you confirm this transaction.")
                                .setCancelable(false)
                                .setPositiveButton("Confirm") { dialog, id ->
                                    updateConfirmStatus()
                                    checkTransNoEmptyOrNot()
                                    showPDFReport()
                                }
                                .setNegativeButton("Cancel") { dialog, id ->
                                    dialog.cancel()
                                }
                        val alert = builder.create()
                        alert.show()

                    }else{
                        checkTransNoEmptyOrNot()
                        showPDFReport()
                    }
                }
                .setNegativeButton("Cancel") { dialog, id ->
                    dialog.cancel()
        }
        val alert = builder.create()
        alert.show()
    }

    /**
     * The HTML is built on the IO dispatcher. The PDF itself is produced later, from
     * onPageFinished through openPDFFile, which is also where isLoading is cleared.
     */
    private fun showPDFReport() {
        if(!isLoading){
            isLoading = true
            connectProgress.show()

            GlobalScope.launch(Dispatchers.Main) {
                withContext(Dispatchers.IO) {
                    generatePDFStr()
                }
            }
        }
    }

    /**
     * Converts previewTextString to HTML. Using the asset html folder as the base URL lets
     * relative references in the page resolve against the app's assets. Loading must run on the UI
     * thread because the WebView belongs to it.
     */
    internal fun generatePDFStr() {
        //generateStr
        val dataStr = pdfM.generateCollectionSummary(previewTextString)
        runOnUiThread {
            myWebView.loadDataWithBaseURL("file:///android_asset/html/", dataStr,  "text/html",  "utf-8", null)
            myWebView.loadDataWithBaseURL("file:///android_asset/html/", dataStr,  "text/html",  "utf-8", null)
        }
    }

    // Open PDF Files
    private fun openPDFFile(){
        isOpenPDF = true
        // Slashes are removed so the number cannot act as a path separator. For example,
        // "IV/00012" becomes "IV00012.pdf", and an empty number gives "Draft.pdf".
        val fileName = (if (isPayment) payHdr.trans_no else trans.trans_no).let { if(it.length > 0) it.replace("/","") + ".pdf" else "Draft.pdf" }
        pdfM.generatePDFFile(false, fileName,
            this, myWebView, object : PDFManager.Callback {
                // Both callbacks dismiss the dialog and clear isLoading and isOpenPDF, so a later
                // share can start a new PDF.
                override fun success(path: String) {
                    connectProgress.dismiss()
                    isLoading = false
                    isOpenPDF = false
                    PdfView.openPdfFile(this@PrinterThreeActivity, path)
                }

                override fun failure() {
                    connectProgress.dismiss()
                    isLoading = false
                    isOpenPDF = false
                    Toast.makeText(this@PrinterThreeActivity, "Failed to generate PDF file", Toast.LENGTH_SHORT).show()
                }
            })
    }

    // Menu Options
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.print_menu, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // Each target is brought to the front with CLEAR_TOP and SINGLE_TOP and receives
            // EXIT=true. History mode is tested first, then summary, then the main screen.
            R.id.action_done -> {

                if(isHistoryMode){
                    val newIntent = Intent(this, TransHistoryActivity::class.java)
                    newIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
                    newIntent.putExtra("EXIT", true)
                    startActivity(newIntent)
                    overridePendingTransition(R.anim.slide_enter, R.anim.slide_exit)
                }else if(isSummary){
                    val newIntent = Intent(this, SummaryReportDtlActivity::class.java)
                    newIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
                    newIntent.putExtra("EXIT", true)
                    startActivity(newIntent)
                    overridePendingTransition(R.anim.slide_enter, R.anim.slide_exit)
                }else{
                    val newIntent = Intent(this, MainActivity::class.java)
                    newIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
                    newIntent.putExtra("EXIT", true)
                    startActivityForResult(newIntent, 10001)
                    overridePendingTransition(R.anim.slide_enter, R.anim.slide_exit)
                }
                return true
            }
            // The share item does not return true, so it falls through to the superclass handler.
            R.id.action_share ->
                sharePDFConfirmation()
        }

        return super.onOptionsItemSelected(item)
    }

    /**
     * A new payment that is already confirmed cannot be left with back. Otherwise the updated
     * payHdr, or the trans with its payList, is returned as RESULT_OK so the caller sees the
     * confirm state and number.
     */
    override fun onBackPressed() {
        if(isPayment && isNewPayment && payHdr.is_confirm == 1)
            return
        val intent = Intent()
        if(isPayment)
            intent.putExtra("payHdr", payHdr)
        else{
            intent.putExtra("trans", trans)
            intent.putExtra("payList", payList)
        }
        setResult(Activity.RESULT_OK, intent)
        super.finish()
        overridePendingTransition(R.anim.slide_enter, R.anim.slide_exit)
        super.onBackPressed()
    }

    /**
     * Up is routed through onBackPressed, so it returns the same result and obeys the same lock.
     */
    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }


}
