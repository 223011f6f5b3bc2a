/*
 * Shows a transaction receipt as editable preview text and prints it on a printer held by
 * DeviceConnFactoryManager at port slot `id`. onCreate loads receipt display settings and company
 * decimal places into the shared ReceiptManager, then reads the transaction, its detail lines and
 * payments from saved state or intent extras, and renders the preview that also becomes printData.
 * Pressing print may first confirm the transaction, then gives it a transaction number if it has
 * none and re-renders the preview, and then queues an ESC print job on the ThreadPool. The
 * receiver registered in onStart shows connection state, and mHandler runs disconnect, error and
 * Wi-Fi connect work on the main thread.
 */
package com.galletix.thundersales.views.tab.order.printer

import android.app.Activity
import android.app.AlertDialog
import android.app.ProgressDialog
import android.content.BroadcastReceiver
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.hardware.usb.UsbManager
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
import com.galletix.thundersales.models.Payment
import com.galletix.thundersales.models.Trans
import com.galletix.thundersales.models.TransDtl
import com.galletix.thundersales.utils.MyUtils
import com.galletix.thundersales.utils.ReceiptManager
import com.galletix.thundersales.utils.TransManager
import com.galletix.thundersales.views.tab.MainActivity
import com.galletix.thundersales.views.tab.setting.configuration.showRemark1Key
import com.galletix.thundersales.views.tab.setting.transhistory.TransHistoryActivity
import java.util.Vector

class PrinterActivity : AppCompatActivity() {

    // Printer status query commands per printer language
    private val esc = byteArrayOf(16, 4, 2)
    private val tsc = byteArrayOf(27, '!'.toByte(), 63)
    private val cpcl = byteArrayOf(27, 104)

    /**
     * Set from ThreadPool.getInstantiation() before each queued job, and stopped and cleared in
     * onDestroy. The final else branch of mHandler uses it with !! without assigning it, so that
     * branch needs an earlier assignment.
     */
    internal var threadPool: ThreadPool? = null
    internal lateinit var connectProgress: ProgressDialog
    /**
     * Slot index into DeviceConnFactoryManager.getDeviceConnFactoryManagers(). Every connect,
     * print, state and close call uses it. The receiver compares it with the broadcast "id" extra
     * before it shows a disconnect. Nothing in this class changes it from 0.
     */
    internal var id = 0 //端口ID

    private var tvConnState: TextView? = null

    /**
     * Last text rendered by generatePreview. It is copied both into previewEditTxt and into
     * printData.
     */
    private var previewTextString: String = ""

    private lateinit var previewEditTxt: EditText

    /**
     * Text that sendReceiptWithResponse actually prints. It is only ever assigned from
     * previewTextString and never read back from previewEditTxt, so edits typed into the preview
     * box are not printed.
     */
    private var printData: String = ""

    private var printByteArray: ByteArray? = null

    private lateinit var transManager: TransManager
    private lateinit var dbManager: DatabaseManager
    private lateinit var receiptManager: ReceiptManager

    /**
     * Name of the transaction type, not its id. With intent extras it comes from a lookup on the
     * trans_type table. On recreation it comes from the saved bundle.
     */
    private var transType = ""
    private var trans = Trans()
    private var transDtlList: ArrayList<TransDtl> = ArrayList()
    private var payList: ArrayList<Payment> = ArrayList()
    private var compInfoList: ArrayList<CompanyInfo> = ArrayList()
    /**
     * When true, printing skips the confirmation check and dialog, and the Done menu item returns
     * to TransHistoryActivity instead of MainActivity.
     */
    private var isHistoryMode = false

    /**
     * Each permission here that is not yet granted is collected into per by checkPermission and
     * requested in one batch by requestPermission.
     */
    private val permissions = arrayOf(
            "android.permission.ACCESS_FINE_LOCATION",
            "android.permission.ACCESS_COARSE_LOCATION",
            "android.permission.BLUETOOTH")

    /**
     * Filled only by checkPermission, so onCreate must call checkPermission before
     * requestPermission or no request is made.
     */
    private val per = ArrayList<String>()

