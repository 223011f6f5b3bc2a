/*
 * Shows one payment as a text receipt, prints it on an ESC-mode printer through the shared
 * DeviceConnFactoryManager slots, and can render it to a PDF for sharing. onCreate reads the
 * payment header from saved state or intent extras. It loads detail rows from the history or temp
 * table according to isHistory, then builds the receipt text through ReceiptManager into
 * previewEditTxt and printData. Printing checks permissions and asks once to confirm a draft,
 * writing is_confirm to temp_payment. It then opens the Bluetooth picker when no connection is
 * open, or queues the send on a ThreadPool. Connection results arrive through the broadcast
 * receiver, and the PDF path renders HTML in an off-screen WebView that calls openPDFFile when the
 * page finishes.
 */
package com.galletix.thundersales.views.modules.payment.print

import android.Manifest
import android.app.AlertDialog
import android.app.ProgressDialog
import android.content.BroadcastReceiver
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.hardware.usb.UsbManager
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.print.PdfView
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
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
import com.galletix.thundersales.models.CustomerInfo
import com.galletix.thundersales.models.Payment
import com.galletix.thundersales.models.PaymentDtl
import com.galletix.thundersales.utils.MyUtils
import com.galletix.thundersales.utils.PDFManager
import com.galletix.thundersales.utils.ReceiptManager
import com.galletix.thundersales.utils.SettingManager
import com.galletix.thundersales.views.tab.MainActivity
import com.galletix.thundersales.views.tab.order.summary.printer.DeviceConnFactoryManager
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

class PaymentPreviewActivity : AppCompatActivity() {

    /**
     * Status-query bytes that btnPrinterState sends when the printer is in ESC mode; cpcl and tsc
     * below serve the other two modes, and each is copied byte by byte into a Vector before
     * sending.
     */
    private val esc = byteArrayOf(
        0x10, 0x04, 0x02
    )
    private val cpcl = byteArrayOf(0x1B, 0x68)
    private val tsc = byteArrayOf(0x1B, 0x21, 0x3F)
    /**
     * Bound in onCreate after initView; the receiver writes the connection state and device
     * details into it.
     */
    private var tvConnState: TextView? = null
    private lateinit var previewEditTxt : EditText
    private lateinit var printBtn: Button

    /**
     * Replaced in onCreate by the serialized Payment from saved state or intent extras; the
     * default instance remains only when neither supplies one.
     */
    private var payHdr = Payment()
    private var payDtlList = ArrayList<PaymentDtl>()
    private var compInfoList = ArrayList<CompanyInfo>()
    private var custInfoList = ArrayList<CustomerInfo>()

    private lateinit var pdfM: PDFManager
    private lateinit var settMgr:SettingManager
    private lateinit var db: DatabaseManager
    /**
     * True means the payment is already stored: details come from payment_dtl, no confirmation is
     * asked, and back or done simply finish this screen.
     */
    private var isHistory = false

    // Permission
    private val permissions = arrayOf(
        Manifest.permission.ACCESS_FINE_LOCATION,
        Manifest.permission.ACCESS_COARSE_LOCATION,
        Manifest.permission.BLUETOOTH
    )
    /**
     * Filled by checkPermission with every listed permission not yet granted; requestPermission
     * asks for the list only when it is non-empty.
     */
    private val MISSING_PERMISSION: MutableList<String> = java.util.ArrayList()

    // Printer
    private var printData = ""
    /**
     * Set in generatePreview from the ReceiptManager command.
     */
    private var printByteArray: ByteArray? = null
    /**
     * One dialog is shared by Bluetooth connecting and PDF generation. Many paths dismiss it with
     * !!, so they rely on initView having created it.
     */
    private var connectProgress: ProgressDialog? = null
    /**
     * Index of the connection slot used in every DeviceConnFactoryManager lookup; no shown code
     * changes it from 0.
     */
    private var id = 0
    private var previewTextString = ""
    private var threadPool: ThreadPool? = null
    /**
     * Blocks showPDFReport from starting a second render until a PDF callback clears it.
     */
    private var isLoading = false
    private lateinit var recM: ReceiptManager
    private var myWebView : WebView?=null
    /**
     * Set when openPDFFile starts, so a later onPageFinished for the same render does not start
     * another PDF; both callbacks reset it.
     */
    private var isOpenPDF = false


