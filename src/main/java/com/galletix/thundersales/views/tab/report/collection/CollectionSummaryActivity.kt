/*
 * Shows a text preview of either a daily transaction receipt or a collection report, built from
 * payment and transaction lists handed over by the caller, and lets the user print it on an ESC
 * printer or share it as a PDF. On creation the lists come from saved state or intent extras, and
 * ReceiptManager renders them into previewTextString, which is also copied into printData.
 * Printing always uses DeviceConnFactoryManager slot id. If that slot is not connected, the
 * Bluetooth picker opens, onActivityResult opens the port on a ThreadPool task, and connection
 * progress comes back as broadcasts that receiver handles. Sharing turns the preview text into
 * HTML through PDFManager and loads it into an off-screen WebView; when the page finishes, it is
 * converted to a PDF file and opened, with isLoading and isOpenPDF keeping that flow from starting
 * twice.
 */
package com.galletix.thundersales.views.tab.report.collection

import android.Manifest
import android.annotation.SuppressLint
import android.app.AlertDialog
import android.app.ProgressDialog
import android.content.BroadcastReceiver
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
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import com.printer.command.EscCommand
import com.galletix.thundersales.R
import com.galletix.thundersales.database.DatabaseManager
import com.galletix.thundersales.models.CompanyInfo
import com.galletix.thundersales.models.Payment
import com.galletix.thundersales.models.Trans
import com.galletix.thundersales.models.UserInfo
import com.galletix.thundersales.utils.PDFManager
import com.galletix.thundersales.utils.ReceiptManager
import com.galletix.thundersales.views.tab.order.summary.printer.DeviceConnFactoryManager
import com.galletix.thundersales.views.tab.order.summary.printer.PrinterCommand
import com.galletix.thundersales.views.tab.order.summary.printer.PrinterConstant
import com.galletix.thundersales.views.tab.order.summary.printer.ThreadPool
import com.galletix.thundersales.views.tab.order.summary.printer.Utils
import com.galletix.thundersales.views.tab.order.summary.printer.view.BluetoothDeviceListActivity

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class CollectionSummaryActivity : AppCompatActivity() {
    /**
     * A value of 3 renders the daily transaction receipt. Any other value renders the collection
     * report, including the default 0 used when no extras arrive.
     */
    private var transTypeID = 0 //3: Daily Transaction

    private lateinit var db: DatabaseManager
    private var payList = ArrayList<Payment>()
    private var transList = ArrayList<Trans>()
    private var compInfoList = ArrayList<CompanyInfo>()
    private var userInfoList = ArrayList<UserInfo>()
    /**
     * Holds the rendered receipt text. It is shown in the preview field, copied into printData for
     * printing, and is the input to the PDF HTML generation.
     */
    private var previewTextString = ""

    /**
     * Filled by generatePreview from recM.printCommand, alongside the text preview.
     */
    private var printByteArray: ByteArray? = null
    private lateinit var recM: ReceiptManager

    private lateinit var pdfM: PDFManager
    /**
     * Set when a share starts and cleared only by the PDF callbacks, so repeated Share taps are
     * ignored until the PDF is done or has failed.
     */
    private var isLoading = false
    /**
     * Set while a PDF conversion is running, so a further onPageFinished does not start a second
     * conversion.
     */
    private var isOpenPDF = false
    private var dateFrom = ""
    private var dateTo = ""

    private var isFromVanSales = false

    private lateinit var previewEditTxt: EditText
    private var tvConnState: TextView? = null
    private lateinit var connectProgress: ProgressDialog
    private var threadPool: ThreadPool? = null
    /**
     * Index into the DeviceConnFactoryManager array. It stays 0, so every connect, print, close
     * and state check in this class targets slot 0.
     */
    private var id = 0
    private lateinit var myWebView: WebView

    /**
     * Collects the entries of permissions that were not granted when checkPermission ran;
     * requestPermission asks only for these.
     */
    private val per = ArrayList<String>()
    private val permissions = arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.BLUETOOTH)

    /**
     * print data string
     */
    private var printData = ""

    /**
     * For "action_connect_state" broadcasts, reads the state and id extras, updates tvConnState
     * and dismisses the progress dialog. Every other registered action (USB attach/detach, USB
     * permission, printer state query) only dismisses the dialog.
     */
    private val receiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val action = intent.action
            when (action) {
                "action_connect_state" -> {
                    // Missing extras default to -1, which matches no state case, so the else
                    // branch only dismisses the dialog.
                    val state = intent.getIntExtra("state", -1)
                    val deviceId = intent.getIntExtra("id", -1)
                    when (state) {
                        // disconnected
                        144 -> if (id == deviceId) {
                            // The label changes only when the disconnect concerns slot id;
                            // disconnects from other device ids are ignored.
                            tvConnState!!.setText(R.string.str_conn_state_disconnect)
                            connectProgress.dismiss()
                        }
                        // connecting
                        288 -> tvConnState!!.setText(R.string.str_conn_state_connecting)
                        // connected
                        1152 -> {
                            // connDeviceInfo is read at this moment, so the label describes the
                            // connection method the slot actually used.
                            val name = getString(R.string.str_conn_state_connected) + "\n" + connDeviceInfo
                            tvConnState!!.text = name
                            connectProgress.dismiss()
                        }
                        // connection failed
                        576 -> {
                            Utils.toast(this@CollectionSummaryActivity, getString(R.string.str_conn_fail))
                            tvConnState!!.setText(R.string.str_conn_state_disconnect)
                            connectProgress.dismiss()
                        }
                        else -> connectProgress.dismiss()
                    }
                }
                else -> connectProgress.dismiss()
            }
        }
    }

    /**
     * Main-thread handler through which worker tasks report results; for example,
     * btnReceiptPrint's pool task posts PRINTER_COMMAND_ERROR here so the toast and dialog
     * dismissal run on the UI thread. Handler() binds to the looper of the constructing thread,
     * which is the main thread during activity construction.
     */
    private val mHandler = @SuppressLint("SetTextI18n") object : Handler() {
        override fun handleMessage(msg: Message) {
            when (msg.what) {
                CONN_STATE_DISCONN -> if (DeviceConnFactoryManager.getDeviceConnFactoryManagers()[id] != null || !DeviceConnFactoryManager.getDeviceConnFactoryManagers()!!.get(id).getConnState()) {
                    DeviceConnFactoryManager.getDeviceConnFactoryManagers()[id].closePort(id)
                    val str2 = getString(R.string.str_disconnect_success)
                    Utils.toast(this@CollectionSummaryActivity, str2)
                    connectProgress.dismiss()
                }
                PRINTER_COMMAND_ERROR -> {
                    val str = getString(R.string.str_choice_printer_command)
                    Utils.toast(this@CollectionSummaryActivity, str)
                    connectProgress.dismiss()
                }
                CONN_PRINTER -> {
                    val str = getString(R.string.str_cann_printer)
                    Utils.toast(this@CollectionSummaryActivity, str)
                    connectProgress.dismiss()
                }
                PrinterConstant.MESSAGE_UPDATE_PARAMETER -> {
                    val ip = msg.data.getString("Ip")
                    val port = msg.data.getString("Port")
                    // Builds a WIFI connection from the "Ip" and "Port" strings in the message
                    // data. A null Port fails at !!, and a non-numeric Port fails at toInt with
                    // NumberFormatException.
                    DeviceConnFactoryManager.Build()
                            .setConnMethod(DeviceConnFactoryManager.CONN_METHOD.WIFI)
                            .setIp(ip)
                            .setId(id)
                            .setPort(port!!.toInt())
                            .build()
                    // The pool is stored in the field so onDestroy can stop it later.
                    threadPool = ThreadPool.getInstantiation()
                    threadPool!!.addTask(Runnable {
                        DeviceConnFactoryManager.getDeviceConnFactoryManagers()[id].openPort()
                    })
                }
                else -> {
                    // Any message code not matched above falls back to a fixed WIFI endpoint on
                    // port 9100. threadPool!! here needs a pool created earlier by another path.
                    DeviceConnFactoryManager.Build()
                            .setConnMethod(DeviceConnFactoryManager.CONN_METHOD.WIFI)
                            .setIp("192.168.2.227")
                            .setId(id)
                            .setPort(9100)
                            .build()
                    threadPool!!.addTask(Runnable {
                        DeviceConnFactoryManager.getDeviceConnFactoryManagers()[id].openPort()
                    })
                }
            }
        }
    }

    /**
     * Chooses the label by comparing the connection method's toString with the enum names. For
     * example, a WIFI slot yields "WIFI\nIP: <ip>\tPort: <port>". It returns an empty string when
     * the slot is empty, not connected, or uses an unmatched method.
     */
    private val connDeviceInfo: String
        @SuppressLint("SetTextI18n")
        get() {
            val deviceConnFactoryManager = DeviceConnFactoryManager.getDeviceConnFactoryManagers()[id]
            if (deviceConnFactoryManager != null && deviceConnFactoryManager.getConnState()) {
                if ("USB" == deviceConnFactoryManager.getConnMethod().toString()) {
                    return "USB\nUSB Name: " +
                            deviceConnFactoryManager.usbDevice().getDeviceName()
                } else if ("WIFI" == deviceConnFactoryManager.getConnMethod().toString()) {
                    return "WIFI\nIP: " + deviceConnFactoryManager.getIp() + "\t" + "Port: " + deviceConnFactoryManager.getPort()
                } else if ("BLUETOOTH" == deviceConnFactoryManager.getConnMethod().toString()) {
                    return "BLUETOOTH\nMacAddress: " + deviceConnFactoryManager.getMacAddress()
                } else if ("SERIAL_PORT" == deviceConnFactoryManager.getConnMethod().toString()) {
                    return "SERIAL_PORT\nPath: " + deviceConnFactoryManager.getSerialPortPath() +
                            "\t" + "Baudrate: " + deviceConnFactoryManager.getBaudrate()
                }
            }
            return ""
        }

    /**
     * initObject must run before initData, because initData uses db and recM. initView must also
     * run first, because initData writes to previewEditTxt. The permission request is asynchronous
     * and does not hold up the rest of the setup.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_collection_summary)
        title = "Collection Summary"
        checkPermission()
        requestPermission()
        initObject()
        initView()
        initData(savedInstanceState)
    }

    /**
     * Pairs with the registration in onStart, so receiver is registered exactly while the activity
     * is started.
     */
    override fun onStop() {
        super.onStop()
        unregisterReceiver(receiver)
    }

    /**
     * Closes every printer port, not only slot id, and shuts down the pool, so no connection
     * outlives the screen.
     */
    override fun onDestroy() {
        super.onDestroy()
        Log.e("devtag", "onDestroy()")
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

    /**
     * Handles only a successful return from the Bluetooth picker. Any port already open in slot id
     * is closed first, then a Bluetooth connection to the chosen address is built. The port is
     * opened on a pool thread, and the progress dialog stays up until receiver gets a state
     * broadcast.
     */
    override fun onActivityResult(reqCode: Int, resCode: Int, data: Intent?) {
        super.onActivityResult(reqCode, resCode, data)
        if (resCode == RESULT_OK && reqCode == PrinterConstant.BLUETOOTH_REQUEST_CODE) {
            closePort();
            connectProgress.show()
            // data!! relies on the picker always returning an intent with RESULT_OK; the "address"
            // extra carries the MAC address.
            val address = data!!.getStringExtra("address")
            DeviceConnFactoryManager.Build()
                    .setId(id)
                    .setConnMethod(DeviceConnFactoryManager.CONN_METHOD.BLUETOOTH)
                    .setMacAddress(address)
                    .build()
            Log.d("devtag", "onActivityResult: 连接蓝牙${id}")
            threadPool = ThreadPool.getInstantiation()
            threadPool!!.addTask {
                DeviceConnFactoryManager.getDeviceConnFactoryManagers()[id].openPort()
            }
        }
    }

    private fun initObject() {
        db = DatabaseManager.getInstance(this)
        recM = ReceiptManager.getInstance(this)
        pdfM = PDFManager.getInstance(this)
    }

    /**
     * The WebView is created in code and never added to the layout. It is used only to render the
     * HTML that PDFManager turns into a PDF.
     */
    private fun initView() {
        supportActionBar!!.setHomeAsUpIndicator(R.drawable.ic_clear)
        previewEditTxt = findViewById(R.id.previewEditTxt)
        tvConnState = findViewById(R.id.tv_connState)

        connectProgress = ProgressDialog(this)
        connectProgress.setCancelable(false)
        connectProgress.setCanceledOnTouchOutside(false)
        connectProgress.setMessage("Loading....")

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
                // Finishing a page load is the trigger for PDF generation. isOpenPDF stays true
                // until a callback resets it, so a later load finishing during the conversion does
                // not start another one.
                if (!isOpenPDF) {
                    openPDFFile()
                }
            }

            // Returning true stops the WebView from navigating away from the loaded HTML.
            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                return true
            }
        }
    }


    private fun initData(savedInstanceState: Bundle?) {
        // State is restored only when both list keys are present. transTypeID and isFromVanSales
        // are not read on this path, so they keep their defaults.
        if(savedInstanceState!=null && savedInstanceState.containsKey("payList") && savedInstanceState.containsKey("transList")) {
            payList = savedInstanceState.getSerializable("payList") as ArrayList<Payment>
            transList = savedInstanceState.getSerializable("transList") as ArrayList<Trans>
            dateFrom = savedInstanceState.getString("dateFrom", "")
            dateTo = savedInstanceState.getString("dateTo", "")
        }else {
            /**
             * Receive intent data from previous activity
             */
            val intent = intent
            val bundle = intent.extras

            if (bundle != null) {
                // The cast throws if "transType" is missing or is not an Int.
                transTypeID = bundle.get("transType") as Int
                dateFrom = bundle.getString("dateFrom", "")
                dateTo = bundle.getString("dateTo", "")

                if (intent.hasExtra("isFromVanSales")) {
                    isFromVanSales = intent.getBooleanExtra("isFromVanSales", false)
                }

                if (transTypeID == 3) {
                    // A transaction list is read only for daily transactions; other report types
                    // keep the empty list.
                    transList = bundle.get("transList") as ArrayList<Trans>
                }

                // payList is expected for every type; a missing extra makes the cast of null fail.
                payList = bundle.get("payList") as ArrayList<Payment>
            }
        }

        // The title changes only when both the van-sales flag and the daily type apply.
        if (isFromVanSales && transTypeID == 3) {
            title = "Transaction Summary"
        }

        // Company info is always read from the database, never from the bundle.
        compInfoList = db.getCompanyInfo()
        generatePreview()

        previewEditTxt.setText(previewTextString)

        // Printing sends this text snapshot, wrapped in fresh ESC commands by
        // sendReceiptWithResponse.
        printData = previewTextString
    }

    /**
     * Resets the receipt manager, loads printer settings, then forces preview mode before calling
     * the generator for the chosen type. printType is set after getPrinterSetting, so this value
     * wins over anything the settings load wrote. The results are read back from recM.printStr and
     * recM.printCommand, so those reads must follow the generate call.
     */
    private fun generatePreview() {
        recM.initPrint()
        recM.getPrinterSetting()
        recM.printSetting.printType = 0 // preview

        if (transTypeID == 3) { //DAILY TRANSACTION
            recM.generateDailyReceipt(dateFrom, dateTo, transList, payList, compInfoList, isFromVanSales)
        } else { //COLLECTION REPORT
            recM.generateCollectionReport(dateFrom, dateTo, payList, compInfoList, userInfoList)
        }

        previewTextString = recM.printStr
        printByteArray = recM.printCommand.command.toByteArray()
    }

    // checking  permissions at Runtime.
    private fun checkPermission() {
        // Runs once in onCreate, so per reflects only the permissions missing at creation.
        for (p in permissions) {
            if (ContextCompat.checkSelfPermission(this, p) != PackageManager.PERMISSION_GRANTED) {
                per.add(p)
            }
        }
    }

    private fun requestPermission() {
        // With nothing missing, no request is made. The request code passed is 4, the same value
        // as REQUEST_CODE.
        if (per.size > 0) {
            val p = arrayOfNulls<String>(per.size)
            ActivityCompat.requestPermissions(this, per.toTypedArray(), 4)
        }
    }

    /**
     * Only request code 9999 is handled here: it stops at the first denial and records it in
     * isAllGranted. All other codes go to the superclass.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        when (requestCode) {
            9999 -> {
                var isAllGranted = true
                // 判断是否所有的权限都已经授予了
                for (grant in grantResults) {
                    if (grant != PackageManager.PERMISSION_GRANTED) {
                        isAllGranted = false
                        break
                    }
                }
            }
            else -> super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        }
    }


    /**
     * Acts only when slot id has a manager with an open mPort. The print reader is cancelled
     * before the port closes, and mPort is then set to null so later checks see no port.
     */
    private fun closePort() {
        if (DeviceConnFactoryManager.getDeviceConnFactoryManagers()[id] != null && DeviceConnFactoryManager.getDeviceConnFactoryManagers()!!.get(id).mPort != null) {
            DeviceConnFactoryManager.getDeviceConnFactoryManagers()[id].cancelPrintReader()
            DeviceConnFactoryManager.getDeviceConnFactoryManagers()[id].mPort.closePort()
            DeviceConnFactoryManager.getDeviceConnFactoryManagers()[id].mPort = null
        }
    }

    private fun connectToBluetooth() {
        val bluetoothDeviceList = Intent(this@CollectionSummaryActivity, BluetoothDeviceListActivity::class.java)
        startActivityForResult(bluetoothDeviceList, PrinterConstant.BLUETOOTH_REQUEST_CODE)
    }

    /**
     * Takes a View, so it can be wired as a layout click handler. When slot id is connected, a
     * pool task checks that the printer uses ESC commands before sending. Otherwise the user is
     * told and the Bluetooth picker opens; after connecting they must tap print again.
     */
    fun btnReceiptPrint(view: View) {
        if (DeviceConnFactoryManager.getDeviceConnFactoryManagers()[id] != null && DeviceConnFactoryManager.getDeviceConnFactoryManagers()!!.get(id).getConnState()) {
            threadPool = ThreadPool.getInstantiation()
            threadPool!!.addTask {
                // Compares with ===, which works here because PrinterCommand values are enum
                // constants.
                if (DeviceConnFactoryManager.getDeviceConnFactoryManagers()[id].getCurrentPrinterCommand() === PrinterCommand.ESC) {
                    sendReceiptWithResponse()
                } else {
                    mHandler.obtainMessage(PRINTER_COMMAND_ERROR).sendToTarget()
                }
            }
        } else {
            val str = getString(R.string.str_cann_printer)
            Utils.toast(this@CollectionSummaryActivity, str)
            connectToBluetooth()
        }
    }

    /**
     * Runs on a pool thread. It starts the command by initializing the printer, selecting font A
     * with every emphasis option off and left justification, then appends printData and the status
     * command noted below, and sends the whole sequence at once.
     */
    private fun sendReceiptWithResponse() {
        val esc = EscCommand()
        esc.addInitializePrinter()
        esc.addSelectPrintModes(EscCommand.FONT.FONTA, EscCommand.ENABLE.OFF, EscCommand.ENABLE.OFF, EscCommand.ENABLE.OFF, EscCommand.ENABLE.OFF)
        esc.addSelectJustification(EscCommand.JUSTIFICATION.LEFT)
        esc.addText(printData) // add data to print
        esc.addUserCommand(byteArrayOf(0x1d, 'r'.toByte(), 0x1)) // transmit status command
        val command = esc.command
        DeviceConnFactoryManager.getDeviceConnFactoryManagers()[id].sendDataImmediately(command)
    }


    /**
     * The dialog cannot be dismissed by touch or back; only Share or Cancel closes it, and Share
     * starts showPDFReport.
     */
    private fun sharePDFConfirmation() {
        val builder = AlertDialog.Builder(this@CollectionSummaryActivity)
        builder.setTitle("E-Receipt")
        builder.setMessage("Do you want to share e-receipt now?")
                .setCancelable(false)
                .setPositiveButton("Share") { dialog, id -> showPDFReport() }
                .setNegativeButton("Cancel") { dialog, id -> dialog.cancel() }

        val alert = builder.create()
        alert.show()
    }

    /**
     * Shows the progress dialog and builds the HTML on the IO dispatcher. generatePDFStr then
     * posts the WebView load back to the UI thread, since WebView must be used there.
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
     * Builds the HTML from previewTextString, so the PDF matches the on-screen preview. It is
     * public and runs off the main thread when called from showPDFReport.
     */
    fun generatePDFStr() {
        val htmlStr = pdfM.generateCollectionSummary(previewTextString)

        runOnUiThread {
            myWebView.loadDataWithBaseURL("file:///android_asset/html/", htmlStr, "text/html", "utf-8", null)
            myWebView.loadDataWithBaseURL("file:///android_asset/html/", htmlStr, "text/html", "utf-8", null)
        }
    }

    /**
     * The file name uses the date range. For example, dateFrom A and dateTo B give "Collection
     * Summary (A - B).pdf", even when the title reads Transaction Summary. Both callbacks dismiss
     * the dialog and clear both flags, so a share can run again after success or failure.
     */
    private fun openPDFFile() {
        isOpenPDF = true

        val pdfName = String.format("%s (%s - %s).pdf", "Collection Summary", dateFrom, dateTo)
        pdfM.generatePDFFile(false, pdfName, this@CollectionSummaryActivity, myWebView, object : PDFManager.Callback {
            override fun success(path: String) {
                connectProgress.dismiss()
                isLoading = false
                isOpenPDF = false

                PdfView.openPdfFile(this@CollectionSummaryActivity, path)
            }

            override fun failure() {
                connectProgress.dismiss()
                isLoading = false
                isOpenPDF = false

                val msg = "Failed to generate PDF file"
                Toast.makeText(this@CollectionSummaryActivity, msg, Toast.LENGTH_SHORT).show()
            }
        })
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.collection_sum_menu, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The superclass result is returned even for the share item.
        if (item.itemId == R.id.action_share) {
            sharePDFConfirmation()
        }

        return super.onOptionsItemSelected(item)
    }

    override fun onBackPressed() {
        super.onBackPressed()
        finish()
    }

    /**
     * The toolbar's up arrow follows the same path as the back key, closing this screen.
     */
    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

    companion object {
        /**
         * Message codes for mHandler. BLUETOOTH_PERMISSION_REQUEST_CODE has the same value as the
         * case handled in onRequestPermissionsResult.
         */
        private const val CONN_STATE_DISCONN = 0x007 //连接状态断开
        private const val PRINTER_COMMAND_ERROR = 0x008 //使用打印機指令错误
        private const val CONN_PRINTER = 0x12
        private const val BLUETOOTH_PERMISSION_REQUEST_CODE = 9999
        private const val REQUEST_CODE = 4 //権利許可のリクエストコード
    }
}
