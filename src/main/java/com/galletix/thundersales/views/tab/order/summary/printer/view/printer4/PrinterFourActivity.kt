/*
 * Shows a preview of a sales receipt, payment receipt or summary report, then prints it on a
 * Bluetooth ESC printer or shares it as a PDF. initData picks one mode from the intent extras or
 * the saved state. generatePreview then asks ReceiptManager to build preview text, ESC command
 * bytes or a ReceiptData for that mode. The print button either writes those bytes through the
 * Printer port or, when printType is 1, draws the rendered receipt in the ScrollView into a bitmap
 * and sends it as a raster image. An unconfirmed transaction or payment is marked confirmed and
 * given a number before its first print or share. Both steps rewrite database rows and rebuild the
 * preview.
 */
package com.galletix.thundersales.views.tab.order.summary.printer.view.printer4

import android.Manifest
import android.app.AlertDialog
import android.app.ProgressDialog
import android.content.ContentValues
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.print.PdfView
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast

import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat

import com.gprinter.bean.PrinterDevices
import com.gprinter.utils.CallbackListener
import com.gprinter.utils.Command
import com.gprinter.utils.ConnMethod
import com.printer.command.EscCommand
import com.galletix.thundersales.R
import com.galletix.thundersales.database.DatabaseManager
import com.galletix.thundersales.models.CompanyInfo
import com.galletix.thundersales.models.Payment
import com.galletix.thundersales.models.PaymentDtl
import com.galletix.thundersales.models.ReceiptData
import com.galletix.thundersales.models.Stock
import com.galletix.thundersales.models.Trans
import com.galletix.thundersales.models.TransDtl
import com.galletix.thundersales.models.UserInfo
import com.galletix.thundersales.utils.MyUtils
import com.galletix.thundersales.utils.PDFManager
import com.galletix.thundersales.utils.ReceiptManager
import com.galletix.thundersales.views.tab.MainActivity
import com.galletix.thundersales.views.tab.order.summary.printer.view.PrinterActivity
import com.galletix.thundersales.views.tab.order.summary.printer.ThreadPool
import com.galletix.thundersales.views.tab.report.summary.SummaryReportDtlActivity
import com.galletix.thundersales.views.tab.setting.transhistory.TransHistoryActivity

import java.io.IOException
import java.util.Vector

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Implements CallbackListener so that the printer library reports connection progress to the
 * overrides below. Those overrides keep isPrinterConnected and the status label in step, and start
 * a print once a connection succeeds.
 */
class PrinterFourActivity : AppCompatActivity() , CallbackListener {
    private lateinit var db : DatabaseManager

    var tvConnState: TextView? = null
    lateinit var recM : ReceiptManager
    /**
     * The transaction, its lines and its payments. They come from the intent or saved state for
     * single-transaction mode and are returned to the caller by onBackPressed.
     */
    private var trans: Trans = Trans()
    private var transDtlList: ArrayList<TransDtl> = ArrayList()
    private var payList: ArrayList<Payment> = ArrayList()
    private var compInfoList: ArrayList<CompanyInfo> = ArrayList()
    private lateinit var previewEditTxt: EditText
    lateinit var rusterWebView : WebView
    private var transType : String = ""
    private var isPayment = false
    private var isHistoryMode : Boolean = false
    private var isNewPayment : Boolean = false
    private var isSummary = false

    private var isFromVanSales = false
    private var isDailyEndSales = false
    private var isStkReport = false
    private var stkList : ArrayList<Stock> = ArrayList()
    private var openDate : String = ""
    private var closeDate : String = ""
    private var isOpenStatus : Boolean = true
    private var userCode : String = ""
    private var location : String = ""