    companion object {
        private const val REQUEST_CODE = 4
        private const val CONN_PRINTER = 0x12
        // Posted from a print job on the pool thread when the connected printer is not in ESC
        // mode, so that the toast is shown on the main thread.
        private const val PRINTER_COMMAND_ERROR = 0x08
        // Posted by btnDisConn so that the port is closed inside mHandler.
        private const val CONN_STATE_DISCONN = 0x007
        private const val TAG = "PrinterActivity"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_printer)
        title = "Print Preview (P1)"
        checkPermission()
        requestPermission()
        // initObject must run before initData and generatePreview, because both use dbManager and
        // receiptManager. initData must run before generatePreview so that the preview is built
        // from the loaded transaction and display flags.
        initObject()
        initView()
        initData(savedInstanceState)
        initPrintMode()
        generatePreview()
        previewEditTxt.setText(previewTextString)
        printData = previewTextString
    }

    private fun initObject() {
        transManager = TransManager.getInstance(this)
        dbManager = DatabaseManager.getInstance(this)
        receiptManager = ReceiptManager.getInstance()
    }

    private fun initView() {
        previewEditTxt = findViewById(R.id.previewEditTxt) as EditText
        tvConnState = findViewById<View>(R.id.tv_connState) as TextView
        // The dialog cannot be dismissed by the user. It is shown when a Bluetooth connection
        // starts in onActivityResult, and only the receiver or mHandler dismisses it.
        connectProgress = ProgressDialog(this)
        connectProgress.setCancelable(false)
        connectProgress.setCanceledOnTouchOutside(false)
        connectProgress.setMessage("Loading....")
    }

    private fun initData(savedInstanceState: Bundle?) {
        val pref = this.getSharedPreferences("MyPref", Context.MODE_PRIVATE)
        // These flags are written onto the ReceiptManager singleton, so they stay in effect for
        // later receipts as well. Each flag defaults to true when its key has never been saved.
        receiptManager.showItemRmk1 = pref.getBoolean(showRemark1Key, true)
        receiptManager.showItemCode = pref.getBoolean("receiptShowItemCode", true)
        receiptManager.showItemUOM = pref.getBoolean("receiptShowItemUOM", true)
        receiptManager.showPrintedOn = pref.getBoolean("receiptShowPrintedOn", true)
        receiptManager.showBAddress = pref.getBoolean("receiptShowBAddress", true)
        receiptManager.showDAddress = pref.getBoolean("receiptShowDAddress", true)

        compInfoList = dbManager.companyInfo
        // Each pass overwrites the digit settings, so the last company in the list wins. An empty
        // list leaves whatever decimal places ReceiptManager already held.
        for (comp in compInfoList) {
            receiptManager.qtyDigits = comp.stock_decimal
            receiptManager.priceDigits = comp.price_decimal
        }

        // Saved state takes priority over the launch intent on recreation. Here transType is
        // restored directly as a string, so no database lookup is needed.
        if (savedInstanceState != null) {
            trans = savedInstanceState.getSerializable("trans") as Trans
            transDtlList = savedInstanceState.getSerializable("transDtlList") as ArrayList<TransDtl>
            transType = savedInstanceState.getString("transType","")
            payList = savedInstanceState.getSerializable("payList") as ArrayList<Payment>
            isHistoryMode = savedInstanceState.getBoolean("isHistoryMode",false)
        } else {
            val extras = intent.extras
            // Without extras, trans stays a default Trans() and both lists stay empty, so the
            // preview is built from empty data.
            if (extras != null) {
                trans = extras.get("trans") as Trans
                // Uses the numeric trans.trans_type as the id in the trans_type table and reads
                // that row's trans_type column as the type name.
                transType = dbManager.getStringFromTable("trans_type","trans_type","WHERE id = " + trans.trans_type)
                transDtlList = extras.get("transDtlList") as ArrayList<TransDtl>
                payList = extras.get("payList") as ArrayList<Payment>
                isHistoryMode = extras.getBoolean("isHistoryMode",false)
            }
        }
    }

    private fun initPrintMode() {
        val spinnerList = ArrayList<String>()
        spinnerList.add(getString(R.string.str_escmode))
        spinnerList.add(getString(R.string.str_tscmode))
        spinnerList.add(getString(R.string.str_cpclmode))
        // 数据适配器
        val spAdapter = ArrayAdapter<String>(this,android.R.layout.simple_spinner_item,spinnerList)
        //给适配器添加样式
        spAdapter.setDropDownViewResource(android.R.layout.simple_list_item_single_choice)
    }

    /**
     * Decides trans.trans_no. It reuses the number already stored in temp_trans for this id,
     * unless isSkip is true or that number is empty. In those cases it takes a number from the
     * series that matches the type and branch, or from MyUtils.localNumber when no series row
     * exists, and saves it. Afterwards it repeats itself with isSkip = true while any other
     * temp_trans row has the same number. Example: the stored number is empty, the series yields a
     * number that row 7 already holds, the count is 1, so the method runs again and draws a new
     * number.
     */
    private fun generateTransNo(typeID: Int, isSkip: Boolean){
        val whereClause = "WHERE id = "+ trans.id
        val tempTransNo = dbManager.getStringFromTable("trans_no","temp_trans",whereClause)
        if (isSkip || tempTransNo.isEmpty()){
            var branchID = 0
            // branchID ends up as the id of the last entry in allUserHasCompany, or 0 when that
            // list is empty.
            for (comp in dbManager.allUserHasCompany){
                branchID = comp.id
            }
            val whereTransNumber = "WHERE trans_type_id = '"+ typeID +"' AND pivot_id = '"+ branchID +"' "
            val transNumberList = dbManager.getTransNumber(whereTransNumber)
            if(transNumberList.size > 0){
                val transNumber = transNumberList[0]
                trans.trans_no = transNumber.generateNumber(transNumber)
            }else {
                trans.trans_no =  MyUtils.localNumber(trans)
            }
            // The transaction row is updated before checkAndUpdatePayTranNo so that the payment
            // rows get the same number. The series row is saved only when a number was actually
            // taken from it.
            dbManager.updateTransNo(trans)
            checkAndUpdatePayTranNo()
            if (transNumberList.size > 0){
                dbManager.updateTransNumber(transNumberList[0])
            }
        }else{
            // The stored number is reused as is, and the payment rows are brought in line with it.
            trans.trans_no =  tempTransNo
            checkAndUpdatePayTranNo()
        }

        // Regenerate when another transaction already uses this number
        if (trans.trans_no.isNotEmpty()){
            // The condition id <> trans.id leaves out this transaction's own row, so its own saved
            // number is not counted as a clash.
            val whereClause = "WHERE trans_no = '"+ trans.trans_no +"' AND id <> "+ trans.id
            val numberCount = dbManager.getIntFromTable("COUNT(id)","temp_trans",whereClause)
            if (numberCount > 0){
                // isSkip must be true here. Otherwise the stored, clashing number would be read
                // and reused again, and the method would keep calling itself with the same result.
                generateTransNo(trans.trans_type,true)
            }
        }
    }

    /**
     * Only for transaction type 4, and only for the first payment in payList. The new number is
     * copied into the in-memory Payment and into its temp_payment row. The ko_trans_no column is
     * set on every temp_payment_dtl row whose trans_id equals that payment's id.
     */
    private fun checkAndUpdatePayTranNo(){
        if (trans.trans_type == 4){
            if (payList.size > 0){
                val pay = payList[0]
                pay.trans_no = trans.trans_no
                pay.doc_trans_no = trans.trans_no
                val paymentValues = ContentValues()
                paymentValues.put("trans_no ", trans.trans_no )
                paymentValues.put("doc_trans_no ", trans.trans_no )
                dbManager.updateTableRow("temp_payment", paymentValues,"id = ?",pay.id.toString())
                val payDtlValues = ContentValues()
                payDtlValues.put("ko_trans_no",trans.trans_no)
                dbManager.updateTableRow("temp_payment_dtl", payDtlValues,"trans_id = ?",pay.id.toString())
            }
        }
    }

    /**
     * The receiptSizeType setting is applied before generation. receiptType 0 selects
     * generateReceiptString, and any other value selects generateReceiptTwoStr. Both branches call
     * initPrint first and then read getPrintStr, so calling this again after a number is assigned
     * replaces the earlier preview text.
     */
    private fun generatePreview() {
        val pref = this.getSharedPreferences("MyPref", Context.MODE_PRIVATE)
        val receiptType = pref.getInt("receiptType", 0)
        receiptManager.receiptSizeType = pref.getInt("receiptSizeType", 0)
        if (receiptType == 0){
            receiptManager.initPrint()
            receiptManager.generateReceiptString(transType, trans, transDtlList, payList,compInfoList)
            previewTextString = receiptManager.getPrintStr()
            val tscCmd = receiptManager.printCommand.command
            // The !! throws if ReceiptManager built no command.
            printByteArray = tscCmd!!.toByteArray()
        }else{
            receiptManager.initPrint()
            receiptManager.generateReceiptTwoStr(transType, trans, transDtlList, payList,compInfoList)
            previewTextString = receiptManager.getPrintStr()
            val tscCmd = receiptManager.printCommand.command
            printByteArray = tscCmd!!.toByteArray()
        }
    }

    private fun checkPermission() {
        for (per_str in permissions) {
            val status = ContextCompat.checkSelfPermission(this, per_str)
            if (status != PackageManager.PERMISSION_GRANTED) {
                per.add(per_str)
            }
        }
    }

    /**
     * Runs only when at least one permission is missing, and uses REQUEST_CODE as the request
     * code.
     */
    private fun requestPermission() {
        if (per.size > 0) {
            val array = arrayOfNulls<String>(per.size)
            val requestPermission = per.toTypedArray()
            ActivityCompat.requestPermissions(this, requestPermission, REQUEST_CODE)
        }
    }

    /**
     * Only the "action_connect_state" action updates the status text. Every other registered
     * action, including USB attach and detach, only dismisses the progress dialog. A disconnect is
     * shown only when the broadcast's "id" matches this activity's slot. Failed, connected and
     * connecting states are shown whatever the id.
     */
    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            when (intent.action) {
                "action_connect_state" -> {
                    when (intent.getIntExtra("state", -1)) {
                        // disconnected
                        144 -> if (id == intent.getIntExtra("id", -1)) {
                            tvConnState!!.text = getString(R.string.str_conn_state_disconnect)
                            connectProgress.dismiss()
                        }
                        // connection failed
                        576 -> {
                            Utils.toast(this@PrinterActivity, getString(R.string.str_conn_fail))
                            tvConnState!!.text = getString(R.string.str_conn_state_disconnect)
                            connectProgress.dismiss()
                        }
                        // connected
                        1152 -> {
                            // Adds the device description from getConnDeviceInfo, which is empty
                            // unless the manager at this slot reports that it is connected.
                            tvConnState!!.text = getString(R.string.str_conn_state_connected) + "\n" + getConnDeviceInfo()
                            connectProgress.dismiss()
                        }
                        // connecting
                        288 -> tvConnState!!.text = getString(R.string.str_conn_state_connecting)
                        else -> connectProgress.dismiss()
                    }
                }
                else -> connectProgress.dismiss()
            }

        }
    }

    /**
     * The chosen device comes back through onActivityResult with BLUETOOTH_REQUEST_CODE. There the
     * connection is built and opened.
     */
    private fun connectToBluetooth() {
        val intent = Intent(this, BluetoothDeviceListActivity::class.java)
        startActivityForResult(intent, PrinterConstant.BLUETOOTH_REQUEST_CODE)
    }


    /**
     * Registration here is paired with unregisterReceiver in onStop, so the receiver is active
     * only while the activity is started.
     */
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
     * Print button handler with three paths. In history mode it prints directly. An already
     * confirmed transaction (is_confirm != 0) also prints directly. An unconfirmed one first shows
     * a dialog. Every path assigns a missing number before sending, so the printed text includes
     * it. Sending needs a manager at slot id whose connState is true. Otherwise the user gets a
     * toast and the Bluetooth device picker.
     */
    fun btnReceiptPrint(view: View) {
        if (isHistoryMode){
            if (trans.trans_no.isEmpty()){
                // Passing false lets an already stored temp_trans number be reused instead of a
                // new one being drawn.
                generateTransNo(trans.trans_type, false)
                previewTextString = ""
                printData = ""
                // The preview is rendered again so that the new number appears, and printData is
                // reset from it because printData is what gets sent.
                generatePreview()
                previewEditTxt.setText(previewTextString)
                printData = previewTextString
            }
            if (DeviceConnFactoryManager.getDeviceConnFactoryManagers()[id] != null) {
                if (DeviceConnFactoryManager.getDeviceConnFactoryManagers()[id].connState) {
                    threadPool = ThreadPool.getInstantiation()
                    // The job runs on a pool thread, so the send never blocks the UI. Any command
                    // mode other than ESC only posts an error message to mHandler.
                    threadPool!!.addTask(Runnable {
                        when (DeviceConnFactoryManager.getDeviceConnFactoryManagers()[id].currentPrinterCommand) {
                            PrinterCommand.ESC -> sendReceiptWithResponse()
                            else -> mHandler.obtainMessage(PRINTER_COMMAND_ERROR).sendToTarget()
                        }
                    })
                } else {
                    Utils.toast(this, getString(R.string.str_cann_printer))
                    connectToBluetooth()
                }
            } else {
                Utils.toast(this, getString(R.string.str_cann_printer))
                connectToBluetooth()
            }
        }else{
            if (trans.is_confirm != 0){
                if (trans.trans_no.isEmpty()){
                    generateTransNo(trans.trans_type,false)
                    previewTextString = ""
                    printData = ""
                    generatePreview()
                    previewEditTxt.setText(previewTextString)
                    printData = previewTextString
                }
                if (DeviceConnFactoryManager.getDeviceConnFactoryManagers()[id] != null) {
                    if (DeviceConnFactoryManager.getDeviceConnFactoryManagers()[id].connState) {
                        threadPool = ThreadPool.getInstantiation()
                        threadPool!!.addTask(Runnable {
                            when (DeviceConnFactoryManager.getDeviceConnFactoryManagers()[id].currentPrinterCommand) {
                                PrinterCommand.ESC -> sendReceiptWithResponse()
                                else -> mHandler.obtainMessage(PRINTER_COMMAND_ERROR).sendToTarget()
                            }
                        })
                    } else {
                        Utils.toast(this, getString(R.string.str_cann_printer))
                        connectToBluetooth()
                    }
                } else {
                    Utils.toast(this, getString(R.string.str_cann_printer))
                    connectToBluetooth()
                }
            } else {
                // The dialog cannot be cancelled by tapping outside it. Choosing Cancel leaves the
                // transaction unconfirmed and prints nothing.
                val confirmDialogBuilder  = AlertDialog.Builder(this)
                confirmDialogBuilder .setTitle("Print Confirmation")
                confirmDialogBuilder .setMessage("Are you confirm you want to print? You can't edit anymore once you confirm this transaction.")
                        .setCancelable(false)
                        .setPositiveButton("Confirm") { _, _ ->
                            trans.is_confirm = 1
                            // Confirmation is saved to temp_trans before printing, so it stays
                            // even if the printer turns out to be disconnected.
                            val transValues = ContentValues()
                            transValues.put("is_confirm",1)
                            dbManager.updateTableRow("temp_trans", transValues,"id = ?",trans.id.toString())
                            // Only for type 4 is the first payment marked confirmed, both in
                            // memory and in temp_payment.
                            if (trans.trans_type == 4){
                                if (payList.size > 0){
                                    val pay = payList[0]
                                    pay.is_confirm = 1
                                    val paymentValues = ContentValues()
                                    paymentValues.put("is_confirm",1)
                                    dbManager.updateTableRow("temp_payment", paymentValues,"id = ?",pay.id.toString())
                                }
                            }
                            if (trans.trans_no.isEmpty()){
                                generateTransNo(trans.trans_type,false)
                                previewTextString = ""
                                printData = ""
                                generatePreview()
                                previewEditTxt.setText(previewTextString)
                                printData = previewTextString
                            }
                            if (DeviceConnFactoryManager.getDeviceConnFactoryManagers()[id] != null) {
                                if (!DeviceConnFactoryManager.getDeviceConnFactoryManagers()[id].connState) {
                                    Utils.toast(this, getString(R.string.str_cann_printer))
                                    connectToBluetooth()
                                } else {
                                    threadPool = ThreadPool.getInstantiation()
                                    threadPool!!.addTask(Runnable {
                                        when (DeviceConnFactoryManager.getDeviceConnFactoryManagers()[id].currentPrinterCommand) {
                                            PrinterCommand.ESC -> sendReceiptWithResponse()
                                            else -> mHandler.obtainMessage(PRINTER_COMMAND_ERROR).sendToTarget()
                                        }
                                    })
                                }
                            } else {
                                Utils.toast(this, getString(R.string.str_cann_printer))
                                connectToBluetooth()
                            }
                        }
                        .setNegativeButton("Cancel") { dialog, _ ->
                            dialog.cancel()
                        }
                val alert = confirmDialogBuilder.create()
                alert.show()
                return
            }
        }
    }

    /**
     * Runs on a pool thread. It builds an ESC command: printer initialize, font A with all four
     * mode flags off, left justification, the printData text, then a raw user command. The bytes
     * are sent through the manager at slot id.
     */
    private fun sendReceiptWithResponse() {
        val command = EscCommand()
        command.addInitializePrinter()
        command.addSelectPrintModes(EscCommand.FONT.FONTA, EscCommand.ENABLE.OFF, EscCommand.ENABLE.OFF, EscCommand.ENABLE.OFF, EscCommand.ENABLE.OFF)
        command.addSelectJustification(EscCommand.JUSTIFICATION.LEFT)
        command.addText(printData)
        command.addUserCommand(byteArrayOf(29, 114, 1))
        val cmdData = command.command
        DeviceConnFactoryManager.getDeviceConnFactoryManagers()[id].sendDataImmediately(cmdData)
    }

    /**
     * The actual close is posted to mHandler. The handler checks the connection state again,
     * because it may change between posting and handling.
     */
    fun btnDisConn() {
        if (DeviceConnFactoryManager.getDeviceConnFactoryManagers()[id] != null) {
            if (DeviceConnFactoryManager.getDeviceConnFactoryManagers()[id].connState) {
                mHandler.obtainMessage(CONN_STATE_DISCONN).sendToTarget()
            } else {
                Utils.toast(this, getString(R.string.str_cann_printer))
            }
        } else {
            Utils.toast(this, getString(R.string.str_cann_printer))
        }
    }

    /**
     * Sets DeviceConnFactoryManager.whichFlag and then, on a pool thread, copies the status query
     * bytes for the printer's current command mode into a Vector and sends them. A null mode sends
     * nothing.
     */
    fun btnPrinterState(view: View) {
        if (DeviceConnFactoryManager.getDeviceConnFactoryManagers()[id] != null) {
            if (DeviceConnFactoryManager.getDeviceConnFactoryManagers()[id].connState) {
                DeviceConnFactoryManager.whichFlag = true

                ThreadPool.getInstantiation().addTask(Runnable {
                    val bys = Vector<Byte>(esc.size)
                    val mode = DeviceConnFactoryManager.getDeviceConnFactoryManagers()[id].currentPrinterCommand
                    if (mode != null){
                        when (mode) {
                            PrinterCommand.ESC -> {
                                for (i in esc.indices) {
                                    bys.add(esc[i])
                                }
                                DeviceConnFactoryManager.getDeviceConnFactoryManagers()[id].sendDataImmediately(bys)
                            }
                            PrinterCommand.TSC -> {
                                for (i in tsc.indices) {
                                    bys.add(tsc[i])
                                }
                                DeviceConnFactoryManager.getDeviceConnFactoryManagers()[id].sendDataImmediately(bys)
                            }
                            PrinterCommand.CPCL -> {
                                for (i in cpcl.indices) {
                                    bys.add(cpcl[i])
                                }
                                DeviceConnFactoryManager.getDeviceConnFactoryManagers()[id].sendDataImmediately(bys)
                            }
                        }
                    }
                })
            } else {
                Utils.toast(this, getString(R.string.str_cann_printer))
            }
        } else {
            Utils.toast(this, getString(R.string.str_cann_printer))
        }
    }


    override fun onStop() {
        super.onStop()
        // Balances registerReceiver in onStart.
        unregisterReceiver(receiver)
    }

    /**
     * Created without a Looper while the activity is constructed, so it handles messages on the
     * main thread. Posting to it is how pool threads reach UI code.
     */
    private val mHandler = object : Handler() {
        override fun handleMessage(msg: Message) {
            when (msg.what) {
                CONN_STATE_DISCONN -> {
                    // Returns early when no connection is open, so closePort is only called on a
                    // connected manager.
                    if (DeviceConnFactoryManager.getDeviceConnFactoryManagers()[id] == null || !DeviceConnFactoryManager.getDeviceConnFactoryManagers()[id].connState) {
                        return
                    }
                    DeviceConnFactoryManager.getDeviceConnFactoryManagers()[id].closePort(id)
                    Utils.toast(this@PrinterActivity, getString(R.string.str_disconnect_success))
                    connectProgress.dismiss()
                }
                PRINTER_COMMAND_ERROR -> {
                    Utils.toast(this@PrinterActivity, getString(R.string.str_choice_printer_command))
                    connectProgress.dismiss()
                }
                CONN_PRINTER -> {
                    Utils.toast(this@PrinterActivity, getString(R.string.str_cann_printer))
                    connectProgress.dismiss()
                }
                // Reads the "Ip" and "Port" strings from the message data and builds a Wi-Fi
                // manager at slot id. The port is opened on a pool thread. A missing port throws
                // at the !!, and a non-numeric one throws NumberFormatException from parseInt.
                PrinterConstant.MESSAGE_UPDATE_PARAMETER -> {
                    //获取wifi端口和ip地址
                    val msgIp = msg.data.getString("Ip")
                    val msgPort = msg.data.getString("Port")
                    val factory = DeviceConnFactoryManager.Build()
                            .setConnMethod(DeviceConnFactoryManager.CONN_METHOD.WIFI)
                            .setIp(msgIp).setId(id)
                    factory.setPort(Integer.parseInt(msgPort!!)).build()
                    threadPool = ThreadPool.getInstantiation()
                    threadPool!!.addTask(Runnable {
                        DeviceConnFactoryManager.getDeviceConnFactoryManagers()[id].openPort()
                    })
                }
                else -> {
                    // Any other message code builds a Wi-Fi manager with a fixed IP and port. Its
                    // openPort job is queued on threadPool without first assigning it.
                    val factory1 = DeviceConnFactoryManager.Build()
                            .setConnMethod(DeviceConnFactoryManager.CONN_METHOD.WIFI)
                            .setIp("192.168.2.227").setId(id)
                    factory1.setPort(9100).build()
                    threadPool!!.addTask(Runnable {
                        DeviceConnFactoryManager.getDeviceConnFactoryManagers()[id].openPort()
                    })
                }
            }
        }
    }

    /**
     * Picks the text by comparing the string form of connMethod. For example, a Bluetooth
     * connection gives "BLUETOOTH\nMacAddress: " plus the address. The result is empty when
     * nothing is connected or the method name matches none of the four cases.
     */
    private fun getConnDeviceInfo(): String {
        var str = ""
        val manager = DeviceConnFactoryManager.getDeviceConnFactoryManagers()[id]
        if (manager != null && manager.connState) {
            if ("USB" == manager.connMethod.toString()) {
                str = "USB\n"
                str += "USB Name: " + manager.usbDevice().deviceName
            } else if ("WIFI" == manager.connMethod.toString()) {
                str = "WIFI\n"
                str += "IP: " + manager.ip + "\t"
                str += "Port: " + manager.port
            } else if ("BLUETOOTH" == manager.connMethod.toString()) {
                str = "BLUETOOTH\n"
                str += "MacAddress: " + manager.macAddress
            } else if ("SERIAL_PORT" == manager.connMethod.toString()) {
                str = "SERIAL_PORT\n"
                str += "Path: " + manager.serialPortPath + "\t"
                str += "Baudrate: " + manager.baudrate
            }
        }
        return str
    }

    override fun onDestroy() {
        super.onDestroy()
        Log.e(TAG, "onDestroy()")
        // Closes the ports in every slot, not just slot id, and then stops the pool and clears the
        // reference so that it is not used again.
        DeviceConnFactoryManager.closeAllPort()
        if (threadPool != null) {
            threadPool!!.stopThreadPool()
            threadPool = null
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.print_menu, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        val id = item.itemId

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_done) {
            // Both branches use CLEAR_TOP with SINGLE_TOP, which returns to an existing target
            // instance and removes the activities above it. Both also pass the EXIT extra. Only
            // the MainActivity branch uses startActivityForResult, with request code 10001.
            if (isHistoryMode){
                val intent = Intent(this, TransHistoryActivity::class.java)
                intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
                intent.putExtra("EXIT", true)
                startActivity(intent)
                overridePendingTransition(R.anim.slide_enter, R.anim.slide_exit)
            }else{
                val intent = Intent(this, MainActivity::class.java)
                intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
                intent.putExtra("EXIT", true)
                startActivityForResult(intent,10001)
                overridePendingTransition(R.anim.slide_enter, R.anim.slide_exit)
            }
            return true
        }

        return super.onOptionsItemSelected(item)
    }

    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }
    /**
     * Returns trans to the caller with RESULT_OK, including any number or confirmation set here,
     * so the caller can pick up those changes.
     */
    override fun onBackPressed() {
        val restartIntent = Intent()
        restartIntent.putExtra("trans", trans)
        setResult(Activity.RESULT_OK, restartIntent)
        finish()
        overridePendingTransition(R.anim.slide_enter, R.anim.slide_exit)
        super.onBackPressed()
    }

    /**
     * Reads the same five keys that onSaveInstanceState writes, so they replace the values
     * initData already loaded from the bundle in onCreate.
     */
    override fun onRestoreInstanceState(savedInstanceState: Bundle?) {
        isHistoryMode = savedInstanceState!!.getBoolean("isHistoryMode",false)
        transType = savedInstanceState.getString("transType","")
        trans = savedInstanceState.getSerializable("trans") as Trans
        transDtlList = savedInstanceState.getSerializable("transDtlList") as ArrayList<TransDtl>
        payList = savedInstanceState.getSerializable("payList") as ArrayList<Payment>
    }

    /**
     * These key names must match the ones read in initData and in onRestoreInstanceState.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        outState.putSerializable("trans", trans)
        outState.putSerializable("transDtlList", transDtlList)
        outState.putSerializable("payList", payList )
        outState.putString("transType", transType )
        outState.putBoolean("isHistoryMode", isHistoryMode)
        super.onSaveInstanceState(outState)
    }

    /**
     * For a Bluetooth pick, any port already open in slot id is closed first. The progress dialog
     * is then shown until the receiver reports a state. A manager is built with the chosen MAC
     * address, and openPort runs on a pool thread.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == RESULT_OK) {
            if (requestCode == PrinterConstant.BLUETOOTH_REQUEST_CODE) {
                closePort()
                connectProgress.show()
                //获取蓝牙mac地址
                val address = data!!.getStringExtra("address")
                DeviceConnFactoryManager.Build()
                        .setId(id)//设置端口ID(不设置默认为0，可用于区分不同连接方式的多个打印机对象)
                        .setConnMethod(DeviceConnFactoryManager.CONN_METHOD.BLUETOOTH)//设置端口连接方式
                        .setMacAddress(address)//设置连接的蓝牙mac地址
                        .build()
                Log.d(TAG, "onActivityResult: 连接蓝牙$id")
                threadPool = ThreadPool.getInstantiation()
                threadPool!!.addTask(Runnable { DeviceConnFactoryManager.getDeviceConnFactoryManagers()[id].openPort() })

            }
        }
    }

    /**
     * Cancels the manager's reader, closes its port and sets mPort to null, so later calls find
     * nothing to close. A slot with no manager or no port is left alone.
     */
    private fun closePort() {
        if (DeviceConnFactoryManager.getDeviceConnFactoryManagers()[id] != null && DeviceConnFactoryManager.getDeviceConnFactoryManagers()[id].mPort != null) {
            DeviceConnFactoryManager.getDeviceConnFactoryManagers()[id].reader.cancel()
            DeviceConnFactoryManager.getDeviceConnFactoryManagers()[id].mPort.closePort()
            DeviceConnFactoryManager.getDeviceConnFactoryManagers()[id].mPort = null
        }
    }
}
