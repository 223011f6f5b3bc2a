/*
 * Builds a plain-text receipt for one payment, shows it in an editable box and sends it to a
 * receipt printer whose connection DeviceConnFactoryManager holds in slot `id`. onCreate takes the
 * payment header from saved state or the launching intent, loads company, customer and detail
 * rows, then generatePreview appends everything to previewTextString, which is copied into
 * printData. Printer connection changes arrive through a broadcast receiver registered in onStart
 * and removed in onStop, while mHandler runs disconnect, error and Wi-Fi connect requests on the
 * main thread. Port opening and printing run as tasks on the shared ThreadPool, and an unconfirmed
 * temporary payment must be confirmed and stored before it can be printed.
 */
package com.galletix.thundersales.views.modules.payment

import android.Manifest
import android.annotation.SuppressLint
import android.app.AlertDialog
import android.app.ProgressDialog
import android.content.BroadcastReceiver
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.hardware.usb.UsbManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.TextView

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
import com.galletix.thundersales.views.tab.MainActivity
import com.galletix.thundersales.views.tab.order.printer.BluetoothDeviceListActivity
import com.galletix.thundersales.views.tab.order.printer.DeviceConnFactoryManager
import com.galletix.thundersales.views.tab.order.printer.PrinterCommand
import com.galletix.thundersales.views.tab.order.printer.PrinterConstant
import com.galletix.thundersales.views.tab.order.printer.ThreadPool
import com.galletix.thundersales.views.tab.order.printer.Utils

import java.text.SimpleDateFormat
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.Date
import java.util.Vector

class PaymentPreviewActivity : AppCompatActivity() {

    /**
     * Set in initObject, which onCreate calls before initData and the detail queries that use it.
     */
    private lateinit var dbManager: DatabaseManager

    /**
     * Created in initView. The receiver, the handler and onActivityResult all dismiss or show it,
     * so initView must run before any connection broadcast arrives.
     */
    internal lateinit var connectProgress: ProgressDialog
    /**
     * Replaced by ThreadPool.getInstantiation() before each submission that needs it. onDestroy
     * stops it and sets it to null.
     */
    internal var threadPool: ThreadPool? = null
    /**
     * Index of this screen's printer in DeviceConnFactoryManager's manager array. Every printer
     * lookup uses it, and disconnect broadcasts are matched against it.
     */
    internal var id = 0
    /**
     * True when an already saved payment is viewed. Details then come from payment_dtl, the
     * confirm dialog is skipped, and Back and Done just finish.
     */
    private var isHistory = false

    /**
     * Assigned in onCreate after initView. The receiver dereferences it with !!, so it must be set
     * before the receiver is registered in onStart.
     */
    private var tvConnState: TextView? = null

    /**
     * Permissions from `permissions` that are not yet granted, filled by checkPermission and
     * requested by requestPermission.
     */
    private val per = ArrayList<String>()
    /**
     * Status-query bytes that btnPrinterState sends when the printer uses the ESC command set.
     */
    private val esc = byteArrayOf(0x10, 0x04, 0x02)

    /**
     * Status-query bytes for CPCL printers, sent by btnPrinterState.
     */
    private val cpcl = byteArrayOf(0x1b, 0x68)
    /**
     * Status-query bytes for TSC printers, sent by btnPrinterState.
     */
    private val tsc = byteArrayOf(0x1b, 0x21, 0x3f)

    private val permissions = arrayOf(
        Manifest.permission.ACCESS_FINE_LOCATION,
        Manifest.permission.ACCESS_COARSE_LOCATION,
        Manifest.permission.BLUETOOTH
    )

    /**
     * Shows the receipt text. Edits made here are not read back, because printData is copied from
     * previewTextString in onCreate.
     */
    private lateinit var previewEditTxt: EditText
    /**
     * What btnReceiptPrint actually sends. It is set once, at the end of onCreate, from the
     * generated preview.
     */
    private lateinit var printData: String
    /**
     * generatePreview only appends to this string, and it is built once per onCreate.
     */
    private var previewTextString: String = ""

