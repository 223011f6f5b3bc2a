/*
 * Builds a van-sales closing report from data passed in the launching intent, shows it as editable
 * preview text, and sends it to an ESC printer or renders it into a PDF. generatePreview runs
 * three ReceiptManager report generators in turn and concatenates their text into
 * previewTextString and their command bytes into printByteArray. Printing goes through the
 * DeviceConnFactoryManager slot `id`. If that slot is not connected, the user picks a Bluetooth
 * printer and onActivityResult opens the port on the ThreadPool, with state updates arriving
 * through receiver and mHandler. Sharing turns previewTextString into HTML, loads it into an
 * offscreen WebView, and hands that WebView to PDFManager once the page finishes.
 */
package com.galletix.thundersales.views.tab.home.vansales

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.app.AlertDialog
import android.app.ProgressDialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.graphics.Bitmap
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
import android.widget.TextView
import android.widget.Toast

import androidx.activity.result.ActivityResultLauncher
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
import com.galletix.thundersales.models.UserInfo
import com.galletix.thundersales.utils.MyUtils
import com.galletix.thundersales.utils.PDFManager
import com.galletix.thundersales.utils.ReceiptManager
import com.galletix.thundersales.views.tab.order.summary.printer.DeviceConnFactoryManager
import com.galletix.thundersales.views.tab.order.summary.printer.DeviceConnFactoryManager.CONN_METHOD
import com.galletix.thundersales.views.tab.order.summary.printer.PrinterCommand
import com.galletix.thundersales.views.tab.order.summary.printer.PrinterConstant
import com.galletix.thundersales.views.tab.order.summary.printer.ThreadPool
import com.galletix.thundersales.views.tab.order.summary.printer.Utils
import com.galletix.thundersales.views.tab.order.summary.printer.view.BluetoothDeviceListActivity