    /**
     * The launcher only logs each permission result, so after granting, the user has to tap print
     * again.
     */
    private val requestPermissions = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { permissions: Map<String, Boolean> ->
        permissions.entries.forEach {
            Log.d("tester", "${it.key} = ${it.value}")
        }
    }

    /**
     * Appends each permission that is not granted; calling it twice would add duplicates, because
     * nothing here clears the list.
     */
    private fun checkPermission() {
        for (permission in permissions) {
            if (ContextCompat.checkSelfPermission(
                    this,
                    permission
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                MISSING_PERMISSION.add(permission)
            }
        }
    }

    private fun requestPermission() {
        if (MISSING_PERMISSION.size > 0) {
            ActivityCompat.requestPermissions(this,
                MISSING_PERMISSION.toTypedArray(),
                REQUEST_CODE
            )
        }
    }
    /**
     * The chosen device address comes back in onActivityResult under BLUETOOTH_REQUEST_CODE.
     */
    private fun connectToBluetooth() {
        val intent = Intent(this, BluetoothDeviceListActivity::class.java)
        startActivityForResult(intent, PrinterConstant.BLUETOOTH_REQUEST_CODE)
    }

    /**
     * Builds the label shown after connecting by comparing the slot's connMethod name with four
     * known methods. It returns an empty string when the slot is null, not connected, or uses
     * another method; for WIFI the result looks like "WIFI\nIP: <ip>\tPort: <port>".
     */
    private fun getConnDeviceInfo(): String {
        var str = ""
        val disFactoryManager = DeviceConnFactoryManager.getDeviceConnFactoryManagers()[id]
        if (disFactoryManager != null && disFactoryManager.connState) {
            if ("USB" == disFactoryManager.connMethod.toString()) {
                // trimIndent drops the shared indent and the blank first and last lines, giving
                // "USB\nUSB Name: <name>".
                str = """
                    USB
                    USB Name: ${disFactoryManager.usbDevice().deviceName}
                    """.trimIndent()
            } else if ("WIFI" == disFactoryManager.connMethod.toString()) {
                str = "WIFI\nIP: ${disFactoryManager.ip}\t"
                str += "Port: " + disFactoryManager.port
            } else if ("BLUETOOTH" == disFactoryManager.connMethod.toString()) {
                str = """
                    BLUETOOTH
                    MacAddress: ${disFactoryManager.macAddress}
                    """.trimIndent()
            } else if ("SERIAL_PORT" == disFactoryManager.connMethod.toString()) {
                str = "SERIAL_PORT\nPath: ${disFactoryManager.serialPortPath}\t"
                str += "Baudrate: " + disFactoryManager.baudrate
            }
        }
        return str
    }

    /**
     * Registered in onStart and unregistered in onStop, so connection updates reach this screen
     * only while it is visible. Every action other than the connect state, including USB attach,
     * detach and printer-state queries, just dismisses the progress dialog.
     */
    private val receiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val action = intent.action
            when (action) {
                PrinterConstant.ACTION_USB_PERMISSION -> connectProgress!!.dismiss()
                "action_connect_state" -> {
                    // A missing extra gives -1, which matches no state and falls to the else
                    // branch.
                    val state = intent.getIntExtra("state", -1)
                    val deviceId = intent.getIntExtra("id", -1)
                    when (state) {
                        // disconnected
                        144 -> {
                            // A disconnect reported for another slot leaves the label and dialog
                            // alone.
                            if (id == deviceId) {
                                tvConnState!!.text = getString(R.string.str_conn_state_disconnect)
                                connectProgress!!.dismiss()
                            }
                        }
                        // connecting
                        288 -> {
                            tvConnState!!.text = getString(R.string.str_conn_state_connecting)
                        }
                        // connection failed
                        576 -> {
                            Utils.toast(this@PaymentPreviewActivity, getString(R.string.str_conn_fail))
                            tvConnState!!.text = getString(R.string.str_conn_state_disconnect)
                            connectProgress!!.dismiss()
                        }
                        // connected
                        1152 ->
                        {
                            tvConnState!!.text = (getString(R.string.str_conn_state_connected) + "\n" + getConnDeviceInfo())
                            connectProgress!!.dismiss()

                            // Printing resumes on its own once the picked device connects. For
                            // example, a draft confirmed in btnReceiptPrint already has is_confirm
                            // 1, so this call skips the dialog and queues the send.
                            btnReceiptPrint()
                        }
                        else ->
                        {
                            connectProgress!!.dismiss()
                        }
                    }
                }
                else -> connectProgress!!.dismiss()
            }
        }
    }

    /**
     * Created during construction on the main thread, so the no-argument Handler uses the main
     * looper. Messages posted from ThreadPool tasks, such as PRINTER_COMMAND_ERROR, therefore show
     * toasts and touch the dialog on the UI thread.
     */
    private val mHandler: Handler = object : Handler() {
        override fun handleMessage(msg: Message) {
            when (msg.what) {
                CONN_STATE_DISCONN -> {
                    if (DeviceConnFactoryManager.getDeviceConnFactoryManagers()[id] != null
                        || !DeviceConnFactoryManager.getDeviceConnFactoryManagers()[id].connState
                    ) {
                        DeviceConnFactoryManager.getDeviceConnFactoryManagers()[id]
                            .closePort(id)
                        Utils.toast(this@PaymentPreviewActivity, getString(R.string.str_disconnect_success))
                        connectProgress!!.dismiss()
                    }
                }
                PRINTER_COMMAND_ERROR -> {
                    Utils.toast(this@PaymentPreviewActivity, getString(R.string.str_choice_printer_command))
                    connectProgress!!.dismiss()
                }
                CONN_PRINTER ->
                {
                    Utils.toast(this@PaymentPreviewActivity, getString(R.string.str_cann_printer))
                    connectProgress!!.dismiss()
                }
                // Builds a Wi-Fi connection from the "Ip" and "Port" strings in the message
                // bundle; a missing or non-numeric port makes toInt or !! throw. openPort runs on
                // the pool, keeping the network connect off the main thread.
                PrinterConstant.MESSAGE_UPDATE_PARAMETER ->
                {
                    val strIp = msg.data.getString("Ip")
                    val strPort = msg.data.getString("Port")
                    DeviceConnFactoryManager.Build()
                        .setConnMethod(DeviceConnFactoryManager.CONN_METHOD.WIFI)
                        .setIp(strIp)
                        .setId(id)
                        .setPort(strPort!!.toInt())
                        .build()
                    threadPool = ThreadPool.getInstantiation()
                    threadPool!!.addTask {
                        DeviceConnFactoryManager.getDeviceConnFactoryManagers()[id].openPort()
                    }
                }

                else ->
                {
                    // Any other message code builds a Wi-Fi connection to a fixed host on port
                    // 9100; threadPool!! requires that an earlier path already created the pool.
                    DeviceConnFactoryManager.Build()
                        .setConnMethod(DeviceConnFactoryManager.CONN_METHOD.WIFI)
                        .setIp("192.168.2.227")
                        .setId(id)
                        .setPort(9100)
                        .build()
                    threadPool!!.addTask {
                        DeviceConnFactoryManager.getDeviceConnFactoryManagers()[id]
                            .openPort()
                    }
                }
            }
        }
    }

    /**
     * initObject must run before initData, generatePreview and the detail queries, since they use
     * db and recM. payHdr must be read before the detail rows, the customer query and the preview
     * are built.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_payment_preview)
        title = "Print Preview (P1)"

        initObject()
        initView()
        initData()
        checkPermission()
        requestPermission()

        tvConnState = findViewById(R.id.tv_connState)
        initPrintMode()

        // Saved state wins over the intent, so a recreated screen shows the same payment it had
        // before.
        if(savedInstanceState != null){
            payHdr = savedInstanceState.getSerializable("payHdr") as Payment
            isHistory = savedInstanceState.getBoolean("isHistory")
        }else{
            val intent = intent
            if (intent.extras != null) {
                payHdr = intent.extras!!["payHdr"] as Payment
                isHistory = intent.extras!!.getBoolean("isHistory", false)
            }
        }

        // History reads stored rows from payment_dtl; a draft reads temp_payment_dtl and hides the
        // up arrow, so the draft screen is left through the done action.
        if(isHistory){
            payDtlList = db.getAllPaymentDtl("payment_dtl", payHdr.id)
        }else{
            if (supportActionBar != null) {
                supportActionBar!!.setDisplayHomeAsUpEnabled(false)
            }
            payDtlList = db.getAllPaymentDtl("temp_payment_dtl", payHdr.id)
        }

        // The customer row is matched by cust_code in double quotes, branch_type 'B', and the
        // numeric company_id, all written straight into the SQL text.
        var whereClause = "WHERE cust_code = \"${payHdr.cust_code}\" AND branch_type = 'B' AND company_id = ${payHdr.company_id}"
        custInfoList = db.getCustomerInfo(whereClause, "")

        // Printer settings are loaded before generatePreview, which changes printType and builds
        // the text from them.
        recM.getPrinterSetting()

        generatePreview()
    }

    /**
     * onCreate has already read the same keys and built the preview, so these assignments restore
     * values without regenerating the text.
     */
    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        payHdr = savedInstanceState.getSerializable("payHdr") as Payment
        isHistory = savedInstanceState.getBoolean("isHistory", false)
    }

    /**
     * The header and mode are stored before super so a recreated activity rebuilds the same
     * receipt.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        outState.putSerializable("payHdr", payHdr)
        outState.putBoolean("isHistory", isHistory)

        super.onSaveInstanceState(outState)
    }

    override fun onDestroy() {
        super.onDestroy()
        Log.e(TAG, "onDestroy()")
        // Closes every slot's port, not just slot id, then stops and drops the pool so no queued
        // print outlives the screen.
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

    override fun onStop() {
        super.onStop()
        unregisterReceiver(receiver)
    }

    /**
     * Only a successful Bluetooth pick is handled. The old port on this slot is closed first so
     * the new manager replaces it, and the progress dialog stays up until the receiver gets a
     * connect state. data!! assumes the picker always returns an intent with "address".
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == RESULT_OK) {
            if (requestCode == PrinterConstant.BLUETOOTH_REQUEST_CODE) {
                closePort()
                connectProgress!!.show()
                val macAddress = data!!.getStringExtra("address")
                DeviceConnFactoryManager.Build()
                    .setId(id)
                    .setConnMethod(DeviceConnFactoryManager.CONN_METHOD.BLUETOOTH)
                    .setMacAddress(macAddress)
                    .build()
                Log.d(TAG, "onActivityResult: 连接蓝牙$id")
                threadPool = ThreadPool.getInstantiation()
                threadPool!!.addTask {
                    DeviceConnFactoryManager.getDeviceConnFactoryManagers()[id]
                        .openPort()
                }
            }
        }
    }

    /**
     * Each helper is fetched as a shared instance bound to this context.
     */
    private fun initObject(){
        db = DatabaseManager.getInstance(this)
        settMgr = SettingManager.getInstance(this)
        pdfM = PDFManager.getInstance(this)
        recM = ReceiptManager.getInstance(this)
    }

    /**
     * The WebView is never added to the layout; it renders the HTML that PDFManager turns into a
     * PDF file.
     */
    private fun initView(){
        previewEditTxt = findViewById(R.id.previewEditTxt)

        connectProgress = ProgressDialog(this)
        connectProgress!!.setCancelable(false)
        connectProgress!!.setCanceledOnTouchOutside(false)
        connectProgress!!.setMessage("Loading....")

        myWebView = WebView(this)
        myWebView!!.settings.javaScriptEnabled = true
        myWebView!!.settings.allowFileAccess = true
        myWebView!!.settings.cacheMode = WebSettings.LOAD_NO_CACHE
        myWebView!!.webViewClient = object:WebViewClient(){
            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                super.onPageStarted(view, url, favicon)
            }

            // Loading finishes asynchronously after generatePDFStr, so PDF creation is started
            // from here rather than right after the load call.
            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                if(!isOpenPDF){
                    openPDFFile()
                }
            }

            // Returning true keeps the WebView from navigating to any other URL.
            override fun shouldOverrideUrlLoading(
                view: WebView,
                url: String
            ): Boolean {
                return true
            }
        }

        printBtn = findViewById(R.id.printBtn)
        // The same entry point is called again by the receiver once a connection succeeds.
        printBtn.setOnClickListener {
            btnReceiptPrint()
        }
    }

    private fun initData(){
        compInfoList = db.getCompanyInfo()
    }

    /**
     * Builds an adapter holding the three command-mode labels in the order ESC, TSC, CPCL.
     */
    private fun initPrintMode() {
        val list: MutableList<String> = ArrayList()
        list.add(getString(R.string.str_escmode))
        list.add(getString(R.string.str_tscmode))
        list.add(getString(R.string.str_cpclmode))
        val tsc110Adapter =
            ArrayAdapter(this, android.R.layout.simple_spinner_item, list)
        tsc110Adapter.setDropDownViewResource(android.R.layout.simple_list_item_single_choice)
    }

    /**
     * printType is set to 0 before initPrint and the receipt is built. printData takes the
     * generated text rather than whatever is typed into previewEditTxt, so edits in the box are
     * not printed. The preview is rebuilt after each print so changes from updatePrintCount show.
     */
    private fun generatePreview(){
        recM.printSetting.printType = 0
        recM.initPrint()
        recM.generatePaymentReceipt(this, payHdr, payDtlList, compInfoList, custInfoList)

        previewTextString = recM.printStr
        val command = recM.printCommand.command
        printByteArray = command.toByteArray()

        previewEditTxt.setText(previewTextString)
        printData = previewTextString
    }

    /**
     * On Android 12 and above, a denied BLUETOOTH_SCAN or BLUETOOTH_CONNECT triggers the
     * permission request and stops here, and the user must tap print again.
     */
    private fun btnReceiptPrint() {

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
            if (ActivityCompat.checkSelfPermission(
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
                        Manifest.permission.BLUETOOTH_CONNECT,
                    )
                )
                MyUtils.showToast(this, "Please allow nearby devices permission")
                return
            }
        }

        // A draft that is not yet confirmed gets a dialog; Confirm sets is_confirm to 1 in memory
        // and on its temp_payment row by id, which locks editing.
        if(!isHistory && payHdr.is_confirm == 0){
            var builder = AlertDialog.Builder(this)
            builder.setTitle("Print Confirmation")
            builder.setMessage("Are you confirm you want to print? You can't edit anymore once you confirm this payment.").setCancelable(false)
                .setPositiveButton(
                    "Confirm"
                ) { _, _ ->

                    payHdr.is_confirm = 1
                    var updateVal = ContentValues()
                    updateVal.put("is_confirm", payHdr.is_confirm)
                    db.updateTableRow("temp_payment", updateVal, "id = ?", payHdr.id.toString())

                    // With no open connection, the Bluetooth picker is opened and printing
                    // continues from the receiver's connected state.
                    if (DeviceConnFactoryManager.getDeviceConnFactoryManagers()[id] == null || !DeviceConnFactoryManager.getDeviceConnFactoryManagers()[id].connState) {
                        Utils.toast(this, getString(R.string.str_cann_printer))
                        connectToBluetooth()
                        return@setPositiveButton
                    }
                }
                .setNegativeButton(
                    "Cancel"
                ) { dialog, id -> dialog.cancel() }
            builder.create().show()
        }else{
            // A confirmed or history payment with no connection goes straight to the picker.
            if (DeviceConnFactoryManager.getDeviceConnFactoryManagers()[id] == null || !DeviceConnFactoryManager.getDeviceConnFactoryManagers()[id].connState) {
                Utils.toast(this, getString(R.string.str_cann_printer))
                connectToBluetooth()
                return
            }

            // The send runs on the pool. ESC mode sends the receipt, updates the print count and
            // rebuilds the preview on the UI thread; any other mode posts PRINTER_COMMAND_ERROR so
            // the handler shows the error on the main thread.
            threadPool = ThreadPool.getInstantiation()
            threadPool!!.addTask {
                if (DeviceConnFactoryManager.getDeviceConnFactoryManagers()[id]
                        .currentPrinterCommand == PrinterCommand.ESC
                ) {
                    sendReceiptWithResponse()
                    payHdr.updatePrintCount(this, payHdr.id, isHistory)
                    runOnUiThread {
                        generatePreview()
                    }
                } else {
                    mHandler.obtainMessage(PRINTER_COMMAND_ERROR).sendToTarget()
                }
            }
        }
    }

    /**
     * 断开连接
     */
    fun btnDisConn(view: View) {
        // This only posts the disconnect message; the handler does the closing and the toast on
        // the main thread.
        if (DeviceConnFactoryManager.getDeviceConnFactoryManagers()[id] != null && DeviceConnFactoryManager.getDeviceConnFactoryManagers()[id].connState) {
            mHandler.obtainMessage(CONN_STATE_DISCONN).sendToTarget()
        } else {
            Utils.toast(this, getString(R.string.str_cann_printer))
        }
    }

    /**
     * 查询打印机状態
     */
    fun btnPrinterState(view: View) {
        if (DeviceConnFactoryManager.getDeviceConnFactoryManagers()[id] != null && DeviceConnFactoryManager.getDeviceConnFactoryManagers()[id].connState) {
            DeviceConnFactoryManager.whichFlag = true
            // The query bytes match the slot's current command mode. A mode other than ESC, TSC or
            // CPCL sends nothing, and the Vector stays empty.
            ThreadPool.getInstantiation().addTask {
                val data = Vector<Byte>(esc.size)
                if (DeviceConnFactoryManager.getDeviceConnFactoryManagers()[id].currentPrinterCommand == PrinterCommand.ESC) {
                    for (i in esc.indices) {
                        data.add(esc[i])
                    }
                    DeviceConnFactoryManager.getDeviceConnFactoryManagers()[id]
                        .sendDataImmediately(data)
                } else if (DeviceConnFactoryManager.getDeviceConnFactoryManagers()[id]
                        .currentPrinterCommand == PrinterCommand.TSC
                ) {
                    for (i in tsc.indices) {
                        data.add(tsc[i])
                    }
                    DeviceConnFactoryManager.getDeviceConnFactoryManagers()[id]
                        .sendDataImmediately(data)
                } else if (DeviceConnFactoryManager.getDeviceConnFactoryManagers()[id]
                        .currentPrinterCommand == PrinterCommand.CPCL
                ) {
                    for (i in cpcl.indices) {
                        data.add(cpcl[i])
                    }
                    DeviceConnFactoryManager.getDeviceConnFactoryManagers()[id]
                        .sendDataImmediately(data)
                }
            }
        } else {
            Utils.toast(this, getString(R.string.str_cann_printer))
        }
    }

    /**
     * The print reader is cancelled before the port closes, and mPort is nulled, so the next call
     * sees no open port on this slot.
     */
    private fun closePort() {
        if (DeviceConnFactoryManager.getDeviceConnFactoryManagers()[id] != null && DeviceConnFactoryManager.getDeviceConnFactoryManagers()[id].mPort != null) {
            DeviceConnFactoryManager.getDeviceConnFactoryManagers()[id].cancelPrintReader()
            DeviceConnFactoryManager.getDeviceConnFactoryManagers()[id].mPort.closePort()
            DeviceConnFactoryManager.getDeviceConnFactoryManagers()[id].mPort = null
        }
    }

    /**
     * A fresh ESC command is built in this order: initialize, font A with every option off, left
     * justification, the receipt text, then a user command. It is sent immediately. The local esc
     * hides the status-query field of the same name.
     */
    private fun sendReceiptWithResponse() {
        val esc = EscCommand()
        esc.addInitializePrinter()
        esc.addSelectPrintModes(
            EscCommand.FONT.FONTA,
            EscCommand.ENABLE.OFF,
            EscCommand.ENABLE.OFF,
            EscCommand.ENABLE.OFF,
            EscCommand.ENABLE.OFF
        )
        esc.addSelectJustification(EscCommand.JUSTIFICATION.LEFT)
        esc.addText(printData)
        esc.addUserCommand(byteArrayOf(0x1d, 0x72, 0x01))
        val data = esc.command
        DeviceConnFactoryManager.getDeviceConnFactoryManagers()[id].sendDataImmediately(data)
    }

    /**
     * A draft needs two dialogs: the share question, then a confirmation that writes is_confirm
     * before the PDF is made. A confirmed or history payment goes to the PDF after the first
     * dialog.
     */
    private fun sharePDFConfirmation(){
        var builder = AlertDialog.Builder(this)
        builder.setTitle("E-Receipt")
        builder.setMessage("Do you want to share e-receipt now?").setCancelable(false)
            .setPositiveButton(
                "Share"
            ) { dialog, id ->
                if(!isHistory && payHdr.is_confirm == 0){
                    var builder = AlertDialog.Builder(this)
                    builder.setTitle("E-Receipt")
                    builder.setMessage("Are you confirm you want to share e-receipt? You can't edit anymore once you confirm this payment.").setCancelable(false)
                        .setPositiveButton(
                            "Confirm"
                        ) { dialog, id ->

                            payHdr.is_confirm = 1
                            var updateVal = ContentValues()
                            updateVal.put("is_confirm", payHdr.is_confirm)
                            db.updateTableRow("temp_payment", updateVal, "id = ?", payHdr.id.toString())

                            showPDFReport()
                        }
                        .setNegativeButton(
                            "Cancel"
                        ) { dialog, id -> dialog.cancel() }
                    builder.create().show()
                }else{
                    showPDFReport()
                }
            }
            .setNegativeButton(
                "Cancel"
            ) { dialog, id -> dialog.cancel() }
        builder.create().show()
    }

    /**
     * isLoading and the progress dialog stay set until a PDFManager callback clears them. The
     * coroutine starts on Main and moves generatePDFStr to IO.
     */
    private fun showPDFReport(){

        if (!isLoading) {
            isLoading = true
            connectProgress!!.show()
            GlobalScope.launch(Dispatchers.Main) {
                withContext(Dispatchers.IO) { generatePDFStr() }
            }
        }
    }


    /**
     * HTML is built from the preview text on the calling IO thread, while WebView loading must run
     * on the UI thread, hence runOnUiThread. The asset base URL lets relative references in the
     * HTML resolve to files under assets/html.
     */
    fun generatePDFStr() {
        val htmlStr: String = pdfM.generateCollectionSummary(previewTextString)

        runOnUiThread{
            myWebView!!.loadDataWithBaseURL("file:///android_asset/html/", htmlStr, "text/html", "utf-8", null)
            myWebView!!.loadDataWithBaseURL("file:///android_asset/html/", htmlStr, "text/html", "utf-8", null)
        }
    }

    /**
     * The file name is trans_no with every "/" removed, so "AB/12" becomes "AB12.pdf"; an empty
     * trans_no gives "Draft.pdf". Both callbacks dismiss the dialog and clear the two flags, and
     * only success opens the file.
     */
    private fun openPDFFile(){
        isOpenPDF = true
        val fileName = if(payHdr.trans_no.length > 0) payHdr.trans_no.replace("/","") + ".pdf" else "Draft.pdf"
        pdfM.generatePDFFile(
            false, fileName,
            this, myWebView!!,
            object : PDFManager.Callback {

                override fun success(filePath: String) {
                    connectProgress!!.dismiss()
                    isLoading = false
                    isOpenPDF = false

                    PdfView.openPdfFile(
                        this@PaymentPreviewActivity,
                        filePath
                    )
                }

                override fun failure() {

                    connectProgress!!.dismiss()
                    isLoading = false
                    isOpenPDF = false
                    Toast.makeText(this@PaymentPreviewActivity,"Failed to generate PDF file", Toast.LENGTH_SHORT).show()
                }
            })
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        val inflater = menuInflater
        inflater.inflate(R.menu.payment_preview_menu, menu)
        return true
    }

    /**
     * Done finishes a history view. A draft instead returns to MainActivity with CLEAR_TOP and
     * SINGLE_TOP, which removes activities above an existing MainActivity, and passes the EXIT
     * extra.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.action_done -> {
                if (isHistory) {
                    this.finish()
                    overridePendingTransition(R.anim.slide_enter, R.anim.slide_exit)
                } else {
                    val intent = Intent(this, MainActivity::class.java)
                    intent.flags =
                        Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
                    intent.putExtra("EXIT", true)
                    startActivityForResult(intent, 10012)
                    overridePendingTransition(R.anim.slide_enter, R.anim.slide_exit)
                }

                return true
            }
            // Starts the share dialogs, then lets the superclass report whether it handled the
            // item.
            R.id.action_share -> {
                sharePDFConfirmation()
                super.onOptionsItemSelected(item)
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    /**
     * Only a history view reacts to back; on a draft the press is ignored, so the done action is
     * the way out.
     */
    override fun onBackPressed() {
        if (isHistory) {
            finish()
            overridePendingTransition(R.anim.slide_enter, R.anim.slide_exit)
            super.onBackPressed()
        }
    }

    /**
     * The up arrow reuses the back logic, and drafts hide the arrow in onCreate.
     */
    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

    /**
     * CONN_PRINTER, PRINTER_COMMAND_ERROR and CONN_STATE_DISCONN are the message codes mHandler
     * switches on; REQUEST_CODE goes with the older permission request in requestPermission.
     */
    companion object{
        private const val TAG = "PaymentPreviewActivity"
        private const val REQUEST_CODE = 4
        private const val CONN_PRINTER = 0x12
        private const val PRINTER_COMMAND_ERROR = 0x008
        private const val CONN_STATE_DISCONN = 0x007
    }
}