    private lateinit var printImgView : ImageView
    /**
     * Placeholder bitmap only. captureScrollViewScreenshot replaces it with one sized to the
     * scroll content. The print task reads this shared field later, so a second capture before
     * that task runs replaces the image it sends.
     */
    private var bitmapResult: Bitmap = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888)
    private lateinit var scrollView : ScrollView
    /**
     * Holds the joined ESC bytes of the three van-sales closing reports. printReceipt sends this
     * instead of recM.printCommand.command when isVanSalesClosing is set.
     */
    private var command: Vector<Byte> = Vector()
    companion object {
        // Request code for BluetoothConnection. onActivityResult reacts only to this code with
        // RESULT_OK.
        private val CONNECTION_REQUEST = 1
    }

    /**
     * Refreshed from Printer.getConnectState wherever the port manager is non-null. The connection
     * callbacks also set it. Each print path reads it to choose between printing and opening
     * BluetoothConnection.
     */
    internal var isPrinterConnected = false

    private lateinit var printBtn : Button
    /**
     * The text shown in the preview box. generatePDFStr also uses it as the source of the shared
     * PDF, so it must be rebuilt whenever the receipt changes.
     */
    private var previewTextString : String = ""

    /**
     * Filled for transaction receipts with receiptType 2 and for payment receipts with a company
     * logo. PrintContent turns it into printer bytes in printReceipt.
     */
    private var receiptData : ReceiptData = ReceiptData()

    private var compName : String = ""
    private var agentCode : String = ""
    private var dateFilter : String = ""

    private var dailyEndSales : ArrayList<Payment> = ArrayList()
    private var tolCashSales : ArrayList<Payment> = ArrayList()
    private var tolIVCollected : ArrayList<Payment> = ArrayList()
    private var outPayCollectionList : ArrayList<Payment> = ArrayList()

    private var dailyEndStkList : ArrayList<Stock> = ArrayList()
    private var isDailyEndStock: Boolean = false

    private var payHdr = Payment()
    private var payDtlList = ArrayList<PaymentDtl>()

    private lateinit var myWebView : WebView
    private lateinit var pdfM : PDFManager
    /**
     * True while a PDF is being generated. generatePDFStr loads the page twice, so onPageFinished
     * can fire again. This flag makes the later finish events skip openPDFFile until a callback
     * clears it.
     */
    private var isOpenPDF : Boolean = false
    // Set when an image print waits for the receipt page that a new number reloads.
    private var captureOnLoad = false

    private var isVanSalesClosing : Boolean = false
    private var transList : ArrayList<Trans> = ArrayList()

    /**
     * Nearby-device permission results are only logged. After granting, the user has to tap print
     * again, because btnReceiptPrint returned before requesting.
     */
    private val requestPermissions =
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { permissions ->
            permissions.entries.forEach {
                Log.d("tester", "${it.key} = ${it.value}")
            }
        }

    private var isCollection = false
    private var transTypeID : Int = 0
    private var dateFrom : String = ""
    private var dateTo : String = ""
    private lateinit var loadingProgress: ProgressDialog
    /**
     * Stops a second PDF job from starting while one runs. The PDFManager callbacks in openPDFFile
     * reset it.
     */
    private var isLoading : Boolean = false
    private var userInfoList : ArrayList<UserInfo> = ArrayList()

    /**
     * Main-looper handler. onFailure posts message 2 to it, and the handler redraws the label from
     * isPrinterConnected.
     */
    private var handler: Handler? = null

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The BluetoothConnection screen returns the chosen device address. The connection result
        // arrives later through the CallbackListener overrides, not as the return of connect.
        if (resultCode == RESULT_OK && requestCode == CONNECTION_REQUEST) {
            val address = data!!.getStringExtra("address")

            // Describes the device for the printer library: Bluetooth by MAC address, the ESC
            // command set, and this activity as the listener for connection events.
            val pd = PrinterDevices.Build()
                .setContext(this)
                .setConnMethod(ConnMethod.BLUETOOTH)
                .setMacAddress(address) // Bluetooth method must set
                .setCommand(Command.ESC) //set ESC command for ESC printer,the default is ESC.
                .setCallbackListener(this)
                .build()

            Printer.connect(pd)

            // Reads the state right away. The real outcome comes through onSuccess or onFailure,
            // which set the flag again.
            if (Printer.getPortManager() != null) {
                isPrinterConnected = Printer.getConnectState()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_printer_four)
        title = " Printer 1 (P1)"

        // The order matters. initData needs db from initObject. initView reads the mode flags and
        // the printer settings that initData loads. generatePreview writes into views that
        // initView looks up.
        initObject()
        initData(savedInstanceState)
        initView()
        generatePreview()
        handler = object : Handler(Looper.getMainLooper()) {
            override fun handleMessage(msg: Message) {
                if (msg.what == 2) {
                    val t: Thread = object : Thread() {
                        override fun run() {

                        }
                    }
                    t.start()

                    if (Printer.getPortManager() != null) {
                        if (isPrinterConnected) {
                            runOnUiThread { tvConnState!!.setText(getString(R.string.str_conn_state_connected)) }
                        } else {
                            runOnUiThread { tvConnState!!.setText(getString(R.string.str_conn_state_disconnect)) }
                        }
                    } else {
                        if (isPrinterConnected) {
                            runOnUiThread { tvConnState!!.setText(getString(R.string.str_conn_state_connected)) }
                        } else {
                            runOnUiThread { tvConnState!!.setText(getString(R.string.str_conn_state_disconnect)) }
                        }
                    }
                }
            }
        }
    }

    /**
     * Runs after onCreate and sets the same fields that initData already read from the bundle.
     * isSummary is taken from the intent, not from the bundle.
     */
    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        isPayment = savedInstanceState.getBoolean("isPayment", false)
        payHdr = savedInstanceState.getSerializable("payHdr") as Payment
        isHistoryMode = savedInstanceState.getBoolean("isHistoryMode", false)
        isNewPayment = savedInstanceState.getBoolean("isNewPayment", false)
        trans = savedInstanceState.getSerializable("trans") as Trans
        transType = savedInstanceState.getString("transType", "")
        transDtlList = savedInstanceState.getSerializable("transDtlList") as ArrayList<TransDtl>
        payList = savedInstanceState.getSerializable("payList") as ArrayList<Payment>
        isHistoryMode = savedInstanceState.getBoolean("isHistoryMode", false)
        isSummary = intent.extras!!.getBoolean("isSummary", false)
    }

    /**
     * Saves only the single-transaction and payment fields. Report modes rebuild their data from
     * the intent in initData.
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

    private fun initObject() {
        db = DatabaseManager.getInstance(this)
        recM = ReceiptManager.getInstance(this)
        pdfM = PDFManager.getInstance(this)
    }

    private fun initView() {
        previewEditTxt = findViewById(R.id.previewEditTxt)
        tvConnState = findViewById(R.id.tv_connState)
        // This first label depends only on whether a port manager exists. It is overwritten at the
        // end of initView from isPrinterConnected.
        if (Printer.getPortManager() != null) {
            tvConnState!!.text = getString(R.string.str_conn_state_connected)
        } else {
            tvConnState!!.text = getString(R.string.str_conn_state_disconnect)
        }
        printImgView = findViewById(R.id.printImgView)
        printImgView.visibility = View.GONE

        loadingProgress = ProgressDialog(this)
        loadingProgress.setCancelable(false)
        loadingProgress.setCanceledOnTouchOutside(false)
        loadingProgress.setMessage("Loading....")


        // Transaction receipts of type 2 show the image view instead of the text preview. In
        // report and payment modes the text box always stays.
        if(recM.printSetting.receiptType==2 && !displayPreviewEditText()) setPrintImage()
        // For HTML-rendered receipts, the WebView inside the ScrollView becomes the visible
        // preview. It is also the surface captured for image printing and for the PDF of these
        // receipts.
        if(recM.printSetting.printType == 1 && !displayPreviewEditText()){
            printImgView.visibility = View.GONE
            scrollView = findViewById(R.id.scrollView)
            scrollView.visibility = View.VISIBLE

            rusterWebView = findViewById(R.id.rusterWebView)

            rusterWebView.settings.javaScriptEnabled = true
            rusterWebView.settings.allowFileAccess = true
            rusterWebView.settings.builtInZoomControls = false
            rusterWebView.settings.displayZoomControls = false
            rusterWebView.settings.loadWithOverviewMode = true
            rusterWebView.settings.useWideViewPort = true
            rusterWebView.settings.setSupportZoom(false)
            rusterWebView.setInitialScale(90)


            rusterWebView.getDrawingCacheQuality()
            // Drawing cache is enabled so that the WebView content can be drawn into a bitmap.
            rusterWebView.isDrawingCacheEnabled = true
            rusterWebView.isDrawingCacheEnabled = true
            rusterWebView.buildDrawingCache()

            // The page calls this object by the name AndroidInterface. onPageFinished relies on
            // that name to send back the document height.
            val wai = PrinterActivity.WebAppInterface(this, rusterWebView)
            rusterWebView.addJavascriptInterface(wai, "AndroidInterface")

            rusterWebView.webViewClient = object : WebViewClient() {
                override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                    super.onPageStarted(view, url, favicon)

                }

                override fun onPageFinished(view: WebView?, url: String?) {
                    super.onPageFinished(view, url)
                    // After each load, the document's scroll height is passed to
                    // AndroidInterface.resize.
                    rusterWebView.loadUrl("javascript:AndroidInterface.resize(document.body.scrollHeight)")
                    // Taking the image here, and not in the button handler, makes the bitmap show
                    // the reloaded page with the new number. The flag is cleared first so that
                    // later reloads do not print again.
                    if (captureOnLoad) {
                        captureOnLoad = false
                        captureScrollViewScreenshot(scrollView)
                    }
                }

                // Returning true blocks any navigation the page starts. The WebView only shows
                // HTML loaded as data.
                override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                    return true
                }
            }
        }

        // Off-screen WebView that is never added to the layout. It holds the HTML from
        // generatePDFStr, and its load completion starts openPDFFile.
        myWebView = WebView(this)

        myWebView.settings.javaScriptEnabled = true
        myWebView.settings.allowFileAccess = true
        myWebView.settings.cacheMode = WebSettings.LOAD_NO_CACHE

        myWebView.webViewClient = object : WebViewClient() {
            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                super.onPageStarted(view, url, favicon)

            }

            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                // Starts PDF generation once per job. The isOpenPDF flag ignores the extra finish
                // event from the second identical load.
                if(!isOpenPDF) openPDFFile()
            }

            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                return true
            }
        }

        printBtn = findViewById(R.id.printBtn)
        printBtn.setOnClickListener{btnReceiptPrint()}

        if (isPrinterConnected) {
            tvConnState!!.text = getString(R.string.str_conn_state_connected)
        } else {
            tvConnState!!.text = getString(R.string.str_conn_state_disconnect)
        }

        // A confirmed new payment hides the up button. onBackPressed blocks leaving in the same
        // state.
        if(isPayment && isNewPayment && payHdr.is_confirm == 1){
            supportActionBar?.setDisplayHomeAsUpEnabled(false)
        }
    }

    /**
     * Saved state takes priority over the intent, except for report modes, which are read again
     * from the intent. Otherwise exactly one mode is chosen by the
     * first marker extra found, in this order: isVanSales, isDailyEndSales, isDailyEndStock,
     * isPayment, isCollection, and otherwise a single transaction. Reordering these branches
     * changes which mode wins when several markers are present.
     */
    private fun initData(savedInstanceState: Bundle?) {
        // The collection clause uses saved state for a collection screen only when the intent also
        // carries isPayment. Every other marker extra sends control to the intent branches, even
        // after recreation.
        if (savedInstanceState != null && !intent.hasExtra("isVanSales") && !intent.hasExtra("isDailyEndSales") &&
            !intent.hasExtra("isDailyEndStock") && !(intent.hasExtra("isCollection") && !intent.hasExtra("isPayment"))) {
            isPayment = savedInstanceState.getBoolean("isPayment", false)
            payHdr = savedInstanceState.getSerializable("payHdr") as Payment
            isHistoryMode = savedInstanceState.getBoolean("isHistoryMode", false)
            isNewPayment = savedInstanceState.getBoolean("isNewPayment", false)
            trans = savedInstanceState.getSerializable("trans") as Trans
            transType = savedInstanceState.getString("transType", "")
            transDtlList = savedInstanceState.getSerializable("transDtlList") as ArrayList<TransDtl>
            payList = savedInstanceState.getSerializable("payList") as ArrayList<Payment>
            isHistoryMode = savedInstanceState.getBoolean("isHistoryMode", false)
            isSummary = intent.extras!!.getBoolean("isSummary", false)
        } else {

            if(intent.extras != null){

                if(intent.hasExtra("isVanSales")){

                    // Closing mode replaces the stock-report flag with the transaction and payment
                    // lists. generatePreview needs those lists to add the daily receipt and the
                    // collection report.
                    isVanSalesClosing = intent.extras!!.getBoolean("isVanSalesClosing", false)

                    isFromVanSales = intent.extras!!.getBoolean("isVanSales", false)
                    if(!isVanSalesClosing) isStkReport = intent.extras!!.getBoolean("isStkReport", false)
                    else{
                        if(intent.hasExtra("transList")) transList = intent.extras!!.get("transList") as ArrayList<Trans>
                        if(intent.hasExtra("payList")) payList = intent.extras!!.get("payList") as ArrayList<Payment>
                    }

                    location = intent.extras!!.getString("location", "")

                    openDate = intent.extras!!.getString("openDate", "")
                    closeDate = intent.extras!!.getString("closeDate", "")
                    userCode = intent.extras!!.getString("userCode", "")
                    // The van-sales intent must carry stkList. It is cast without a presence
                    // check.
                    stkList = intent.extras!!.get("stkList") as ArrayList<Stock>
                    isOpenStatus = intent.extras!!.getBoolean("isOpenStatus", true)

                }else if(intent.hasExtra("isDailyEndSales")){

                    if(intent.hasExtra("isDailyEndSales")) isDailyEndSales = intent.extras!!.getBoolean("isDailyEndSales", false)
                    if(intent.hasExtra("tolCashSales")) tolCashSales = intent.extras!!.get("tolCashSales") as ArrayList<Payment>
                    if(intent.hasExtra("dailyEndSales")) dailyEndSales = intent.extras!!.get("dailyEndSales") as ArrayList<Payment>
                    if(intent.hasExtra("tolIVCollected")) tolIVCollected = intent.extras!!.get("tolIVCollected") as ArrayList<Payment>
                    if(intent.hasExtra("outPayCollectionList")) outPayCollectionList = intent.extras!!.get("outPayCollectionList") as ArrayList<Payment>
                    if(intent.hasExtra("compName")) compName = intent.extras!!.getString("compName").toString()
                    if(intent.hasExtra("agentCode")) agentCode = intent.extras!!.getString("agentCode").toString()
                    if(intent.hasExtra("dateFilter")) dateFilter = intent.extras!!.getString("dateFilter").toString()

                }  else if(intent.hasExtra("isDailyEndStock")){

                    if(intent.hasExtra("isDailyEndStock")) isDailyEndStock = intent.extras!!.getBoolean("isDailyEndStock", false)
                    if(intent.hasExtra("dailyEndStkList")) dailyEndStkList = intent.extras!!.get("dailyEndStkList") as ArrayList<Stock>
                    if(intent.hasExtra("compName")) compName = intent.extras!!.getString("compName").toString()
                    if(intent.hasExtra("agentCode")) agentCode = intent.extras!!.getString("agentCode").toString()
                    if(intent.hasExtra("dateFilter")) dateFilter = intent.extras!!.getString("dateFilter").toString()

                }else if(intent.hasExtra("isPayment")){

                    isPayment = intent.extras!!.getBoolean("isPayment", false)
                    payHdr = intent.extras!!.get("payHdr") as Payment
                    isHistoryMode = intent.extras!!.getBoolean("isHistory", false)
                    isNewPayment = intent.extras!!.getBoolean("isNewPayment", false)

                }else if(intent.hasExtra("isCollection")){

                    isCollection = intent.extras!!.getBoolean("isCollection")
                    // Read as an Int. A value of 3 selects the daily receipt, and only then is
                    // transList required.
                    transTypeID = intent.extras!!.get("transType") as Int
                    dateFrom = intent.extras!!.getString("dateFrom", "")
                    dateTo = intent.extras!!.getString("dateTo", "")

                    if(intent.hasExtra("isFromVanSales")) isFromVanSales = intent.getBooleanExtra("isFromVanSales", false)

                    if(transTypeID == 3) transList = intent.extras!!.get("transList") as ArrayList<Trans>
                    payList = intent.extras!!.get("payList") as ArrayList<Payment>

                } else {

                    trans = intent.extras!!.get("trans") as Trans
                    // Looks up the transaction type name by the numeric trans_type id. The receipt
                    // generators take this name as their first argument.
                    transType =
                        db.getStringFromTable("trans_type", "trans_type", "WHERE id = " + trans.trans_type)
                    transDtlList = intent.extras!!.get("transDtlList") as ArrayList<TransDtl>
                    payList = intent.extras!!.get("payList") as ArrayList<Payment>
                    isHistoryMode = intent.extras!!.getBoolean("isHistoryMode", false)
                    isSummary = intent.extras!!.getBoolean("isSummary", false)

                }
            }
        }

        compInfoList = db.getCompanyInfo()

        // Loads recM.printSetting. receiptType, printType, receiptSizeType and isShowPayCompLogo
        // drive every later choice of preview, print and share path.
        recM.getPrinterSetting()

        if (Printer.getPortManager() != null) {
            isPrinterConnected = Printer.getConnectState()
        }
    }

    /**
     * The print path checks permissions, refreshes the connection state, then either prints or
     * opens BluetoothConnection. When BluetoothConnection is opened, onActivityResult connects and
     * onSuccess finishes the print without another tap.
     */
    private fun btnReceiptPrint() {

        // Android 12 and later need runtime BLUETOOTH_SCAN and BLUETOOTH_CONNECT before any device
        // work.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (
                ActivityCompat.checkSelfPermission(
                    this,
                    Manifest.permission.BLUETOOTH_SCAN
                ) == PackageManager.PERMISSION_DENIED ||
                ActivityCompat.checkSelfPermission(
                    this,
                    Manifest.permission.BLUETOOTH_CONNECT
                ) == PackageManager.PERMISSION_DENIED
            ) {
                requestPermissions.launch(
                    arrayOf(
                        Manifest.permission.BLUETOOTH_SCAN,
                        Manifest.permission.BLUETOOTH_CONNECT
                    )
                )
                MyUtils.showToast(this, "Please allow nearby devices permission")
                return
            }
        }

        if (Printer.getPortManager() != null) {
            isPrinterConnected = Printer.getConnectState()
        }
        // History, report, collection and summary screens print directly. No confirmation is asked
        // and no number is assigned.
        if (isHistoryMode || isFromVanSales || isDailyEndSales || isDailyEndStock || isCollection || isSummary) {
            if (isPrinterConnected) {
                if(recM.printSetting.printType == 1 && !displayPreviewEditText()) captureScrollViewScreenshot(scrollView)
                else {
                    printReceipt()
                }
            } else {
                startActivityForResult(
                    Intent(this, BluetoothConnection::class.java),
                    CONNECTION_REQUEST
                )
            }
        } else {

            // 0 means not yet confirmed. Confirming here is permanent, as the dialog says, because
            // updateConfirmStatus writes it to the temp table.
            val status = if(isPayment) payHdr.is_confirm else trans.is_confirm

            if(status == 0){

                val builder = AlertDialog.Builder(this)
                builder.setTitle("Print Confirmation")
                builder.setMessage("Are you confirm you want to print? You can't edit anymore once you confirm this transaction.")
                    .setCancelable(false)
                    .setPositiveButton("Confirm") { dialog, id ->

                        updateConfirmStatus()
                        // Read after the confirm flag is stored but before checkTransNoEmptyOrNot
                        // can assign a number. For example, with an empty trans_no, the check
                        // generates a number and calls generatePreview. That reloads the HTML
                        // page, so capturing at once would print the old page.
                        val isNumbered = (if(isPayment) payHdr.trans_no else trans.trans_no).isNotEmpty()
                        checkTransNoEmptyOrNot()

                        if (isPrinterConnected) {
                            // A new number reloads the receipt page: the image is taken once it has loaded.
                            if(recM.printSetting.printType == 1 && !displayPreviewEditText()) { if (isNumbered) captureScrollViewScreenshot(scrollView) else captureOnLoad = true }
                            else printReceipt()
                        } else {
                            startActivityForResult(
                                Intent(this, BluetoothConnection::class.java),
                                CONNECTION_REQUEST
                            )
                        }

                    }
                    .setNegativeButton("Cancel") { dialog, id -> dialog.cancel() }

                builder.create().show()

            }else{
                // Already confirmed, but a number is still assigned if missing, so a reprint never
                // goes out unnumbered.
                checkTransNoEmptyOrNot()

                if (isPrinterConnected) {
                    if(recM.printSetting.printType == 1 && !displayPreviewEditText()) captureScrollViewScreenshot(scrollView)
                    else printReceipt()
                } else {
                    startActivityForResult(
                        Intent(this, BluetoothConnection::class.java),
                        CONNECTION_REQUEST
                    )
                }
            }
        }

    }

    /**
     * Payments number themselves. A transaction also copies its new number onto its linked payment
     * rows.
     */
    private fun generateTransNo() {
        if(isPayment){
            payHdr.generateTransNoForPayment(this)
        }else{
            trans.generateTransNo(this)
            checkAndUpdatePayTranNo()
        }
    }

    /**
     * Generates a number only when it is empty, so repeated prints keep the same number. The
     * preview is rebuilt so the printed text carries it.
     */
    private fun checkTransNoEmptyOrNot(){

        val transNo = if(isPayment) payHdr.trans_no else trans.trans_no

        if(transNo.isEmpty()){
            generateTransNo()
            generatePreview()
        }
    }

    /**
     * Only transactions of type 4 link to payments here. The break limits the update to the first
     * payment in payList. Its temp_payment row gets the number as trans_no and doc_trans_no, and
     * the temp_payment_dtl rows with trans_id equal to that payment id get it as ko_trans_no.
     */
    private fun checkAndUpdatePayTranNo(){
        if(trans.trans_type == 4) {
            for (payment in payList) {
                payment.trans_no = trans.trans_no.toString()
                payment.doc_trans_no = trans.trans_no.toString()

                val values = ContentValues()
                values.put("trans_no ", trans.trans_no)
                values.put("doc_trans_no ", trans.trans_no)

                db.updateTableRow(
                    "temp_payment", values,
                    "id = ?", "${payment.id}"
                )

                val values1 = ContentValues()
                values1.put("ko_trans_no", trans.trans_no)

                db.updateTableRow(
                    "temp_payment_dtl", values1,
                    "trans_id = ?", "${payment.id}"
                )

                break
            }
        }
    }

    /**
     * Sets is_confirm to 1 both on the in-memory object and in its temp_payment or temp_trans row,
     * keyed by id. The object returned by onBackPressed therefore matches the database.
     */
    private fun updateConfirmStatus(){

        if(isPayment){
            payHdr.is_confirm = 1
        }else{
            trans.is_confirm = 1
        }


        val entity = if(isPayment) "temp_payment" else "temp_trans"
        val transId = if(isPayment) payHdr.id.toString() else trans.id.toString()

        val values = ContentValues()
        values.put("is_confirm", 1)

        db.updateTableRow(
            entity, values,
            "id = ?", transId
        )

        if(isPayment && isNewPayment){
            supportActionBar?.setDisplayHomeAsUpEnabled(false)
        }

        // As in checkAndUpdatePayTranNo, only the first payment of a type 4 transaction is
        // confirmed, both in memory and in temp_payment.
        if(trans.trans_type == 4) {
            for (payment in payList) {
                payment.is_confirm = 1

                val values = ContentValues()
                values.put("is_confirm", 1)

                db.updateTableRow(
                    "temp_payment", values,
                    "id = ?", "${payment.id}"
                )
                break
            }
        }
    }

    override fun onConnecting() {
        tvConnState!!.setText(R.string.str_conn_state_connecting)
    }

    // The port asks the printer for its command set; the label still reads "connecting".
    override fun onCheckCommand() {
        tvConnState!!.setText(R.string.str_conn_state_connecting)
    }

    /**
     * Refreshes the state, rebuilds the preview and prints at once. This completes a print that
     * was waiting on a connection, either as a bitmap or as the generated bytes.
     */
    override fun onSuccess(p0: PrinterDevices?) {

        if (Printer.getPortManager() != null) {
            isPrinterConnected = Printer.getConnectState()
        }

        if (isPrinterConnected) {
            tvConnState!!.setText(R.string.str_conn_state_connected)

            generatePreview()
            if(recM.printSetting.printType == 1 && !displayPreviewEditText()) captureScrollViewScreenshot(scrollView)
            else {
                printReceipt()
            }
        }
    }

    // Status bytes the printer sends back; nothing on this screen acts on them.
    override fun onReceive(p0: ByteArray?) {
        // Logs each byte as two hex digits separated by spaces, for example 10 and 255 become "0A
        // FF".
        Log.d("PrinterFourActivity", "received: " + p0?.joinToString(" ") { "%02X".format(it) })
    }

    override fun onFailure() {
        // The message is handled later on the main looper. By then the flag below has been
        // cleared, so the handler replaces the failure text with the disconnected text.
        handler!!.obtainMessage(2).sendToTarget();
        tvConnState!!.setText(R.string.str_conn_state_fail)
        isPrinterConnected = false
    }

    override fun onDisconnect() {
        isPrinterConnected =  false
        tvConnState!!.text = getString(R.string.str_conn_state_disconnect)
    }

    /**
     * Shows the loading dialog, then runs updateConnectionState on the IO dispatcher. Only the
     * disconnected state changes the label.
     */
    private fun checkPrinterConnection(){
        if(Printer.getPortManager() != null) {

            if (!::loadingProgress.isInitialized) {
                this.loadingProgress = ProgressDialog(this)
                loadingProgress.setCancelable(false)
                loadingProgress.setCanceledOnTouchOutside(false)
                loadingProgress.setMessage("Loading....")
            }

            loadingProgress.show()
            GlobalScope.launch(Dispatchers.Main) {
                withContext(Dispatchers.IO) {
                    updateConnectionState()

                }
            }
            loadingProgress.dismiss()
        }
    }

    private fun generatePreview() {

        // Resets ReceiptManager's text and command buffers. Without this, each rebuild, such as
        // after numbering or after a print, would add to the last receipt.
        recM.initPrint()

        // Report and payment modes always print plain ESC text, whatever the saved setting says.
        // Van sales and collection reports also force size type 0.
        if((isFromVanSales && !isCollection) || isDailyEndSales || isDailyEndStock || isPayment || isCollection){
            recM.printSetting.printType = 0;
            if((isFromVanSales && !isCollection) || isCollection) recM.printSetting.receiptSizeType = 0;
        }

        if(isFromVanSales && !isCollection){

            recM.generateVanSalesReport(isStkReport, isOpenStatus, openDate, closeDate, stkList, compInfoList, userCode, location)

            // Closing builds three reports in a row: the van sales report, the daily receipt and
            // the collection report. Their text is appended to previewTextString and their bytes
            // to command, with initPrint before each new one.
            if(isVanSalesClosing){
                command = recM.printCommand.command

                previewTextString = recM.printStr

                recM.initPrint()
                recM.generateDailyReceipt(openDate, closeDate, transList, payList, compInfoList, true)

                previewTextString += recM.printStr
                command.addAll(recM.printCommand.command)

                recM.initPrint()
                recM.generateCollectionReport(openDate, closeDate, payList, compInfoList, userInfoList)

                previewTextString += recM.printStr
                command.addAll(recM.printCommand.command)
            }
        }

        else if(isDailyEndSales)
            recM.generateDailyEndSalesReport(dailyEndSales, tolCashSales, tolIVCollected, outPayCollectionList, compName, agentCode, dateFilter)

        else if(isDailyEndStock)
            recM.generateDailyEndStockReport(dailyEndStkList, compName, agentCode, dateFilter)

        else if(isPayment){

            // History payments read their details from payment_dtl, and pending ones from
            // temp_payment_dtl. Both are matched by the header id.
            payDtlList = if(isHistoryMode)
                db.getAllPaymentDtl("payment_dtl", payHdr.id)
            else
                db.getAllPaymentDtl("temp_payment_dtl", payHdr.id)

            // Finds the customer of this payment by customer code and company, limited to
            // branch_type B.
            val where = "WHERE cust_code = \"${payHdr.cust_code}\" AND branch_type = 'B' AND company_id = ${payHdr.company_id}"
            val custInfoList = db.getCustomerInfo(where, "")

            // With a logo, no text is generated. ReceiptData is filled so that
            // PrintContent.payReceipt can draw the receipt, and the share menu is hidden for this
            // case.
            if(recM.printSetting.isShowPayCompLogo){
                setPrintImage()

                receiptData.printSetting = recM.printSetting
                receiptData.paymentHdr = payHdr
                receiptData.paymentDtlList = payDtlList
                receiptData.companyInfoList = compInfoList
                receiptData.customerInfoList = custInfoList

            }else
                recM.generatePaymentReceipt(this, payHdr, payDtlList, compInfoList, custInfoList)
        }

        else if(isCollection){

            if(transTypeID == 3){
                recM.generateDailyReceipt(dateFrom, dateTo, transList, payList, compInfoList, isFromVanSales)
            }else{
                recM.generateCollectionReport(dateFrom, dateTo, payList, compInfoList, userInfoList)
            }

        }

        else {

            // Receipt types 1 and 2 never use the HTML image path, so a printType of 1 from
            // settings is reset for them.
            if(recM.printSetting.receiptType == 1 || recM.printSetting.receiptType==2) recM.printSetting.printType = 0

            // Types 0 and 1 build text and ESC bytes. Type 2 returns ReceiptData for PrintContent.
            // Any other value builds nothing, so the preview and commands stay empty after
            // initPrint.
            when(recM.printSetting.receiptType){
                0 -> recM.generateReceiptString(transType, trans, transDtlList, payList, compInfoList)
                1 -> recM.generateReceiptTwoStr(transType, trans, transDtlList, payList, compInfoList)

                2 -> {
                    receiptData = recM.generateP4ReceiptString(transType, trans, transDtlList, payList, compInfoList)
                }
            }
        }

        // The text box is filled for every mode except a type 2 transaction receipt. Closing uses
        // the joined three-report text, and other modes use recM.printStr.
        if(recM.printSetting.receiptType != 2 || displayPreviewEditText() ){

            if(isVanSalesClosing) previewEditTxt.setText(previewTextString)
            else{
                previewTextString = recM.printStr
                previewEditTxt.setText(recM.printStr)
            }

        }

        // Only HTML-rendered transaction receipts reach this step. Their text is turned into the
        // page that rusterWebView shows and captures.
        if(recM.printSetting.printType == 1 && !displayPreviewEditText()) receiptToHtml()
    }

    /**
     * Runs on a ThreadPool worker and picks one byte source. A type 2 transaction receipt uses
     * PrintContent.receipt. A payment with a logo uses payReceipt. Van-sales closing uses the
     * joined command. Everything else uses recM.printCommand.command.
     */
    private fun printReceipt() {

        val content = PrintContent()

        ThreadPool.getInstantiation().addTask {
            try {
                if (Printer.getPortManager() == null) {
                    this.runOnUiThread { MyUtils.showToast(this,"Please connect bluetooth device") }
                    return@addTask
                }

                if(recM.printSetting.receiptType==2 && !isFromVanSales && !isDailyEndSales && !isDailyEndStock && !isCollection && !isPayment)
                    Printer.getPortManager()!!.writeDataImmediately(content.receipt(this, receiptData))

                else{
                    if(isPayment && recM.printSetting.isShowPayCompLogo){
                        Printer.getPortManager()!!.writeDataImmediately(content.payReceipt(this, receiptData))
                    }else{

                        if(!isVanSalesClosing){
                            Printer.getPortManager()!!.writeDataImmediately(recM.printCommand.command)
                        }else{
                            Printer.getPortManager()!!.writeDataImmediately(command)
                        }
                    }
                }
                // Reached only when the write does not throw. A failed print shows a toast on the
                // UI thread and leaves the print count unchanged.
                updatePrintCount()

            } catch (e: IOException) {
                this.runOnUiThread {
                    MyUtils.showToast(this,"Print Fail " + e.message)
                    Log.d("",e.message.toString())
                }

            }catch(e: Exception){
                this.runOnUiThread {
                    MyUtils.showToast(this,"Print Fail " + e.message)
                }
            }
        }
    }

    private fun updatePrintCount(){

        if(isPayment)
            // Passes isHistoryMode to the model, which records the print against the history or
            // the temp record with the given id.
            payHdr.updatePrintCount(this, payHdr.id, this.isHistoryMode)
        else
            trans.updateTransPrintCount(this, trans.id, this.isHistoryMode)

        // Called from worker threads, so the preview rebuild is posted to the UI thread, which
        // owns the views it writes.
        runOnUiThread { generatePreview() }
    }

    private fun receiptToHtml() {
        // The HTML conversion runs on the IO dispatcher. renderReceiptHtml posts the WebView load
        // back to the UI thread.
        GlobalScope.launch(Dispatchers.Main) {
            withContext(Dispatchers.IO) {
                renderReceiptHtml()
            }
        }

    }

    private fun captureScrollViewScreenshot(scrollView: ScrollView) {

        // get the actual height of the scroll view content
        var actualHeight = 0
        // The ScrollView's own height is only the visible part. Adding up the child heights gives
        // the full content. For example, a 600 px wide view holding a 1800 px tall WebView gives a
        // 600×1800 bitmap.
        for (i in 0 until scrollView.childCount) {
            actualHeight += scrollView.getChildAt(i).getHeight()
        }

        bitmapResult = Bitmap.createBitmap(scrollView.width, actualHeight, Bitmap.Config.ARGB_8888)
        // Drawn on the calling thread, which is the UI thread, before the worker task starts. Only
        // the ESC encoding and the write run off the main thread.
        scrollView.draw(Canvas(bitmapResult))

        ThreadPool.getInstantiation().addTask {
            try {
                if (Printer.getPortManager() == null) {
                    this.runOnUiThread { MyUtils.showToast(this,"Please connect bluetooth device") }
                    return@addTask
                }

                val esc = EscCommand()

                esc.addInitializePrinter()

                esc.addRastBitImage(bitmapResult, 550, 0)
                Printer.getPortManager()!!.writeDataImmediately(esc.command)

                // Counted only after the image write succeeds. Failures are reported by toast, as
                // in printReceipt.
                updatePrintCount()
            } catch (e: IOException) {
                this.runOnUiThread {
                    MyUtils.showToast(this,"Print Fail " + e.message)
                    Log.d("",e.message.toString())
                }
            }
            catch(e: Exception){
                this.runOnUiThread {
                    MyUtils.showToast(this,"Print Fail " + e.message)
                }
            }
        }
    }

    /**
     * True for every report and payment mode. These always show and print plain text, even when
     * printType or receiptType would pick the image or HTML paths.
     */
    private fun displayPreviewEditText() : Boolean{
        return isFromVanSales || isDailyEndSales || isDailyEndStock || isPayment || isCollection
    }

    private fun setPrintImage(){
        previewEditTxt.visibility = View.GONE
        printImgView.visibility = View.VISIBLE
    }

    /**
     * Follows the print flow. Report and history screens share at once. An unconfirmed transaction
     * or payment is confirmed and numbered before its PDF is made, so a shared receipt is always
     * final.
     */
    private fun sharePDFConfirmation() {

        val builder = AlertDialog.Builder(this)

        builder.setTitle("E-Receipt")
        builder.setMessage("Do you want to share e-receipt now?").setCancelable(false)
            .setPositiveButton("Share") { dialog, id ->

                if (isHistoryMode || isFromVanSales || isDailyEndSales || isDailyEndStock || isCollection || isSummary) {
                    showPDFReport()
                } else {

                    val status = if(isPayment) payHdr.is_confirm else trans.is_confirm

                    if(status == 0){

                        val builder = AlertDialog.Builder(this)
                        builder.setTitle("E-Receipt")
                        builder.setMessage("Are you confirm you want to share e-receipt? You can't edit anymore once you confirm this transaction.")
                            .setCancelable(false)
                            .setPositiveButton("Confirm") { dialog, id ->
                                updateConfirmStatus()
                                checkTransNoEmptyOrNot()
                                showPDFReport()
                            }
                            .setNegativeButton("Cancel") { dialog, id -> dialog.cancel() }

                        builder.create().show()
                    }else{
                        checkTransNoEmptyOrNot()
                        showPDFReport()
                    }
                }
            }
            .setNegativeButton("Cancel") { dialog, id -> dialog.cancel() }

        builder.create().show()

    }

    /**
     * The isLoading gate ignores repeated share taps while a PDF is being generated. The dialog
     * stays until a PDFManager callback dismisses it.
     */
    private fun showPDFReport(){

        if (!isLoading) {
            isLoading = true

            loadingProgress.show()
            GlobalScope.launch(Dispatchers.Main) {
                withContext(Dispatchers.IO) {
                    runPdfReport()
                }
            }
        }

    }

    /**
     * Turns the preview text into HTML and loads it into the off-screen WebView. That load's
     * onPageFinished calls openPDFFile, so the PDF is made only after the page has rendered.
     */
    internal fun generatePDFStr() {

        val str = pdfM.generateCollectionSummary(previewTextString)
        runOnUiThread {
            myWebView.loadDataWithBaseURL("file:///android_asset/html/", str, "text/html", "utf-8", null)
            myWebView.loadDataWithBaseURL("file:///android_asset/html/", str, "text/html", "utf-8", null)
        }
    }

    private fun openPDFFile() {

        isOpenPDF = true

        // The file name comes from the document number with slashes removed, for example "INV/001"
        // becomes "INV001.pdf". An unnumbered document is named Draft.pdf, and report modes use
        // fixed names.
        var fileName = if (isPayment) payHdr.trans_no else trans.trans_no

        fileName = if (fileName.isNotEmpty()) "${fileName.replace("/", "")}.pdf" else "Draft.pdf"

        if (isFromVanSales && isVanSalesClosing) fileName = "ClosingReport.pdf"
        else if (isDailyEndSales) fileName = "DailyEndSalesReport.pdf"
        else if (isDailyEndStock) fileName = "DailyEndStockReport.pdf"
        else if (isCollection) fileName = if(transTypeID == 3) "DailySummaryReport.pdf" else "CollectionSummaryReport.pdf"

        // Text-based receipts and all reports are turned into a PDF from the off-screen page. An
        // HTML-rendered transaction receipt uses the visible rusterWebView, so the PDF matches the
        // printed image.
        if (recM.printSetting.printType == 0 || isFromVanSales || isDailyEndSales || isDailyEndStock ||
            isSummary || isCollection) {
            pdfM.generatePDFFile(
                false,
                fileName,
                this@PrinterFourActivity,
                myWebView,
                object : PDFManager.Callback {
                    // Both callbacks clear isLoading and isOpenPDF and close the dialog, so
                    // sharing can run again after success or failure.
                    override fun success(path: String) {
                        loadingProgress.dismiss()
                        isLoading = false
                        isOpenPDF = false
                        PdfView.openPdfFile(this@PrinterFourActivity, path)
                    }

                    override fun failure() {
                        loadingProgress.dismiss()
                        isLoading = false
                        isOpenPDF = false
                        Toast.makeText(this@PrinterFourActivity, "Failed to generate PDF file", Toast.LENGTH_SHORT).show()
                    }

                }
            )

        } else {
            pdfM.generatePDFFile(
                false,
                fileName,
                this@PrinterFourActivity,
                rusterWebView,
                object : PDFManager.Callback {
                    override fun success(path: String) {
                        loadingProgress.dismiss()
                        isLoading = false
                        isOpenPDF = false
                        PdfView.openPdfFile(this@PrinterFourActivity, path)
                    }

                    override fun failure() {
                        loadingProgress.dismiss()
                        isLoading = false
                        isOpenPDF = false
                        Toast.makeText(this@PrinterFourActivity, "Failed to generate PDF file", Toast.LENGTH_SHORT).show()
                    }
                }
            )
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        val inflater = menuInflater
        inflater.inflate(R.menu.print_menu, menu)
        val shareMenu = menu.findItem(R.id.action_share)
        // Sharing is hidden for transaction receipts whose receiptType is not 0. It is also hidden
        // for payment receipts drawn with a logo, whose content exists only as ReceiptData.
        if (
            recM.printSetting.receiptType != 0 &&
            !isFromVanSales && !isDailyEndSales && !isDailyEndStock && !isCollection && !isSummary && !isPayment
        ) shareMenu.isVisible = false

        if(isPayment){
            if(recM.printSetting.isShowPayCompLogo) shareMenu.isVisible = false
        }
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // Done returns to the history, summary or main screen, chosen by mode. CLEAR_TOP with
            // SINGLE_TOP removes this screen and the ones above the target, and each target gets
            // the EXIT extra.
            R.id.action_done -> {
                if (isHistoryMode) {
                    val intent = Intent(this, TransHistoryActivity::class.java)
                    intent.flags =
                        Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
                    intent.putExtra("EXIT", true)
                    startActivity(intent)
                    overridePendingTransition(R.anim.slide_enter, R.anim.slide_exit)
                } else if (isSummary) {
                    val intent = Intent(this, SummaryReportDtlActivity::class.java)
                    intent.flags =
                        Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
                    intent.putExtra("EXIT", true)
                    startActivity(intent)
                    overridePendingTransition(R.anim.slide_enter, R.anim.slide_exit)

                } else {

                    val intent = Intent(this, MainActivity::class.java)
                    intent.flags =
                        Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
                    intent.putExtra("EXIT", true)
                    startActivityForResult(intent, 10001)
                    overridePendingTransition(R.anim.slide_enter, R.anim.slide_exit)
                }
                return true
            }

            // There is no return here, so control falls through to the superclass handler after
            // the share dialog opens.
            R.id.action_share -> {
                sharePDFConfirmation()
            }
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onBackPressed() {

        // A confirmed new payment cannot be left with back. This matches the hidden up button.
        if(isPayment && isNewPayment && payHdr.is_confirm == 1) return

        // Gives the caller the possibly confirmed and numbered objects with RESULT_OK, so its
        // copies match the rows updated here.
        val i = Intent()
        if(isPayment) i.putExtra("payHdr", payHdr)
        else{
            i.putExtra("trans", trans)
            i.putExtra("payList", payList)
        }

        setResult(RESULT_OK, i)
        finish()
        overridePendingTransition(R.anim.slide_enter, R.anim.slide_exit)
        super.onBackPressed()
    }

    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }
}

/**
 * Reads the connection state on the IO dispatcher. The label is updated on the UI thread only when
 * disconnected. A connected state leaves the current text as it is.
 */
private suspend fun PrinterFourActivity.updateConnectionState() {
    isPrinterConnected = Printer.getConnectState()
    runOnUiThread {
        if (!isPrinterConnected) {
            tvConnState!!.text = getString(R.string.str_conn_state_disconnect)
        }
    }
}

private suspend fun PrinterFourActivity.renderReceiptHtml() {
    // Builds the HTML from the current receipt text off the main thread. The WebView load is
    // posted to the UI thread, which WebView requires.
    val html = recM.receiptToHtml(recM.printStr)
    runOnUiThread {
        rusterWebView.loadDataWithBaseURL("file:///android_asset/html/", html, "text/html", "utf-8", null)
        rusterWebView.loadDataWithBaseURL("file:///android_asset/html/", html, "text/html", "utf-8", null)
    }
}

/**
 * Runs generatePDFStr on the IO dispatcher, so the HTML is built off the main thread. That
 * function posts its WebView loads back to the UI thread.
 */
private suspend fun PrinterFourActivity.runPdfReport() {
    generatePDFStr()
}