import java.util.Vector

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ClosingReportActivity : AppCompatActivity() {

    //printer
    private var tvConnState: TextView? = null
    private val esc = byteArrayOf(0x10, 0x04, 0x02) // Query printer status
    /**
     * These arrays and the one above are the per-command-set query sequences; btnPrinterState
     * copies whichever matches the connected printer's command type into a Vector and sends it
     * as-is.
     */
    private val cpcl = byteArrayOf(0x1b, 0x68)
    private val tsc = byteArrayOf(0x1b, 0x21, 0x3f)
    private var threadPool: ThreadPool? = null
    /**
     * Index into DeviceConnFactoryManager.getDeviceConnFactoryManagers(). Nothing here assigns it,
     * so every build, state check, send and close uses slot 0. The receiver also compares the
     * broadcast "id" extra against it, but only for the disconnected state.
     */
    private var id = 0

    // Register for activity result
    private val requestPermissions: ActivityResultLauncher<Array<String>> = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()) { permissions ->
        permissions.entries.forEach {
            // Grant results are only logged. btnReceiptPrint returns right after launching this
            // request, so after granting, the user must tap print again.
            Log.d("tester", "${it.key} = ${it.value}")
        }
    }

    /**
     * These three singletons are set in initObject, which onCreate runs before initView and
     * initData, because initData reads db and recM.
     */
    private lateinit var recM: ReceiptManager
    private lateinit var pdfM: PDFManager
    private lateinit var db: DatabaseManager

    private lateinit var previewEditTxt: EditText
    private lateinit var printBtn: Button

    //for export to pdf
    private lateinit var myWebView: WebView
    /**
     * isLoading keeps showPDFReport from starting a second PDF job. isOpenPDF keeps onPageFinished
     * from calling openPDFFile again while one is running. Both callbacks in openPDFFile reset
     * both flags.
     */
    private var isLoading = false
    private var isOpenPDF = false
    /**
     * This single non-cancelable dialog is shared by the Bluetooth connect flow and the PDF flow,
     * so every path that shows it must reach a dismiss call, or the screen stays blocked.
     */
    private lateinit var connectProgress:ProgressDialog

    private var compInfoList = ArrayList<CompanyInfo>()
    private var userInfoList = ArrayList<UserInfo>()
    /**
     * Assigned in generatePreview, which onCreate reaches through initData, so it is set before
     * the print button can be tapped. Reading it before then would throw
     * UninitializedPropertyAccessException.
     */
    private lateinit var printByteArray: ByteArray
    /**
     * Filled by checkPermission with the permissions not yet granted; requestPermission asks for
     * them only when the list is non-empty.
     */
    private var per =ArrayList<String>()
    private var printData = ""
    private var previewTextString = ""
    private var stkList = ArrayList<Stock>()

    /**
     * These keep their empty defaults when the matching intent extra is absent, and they are
     * passed that way into the report generators.
     */
    private var openDate = ""
    private var closeDate = ""
    private var userCode = ""
    private var location = ""

    private var transList = ArrayList<Trans>()
    private var payList = ArrayList<Payment>()

    /**
     * The order matters. checkPermission fills per before requestPermission reads it, and initView
     * creates previewEditTxt before initData's generatePreview writes to it.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_closing_report)
        this.title = "Closing Report Preview"
        checkPermission()
        requestPermission()
        initObject()
        initView()
        initData()
    }

    /**
     * This pairs with registerReceiver in onStart, so the receiver is registered only while the
     * activity is started. Unregistering a receiver that was never registered throws
     * IllegalArgumentException, and this pairing always has one registered at this point.
     */
    override fun onStop() {
        super.onStop()
        unregisterReceiver(receiver)
    }

    override fun onDestroy() {
        super.onDestroy()
        Log.e(TAG, "onDestroy()")
        //关闭端口
        DeviceConnFactoryManager.closeAllPort()
        if (threadPool != null) {
            threadPool!!.stopThreadPool()
            threadPool = null
        }
    }

    override fun onStart() {
        super.onStart()
        val filter = IntentFilter(PrinterConstant.ACTION_USB_PERMISSION)
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED)
        filter.addAction("action_query_printer_state")
        filter.addAction("action_connect_state")
        filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED)
        registerReceiver(receiver, filter)
    }

    // 启动蓝牙连接页面返回数据
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only a RESULT_OK from the Bluetooth picker is handled; a cancelled picker leaves any
        // existing connection untouched.
        if (resultCode == Activity.RESULT_OK && requestCode == PrinterConstant.BLUETOOTH_REQUEST_CODE) { // 连接蓝牙打印机 address:macAddress
            // The old port in this slot is closed before a new manager is built for the same id,
            // so it is not left open underneath.
            closePort()
            connectProgress.show()
            val address = data!!.getStringExtra("address")
            DeviceConnFactoryManager.Build()
                .setId(id)
                .setConnMethod(CONN_METHOD.BLUETOOTH)
                .setMacAddress(address)
                .build()
            Log.d(TAG, "onActivityResult: 连接蓝牙$id")
            // The pool is kept in threadPool so that onDestroy can stop it. openPort runs on a
            // pool thread, and connectProgress stays up until a broadcast or handler message
            // dismisses it.
            threadPool = ThreadPool.getInstantiation()
            threadPool!!.addTask { DeviceConnFactoryManager.getDeviceConnFactoryManagers()[id].openPort() }
        }
    }

    // 通过handler来调用上面的断开事件和查询状态事件
    @SuppressLint("HandlerLeak")
    private val mHandler: Handler = object : Handler() {
        // Handler() binds to the looper of the thread that constructs the activity, which is the
        // main thread. Messages posted from pool tasks, such as PRINTER_COMMAND_ERROR, are
        // therefore handled where toasts and dialog calls may run.
        override fun handleMessage(msg: Message) {
            when (msg.what) {
                CONN_STATE_DISCONN -> {
                    if (DeviceConnFactoryManager.getDeviceConnFactoryManagers()[id] != null || !DeviceConnFactoryManager.getDeviceConnFactoryManagers()[id].getConnState()) {
                        DeviceConnFactoryManager.getDeviceConnFactoryManagers()[id].closePort(id)
                        Utils.toast(this@ClosingReportActivity, getString(R.string.str_disconnect_success))
                        connectProgress.dismiss()
                    }
                }
                PRINTER_COMMAND_ERROR -> {
                    Utils.toast(this@ClosingReportActivity, getString(R.string.str_choice_printer_command))
                    connectProgress.dismiss()
                }
                CONN_PRINTER -> {
                    Utils.toast(this@ClosingReportActivity, getString(R.string.str_cann_printer))
                    connectProgress.dismiss()
                }
                // Ip and Port arrive as strings in the message bundle. Port is parsed with toInt,
                // which throws NumberFormatException on non-numeric text. The WiFi manager
                // replaces slot `id` and its port is opened on the pool.
                PrinterConstant.MESSAGE_UPDATE_PARAMETER -> {
                    val Ip: String? = msg.getData().getString("Ip")
                    val Port: String? = msg.getData().getString("Port")
                    DeviceConnFactoryManager.Build()
                        .setConnMethod(CONN_METHOD.WIFI)
                        .setIp(Ip).setId(id)
                        .setPort(Port!!.toInt())
                        .build()
                    threadPool = ThreadPool.getInstantiation()
                    threadPool!!.addTask { DeviceConnFactoryManager.getDeviceConnFactoryManagers()[id].openPort() }
                }
                else -> {
                    DeviceConnFactoryManager.Build()
                        .setConnMethod(CONN_METHOD.WIFI)
                        .setIp("192.168.2.227")
                        .setId(id)
                        .setPort(9100)
                        .build()
                    threadPool!!.addTask { DeviceConnFactoryManager.getDeviceConnFactoryManagers()[id].openPort() }
                }
            }
        }
    }

    // 广播接收者来接收蓝牙连接时发送回来的消息
    private val receiver: BroadcastReceiver = object : BroadcastReceiver() {
        // Only "action_connect_state" looks at the state extra. Every other registered action,
        // such as USB permission, attach, detach or query-state, just dismisses connectProgress. A
        // missing state defaults to -1, which takes the inner else branch. For example, state 1152
        // with any device id shows the connected text followed by getConnDeviceInfo().
        override fun onReceive(context: Context, intent: Intent) {
            val action = intent.action
            when (action) {
                "action_connect_state" -> {
                    val state = intent.getIntExtra("state", -1)
                    val deviceId = intent.getIntExtra("id", -1)
                    when (state) {
                        // disconnected
                        144 -> if (id == deviceId) {
                            tvConnState!!.text = getString(R.string.str_conn_state_disconnect)
                            connectProgress.dismiss()
                        }
                        // connecting
                        288 -> tvConnState!!.text =
                            getString(R.string.str_conn_state_connecting)
                        // connection failed
                        576 -> {
                            Utils.toast(this@ClosingReportActivity, getString(R.string.str_conn_fail))
                            tvConnState!!.text = getString(R.string.str_conn_state_disconnect)
                            connectProgress.dismiss()
                        }
                        // connected
                        1152 -> run {
                            val conn = getString(R.string.str_conn_state_connected)
                            tvConnState!!.text = conn + "\n" + getConnDeviceInfo()
                            connectProgress.dismiss()
                        }
                        else -> connectProgress.dismiss()
                    }
                }
                else -> connectProgress.dismiss()
            }
        }
    }

    //获取已连接设备的信息
    private fun getConnDeviceInfo(): String {
        // Returns "" when the slot is empty, disconnected, or uses a method other than these four.
        // The method is matched by its enum toString. For a WiFi printer on port 9100 the result
        // reads "WIFI\nIP: <ip>\tPort: 9100". trimIndent drops the raw strings' first and last
        // blank lines and common indent, giving "USB\nUSB Name: <name>".
        var str = ""
        val manager = DeviceConnFactoryManager.getDeviceConnFactoryManagers()[id]
        if (manager != null && manager.getConnState()) {
            if ("USB" == manager.getConnMethod().toString()) {
                str = """
                USB
                USB Name: ${manager.usbDevice().deviceName}
                """.trimIndent()
            } else if ("WIFI" == manager.getConnMethod().toString()) {
                str = "WIFI\n" +
                        "IP: ${manager.getIp()}\t" + "Port: ${manager.getPort()}"
            } else if ("BLUETOOTH" == manager.getConnMethod().toString()) {
                str = """
                BLUETOOTH
                MacAddress: ${manager.getMacAddress()}
                """.trimIndent()
            } else if ("SERIAL_PORT" == manager.getConnMethod().toString()) {
                str = "SERIAL_PORT\n" +
                        "Path: ${manager.getSerialPortPath()}\t" + "Baudrate: ${manager.getBaudrate()}"
            }
        }
        return str
    }

    private fun initObject(){
        db=DatabaseManager.getInstance(this)
        recM=ReceiptManager.getInstance(this)
        pdfM=PDFManager.getInstance(this)
    }

    private fun initView(){
        previewEditTxt = findViewById(R.id.previewEditTxt)
        tvConnState = findViewById(R.id.tv_connState)
        connectProgress= ProgressDialog(this)
        connectProgress.setCancelable(false)
        connectProgress.setCanceledOnTouchOutside(false)
        connectProgress.setMessage("Loading....")
        // Created in code and not added to the layout, so it serves only as an offscreen renderer
        // for the PDF. Content is loaded with an assets base URL so relative references resolve
        // under assets/html, and LOAD_NO_CACHE keeps each load from using cached resources.
        myWebView=WebView(this)
        myWebView.getSettings().setJavaScriptEnabled(true)
        myWebView.getSettings().setAllowFileAccess(true);
        myWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        myWebView.webViewClient = object : WebViewClient() {
            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                super.onPageStarted(view, url, favicon)
            }

            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                // Only the first page-finished event while no job is running starts a PDF;
                // openPDFFile sets isOpenPDF before calling PDFManager.
                if(!isOpenPDF){
                    openPDFFile()
                }
            }

            // Returning true blocks any navigation from inside the page, so only the HTML loaded
            // by generatePDFStr is ever rendered.
            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                return true
            }

        }

        printBtn = findViewById(R.id.printBtn)
        printBtn.setOnClickListener {
            btnReceiptPrint()
        }
    }

    private fun initData(){
        // receiptSizeType and printType are forced to 0 after the stored settings load. They must
        // come after getPrinterSetting, or the stored values would replace them.
        recM.getPrinterSetting()
        recM.printSetting.receiptSizeType = 0
        recM.printSetting.printType = 0
        compInfoList=db.getCompanyInfo()

        val intent= intent
        // Each extra is read only when present. A key present with a null string value becomes the
        // text "null" through toString().
        if(intent.extras != null){
            if (intent.hasExtra("stkList")) {
                // The cast is unchecked. Generic erasure means only the ArrayList type is verified
                // at runtime, and the element type is not checked until elements are used.
                stkList=intent.extras!!.get("stkList") as ArrayList<Stock>
            }
            if (intent.hasExtra("openDate")) {
                openDate=intent.extras!!.getString("openDate").toString()
            }
            if (intent.hasExtra("closeDate")) {
                closeDate=intent.extras!!.getString("closeDate").toString()
            }
            if (intent.hasExtra("userCode")) {
                userCode=intent.extras!!.getString("userCode").toString()
            }
            if (intent.hasExtra("location")) {
                location=intent.extras!!.getString("location").toString()
            }

            if (intent.hasExtra("transList")) {
                transList=intent.extras!!.get("transList") as ArrayList<Trans>
            }
            if (intent.hasExtra("payList")) {
                payList=intent.extras!!.get("payList") as ArrayList<Payment>
            }
        }
        generatePreview()
    }

    /**
     * Three sections are built in a fixed order: van-sales stock report, daily transaction and
     * payment receipt, then collection report. initPrint precedes each one. The first section
     * assigns printByteArray and the others append, so calling this again after a print starts
     * from fresh bytes instead of growing them. For example, sections of 100, 200 and 50 bytes
     * give 350 bytes in that order. String.toByteArray() encodes as UTF-8, and command!! throws if
     * a generator leaves the command null.
     */
    private fun generatePreview(){
        previewTextString=""
        recM.initPrint()
        recM.generateVanSalesReport(false,false,openDate,closeDate,stkList, compInfoList, userCode, location)
        previewTextString+=recM.printStr
        val command= recM.printCommand.command
        printByteArray=command!!.toByteArray()

        recM.initPrint()
        recM.generateDailyReceipt(openDate, closeDate,transList, payList, compInfoList,true)
        previewTextString+=recM.printStr
        val command2=recM.printCommand.command
        printByteArray+=command2!!.toByteArray()


        recM.initPrint()
        recM.generateCollectionReport(openDate, closeDate, payList,compInfoList, userInfoList)
        previewTextString+=recM.printStr
        val command3=recM.printCommand.command
        printByteArray+=command3!!.toByteArray()

        previewEditTxt.setText(previewTextString)
        // The print path sends printByteArray and the PDF uses previewTextString, so both use the
        // generated report, never what the user typed into previewEditTxt.
        printData = previewTextString
    }

    /**
     * Checks location and legacy Bluetooth permissions once at startup. per is not cleared, so
     * calling this twice would add duplicates.
     */
    private fun checkPermission(){
        var array: Array<String> =
            arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.BLUETOOTH)

        for (value in array) {
            if (ContextCompat.checkSelfPermission(this, value) != PackageManager.PERMISSION_GRANTED) {
                per.add(value)
            }
        }
    }

    private fun requestPermission() {
        if (per.size > 0) {
            // This request uses REQUEST_CODE, so its results go to the super branch of
            // onRequestPermissionsResult.
            ActivityCompat.requestPermissions(this, per.toTypedArray(), REQUEST_CODE)
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        if (requestCode == BLUETOOTH_PERMISSION_REQUEST_CODE) {
            for (i in grantResults.indices) {
                if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                    break
                }
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        }
    }

    private fun connectToBluetooth() {
        // The chosen device comes back through onActivityResult under BLUETOOTH_REQUEST_CODE.
        startActivityForResult(Intent(this, BluetoothDeviceListActivity::class.java), PrinterConstant.BLUETOOTH_REQUEST_CODE)
    }

    fun btnReceiptPrint() {
        // On API 31 and up, BLUETOOTH_SCAN and BLUETOOTH_CONNECT are runtime permissions. If
        // either is denied, the request is launched and the print is abandoned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_DENIED ||
                ActivityCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_DENIED) {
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
        // When not connected, this opens the picker and returns; a successful connection does not
        // resume the print, so the user taps print again.
        if (DeviceConnFactoryManager.getDeviceConnFactoryManagers()[id] == null || !DeviceConnFactoryManager.getDeviceConnFactoryManagers()[id].getConnState()) {
            // 如果打印机未连接
            Utils.toast(this, getString(R.string.str_cann_printer))
            connectToBluetooth() // 启动界面选择打印机连接
            return
        }
        threadPool = ThreadPool.getInstantiation()
        // The send runs off the UI thread. Only ESC printers receive the report; any other command
        // set gets PRINTER_COMMAND_ERROR through mHandler. Afterwards generatePreview runs on the
        // UI thread because it writes previewEditTxt. That rebuild resets the preview to the
        // generated text and reassigns printByteArray.
        threadPool!!.addTask {
            // 判断当前接上的是什么打印机，根据对应打印机的command来
            if (DeviceConnFactoryManager.getDeviceConnFactoryManagers()[id].getCurrentPrinterCommand() == PrinterCommand.ESC) {
                sendReceiptWithResponse()
                runOnUiThread {
                    generatePreview()
                }
            } else mHandler.obtainMessage(PRINTER_COMMAND_ERROR).sendToTarget()
        }
    }


    // 断开端口连接
    fun btnDisConn() {
        if (DeviceConnFactoryManager.getDeviceConnFactoryManagers()[id] == null || !DeviceConnFactoryManager.getDeviceConnFactoryManagers()[id].getConnState()) {
            Utils.toast(this, getString(R.string.str_cann_printer))
            return
        }
        // Closing is routed through mHandler so the port close, toast and dialog dismissal run on
        // the main thread.
        mHandler.obtainMessage(CONN_STATE_DISCONN).sendToTarget()
    }

    // 查询打印机状态
    fun btnPrinterState(view: View) {
        if (DeviceConnFactoryManager.getDeviceConnFactoryManagers()[id] == null || !DeviceConnFactoryManager.getDeviceConnFactoryManagers()[id].getConnState()) {
            Utils.toast(this, getString(R.string.str_cann_printer))
            return
        }
        DeviceConnFactoryManager.whichFlag = true
        ThreadPool.getInstantiation().addTask {
            // esc.size is only the starting capacity; the Vector grows if a longer sequence is
            // added. An unrecognised command set sends nothing.
            val cmdBytes = Vector<Byte>(esc.size)
            when (DeviceConnFactoryManager.getDeviceConnFactoryManagers()[id].getCurrentPrinterCommand()) {
                PrinterCommand.ESC -> {
                    for (i in esc.indices) {
                        cmdBytes.add(esc[i])
                    }
                    DeviceConnFactoryManager.getDeviceConnFactoryManagers()[id].sendDataImmediately(cmdBytes)
                }
                PrinterCommand.CPCL -> {
                    for (i in cpcl.indices) {
                        cmdBytes.add(cpcl[i])
                    }
                    DeviceConnFactoryManager.getDeviceConnFactoryManagers()[id].sendDataImmediately(cmdBytes)
                }
                PrinterCommand.TSC -> {
                    for (i in tsc.indices) {
                        cmdBytes.add(tsc[i])
                    }
                    DeviceConnFactoryManager.getDeviceConnFactoryManagers()[id].sendDataImmediately(cmdBytes)
                }
                else -> {}
            }
        }
    }

    private fun closePort() {
        // Does nothing when the slot or its port is empty. The print reader is cancelled before
        // the port closes, and mPort is nulled so a repeated call skips the block.
        if (DeviceConnFactoryManager.getDeviceConnFactoryManagers()[id] != null && DeviceConnFactoryManager.getDeviceConnFactoryManagers()[id].mPort != null) {
            DeviceConnFactoryManager.getDeviceConnFactoryManagers()[id].cancelPrintReader()
            DeviceConnFactoryManager.getDeviceConnFactoryManagers()[id].mPort.closePort()
            DeviceConnFactoryManager.getDeviceConnFactoryManagers()[id].mPort = null
        }
    }


    /**
     * Runs on a thread-pool thread. It sends the user command bytes, then the prebuilt report
     * bytes, which already hold the report's text, all in one vector. The local esc hides the
     * status-query field of the same name.
     */
    private fun sendReceiptWithResponse() {
        val esc = EscCommand()
        // Initialisation and left justification are queued ahead of the user commands, so they
        // reach the printer before the report bytes.
        esc.addInitializePrinter()
        esc.addSelectJustification(EscCommand.JUSTIFICATION.LEFT)
        esc.addUserCommand(byteArrayOf(0x1d, 0x72, 0x01))
        esc.addUserCommand(printByteArray)
        val command: Vector<Byte> = esc.getCommand()
        DeviceConnFactoryManager.getDeviceConnFactoryManagers()[id].sendDataImmediately(command)
    }

    //PDF PROCESS

    private fun sharePDFConfirmation(){
        // The dialog can only be left through its buttons: Share starts the PDF job, Cancel just
        // closes it.
        val builder = AlertDialog.Builder(this)
        builder.setTitle("E-Receipt")
        builder.setMessage("Do you want to share e-receipt now?")
            .setCancelable(false)
            .setPositiveButton("Share") { dialog, id ->
                showPDFReport()
            }
            .setNegativeButton("Cancel") { dialog, id ->
                dialog.cancel()
            }
        val alert = builder.create()
        alert.show()
    }

    private fun showPDFReport() {
        if(!isLoading) {
            isLoading=true
            connectProgress.show()
            // The coroutine starts on Main and switches to IO for generatePDFStr. That method
            // posts the WebView loads back with runOnUiThread, because WebView calls belong on the
            // UI thread.
            GlobalScope.launch(Dispatchers.Main) {
                withContext(Dispatchers.IO) {
                    generatePDFStr()
                }
            }
        }
    }

    fun generatePDFStr(){
        // The HTML is built from previewTextString. The page finishing then triggers
        // onPageFinished, which leads to openPDFFile.
        val htmlStr=pdfM.generateCollectionSummary(previewTextString)
        runOnUiThread {
            myWebView.loadDataWithBaseURL("file:///android_asset/html/",htmlStr, "text/html", "utf-8", null)
            myWebView.loadDataWithBaseURL("file:///android_asset/html/",htmlStr, "text/html", "utf-8", null)
        }
    }

    class WebAppInterface(private val activity: Activity, private var view: WebView) {
        @JavascriptInterface
        fun resize(height: Float) {
           val scale=view.scale
        }
    }

    /**
     * Both callbacks dismiss the shared progress dialog and clear both flags, so the next Share
     * can start. On success the file at the returned path is opened with PdfView.
     */
    private fun openPDFFile() {
        isOpenPDF=true
        pdfM.generatePDFFile(false,"Draft.pdf",this,myWebView,object : PDFManager.Callback{
            override fun success(path:String) {
                connectProgress.dismiss()
                isLoading=false
                isOpenPDF=false
                PdfView.openPdfFile(this@ClosingReportActivity,path)
            }

            override fun failure() {
                connectProgress.dismiss()
                isLoading=false
                isOpenPDF=false
                Toast.makeText(this@ClosingReportActivity,"Failed to generate PDF file",Toast.LENGTH_SHORT).show()
            }

        })
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.print_menu, menu)
        // Of this menu, only action_share is handled here; action_done is hidden, and every item
        // still passes to super.
        menu.findItem(R.id.action_done).isVisible =false
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when(item.itemId){
            R.id.action_share -> {
                sharePDFConfirmation()
            }
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onBackPressed() {
        super.onBackPressed()
        finish()
        // Set after finish so the slide animations apply to leaving this screen.
        overridePendingTransition(R.anim.slide_enter,R.anim.slide_exit)
    }

    override fun onSupportNavigateUp(): Boolean {
        // Up navigation goes through onBackPressed so it uses the same exit animation.
        onBackPressed()
        return true
    }

    /**
     * The handler codes 7, 8 and 18 are Message.what values in mHandler's when. They must differ
     * from each other and from PrinterConstant.MESSAGE_UPDATE_PARAMETER, because the first
     * matching branch wins and a clash would route a message to the wrong case.
     */
    companion object {
        private const val TAG = "ClosingReportActivity"
        private const val REQUEST_CODE = 4
        private const val PRINTER_COMMAND_ERROR = 8
        private const val CONN_PRINTER = 18
        private const val CONN_STATE_DISCONN = 7
        private const val BLUETOOTH_PERMISSION_REQUEST_CODE=9999
    }
}
