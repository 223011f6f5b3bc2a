/*
 * Shows a receipt or report preview and sends it to a printer held by DeviceConnFactoryManager, or
 * turns it into a PDF that can be shared. initData fills one of three modes from saved state or
 * intent extras: a van sales report, a daily end report, or a transaction with its lines and
 * payments. generatePreview then asks ReceiptManager for the preview text and ESC commands, and
 * when printType is 1 it also loads that text as HTML into an on-screen WebView. Printing goes
 * through btnReceiptPrint, which checks permissions, confirms and numbers the transaction, and
 * opens the Bluetooth device list if no printer is connected. The connected broadcast then calls
 * btnReceiptPrint again, and the bytes are sent on a ThreadPool task. Every printer call uses the
 * device slot in id, and the shared trans, payList, printData and bitmapResult fields carry state
 * between the dialogs, the WebView callbacks and the print tasks.
 */
package com.galletix.thundersales.views.tab.order.summary.printer.view

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.app.AlertDialog
import android.app.ProgressDialog
import android.content.BroadcastReceiver
import android.content.ContentValues
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.hardware.usb.UsbManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.print.PdfView
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.webkit.JavascriptInterface
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.EditText
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast

import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import com.printer.command.EscCommand
import com.galletix.thundersales.R
import com.galletix.thundersales.database.DatabaseManager
import com.galletix.thundersales.models.CompanyInfo
import com.galletix.thundersales.models.Payment
import com.galletix.thundersales.models.Stock
import com.galletix.thundersales.models.Trans
import com.galletix.thundersales.models.TransDtl
import com.galletix.thundersales.utils.MyUtils
import com.galletix.thundersales.utils.PDFManager
import com.galletix.thundersales.utils.ReceiptManager
import com.galletix.thundersales.views.tab.MainActivity
import com.galletix.thundersales.views.tab.order.summary.printer.DeviceConnFactoryManager
import com.galletix.thundersales.views.tab.order.summary.printer.PrinterCommand
import com.galletix.thundersales.views.tab.order.summary.printer.PrinterConstant
import com.galletix.thundersales.views.tab.order.summary.printer.ThreadPool
import com.galletix.thundersales.views.tab.order.summary.printer.Utils
import com.galletix.thundersales.views.tab.report.summary.SummaryReportDtlActivity
import com.galletix.thundersales.views.tab.setting.transhistory.TransHistoryActivity

import java.util.ArrayList
import java.util.Vector

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Activity that holds the document data, the printer connection callbacks and the PDF flow. Its
 * device slot, loading flags and captured bitmap are fields shared by the UI thread and the
 * ThreadPool tasks.
 */
class PrinterActivity : AppCompatActivity() {
    /**
     * Shared instance from ReceiptManager.getInstance. generatePreview calls initPrint on it and
     * then reads printStr and printCommand, so those two reflect the last document generated here.
     */
    lateinit var recM : ReceiptManager
    private lateinit var db: DatabaseManager
    private var trans = Trans()
    private var transDtlList = ArrayList<TransDtl>()
    private var payList = ArrayList<Payment>()
    private var compInfoList = ArrayList<CompanyInfo>()
    /**
     * checkPermission fills this with each entry of permissions that is not yet granted.
     * requestPermission asks for them only when the list is non-empty.
     */
    private val per: ArrayList<String> = ArrayList()

    //Van Sales Report
    private var isFromVanSales = false
    /**
     * Van sales fields are set only from intent extras when the isVanSales key is present, and
     * generatePreview passes them unchanged to generateVanSalesReport.
     */
    private var stkList = ArrayList<Stock>()
    private var openDate = ""
    private var closeDate = ""
    private var userCode = ""
    private var location = ""
    private var isStkReport = false
    private var isOpenStatus = true

    //Daily End Report
    private var isDailyEndSales = false
    /**
     * Daily end lists are read from intent extras only. Each one keeps its empty default when its
     * own extra is absent.
     */
    private var dailyEndSales = ArrayList<Payment>()
    private var tolCashSales = ArrayList<Payment>()
    private var tolIVCollected = ArrayList<Payment>()
    private var isDailyEndStock = false
    private var dailyEndStkList = ArrayList<Stock>()

    /**
     * Plain-text copy of the preview. checkTransNoEmptyOrNot clears it and generatePreview sets it
     * again from previewTextString.
     */
    private var printData = ""
    private var transType = ""
    /**
     * When true, printing skips the confirmation dialog and number generation, and the done menu
     * item returns to TransHistoryActivity.
     */
    private var isHistoryMode = false
    private var isSummary = false
    /**
     * Set by openPDFFile so that a further onPageFinished from myWebView does not start a second
     * PDF. Both PDF callbacks clear it.
     */
    private var isOpenPDF = false
    // Set when a confirmed print waits for the receipt page that a new number reloads.
    private var printOnLoad = false
    /**
     * Blocks showPDFReport from starting again while a PDF is being built. Only the success and
     * failure callbacks in openPDFFile reset it.
     */
    private var isLoading = false
    /**
     * Read from the MyPref preference. In sendReceiptWithResponse 0 sends the text commands and
     * any other value sends bitmapResult as a raster image, while initView builds the image
     * preview only for 1.
     */
    private var printType = 0