    /**
     * Replaced from saved state or from the intent's "payHdr" extra. If neither is present, this
     * empty default remains.
     */
    private var payHdr: Payment = Payment()
    private var payDtlList: ArrayList<PaymentDtl> = ArrayList()
    private var compInfoList: ArrayList<CompanyInfo> = ArrayList()
    private var custInfoList: ArrayList<CustomerInfo> = ArrayList()
    /**
     * Set to "Official Receipt" in onCreate and used as the title unless the payment is cancelled.
     */
    private var transType: String? = ""

    /**
     * Handles connection broadcasts for the printer. Every unmatched state or action ends by
     * dismissing connectProgress, so a shown progress dialog never stays stuck on an unexpected
     * message.
     */
    private val receiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            when (intent.action) {
                "action_connect_state" -> {
                    // Both extras default to -1 when missing. That state matches no case, so the
                    // else branch just dismisses the dialog.
                    val state = intent.getIntExtra("state", -0x1)
                    val deviceId = intent.getIntExtra("id", -0x1)
                    when (state) {
                        // disconnected
                        144 -> if (id == deviceId) {
                            tvConnState!!.setText(getString(R.string.str_conn_state_disconnect))
                            connectProgress.dismiss()
                        }
                        // connecting
                        288 -> tvConnState!!.setText(
                            getString(
                                R.string.str_conn_state_connecting
                            )
                        )
                        // connected
                        1152 -> {
                            // The state line is followed by the connection details from
                            // getConnDeviceInfo, which returns an empty string if the slot is not
                            // connected.
                            tvConnState!!.setText(
                                getString(R.string.str_conn_state_connected) + "\n" + getConnDeviceInfo()
                            )
                            connectProgress.dismiss()
                        }
                        // connection failed
                        576 -> {

                            Utils.toast(
                                this@PaymentPreviewActivity,
                                getString(R.string.str_conn_fail)
                            )
                            tvConnState!!.setText(getString(R.string.str_conn_state_disconnect))
                            connectProgress.dismiss()
                        }
                        else -> connectProgress.dismiss()
                    }
                }
                else -> connectProgress.dismiss()
            }
        }
    }

    @SuppressLint("HandlerLeak")
    private val mHandler = object : Handler() {
        override fun handleMessage(msg: Message) {
            when (msg.what) {
                CONN_STATE_DISCONN -> {
                    if (DeviceConnFactoryManager.getDeviceConnFactoryManagers()[id] == null && DeviceConnFactoryManager.getDeviceConnFactoryManagers()[id].connState) {
                        return
                    }
                    // Closes the port of this screen's slot before confirming the disconnect with
                    // a toast.
                    DeviceConnFactoryManager.getDeviceConnFactoryManagers()[id].closePort(id)
                    Utils.toast(
                        this@PaymentPreviewActivity,
                        getString(R.string.str_disconnect_success)
                    )
                    connectProgress.dismiss()
                }
                PRINTER_COMMAND_ERROR -> {
                    Utils.toast(
                        this@PaymentPreviewActivity,
                        getString(R.string.str_choice_printer_command)
                    )
                    connectProgress.dismiss()
                }
                CONN_PRINTER -> {
                    Utils.toast(this@PaymentPreviewActivity, getString(R.string.str_cann_printer))
                    connectProgress.dismiss()
                }
                // Builds a Wi-Fi connection from the "Ip" and "Port" strings in the message data.
                // Port must parse as an integer: a missing value fails the !! check, and
                // non-numeric text makes toInt throw.
                PrinterConstant.MESSAGE_UPDATE_PARAMETER -> {
                    DeviceConnFactoryManager.Build()
                            .setConnMethod(DeviceConnFactoryManager.CONN_METHOD.WIFI)
                            .setIp(msg.data.getString("Ip"))
                            .setId(id)
                            .setPort(msg.data.getString("Port")!!.toInt())
                            .build()
                    // The port is opened on a pool thread, and the outcome comes back through the
                    // "action_connect_state" broadcast.
                    threadPool = ThreadPool.getInstantiation()
                    threadPool!!.addTask(Runnable {
                        DeviceConnFactoryManager.getDeviceConnFactoryManagers()[id].openPort()
                    })
                }
                else -> {
                    // Any other message code builds a Wi-Fi connection with fixed settings. Unlike
                    // the branch above, it uses threadPool!! without creating it, so an earlier
                    // step must already have set it.
                    val tsc = DeviceConnFactoryManager.Build()
                    // wifi connection mode
                    tsc.setConnMethod(DeviceConnFactoryManager.CONN_METHOD.WIFI).setIp("192.168.2.227").setId(id).setPort(9100).build()
                    threadPool!!.addTask(Runnable {
                        DeviceConnFactoryManager.getDeviceConnFactoryManagers()[id].openPort()
                    })
                }
            }
        }
    }

    /**
     * Describes the connected printer by comparing the connection method's toString name. For
     * example, a Wi-Fi printer gives "WIFI\nIP: <ip>\tPort: 9100": the tab kept before the closing
     * quotes puts the port on the IP line. The result is empty when the slot is missing or not
     * connected.
     */
    private fun getConnDeviceInfo(): String {
        var str = ""
        val deviceConnFactoryManager = DeviceConnFactoryManager.getDeviceConnFactoryManagers()[id]
        if (deviceConnFactoryManager != null && deviceConnFactoryManager.connState) {
            if ("USB" == deviceConnFactoryManager.connMethod.toString()) {
                str += """
                    USB
                    USB Name: ${deviceConnFactoryManager.usbDevice().deviceName}
                    """.trimIndent()
            } else if ("WIFI" == deviceConnFactoryManager.connMethod.toString()) {
                str += """
                    WIFI
                    IP: ${deviceConnFactoryManager.ip}	""".trimIndent()
                str += "Port: " + deviceConnFactoryManager.port
            } else if ("BLUETOOTH" == deviceConnFactoryManager.connMethod.toString()) {
                str += """
                    BLUETOOTH
                    MacAddress: ${deviceConnFactoryManager.macAddress}
                    """.trimIndent()
            } else if ("SERIAL_PORT" == deviceConnFactoryManager.connMethod.toString()) {
                str += """
                    SERIAL_PORT
                    Path: ${deviceConnFactoryManager.serialPortPath}	""".trimIndent()
                str += "Baudrate: " + deviceConnFactoryManager.baudrate
            }
        }
        return str
    }

    /**
     * The order matters. initView creates the views and dialog, permissions are checked, and
     * tvConnState is found before onStart registers the receiver. payHdr is loaded before
     * initData, because the customer query reads cust_code and company_id from it.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_payment_preview)

        title = "Print Preview (P1)"

        initObject()
        initView()
        checkPermission()
        requestPermission()
        tvConnState = findViewById<TextView>(R.id.tv_connState)
        initPrintMode()

        // Saved state takes priority over the intent, so a recreated activity rebuilds the same
        // payment.
        if (savedInstanceState != null) {
            this.payHdr = savedInstanceState.getSerializable("payHdr") as Payment
            this.isHistory = savedInstanceState.getBoolean("isHistory")
        } else {
            val bundle = intent

            if (bundle.extras != null) {
                this.payHdr = bundle.extras!!.get("payHdr") as Payment
                this.isHistory = bundle.extras!!.getBoolean("isHistory", false)
            }
        }

        // The customer is looked up for the payment just loaded.
        initData()

        // History reads committed detail rows. Otherwise the rows come from the temporary table,
        // and the Up button is hidden because Back is ignored in that mode.
        if (this.isHistory) {
            this.payDtlList = this.dbManager.getAllPaymentDtl("payment_dtl", this.payHdr.id)
        } else {
            supportActionBar?.setDisplayHomeAsUpEnabled(false)

            this.payDtlList = this.dbManager.getAllPaymentDtl("temp_payment_dtl", this.payHdr.id)
        }
        this.transType = "Official Receipt"

        // Builds the text once, shows it, and fixes the printable copy.
        this.generatePreview()
        this.previewEditTxt.setText(this.previewTextString)
        this.printData = this.previewTextString
    }

    /**
     * Runs after onStart, when the preview has already been built from the same values in
     * onCreate. It only re-sets the two fields.
     */
    public override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        this.payHdr = savedInstanceState.getSerializable("payHdr") as Payment
        this.isHistory = savedInstanceState.getBoolean("isHistory", false)
    }

    /**
     * Only the header and the mode are saved. Company, customer and detail rows are re-queried
     * from them in onCreate.
     */
    public override fun onSaveInstanceState(outState: Bundle) {
        outState.putSerializable("payHdr", this.payHdr)
        outState.putBoolean("isHistory", this.isHistory)

        super.onSaveInstanceState(outState)
    }

    /**
     * Pairs with registerReceiver in onStart, so the receiver is registered only while the
     * activity is started.
     */
    override fun onStop() {
        super.onStop()
        unregisterReceiver(receiver)
    }

    /**
     * closeAllPort closes every managed printer connection, not only slot `id`, then the pool is
     * stopped and dropped.
     */
    override fun onDestroy() {
        super.onDestroy()

        Log.e("PaymentPreviewActivity", "onDestroy()")

        DeviceConnFactoryManager.closeAllPort()
        if (threadPool != null) {
            threadPool!!.stopThreadPool()
            threadPool = null
        }
    }


    override fun onStart() {
        super.onStart()

        // USB permission, attach and detach, and state-query actions all reach the receiver. Only
        // "action_connect_state" updates the view, and every other one just dismisses the progress
        // dialog.
        val filter = IntentFilter(PrinterConstant.ACTION_USB_PERMISSION)
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED)
        filter.addAction("action_query_printer_state")
        filter.addAction("action_connect_state")
        filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED)
        registerReceiver(receiver, filter)
    }

    /**
     * Handles the device chosen in BluetoothDeviceListActivity, whose result carries the MAC under
     * "address". The old port is closed first, the slot is rebuilt as Bluetooth, and openPort runs
     * on a pool thread. The receiver dismisses the progress dialog once the connect state arrives.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (resultCode == RESULT_OK && requestCode == PrinterConstant.BLUETOOTH_REQUEST_CODE) {
            closePort()
            connectProgress.show()
            val address = data!!.getStringExtra("address")
            DeviceConnFactoryManager.Build()
                .setId(id)
                .setConnMethod(DeviceConnFactoryManager.CONN_METHOD.BLUETOOTH)
                .setMacAddress(address)
                .build()

            Log.d(TAG, "onActivityResult: 连接蓝牙$id")

            threadPool = ThreadPool.getInstantiation()
            threadPool!!.addTask(Runnable {
                val deviceFactoryManager = DeviceConnFactoryManager.getDeviceConnFactoryManagers()[id]

                deviceFactoryManager.openPort()
            })
        }
    }

    private fun initObject() {
        this.dbManager = DatabaseManager.getInstance(this)
    }

    private fun initView() {
        previewEditTxt = findViewById(R.id.previewEditTxt)

        // Not cancelable and not dismissed by outside touches, so only connection results or
        // handler messages close it.
        connectProgress = ProgressDialog(this)
        connectProgress.setCancelable(false)
        connectProgress.setCanceledOnTouchOutside(false)
        connectProgress.setMessage("Loading....")
    }

    /**
     * Loads every company row for the header, then the customer's 'B' branch row for this
     * payment's company. For example, the customer code A"1 becomes "A""1" inside the query, while
     * company_id is inserted unquoted as a number.
     */
    private fun initData() {
        this.compInfoList = this.dbManager.companyInfo

        // double quotes are doubled so the customer code stays inside its string literal
        val whereClause =
            "WHERE cust_code = \"" + this.payHdr.cust_code.replace("\"", "\"\"") + "\" AND branch_type = 'B' AND company_id = " + this.payHdr.company_id
        this.custInfoList = this.dbManager.getCustomerInfo(whereClause, "");
    }

    private fun initPrintMode() {
        val languages: MutableList<String> = ArrayList()
        languages.add(getString(R.string.str_escmode))
        languages.add(getString(R.string.str_tscmode))
        languages.add(getString(R.string.str_cpclmode))

        val adapter = ArrayAdapter(this, android.R.layout.simple_spinner_item, languages)
        adapter.setDropDownViewResource(android.R.layout.simple_list_item_single_choice)
    }

    /**
     * Builds the receipt in a fixed order: title block, company blocks, customer, dates and
     * remarks, payment details, one block per detail row, then the signature area. Each helper
     * starts with "\n", so appended pieces begin on a new line.
     */
    private fun generatePreview() {

        val dateFormat: String
        // Both branches produce the same pattern in the device's default time zone. java.time is
        // only available from API 26, so older devices use SimpleDateFormat.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val current = LocalDateTime.now()
            val formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")
            dateFormat = current.format(formatter)
        } else {
            val date = Date()
            val formatter = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
            dateFormat = formatter.format(date)
        }

        this.previewTextString += addDashLine()
        this.previewTextString += this.addNextLine()
        // A payment with is_cancelled() other than 0 prints "  Void Receipt" as its title instead
        // of transType.
        this.previewTextString += this.addTitle(
            if (this.payHdr.is_cancelled() == 0) {
                this.transType!!
            } else {
                "  Void Receipt"
            }
        )
        this.previewTextString += this.addNextLine()
        this.previewTextString += addDashLine()

        // One block per company row. An address line is skipped when it is empty or holds the
        // literal text "null".
        for (compInfo in this.compInfoList) {
            this.previewTextString += "\n" + compInfo.company_name + "\n( " + compInfo.reg_no + " )"

            if (compInfo.address_1.length > 0 && compInfo.address_1 != "null") {
                this.previewTextString += "\n" + compInfo.address_1
            }
            if (compInfo.address_2.length > 0 && compInfo.address_2 != "null") {
                this.previewTextString += "\n" + compInfo.address_2
            }
            if (compInfo.address_3.length > 0 && compInfo.address_3 != "null") {
                this.previewTextString += "\n" + compInfo.address_3
            }
            if (compInfo.address_4.length > 0 && compInfo.address_4 != "null") {
                this.previewTextString += "\n" + compInfo.address_4
            }

            this.previewTextString += "\nPhone  : " + compInfo.phone + "\nFax    : " + compInfo.fax
            this.previewTextString += this.addNextLine()
        }

        this.previewTextString += this.addNextLine()
        this.previewTextString += "Received From :"
        this.previewTextString += "\n( " + this.payHdr.cust_code + " )" + "\n" + this.payHdr.cust_name

        // Only the first matching customer row is used, and empty address lines are skipped.
        if (this.custInfoList.isNotEmpty()) {
            val custInfo = this.custInfoList[0]

            if (custInfo.address1.length > 0) {
                this.previewTextString += "\n" + custInfo.address1
            }
            if (custInfo.address2.length > 0) {
                this.previewTextString += "\n" + custInfo.address2
            }
            if (custInfo.address3.length > 0) {
                this.previewTextString += "\n" + custInfo.address3
            }
            if (custInfo.address4.length > 0) {
                this.previewTextString += "\n" + custInfo.address4
            }
        }

        this.previewTextString += this.addNextLine()
        this.previewTextString += "\nDate        : " + this.payHdr.created_at
        this.previewTextString += "\nPrinted On  : " + dateFormat
        if (this.payHdr.description.length > 0) {
            this.previewTextString += "\nDescription : " + this.payHdr.description
        }
        if (this.payHdr.remark1.length > 0) {
            this.previewTextString += "\nRemark      : " + this.payHdr.remark1
        }
        this.previewTextString += addDashLine()

        this.previewTextString += this.addNextLine()
        this.previewTextString += this.addTitle("PAYMENT DETAILS")
        this.previewTextString += this.addNextLine()
        this.previewTextString += addDashLine()
        this.previewTextString += "\nReceipt No.      : " + this.payHdr.trans_no
        this.previewTextString += "\nPayment Type     : " + this.payHdr.payment_method

        // Reference number and date appear for any journal other than exactly "CASH".
        if (this.payHdr.journal != "CASH") {
            this.previewTextString += "\nReference No.    : " + this.payHdr.cheque_number
            this.previewTextString += "\nReference Date   : " + this.payHdr.cheque_date
        }

        this.previewTextString += this.addNextLine()

        // String.format uses the default locale, so 1234.5 prints as "1234.50", and locales with a
        // comma decimal separator print "1234,50".
        val totalAmount = String.format("%.2f", this.payHdr.total_amt)
        this.previewTextString += "\nTotal Amount     : " + totalAmount

        val unappliedAmt = String.format("%.2f", this.payHdr.unapplied_amt)
        this.previewTextString += "\nUnapplied Amount : " + unappliedAmt
        this.previewTextString += this.addNextLine()

        // For each detail row, prints the invoice it settles and the amount applied to it.
        for (dtl in this.payDtlList) {
            this.previewTextString += "\nInvoice No.      : " + dtl.ko_trans_no

            val paymentAmount = String.format("%.2f", (dtl.ko_pay_amt))
            this.previewTextString += "\nPayment Amount   : " + paymentAmount
            this.previewTextString += this.addNextLine()
        }

        // Trailing blank lines leave paper for the signature and for tearing off.
        this.previewTextString += addDashLine()
        this.previewTextString += this.addNextLine()
        this.previewTextString += this.addNextLine()
        this.previewTextString += this.addNextLine()
        this.previewTextString += "Customer"
        this.previewTextString += this.addNextLine()
        this.previewTextString += "Signature: _____________________________________"
        this.previewTextString += this.addNextLine()
        this.previewTextString += this.addNextLine()
        this.previewTextString += this.addNextLine()
        this.previewTextString += this.addNextLine()
    }

    private fun addDashLine(): String {
        return "\n------------------------------------------------"
    }

    private fun addExtraSpace(): String {
        return "      "
    }

    /**
     * Puts the title on a new line, after a fixed indent of spaces.
     */
    private fun addTitle(string: String): String {
        return "\n                " + string
    }

    private fun addSingleDashLine(): String {
        return "\n------------------------------------------------"
    }

    private fun addNextLine(): String {
        return "\n"
    }

    /**
     * Called once from onCreate, so each missing permission is added to per at most once.
     */
    private fun checkPermission() {
        for (value in permissions) {
            val result = ContextCompat.checkSelfPermission(this@PaymentPreviewActivity, value)
            if (result != PackageManager.PERMISSION_GRANTED) {
                per.add(value)
            }
        }
    }

    /**
     * Asks only for the permissions collected in per, using REQUEST_CODE, and does nothing when
     * all are granted.
     */
    private fun requestPermission() {
        if (per.size > 0) {
            val permissions = arrayOfNulls<String>(per.size)
            ActivityCompat.requestPermissions(this@PaymentPreviewActivity, per.toTypedArray(), REQUEST_CODE)
        }
    }

    /**
     * Click handler for the layout's button. The chosen device comes back in onActivityResult.
     */
    fun btnBluetoothConn(view: View) {
        val intent = Intent(this, BluetoothDeviceListActivity::class.java)
        startActivityForResult(intent, PrinterConstant.BLUETOOTH_REQUEST_CODE)
    }

    private fun connectToBluetooth() {

        val intent = Intent(this, BluetoothDeviceListActivity::class.java)
        startActivityForResult(intent, PrinterConstant.BLUETOOTH_REQUEST_CODE)
    }

    /**
     * For a live, unconfirmed payment, this first asks for confirmation. Confirm sets is_confirm
     * to 1 in memory and in the temp_payment row, then opens the device list if no printer is
     * connected. That path returns without printing, and a later tap prints, because the confirm
     * check then passes.
     */
    fun btnReceiptPrint(view: View) {
        if (!this.isHistory) {
            if (this.payHdr.is_confirm() == 0) {
                val builder = AlertDialog.Builder(this)
                builder.setTitle("Print Confirmation")
                builder.setMessage("Are you confirm you want to print? You can't edit anymore once you confirm this payment.")
                    .setCancelable(false)
                    .setPositiveButton(
                        "Confirm"
                    ) { dialog, _ ->

                        this.payHdr.set_confirm(1)

                        val cv = ContentValues()
                        cv.put("is_confirm", this.payHdr.is_confirm())

                        this.dbManager.updateTableRow(
                            "temp_payment",
                            cv,
                            "id = ?",
                            this.payHdr.id.toString()
                        )

                        if (DeviceConnFactoryManager.getDeviceConnFactoryManagers()[id] == null || !DeviceConnFactoryManager.getDeviceConnFactoryManagers()[id].connState) {
                            Utils.toast(this, getString(R.string.str_cann_printer))

                            connectToBluetooth()
                            return@setPositiveButton
                        }
                    }
                    .setNegativeButton(
                        "Cancel"
                    ) { dialog, id ->
                        dialog.cancel()
                    }

                val alert = builder.create()
                alert.show()

                return
            }
        }

        // With no connected printer in slot `id`, the user is sent to pick a Bluetooth device
        // instead of printing.
        if (DeviceConnFactoryManager.getDeviceConnFactoryManagers()[id] == null || !DeviceConnFactoryManager.getDeviceConnFactoryManagers()[id].connState) {
            Utils.toast(this, getString(R.string.str_cann_printer))

            connectToBluetooth()
            return
        }

        // The receipt is sent only to ESC printers. For other command sets, the pool thread posts
        // PRINTER_COMMAND_ERROR so the toast is shown on the main thread.
        threadPool = ThreadPool.getInstantiation()
        threadPool!!.addTask {
            if (DeviceConnFactoryManager.getDeviceConnFactoryManagers()[id].currentPrinterCommand == PrinterCommand.ESC) {
                sendReceiptWithResponse()
            } else {
                mHandler.obtainMessage(PRINTER_COMMAND_ERROR).sendToTarget()
            }
        }
    }

    /**
     * Disconnect work runs in mHandler, which closes the port and dismisses the dialog.
     */
    fun btnDisConn(view: View) {
        if (DeviceConnFactoryManager.getDeviceConnFactoryManagers()[id] == null || !DeviceConnFactoryManager.getDeviceConnFactoryManagers()[id].connState) {
            Utils.toast(this, getString(R.string.str_cann_printer))
            return
        } else {
            mHandler.obtainMessage(CONN_STATE_DISCONN).sendToTarget()
            return
        }
    }

    /**
     * Sends the status-query bytes that match the printer's current command set from a pool
     * thread. When no set matches, nothing is sent.
     */
    fun btnPrinterState(view: View) {

        if (DeviceConnFactoryManager.getDeviceConnFactoryManagers()[id] == null || !DeviceConnFactoryManager.getDeviceConnFactoryManagers()[id].connState) {
            Utils.toast(this, getString(R.string.str_cann_printer))
            return
        } else {
            DeviceConnFactoryManager.whichFlag = true

            ThreadPool.getInstantiation().addTask(Runnable {
                val data: Vector<Byte> = Vector(esc.size)
                if (DeviceConnFactoryManager.getDeviceConnFactoryManagers()[id].currentPrinterCommand == PrinterCommand.ESC) {
                    for (b in esc) {
                        data.add(b)
                    }
                    DeviceConnFactoryManager.getDeviceConnFactoryManagers()[id].sendDataImmediately(data)
                } else if (DeviceConnFactoryManager.getDeviceConnFactoryManagers()[id].currentPrinterCommand == PrinterCommand.TSC) {
                    for (b in tsc) {
                        data.add(b)
                    }
                    DeviceConnFactoryManager.getDeviceConnFactoryManagers()[id].sendDataImmediately(data)
                } else if (DeviceConnFactoryManager.getDeviceConnFactoryManagers()[id].currentPrinterCommand == PrinterCommand.CPCL) {
                    for (b in cpcl) {
                        data.add(b)
                    }
                    DeviceConnFactoryManager.getDeviceConnFactoryManagers()[id].sendDataImmediately(data)
                }
            })
        }
    }

    /**
     * Clears the reader before closing the port, then sets mPort to null so later checks see no
     * open port. It does nothing when the slot or the port is missing.
     */
    private fun closePort() {
        val manager = DeviceConnFactoryManager.getDeviceConnFactoryManagers()[id]

        if (manager != null && manager.mPort != null) {
            manager.reader = null
            manager.mPort!!.closePort()
            manager.mPort = null
        }
    }

    /**
     * Runs on a pool thread. It resets the printer, selects font A with every emphasis option off
     * and left justification, adds the receipt text and then a trailing user command, and sends
     * the whole buffer at once.
     */
    private fun sendReceiptWithResponse() {
        val esc = EscCommand()
        esc.addInitializePrinter()
        esc.addSelectPrintModes(
            EscCommand.FONT.FONTA, EscCommand.ENABLE.OFF, EscCommand.ENABLE.OFF, EscCommand.ENABLE.OFF,
            EscCommand.ENABLE.OFF
        )
        esc.addSelectJustification(EscCommand.JUSTIFICATION.LEFT)
        esc.addText(this.printData)
        esc.addUserCommand(byteArrayOf(0x1d, 0x72, 0x01)) // 查询状态
        val data = esc.command
        DeviceConnFactoryManager.getDeviceConnFactoryManagers()[id].sendDataImmediately(data)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.payment_preview_menu, menu)

        return true
    }

    /**
     * Done either just finishes history views, or returns to MainActivity with CLEAR_TOP and
     * SINGLE_TOP. That removes this screen and everything above an existing MainActivity in the
     * task, and passes EXIT=true.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.action_done -> {
                if (this.isHistory) {
                    finish()
                    overridePendingTransition(R.anim.slide_enter, R.anim.slide_exit)
                } else {
                    val intent = Intent(this, MainActivity::class.java)
                    intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
                    intent.putExtra("EXIT", true)
                    startActivityForResult(intent, 10012)
                    overridePendingTransition(R.anim.slide_enter, R.anim.slide_exit)
                }
                true
            }

            else -> super.onOptionsItemSelected(item)
        }
    }

    /**
     * Back is ignored for a live payment, so leaving goes through Done. For history, the activity
     * finishes with the slide animation.
     */
    override fun onBackPressed() {
        if (this.isHistory) {
            finish()
            overridePendingTransition(R.anim.slide_enter, R.anim.slide_exit)

            super.onBackPressed()
        }
    }

    /**
     * The toolbar Up button follows the same rule as Back.
     */
    override fun onSupportNavigateUp(): Boolean {
        this.onBackPressed()
        return true
    }

    /**
     * Message codes for mHandler, and the request code for the permission request.
     */
    companion object {
        private const val TAG = "PaymentPreviewActivity"

        private const val CONN_PRINTER = 0x12
        private const val CONN_STATE_DISCONN = 0x007
        private const val PRINTER_COMMAND_ERROR = 0x008
        private const val REQUEST_CODE = 0x04

    }
}