    private lateinit var previewEditTxt: EditText
    private var tvConnState: TextView? = null
    private lateinit var connectProgress : ProgressDialog
    private lateinit var printBtn : Button
    private lateinit var myWebView : WebView
    private lateinit var rusterWebView : WebView
    private lateinit var scrollView: ScrollView
    /**
     * The image that raster printing sends. captureScrollViewScreenshot replaces it from
     * scrollView before a raster print.
     */
    private var bitmapResult: Bitmap = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888)

    /**
     * Status query byte sequences, one for each printer command set. btnPrinterState sends the one
     * that matches the connected printer's current command set.
     */
    private val esc = byteArrayOf(0x10, 4, 2)
    private val cpcl = byteArrayOf(0x1b, 0x68)
    private val tsc = byteArrayOf(0x1b, 0x21, 0x3f)
    private lateinit var pdfM : PDFManager
    /**
     * Index into DeviceConnFactoryManager.getDeviceConnFactoryManagers(). This class never assigns
     * it, so every connection call here uses slot 0.
     */
    private var id : Int  = 0
    /**
     * Set from ThreadPool.getInstantiation() before each task is added. onDestroy stops it and
     * sets it back to null.
     */
    private var threadPool: ThreadPool? = null

    var previewTextString = ""
    private var printByteArray: ByteArray? = null

    companion object {
        private const val TAG = "PrinterActivity"

        //Result
        private const val REQUEST_CODE = 4

        //Connection
        private const val CONN_PRINTER = 0x12
        /**
         * Handler message codes. btnDisConn sends CONN_STATE_DISCONN, and a print task sends
         * PRINTER_COMMAND_ERROR when the connected printer is not in ESC mode.
         */
        private const val PRINTER_COMMAND_ERROR = 0x008
        private const val CONN_STATE_DISCONN = 0x007
    }

    /**
     * Builds the device line shown under "connected" in tvConnState, and returns "" when the slot
     * is empty or not connected. trimIndent drops the blank first and last lines of each raw
     * string, so a WIFI connection on port 9100 gives "WIFI", a newline, then "IP: <ip>" followed
     * by a tab and "Port: 9100" on that same line.
     */
    private fun getConnDeviceInfo(): String {
        var str = ""
        val deviceConnFactoryManager: DeviceConnFactoryManager? =
                DeviceConnFactoryManager.getDeviceConnFactoryManagers()[id]
        if (deviceConnFactoryManager != null && deviceConnFactoryManager.getConnState()) {
            if ("USB" == deviceConnFactoryManager.getConnMethod().toString()) {
                str = """
                    USB
                    USB Name: ${deviceConnFactoryManager.usbDevice().deviceName}
                    """.trimIndent()
            } else if ("WIFI" == deviceConnFactoryManager.getConnMethod().toString()) {
                str = """
                    WIFI
                    IP: ${deviceConnFactoryManager.getIp()}${"\t"}
                    """.trimIndent()
                str += "Port: " + deviceConnFactoryManager.getPort()
            } else if ("BLUETOOTH" == deviceConnFactoryManager.getConnMethod().toString()) {
                str =
                        """
                        BLUETOOTH
                        MacAddress: ${deviceConnFactoryManager.getMacAddress()}
                        """.trimIndent()
            } else if ("SERIAL_PORT" == deviceConnFactoryManager.getConnMethod().toString()) {
                str = """
                    SERIAL_PORT
                    Path: ${deviceConnFactoryManager.getSerialPortPath()}${"\t"}
                    """.trimIndent()
                str += "Baudrate: " + deviceConnFactoryManager.getBaudrate()
            }
        }
        return str
    }

    /**
     * Registered in onStart and unregistered in onStop, so connection broadcasts reach it only
     * while the activity is started. Every branch except "connecting" dismisses connectProgress.
     */
    private val receiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            when (intent.action) {
                "action_query_printer_state" -> {
                    connectProgress.dismiss()
                }
                "action_connect_state" -> {
                    val state = intent.getIntExtra("state", -1)
                    // The id extra defaults to -1, so a broadcast without it never matches slot 0
                    // and the disconnect branch ignores it.
                    val deviceId = intent.getIntExtra("id", -1)
                    when (state) {
                        // Disconnected
                        144 -> {
                            // Only a disconnect of this activity's own slot changes the label.
                            // Connecting and connected broadcasts update it for any slot.
                            if (id == deviceId) {
                                tvConnState!!.text = getString(R.string.str_conn_state_disconnect)
                                connectProgress.dismiss()
                            }
                        }
                        // Connecting
                        288 -> {
                            tvConnState!!.text = getString(R.string.str_conn_state_connecting)
                        }
                        // Connected
                        1152 -> {
                            var tvStr = getString(R.string.str_conn_state_connected)
                            tvStr += "\n" + getConnDeviceInfo()
                            tvConnState!!.text = tvStr
                            connectProgress.dismiss()

                            // Each successful connection resumes printing. This is how a print
                            // that opened the Bluetooth list completes after a device is chosen.
                            btnReceiptPrint()
                        }
                        // Connection failed
                        576 -> {
                            Utils.toast(
                                    this@PrinterActivity,
                                    getString(R.string.str_conn_fail)
                            )
                            tvConnState!!.text = getString(R.string.str_conn_state_disconnect)
                            connectProgress.dismiss()
                        }
                        else -> {
                            connectProgress.dismiss()
                        }
                    }
                }
                else -> {
                    connectProgress.dismiss()
                }
            }
        }
    }
    /**
     * Created through the no-argument Handler constructor while the activity is built on the main
     * thread, so messages sent from ThreadPool tasks run their toasts on the UI thread.
     */
    private val mHandler: Handler = @SuppressLint("HandlerLeak")
    object : Handler() {
        override fun handleMessage(msg: Message) {
            when (msg.what) {
                CONN_STATE_DISCONN -> {
                    if ((DeviceConnFactoryManager.getDeviceConnFactoryManagers()[id] != null)
                            || !DeviceConnFactoryManager.getDeviceConnFactoryManagers()[id].getConnState()) {
                        DeviceConnFactoryManager.getDeviceConnFactoryManagers()[id].closePort(id)
                        Utils.toast(
                                this@PrinterActivity,
                                getString(R.string.str_disconnect_success)
                        )
                        connectProgress.dismiss()
                    }
                }
                PRINTER_COMMAND_ERROR -> {
                    Utils.toast(
                            this@PrinterActivity,
                            getString(R.string.str_choice_printer_command)
                    )
                    connectProgress.dismiss()
                }
                CONN_PRINTER -> {
                    Utils.toast(this@PrinterActivity, getString(R.string.str_cann_printer))
                    connectProgress.dismiss()
                }
                // Rebuilds slot id as a WIFI connection from the "Ip" and "Port" strings in the
                // message bundle, then opens the port off the UI thread. A missing port fails on
                // the !! and a non-numeric one fails in toInt.
                PrinterConstant.MESSAGE_UPDATE_PARAMETER -> {
                    val strIp = msg.data.getString("Ip")
                    val strPort = msg.data.getString("Port")
                    DeviceConnFactoryManager.Build()
                            .setConnMethod(DeviceConnFactoryManager.CONN_METHOD.WIFI)
                            .setIp(strIp)
                            .setId(id)
                            .setPort(strPort!!.toInt())
                            .build()
                    threadPool = ThreadPool.getInstantiation()
                    threadPool!!.addTask(Runnable {
                        DeviceConnFactoryManager.getDeviceConnFactoryManagers()[id].openPort()
                    })
                }
                else -> {
                    DeviceConnFactoryManager.Build()
                            .setConnMethod(DeviceConnFactoryManager.CONN_METHOD.WIFI)
                            .setIp("192.168.2.227")
                            .setId(id)
                            .setPort(9100)
                            .build()
                    threadPool!!.addTask(Runnable { DeviceConnFactoryManager.getDeviceConnFactoryManagers()[id].openPort() })
                }
            }
        }
    }

    /**
     * Order matters: initObject provides db and recM before initView builds the views, and
     * initData ends in generatePreview, which needs both.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_printer)
        title = "Print Preview (P1)"

        checkPermission()
        requestPermission()

        initObject()
        initView()
        initData(savedInstanceState)
    }

    /**
     * Pairs with the registerReceiver call in onStart.
     */
    override fun onStop() {
        super.onStop()
        unregisterReceiver(receiver)
    }

    /**
     * Closes every printer port, not only slot id, and shuts the thread pool down, so a later
     * print must build a new pool.
     */
    override fun onDestroy() {
        super.onDestroy()
        Log.e(TAG, "onDestroy()")
        DeviceConnFactoryManager.closeAllPort()
        if (threadPool != null) {
            threadPool!!.stopThreadPool()
            threadPool = null
        }
    }

    override fun onStart() {
        super.onStart()
        val intentFilter = IntentFilter(PrinterConstant.ACTION_USB_PERMISSION)
        intentFilter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED)
        intentFilter.addAction("action_query_printer_state")
        intentFilter.addAction("action_connect_state")
        intentFilter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED)
        registerReceiver(receiver, intentFilter)
    }

    /**
     * Restores only the transaction fields. Van sales and daily end fields keep their defaults
     * after the activity is recreated.
     */
    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        isHistoryMode = savedInstanceState.getBoolean("isHistoryMode", false)

        transType = savedInstanceState.getString("transType", "")
        trans = savedInstanceState.getSerializable("trans") as Trans
        transDtlList =
                savedInstanceState.getSerializable("transDtlList") as ArrayList<TransDtl>
        payList = savedInstanceState.getSerializable("payList") as ArrayList<Payment>
    }

    /**
     * Saves the same five transaction fields that initData and onRestoreInstanceState read back.
     * Trans and the lists must be Serializable for putSerializable.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        outState.putSerializable("trans", trans)
        outState.putSerializable("transDtlList", transDtlList)
        outState.putSerializable("payList", payList)
        outState.putString("transType", transType)
        outState.putBoolean("isHistoryMode", isHistoryMode)
        super.onSaveInstanceState(outState)
    }

    /**
     * Handles only the Bluetooth list result with RESULT_OK. A cancelled pick leaves the
     * connection unchanged, and the data!! assumes an OK result carries the chosen address.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK) {
            when (requestCode) {
                PrinterConstant.BLUETOOTH_REQUEST_CODE -> {
                    // Closes any open port first so the slot can be rebuilt for the newly chosen
                    // Bluetooth address.
                    closePort()
                    // Stays visible until the receiver gets a connect state broadcast for this
                    // attempt.
                    connectProgress.show()
                    val address = data!!.getStringExtra("address")
                    //蓝牙连接
                    DeviceConnFactoryManager.Build()
                        .setId(id)
                        .setConnMethod(DeviceConnFactoryManager.CONN_METHOD.BLUETOOTH)
                        .setMacAddress(address)
                        .build()
                    Log.d(TAG, "onActivityResult: 连接蓝牙$id")
                    threadPool = ThreadPool.getInstantiation()
                    threadPool!!.addTask(Runnable {
                        DeviceConnFactoryManager.getDeviceConnFactoryManagers()[id].openPort()
                    })
                }
            }
        }
    }

    /**
     * Gets the singleton database, receipt and PDF managers bound to this context. All later
     * methods use these fields.
     */
    private fun initObject() {
        db = DatabaseManager.getInstance(this)
        recM = ReceiptManager.getInstance(this)
        pdfM = PDFManager.getInstance(this)
    }

    /**
     * rusterWebView and scrollView are lateinit and are assigned here only when printType is 1;
     * myWebView is always assigned. Reading them otherwise throws UninitializedPropertyAccessException.
     */
    private fun initView() {
        val settings = getSharedPreferences("MyPref", Context.MODE_PRIVATE)
        // printType is fixed here for the rest of the activity's view setup. generatePreview
        // re-reads it, but the views built below follow this first value.
        printType = settings.getInt("printType", 0)
        previewEditTxt = findViewById(R.id.previewEditTxt)
        tvConnState = findViewById(R.id.tv_connState)
        connectProgress = ProgressDialog(this)
        connectProgress.setCancelable(false)
        connectProgress.setCanceledOnTouchOutside(false)
        connectProgress.setMessage("Loading....")

        if (printType == 1) {
            // Hide the text preview when printing as image
            previewEditTxt.visibility = View.GONE
        }

            // Off-screen WebView that only renders HTML for PDF export in text mode. It is created
            // whatever printType is, because openPDFFile's text branch and generatePDFStr both use
            // it.
            myWebView = WebView(this)
            myWebView.settings.javaScriptEnabled = true
            myWebView.settings.allowFileAccess = true
            myWebView.settings.cacheMode = WebSettings.LOAD_NO_CACHE
            myWebView.webViewClient = object : WebViewClient() {
                override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                    super.onPageStarted(view, url, favicon)
                }

                // Every finished load starts a PDF export unless one is already running. This is
                // the second half of showPDFReport.
                override fun onPageFinished(view: WebView?, url: String?) {
                    super.onPageFinished(view, url)
                    if (!isOpenPDF)
                        openPDFFile()
                }

                // Returning true keeps the page from navigating to any link it contains.
                override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                    return true
                }
            }

        if (printType == 1) {
            // scrollView wraps rusterWebView. Its drawn content is the image that raster printing
            // sends.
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
            val quality = rusterWebView.drawingCacheQuality
            rusterWebView.isDrawingCacheEnabled = true
            rusterWebView.isDrawingCacheEnabled = true
            rusterWebView.buildDrawingCache()
            val webAppInterface = WebAppInterface(this, rusterWebView)

            // Add the Interface to JS
            rusterWebView.addJavascriptInterface(webAppInterface, "AndroidInterface")
            rusterWebView.webViewClient = object : WebViewClient() {
                override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                    super.onPageStarted(view, url, favicon)
                }

                override fun onPageFinished(view: WebView?, url: String?) {
                    super.onPageFinished(view, url)
                    // Passes the page's full scroll height to WebAppInterface.resize after each
                    // load.
                    rusterWebView.loadUrl("javascript:AndroidInterface.resize(document.body.scrollHeight)")
                    // After a first confirmation has numbered the receipt, printing waits for this
                    // reload so the captured image shows the new number.
                    if (printOnLoad) {
                        printOnLoad = false
                        btnReceiptPrint()
                    }
                }

                override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                    return true
                }
            }

        }

        printBtn = findViewById(R.id.printBtn)
        // In image mode the current preview is captured before printing. btnReceiptPrint captures
        // again in its confirmed branch.
        printBtn.setOnClickListener(View.OnClickListener {
            if (printType == 1) {
                captureScrollViewScreenshot(scrollView)
            }
            btnReceiptPrint()
        })
    }

    /**
     * Loads company info, then fills the document either from a saved bundle (transaction fields
     * only) or from intent extras in one of three modes, and finishes by building the preview.
     */
    private fun initData(savedInstanceState: Bundle?) {
        val settings = getSharedPreferences("MyPref", Context.MODE_PRIVATE)
        compInfoList = db.getCompanyInfo()


        if (savedInstanceState != null) {
            trans = savedInstanceState.getSerializable("trans") as Trans
            transDtlList =
                    savedInstanceState.getSerializable("transDtlList") as ArrayList<TransDtl>
            transType = savedInstanceState.getString("transType", "")
            payList =
                    savedInstanceState.getSerializable("payList") as ArrayList<Payment>
            isHistoryMode = savedInstanceState.getBoolean("isHistoryMode", false)

        } else {
            val intent = intent
            if (intent.extras != null) {
                // Van sales mode. stkList must be present, since a missing extra fails the cast to
                // ArrayList.
                if (intent.hasExtra("isVanSales")) {
                    isFromVanSales = intent.extras!!.getBoolean("isVanSales", false)
                    stkList =
                            intent.extras!!.get("stkList") as ArrayList<Stock>
                    openDate = intent.extras!!.getString("openDate", "")
                    closeDate = intent.extras!!.getString("closeDate", "")
                    isStkReport = intent.extras!!.getBoolean("isStkReport", false)
                    isOpenStatus = intent.extras!!.getBoolean("isOpenStatus", true)
                    userCode = intent.extras!!.getString("userCode", "")
                    location = intent.extras!!.getString("location", "")

                } else if (intent.hasExtra("isDailyEndSales") || intent.hasExtra("isDailyEndStock")) {
                    if (intent.hasExtra("isDailyEndSales")) {
                        isDailyEndSales = intent.extras!!.getBoolean("isDailyEndSales", false)
                    }
                    if (intent.hasExtra("tolCashSales")) {
                        tolCashSales =
                                intent.extras!!.get("tolCashSales") as ArrayList<Payment>
                    }
                    if (intent.hasExtra("dailyEndSales")) {
                        dailyEndSales =
                                intent.extras!!.get("dailyEndSales") as ArrayList<Payment>
                    }
                    if (intent.hasExtra("tolIVCollected")) {
                        tolIVCollected =
                                intent.extras!!.get("tolIVCollected") as ArrayList<Payment>
                    }

                    if (intent.hasExtra("isDailyEndStock")) {
                        isDailyEndStock = intent.extras!!.getBoolean("isDailyEndStock", false)
                    }
                    if (intent.hasExtra("dailyEndStkList")) {
                        dailyEndStkList =
                                intent.extras!!.get("dailyEndStkList") as ArrayList<Stock>
                    }
                } else {
                    // Transaction mode. trans, transDtlList and payList must all be in the extras,
                    // or the casts throw.
                    trans = intent.extras!!.get("trans") as Trans
                    // transType holds the trans_type column of the trans_type table row whose id
                    // equals trans.trans_type. ReceiptManager receives this value, not the numeric
                    // id.
                    transType = db.getStringFromTable("trans_type",
                        "trans_type","WHERE id = ${trans.trans_type}")
                    transDtlList =
                            intent.extras!!.get("transDtlList") as ArrayList<TransDtl>
                    payList = intent.extras!!.get("payList") as ArrayList<Payment>
                    isHistoryMode = intent.extras!!.getBoolean("isHistoryMode", false)
                    isSummary = intent.extras!!.getBoolean("isSummary", false)

                }
            }
        }


        generatePreview()
    }

    /**
     * Asks Trans to assign its own number, then copies that number onto the first payment when
     * this is a type 4 transaction.
     */
    private fun generateTransNo() {
        trans.generateTransNo(this)
        checkAndUpdatePayTranNo()
    }

    /**
     * Runs only while trans_no is empty. It numbers the transaction, clears both preview strings
     * and rebuilds the preview, which in image mode reloads rusterWebView and can trigger
     * printOnLoad.
     */
    private fun checkTransNoEmptyOrNot() {
        if (trans.trans_no.isEmpty()) {
            generateTransNo()
            previewTextString = ""
            printData = ""
            generatePreview()
        }
    }

    /**
     * For trans_type 4 it stores the new number in memory and in temp_payment for the first
     * payment only. temp_payment_dtl rows are matched by trans_id equal to that payment's id.
     */
    private fun checkAndUpdatePayTranNo() {
         if (trans.trans_type == 4) {
            for (pay in payList) {
                pay.trans_no = trans.trans_no
                pay.doc_trans_no = trans.trans_no

                val valuesPay = ContentValues()
                valuesPay.put("trans_no ",  trans.trans_no)
                valuesPay.put("doc_trans_no ",  trans.trans_no)
                db.updateTableRow("temp_payment", valuesPay, "id = ?", pay.id.toString())

                val valuesKOPT = ContentValues()
                valuesKOPT.put("ko_trans_no", trans.trans_no)
                db.updateTableRow("temp_payment_dtl", valuesKOPT, "trans_id = ?", pay.id.toString())
                // Only the first payment is updated
                break
            }
        }

    }

    /**
     * Rebuilds the preview text and ESC command from current fields. It runs after every print so
     * that a changed print count or number shows.
     */
    private fun generatePreview() {
        val settings = getSharedPreferences("MyPref", Context.MODE_PRIVATE)
        val receiptType = settings.getInt("receiptType", 0)
        printType = settings.getInt("printType", 0)

        // Called first so that printStr and printCommand start empty before a generator fills
        // them.
        recM.initPrint()
        if (!isFromVanSales) {
            // Daily end modes call no generator here, so the preview is whatever recM holds after
            // initPrint.
            if (!isDailyEndSales && !isDailyEndStock) {
                // Only receiptType 0 and 1 generate a receipt. Any other stored value leaves the
                // preview as initPrint left it.
                when (receiptType) {
                    0 -> recM.generateReceiptString(
                        transType,
                        trans,
                        transDtlList,
                        payList,
                        compInfoList
                    )
                    1 -> recM.generateReceiptTwoStr(
                        transType,
                        trans,
                        transDtlList,
                        payList,
                        compInfoList
                    )
                }
            }

            previewTextString = recM.printStr
            val pc: EscCommand = recM.printCommand
            val vector: Vector<Byte> = pc.command
            printByteArray = vector.toByteArray()
        } else {
            recM.generateVanSalesReport(
                isStkReport, isOpenStatus, openDate, closeDate, stkList,
                compInfoList, userCode, location
            )

            previewTextString = recM.printStr
            val pc: EscCommand = recM.printCommand
            val vector: Vector<Byte> = pc.command
            printByteArray = vector.toByteArray()
        }

        previewEditTxt.setText(previewTextString)
        printData = previewTextString

        // In image mode the HTML preview is reloaded from the new text. Its onPageFinished handles
        // a pending printOnLoad.
        if (printType == 1) {
            receiptToHtml()
        }
    }

    /**
     * Must run before requestPermission, which asks only for what this method collected. Calling
     * it again would add duplicates to per.
     */
    private fun checkPermission() {
        for (aPermission in permissions) {
            if (ContextCompat.checkSelfPermission(this, aPermission) != PackageManager.PERMISSION_GRANTED) {
                per.add(aPermission)
            }
        }
    }

    private fun requestPermission() {
        if (per.size > 0) {
            ActivityCompat.requestPermissions(this, per.toTypedArray(), REQUEST_CODE)
        }
    }

    /**
     * The chosen device comes back to onActivityResult under BLUETOOTH_REQUEST_CODE, which then
     * connects to it.
     */
    private fun connectToBluetooth() {
        startActivityForResult(
                Intent(
                        this,
                        BluetoothDeviceListActivity::class.java
                ), PrinterConstant.BLUETOOTH_REQUEST_CODE
        )
    }

    /**
     * Single entry point for printing. It runs from the print button, from the connected
     * broadcast, from a confirmed dialog and from printOnLoad, and it can call itself again once
     * confirmation is done.
     */
    fun btnReceiptPrint() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // -1 is PackageManager.PERMISSION_DENIED. On Android 12 and above both nearby-device
            // permissions are needed before any printer work.
            if ((ActivityCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_SCAN)
                            == -1) || (ActivityCompat.checkSelfPermission(
                            this,
                            Manifest.permission.BLUETOOTH_CONNECT
                    ) == -1)
            ) {
                requestPermissions.launch(
                        arrayOf(
                                Manifest.permission.BLUETOOTH_SCAN,
                                Manifest.permission.BLUETOOTH_CONNECT
                        )
                )

                MyUtils.showToast(
                        this,
                        "Please allow nearby devices permission"
                )
                // The launcher only logs the results, so printing does not resume after a grant
                // and the user has to press print again.
                return
            }
        }

        if (!isHistoryMode) {
            if (trans.is_confirm == 0) {
                val builder = AlertDialog.Builder(this)
                builder.setTitle("Print Confirmation")
                builder.setMessage("Are you confirm you want to print? You can't edit anymore once you confirm this transaction.")
                    .setCancelable(false)
                    .setPositiveButton("Confirm",
                        DialogInterface.OnClickListener { _, _ ->
                            trans.is_confirm = 1

                            val valuesTrans = ContentValues()
                            valuesTrans.put("is_confirm", 1)

                            db.updateTableRow("temp_trans", valuesTrans, "id = ?", trans.id.toString())

                            if (trans.trans_type == 4) {
                                for (pay in payList) {
                                    pay.is_confirm = 1

                                    val valuesPay = ContentValues()
                                    valuesPay.put("is_confirm", 1)

                                    db.updateTableRow("temp_payment", valuesPay, "id = ?", pay.id.toString())
                                    // Only the first payment is confirmed
                                    break
                                }
                            }

                            // Recorded before numbering so the code below can tell whether this
                            // confirmation just created the number.
                            val isNumbered = trans.trans_no.isNotEmpty()
                            checkTransNoEmptyOrNot()

                            // After confirming, a connected printer gets the job. If no printer is
                            // connected, the Bluetooth list opens. The connected broadcast later
                            // calls btnReceiptPrint again, which now takes the confirmed branch
                            // because is_confirm is 1.
                            if (DeviceConnFactoryManager.getDeviceConnFactoryManagers()[id] == null
                                || !DeviceConnFactoryManager.getDeviceConnFactoryManagers()[id].getConnState()
                            ) {
                                Utils.toast(this@PrinterActivity, getString(R.string.str_cann_printer))
                                connectToBluetooth()
                            } else if (printType == 1 && !isNumbered) {
                                // The renumbered receipt page prints once it has loaded.
                                printOnLoad = true
                            } else {
                                btnReceiptPrint()
                            }
                        })
                    .setNegativeButton("Cancel",
                        DialogInterface.OnClickListener { dialog, _ -> dialog.cancel() })
                val alert = builder.create()
                alert.show()
            } else {
                // Covers a transaction confirmed earlier but still unnumbered, so a printed
                // receipt always carries a number.
                checkTransNoEmptyOrNot()
                if (DeviceConnFactoryManager.getDeviceConnFactoryManagers()[id] == null
                        || !DeviceConnFactoryManager.getDeviceConnFactoryManagers()[id].getConnState()
                ) {
                    Utils.toast(this@PrinterActivity, getString(R.string.str_cann_printer))
                    connectToBluetooth()
                    return
                } else {
                    // Captured again here, after a first confirmation gave the receipt its number.
                    if (printType == 1) {
                        captureScrollViewScreenshot(scrollView)
                    }
                    // The send runs on a pool thread. Only a printer in ESC mode gets data; any
                    // other command set posts PRINTER_COMMAND_ERROR to the handler.
                    threadPool = ThreadPool.getInstantiation()
                    threadPool!!.addTask(Runnable {
                        val pc = DeviceConnFactoryManager.getDeviceConnFactoryManagers()[id].getCurrentPrinterCommand()
                        if (pc == PrinterCommand.ESC) {
                            sendReceiptWithResponse()
                            // The print count is recorded only after sendDataImmediately returns
                            // for an ESC printer.
                            trans.updateTransPrintCount(this, trans.id, isHistoryMode)

                            // Rebuilt on the UI thread because the preview writes to views.
                            runOnUiThread{generatePreview()}
                        } else {
                            mHandler.obtainMessage(PRINTER_COMMAND_ERROR).sendToTarget()
                        }
                    })
                }
            }
        } else {
            // History mode prints without confirmation, numbering or a fresh capture. In image
            // mode the bitmap is whatever the print button captured.
            if (DeviceConnFactoryManager.getDeviceConnFactoryManagers()[id] == null
                    || !DeviceConnFactoryManager.getDeviceConnFactoryManagers()[id].getConnState()
            ) {
                Utils.toast(this@PrinterActivity, getString(R.string.str_cann_printer))
                connectToBluetooth()
                return
            } else {
                threadPool = ThreadPool.getInstantiation()
                threadPool!!.addTask(Runnable {
                    val pc = DeviceConnFactoryManager.getDeviceConnFactoryManagers()[id].getCurrentPrinterCommand()
                    if (pc == PrinterCommand.ESC) {
                        sendReceiptWithResponse()

                        trans.updateTransPrintCount(this, trans.id, isHistoryMode)
                        runOnUiThread { generatePreview() }
                    } else {
                        mHandler.obtainMessage(PRINTER_COMMAND_ERROR).sendToTarget()
                    }
                })
            }
        }
    }

    /**
     * Disconnect is handled by mHandler's CONN_STATE_DISCONN branch on the UI thread. With no
     * connected printer it only shows a toast.
     */
    fun btnDisConn() {
        if (DeviceConnFactoryManager.getDeviceConnFactoryManagers()[id] != null
            && DeviceConnFactoryManager.getDeviceConnFactoryManagers()[id].getConnState()
        ) {
            mHandler.obtainMessage(CONN_STATE_DISCONN).sendToTarget()
        } else {
            Utils.toast(this@PrinterActivity, getString(R.string.str_cann_printer))
        }
    }

    /**
     * Sends the status query for the printer's current command set on a pool thread. Command sets
     * other than ESC, TSC and CPCL send nothing.
     */
    fun btnPrinterState(view: View) {
        if (DeviceConnFactoryManager.getDeviceConnFactoryManagers()[id] != null
            && DeviceConnFactoryManager.getDeviceConnFactoryManagers()[id].getConnState()
        ) {
            DeviceConnFactoryManager.whichFlag = true
            ThreadPool.getInstantiation().addTask(Runnable {
                // Each branch builds a new Vector sized to its byte array and copies the bytes one
                // at a time, because sendDataImmediately takes a Vector.
                var command: Vector<Byte?> = Vector<Byte?>(esc.size)
                val pc = DeviceConnFactoryManager.getDeviceConnFactoryManagers()[id]
                    .getCurrentPrinterCommand()
                when (pc) {
                    PrinterCommand.ESC -> {
                        command = Vector<Byte?>(esc.size)
                        val l = esc.size
                        for (i in 0 until l) {
                            command.add(esc[i])
                        }
                        DeviceConnFactoryManager.getDeviceConnFactoryManagers()[id]
                            .sendDataImmediately(command)
                    }
                    PrinterCommand.TSC -> {
                        command = Vector<Byte?>(tsc.size)
                        val l = tsc.size
                        for (i in 0 until l) {
                            command.add(tsc[i])
                        }
                        DeviceConnFactoryManager.getDeviceConnFactoryManagers()[id]
                            .sendDataImmediately(command)
                    }
                    PrinterCommand.CPCL -> {
                        command = Vector(cpcl.size)
                        val l = cpcl.size
                        for (i in 0 until l) {
                            command.add(cpcl[i])
                        }
                        DeviceConnFactoryManager.getDeviceConnFactoryManagers()[id]
                            .sendDataImmediately(command)
                    }
                    else -> {}
                }
            })
        } else {
            Utils.toast(this@PrinterActivity, getString(R.string.str_cann_printer))
        }
    }

    /**
     * Stops the reader, closes the port and clears mPort so a new connection can reuse the slot.
     * Nothing happens when the slot or its port is absent.
     */
    private fun closePort() {
        if (DeviceConnFactoryManager.getDeviceConnFactoryManagers()[id] != null && DeviceConnFactoryManager.getDeviceConnFactoryManagers()[id].mPort != null) {
            DeviceConnFactoryManager.getDeviceConnFactoryManagers()[id].cancelPrintReader()
            DeviceConnFactoryManager.getDeviceConnFactoryManagers()[id].mPort.closePort()
            DeviceConnFactoryManager.getDeviceConnFactoryManagers()[id].mPort = null
        }
    }

    /**
     * Runs on a ThreadPool thread. In raster mode it sends bitmapResult wrapped in an initialize
     * and left-justify command. In text mode the built command is discarded and recM.printCommand,
     * made by the last generatePreview, is sent instead.
     */
    private fun sendReceiptWithResponse() {

        var escCommand = EscCommand()
        escCommand.addInitializePrinter()
        escCommand.addSelectJustification(EscCommand.JUSTIFICATION.LEFT)

        if (printType == 0) {
            escCommand.addText(printData)
        } else {
            escCommand.addRastBitImage(bitmapResult, 550, 0)
        }

        // Extra raw bytes appended after the content, before the command is read out.
        escCommand.addUserCommand(byteArrayOf(0x1D, 0x72, 0x1))

        if (printType == 0) {
            escCommand = recM.printCommand
        }

        val command = escCommand.command
        DeviceConnFactoryManager.getDeviceConnFactoryManagers()[id].sendDataImmediately(command)
    }

    /**
     * Two-step dialog. Sharing always asks first, and an unconfirmed transaction outside history
     * mode needs a second confirmation, which writes the same is_confirm updates as printing.
     */
    private fun sharePDFConfirmation() {
        val builder = AlertDialog.Builder(this)
        builder.setTitle("E-Receipt")
        builder.setMessage("Do you want to share e-receipt now?")
            .setCancelable(false)
            .setPositiveButton("Share",
                DialogInterface.OnClickListener { _, _ ->
                    if (!isHistoryMode) {
                        if (trans.is_confirm == 0) {
                            val builder = AlertDialog.Builder(this)
                            builder.setTitle("E-Receipt")
                            builder.setMessage("Are you confirm you want to share e-receipt? You can't edit anymore once you confirm this transaction.")
                                .setCancelable(false)
                                .setPositiveButton("Confirm",
                                    DialogInterface.OnClickListener { _, _ ->
                                        trans.is_confirm = 1

                                        val valuesTrans = ContentValues()
                                        valuesTrans.put("is_confirm", 1)

                                        db.updateTableRow("temp_trans", valuesTrans, "id = ?", trans.id.toString())

                                        if (trans.trans_type == 4) {
                                            for (pay in payList) {
                                                pay.is_confirm = 1

                                                val valuesPay = ContentValues()
                                                valuesPay.put("is_confirm", 1)

                                                db.updateTableRow("temp_payment", valuesPay, "id = ?", pay.id.toString())
                                                // Only the first payment is confirmed
                                                break
                                            }
                                        }

                                        // A shared e-receipt is numbered before its PDF is built,
                                        // so the file name uses the number instead of Draft.
                                        checkTransNoEmptyOrNot()

                                        showPDFReport()
                                    })
                                .setNegativeButton("Cancel",
                                    DialogInterface.OnClickListener { dialog, _ -> dialog.cancel() })
                                    val alert = builder.create()
                                    alert.show()
                                } else {
                                    //Generate Receipt Number
                                    checkTransNoEmptyOrNot()
                                    showPDFReport()
                                }
                    } else {
                        // In history mode the PDF is built without confirmation or numbering.
                        showPDFReport()
                    }
                })
            .setNegativeButton("Cancel",
                DialogInterface.OnClickListener { dialog, _ -> dialog.cancel() })
            val alert = builder.create()
            alert.show()
    }

    /**
     * Shows the progress dialog and builds the HTML off the main thread. The chain continues in
     * myWebView's onPageFinished, then openPDFFile, whose callbacks clear isLoading and hide the
     * dialog.
     */
    private fun showPDFReport() {
        if (!isLoading) {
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
     * Builds the HTML from previewTextString on the calling thread, then loads it into myWebView
     * on the UI thread with the asset html folder as base URL, so relative resources resolve from
     * there.
     */
    fun generatePDFStr() {
        val html = pdfM.generateCollectionSummary(previewTextString)
        runOnUiThread {
            myWebView.loadDataWithBaseURL("file:///android_asset/html/",html,"text/html","utf-8",null)
            myWebView.loadDataWithBaseURL("file:///android_asset/html/", html, "text/html", "utf-8", null)
        }
    }

    /**
     * Same HTML generation as the PDF path, but loaded into the visible rusterWebView for image
     * mode. The page's onPageFinished then runs the resize script and any pending printOnLoad.
     */
    private fun receiptToHtml() {
        GlobalScope.launch(Dispatchers.Main) {
            withContext(Dispatchers.IO) {
                val html = pdfM.generateCollectionSummary(previewTextString)
                runOnUiThread {
                    rusterWebView.loadDataWithBaseURL("file:///android_asset/html/", html, "text/html", "utf-8", null)
                }
            }
        }
    }

    // Class for interacting with the main interface of the WebAppInterface
    class WebAppInterface(private val activity: Activity, private var view: WebView) {
        // the JavascriptInterface annotation is crucial,
        // without it you won't be able to access them from the view
        @JavascriptInterface
        fun resize(height: Float) {
            var scale: Double
            scale = view.scale.toDouble()
        }
    }

    /**
     * Adds up the children's heights so the bitmap covers the whole scrolled content, not just the
     * visible part. Bitmap.createBitmap throws if the width or total height is 0, so scrollView
     * must already be laid out.
     */
    private fun captureScrollViewScreenshot(scrollView: ScrollView) {
        var scrollViewHeight = 0
        for (i in 0 until scrollView.childCount) {
            scrollViewHeight += scrollView.getChildAt(i).height
        }
        bitmapResult = Bitmap.createBitmap(
            scrollView.width, scrollViewHeight,
            Bitmap.Config.ARGB_8888
        )
        scrollView.draw(Canvas(bitmapResult))
    }

    private fun openPDFFile() {
        isOpenPDF = true
        // Slashes are removed so the number is a valid file name, for example "INV/001" becomes
        // "INV001.pdf". An unnumbered transaction gives "Draft.pdf".
        val pdfFileName = if (trans.trans_no.isNotEmpty()) trans.trans_no.replace("/", "").plus(".pdf")
                    else "Draft.pdf"

        // Text mode exports the off-screen myWebView. Image mode exports the visible rusterWebView
        // that already shows the preview.
        if (printType == 0)
            pdfM.generatePDFFile(
                false, pdfFileName,
                this, myWebView, object : PDFManager.Callback {
                    override fun success(path: String) {
                        connectProgress.dismiss()
                        isLoading = false
                        isOpenPDF = false
                        PdfView.openPdfFile(this@PrinterActivity, path)
                    }

                    override fun failure() {
                        connectProgress.dismiss()
                        isLoading = false
                        isOpenPDF = false
                        Toast.makeText(
                            this@PrinterActivity,
                            "Failed to generate PDF file",
                            Toast.LENGTH_SHORT
                        )
                            .show()
                    }
                }
            )
        else
            pdfM.generatePDFFile(
                false, pdfFileName,
                this, rusterWebView, object : PDFManager.Callback {
                    override fun success(path: String) {
                        connectProgress.dismiss()
                        isLoading = false
                        isOpenPDF = false
                        PdfView.openPdfFile(this@PrinterActivity, path)
                    }

                    override fun failure() {
                        connectProgress.dismiss()
                        isLoading = false
                        isOpenPDF = false
                        Toast.makeText(
                            this@PrinterActivity,
                            "Failed to generate PDF file",
                            Toast.LENGTH_SHORT
                        )
                            .show()
                    }
                }
            )
    }

    /**
     * Inflates print_menu, whose done and share items are handled in onOptionsItemSelected.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.print_menu, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // This local id is the menu item id and hides the printer slot field of the same name
        // inside this method.
        val id = item.itemId

        // Done returns to the screen this preview came from. History mode goes to
        // TransHistoryActivity, summary mode to SummaryReportDtlActivity, and everything else to
        // MainActivity, each with CLEAR_TOP, SINGLE_TOP and an EXIT extra.
        if (id == R.id.action_done) {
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

        } else if (id == R.id.action_share) {
                // After starting the share dialog the method falls through and returns the super
                // call's result.
                sharePDFConfirmation()
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Returns the possibly confirmed and numbered trans and payList to the caller as RESULT_OK, so
     * it can pick up changes made here.
     */
    override fun onBackPressed() {
        val intent = Intent()
        intent.putExtra("trans", trans)
        intent.putExtra("payList", payList)
        setResult(Activity.RESULT_OK, intent)
        finish()
        overridePendingTransition(R.anim.slide_enter, R.anim.slide_exit)
        super.onBackPressed()
    }

    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

    /**
     * Registered in a property initializer so it exists before the activity starts, which
     * registerForActivityResult requires. Its callback only logs each permission's result.
     */
    private val requestPermissions = registerForActivityResult(
            ActivityResultContracts.RequestMultiplePermissions()
    ) { result: Map<String, Boolean> ->
        for ((key, value) in result) {
            Log.d("aaron", "$key = $value")
        }
    }

    /**
     * Though declared last, it is set when the instance is constructed, so checkPermission can
     * read it in onCreate.
     */
    private val permissions = arrayOf(
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.BLUETOOTH
    )
}
