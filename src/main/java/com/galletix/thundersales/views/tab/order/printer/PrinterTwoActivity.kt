/*
 * Shows a receipt preview for one transaction and prints it by writing printer command bytes to a
 * Bluetooth RFCOMM socket. onCreate reads the transaction, its detail lines and its payments from
 * the intent extras, then has ReceiptManager build both the preview text and the byte array to
 * print. The print button may first confirm the transaction in the database and assign it a
 * transaction number, then regenerates the receipt. It writes to an already connected socket, or
 * else goes through enabling Bluetooth, picking a device, connecting on a worker thread and
 * printing from the handler. mBluetoothSocket and printByteArray are the state shared by these
 * steps.
 */
package com.galletix.thundersales.views.tab.order.printer

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.app.ProgressDialog
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothSocket
import android.content.ContentValues
import android.content.Intent
import android.os.Bundle
import android.os.CountDownTimer
import android.os.Handler
import android.os.Message
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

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
import com.galletix.thundersales.views.tab.setting.configuration.getShowRemark1Key
import com.galletix.thundersales.views.tab.setting.transhistory.TransHistoryActivity

import java.io.IOException
import java.nio.ByteBuffer
import java.util.UUID

/**
 * Implements Runnable so that the activity itself is the body of the connection thread started in
 * onActivityResult.
 */
class PrinterTwoActivity : AppCompatActivity(), Runnable {
    private var mBluetoothAdapter: BluetoothAdapter? = null
    private val applicationUUID = UUID
            .fromString("00001101-0000-1000-8000-00805F9B34FB") // Standard SerialPortService ID
    private var mBluetoothConnectProgressDialog: ProgressDialog? = null
    /**
     * Created and connected in run on a worker thread but read on the UI thread; null until the
     * first connection attempt, and non-null but unconnected after a failed one.
     */
    private var mBluetoothSocket: BluetoothSocket? = null
    private var mBluetoothDevice: BluetoothDevice? = null

    private lateinit var previewEditTxt: EditText

    private var printData = ""
    private var previewTextString = ""
    private var transType = ""

    private var trans = Trans()
    private var transDtlList = ArrayList<TransDtl>()
    private var payList = ArrayList<Payment>()
    private var compInfoList = ArrayList<CompanyInfo>()

    private lateinit var receiptManager: ReceiptManager
    /**
     * The bytes sent to the printer; generatePreview reassigns them together with
     * previewTextString, so the printout always matches the preview built in the same pass.
     */
    private lateinit var printByteArray: ByteArray
    private lateinit var transManager: TransManager
    private lateinit var dbManager: DatabaseManager

    private lateinit var tvConnState: TextView

    /**
     * Decides which screen the Done menu action returns to.
     */
    private var isHistoryMode = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_printer_two)
        title = "Print Preview (P2)"

        initObject()
        initView()
        initData()

        val intent = intent
        if (intent.extras != null) {
            // Each extra is cast without a null check, so starting this activity without "trans",
            // "transDtlList" or "payList" fails here.
            trans = intent.extras!!.get("trans") as Trans
            // Turns the numeric type id into the type name from the trans_type table;
            // ReceiptManager receives this name, not the id.
            transType = dbManager.getStringFromTable("trans_type", "trans_type", "WHERE id = " + trans.trans_type + " ")
            transDtlList = intent.extras!!.get("transDtlList") as ArrayList<TransDtl>
            payList = intent.extras!!.get("payList") as ArrayList<Payment>
            isHistoryMode = intent.extras!!.getBoolean("isHistoryMode", false)
        }

        // Must come after initObject and initData, because generation uses the display flags,
        // digit settings and company info that initData loads into ReceiptManager.
        generatePreview()

        previewEditTxt.setText(previewTextString)
        printData = previewTextString
    }

    private fun initObject() {
        transManager = TransManager.getInstance(this);
        dbManager = DatabaseManager.getInstance(this);
        receiptManager = ReceiptManager.getInstance()
    }

    override fun onDestroy() {
        super.onDestroy()
        try {
            if (mBluetoothSocket != null)
                mBluetoothSocket?.close()
        } catch (e: Exception) {
            Log.e("Tag", "Exe ", e)
        }
    }

    // CONNECTION
    @SuppressLint("HandlerLeak")
    private val mHandler = object : Handler() {
        override fun handleMessage(msg: Message) {
            mBluetoothConnectProgressDialog!!.dismiss()
            tvConnState.text = getString(R.string.str_conn_state_connected)
            Toast.makeText(this@PrinterTwoActivity, "Device is connected", Toast.LENGTH_SHORT).show()
            triggerPrintAction()
        }
    }

    private fun initView() {

        previewEditTxt = findViewById(R.id.previewEditTxt)
        tvConnState = findViewById(R.id.tv_connState)
    }

    private fun initData() {

        compInfoList = dbManager.getCompanyInfo()
        val pref = getSharedPreferences("MyPref", MODE_PRIVATE)
        // Each receipt display flag defaults to true when the preference was never saved.
        receiptManager.setShowItemRmk1(pref.getBoolean(getShowRemark1Key(), true));
        receiptManager.setShowItemCode(pref.getBoolean("receiptShowItemCode", true));
        receiptManager.setShowItemUOM(pref.getBoolean("receiptShowItemUOM", true));
        receiptManager.setShowPrintedOn(pref.getBoolean("receiptShowPrintedOn", true));
        receiptManager.setShowBAddress(pref.getBoolean("receiptShowBAddress", true));
        receiptManager.setShowDAddress(pref.getBoolean("receiptShowDAddress", true));

        // Every company row overwrites the digit settings, so the last row wins; with no rows
        // ReceiptManager keeps whatever digits it already had.
        for (company in compInfoList) {
            receiptManager.setQtyDigits(company.stock_decimal)
            receiptManager.setPriceDigits(company.price_decimal)
        }
    }

    fun btnReceiptPrint(view: View) {

        // An unconfirmed transaction (is_confirm 0) needs explicit consent first, because
        // confirming is written to the database and blocks further editing.
        if (trans.is_confirm() == 0) {
            val builder = AlertDialog.Builder(this)
            builder.setTitle("Print Confirmation")
            builder.setMessage("Are you confirm you want to print? You can't edit anymore once you confirm this transaction.").setCancelable(false)
                .setPositiveButton("Confirm", { dialog, id ->

                    trans.set_confirm(1)
                    val values = ContentValues()
                    values.put("is_confirm", 1)
                    dbManager.updateTableRow("temp_trans", values, "id = ?", trans.id.toString())

                    // For transaction type 4 only the first payment is marked confirmed, because
                    // the loop breaks after one pass.
                    if (trans.trans_type == 4) {
                        for (pay in payList) {
                            pay.set_confirm(1)

                            val valuesPay = ContentValues()
                            valuesPay.put("is_confirm", 1)
                            dbManager.updateTableRow("temp_payment", valuesPay, "id = ?", pay.id.toString())
                            break
                        }
                    }

                    // The number must be assigned before printing, because checkTransNoEmptyOrNot
                    // regenerates printByteArray with it.
                    checkTransNoEmptyOrNot()
                    checkAndPrintData()
                })
                .setNegativeButton("Cancel", { dialog, id ->
                    dialog.cancel()
                })

            builder.create().show()

        } else {
            checkTransNoEmptyOrNot()
            checkAndPrintData()
        }
    }

    /**
     * Reuses the trans_no already stored for this row unless isSkip is set. Otherwise it takes the
     * first numbering row matching the type and user-company pivot and calls generateNumber on it,
     * falling back to MyUtils.localNumber when no numbering row exists. The new number is saved
     * and copied to the payment, then the numbering row is written back. Finally, if another
     * temp_trans row already holds the same number, the method calls itself with isSkip true, and
     * repeats while duplicates are found.
     */
    private fun generateTransNo(typeID: Int, isSkip: Boolean) {

        val whereClause = "WHERE id = " + trans.id
        val transNoResult = dbManager.getStringFromTable("trans_no", "temp_trans", whereClause)
        if (!isSkip && transNoResult.length > 0) {
            trans.trans_no = transNoResult
            checkAndUpdatePayTranNo()
        } else {
            var pivotID = 0
            // Keeps the id of the last user-company row, or 0 when there is none.
            for (pivot in dbManager.getAllUserHasCompany()) {
                pivotID = pivot.id;
            }
            val numberClause = "WHERE trans_type_id = '" + typeID + "' AND pivot_id = '" + pivotID + "' "
            val transNoList = dbManager.getTransNumber(numberClause)
            if (transNoList.size > 0)
                for (transNo in transNoList) {
                    val result = transNo.generateNumber(transNo)
                    trans.trans_no = result
                    break
                }
            else
                trans.trans_no = MyUtils.localNumber(trans)

            dbManager.updateTransNo(trans)
            checkAndUpdatePayTranNo()

            // Writes back only the same first numbering row that the number was generated from.
            for (transNo2 in transNoList) {
                dbManager.updateTransNumber(transNo2)
                break
            }
        }

        if (trans.trans_no.length > 0) {
            // Example: if this row has id 7 and row 3 already holds the generated number, the
            // count is 1, so a new number is generated.
            val transNOCount = "WHERE trans_no = '" + trans.trans_no + "' AND id <> " + trans.id
            val count = dbManager.getIntFromTable("COUNT(id)", "temp_trans", transNOCount)
            if (count > 0) {
                generateTransNo(trans.trans_type, true)
            }
        }
    }

    /**
     * Does nothing once a number exists. Otherwise it assigns one and rebuilds the preview and
     * print bytes so that the printed receipt shows the number.
     */
    private fun checkTransNoEmptyOrNot() {
        if (trans.trans_no.length == 0) {
            generateTransNo(trans.trans_type, false)
            previewTextString = ""
            printData = ""

            generatePreview()

            previewEditTxt.setText(previewTextString)
            printData = previewTextString
        }
    }

    /**
     * For type 4, copies the transaction number to the first payment in memory, to its
     * temp_payment row, and to every temp_payment_dtl row whose trans_id is that payment's id.
     */
    private fun checkAndUpdatePayTranNo() {
        if (trans.trans_type == 4) {
            for (pay in payList) {
                pay.trans_no = trans.trans_no
                pay.doc_trans_no = trans.trans_no

                val values = ContentValues()
                values.put("trans_no ", trans.trans_no)
                values.put("doc_trans_no ", trans.trans_no)
                dbManager.updateTableRow("temp_payment", values, "id = ?", pay.id.toString())

                val valuesPayDtl = ContentValues()
                valuesPayDtl.put("ko_trans_no", trans.trans_no)
                dbManager.updateTableRow("temp_payment_dtl", valuesPayDtl, "trans_id = ?", pay.id.toString())

                break
            }
        }
    }

    /**
     * receiptType 0 selects the first receipt layout and any other value selects the second;
     * initPrint is called before either so that output from an earlier generation is cleared.
     */
    private fun generatePreview() {
        val pref = getSharedPreferences("MyPref", MODE_PRIVATE)
        val receiptType = pref.getInt("receiptType", 0)
        val receiptSizeType = pref.getInt("receiptSizeType", 0)

        // Set before generation so that the chosen layout is built for the configured paper size.
        receiptManager.receiptSizeType = receiptSizeType

        if (receiptType == 0) {
            receiptManager.initPrint();
            receiptManager.generateReceiptString(transType, trans, transDtlList, payList, compInfoList);
            previewTextString = receiptManager.printStr;

            val printCommand = receiptManager.printCommand.command;
            printByteArray = printCommand.toByteArray();

        } else {

            receiptManager.initPrint();
            receiptManager.generateReceiptTwoStr(transType, trans, transDtlList, payList, compInfoList);
            previewTextString = receiptManager.printStr;

            val printCommand = receiptManager.printCommand.command;
            printByteArray = printCommand.toByteArray();
        }
    }

    /**
     * Only logs the bonded devices; choosing a device happens in DeviceListActivity.
     */
    private fun listPairedDevices() {
        val mPairedDevices = mBluetoothAdapter!!.bondedDevices
        if (mPairedDevices.size > 0) {
            for (mDevice in mPairedDevices) {
                Log.v(TAG, "PairedDevices: " + mDevice.name + "  " + mDevice.address)
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Returned from DeviceListActivity with the chosen address in the "DeviceAddress" extra.
        if (requestCode == REQUEST_CONNECT_DEVICE) {
            if (resultCode == RESULT_OK) {

                val mExtra = data!!.extras
                val mDeviceAddress = mExtra!!.getString("DeviceAddress")!!
                Log.v(TAG, "Coming incoming address $mDeviceAddress")

                mBluetoothDevice = mBluetoothAdapter!!.getRemoteDevice(mDeviceAddress)
                // The dialog cannot be cancelled, so it stays up until the handler, the timer or
                // run dismisses it.
                mBluetoothConnectProgressDialog = ProgressDialog.show(this,
                    "Connecting...", mBluetoothDevice!!.name + " : "
                            + mBluetoothDevice!!.address, true, false)
                this.tvConnState.text = getString(R.string.str_conn_state_connecting)
                val mBlutoothConnectThread = Thread(this)
                mBlutoothConnectThread.start()

                // A five-second timeout check. If the socket exists but is still unconnected at
                // the end, it is closed and the failure is shown. If no socket exists yet, nothing
                // is reported here.
                object : CountDownTimer(5000, 1000) {
                    override fun onTick(millisUntilFinished: Long) {
                    }

                    override fun onFinish() {
                        if (mBluetoothSocket != null
                            && !mBluetoothSocket!!.isConnected) {
                            closeSocket(mBluetoothSocket!!)
                            mBluetoothConnectProgressDialog!!.dismiss()
                            tvConnState.text = getString(R.string.str_conn_state_disconnect)
                            Toast.makeText(this@PrinterTwoActivity, "Failed to connect device", Toast.LENGTH_SHORT).show()
                        }
                    }
                }.start()
            }

        } else if (requestCode == REQUEST_ENABLE_BT) {
            // Bluetooth was just switched on, so the flow continues to device selection as in
            // checkAndPrintData.
            if (resultCode == RESULT_OK) {
                listPairedDevices()
                val connectIntent = Intent(this, DeviceListActivity::class.java)
                startActivityForResult(connectIntent, REQUEST_CONNECT_DEVICE)
            } else {
                Toast.makeText(this, "Message", Toast.LENGTH_SHORT).show()
            }
        }
    }

    private fun closeSocket(nOpenSocket: BluetoothSocket) {
        try {
            nOpenSocket.close()
            Log.d(TAG, "SocketClosed")
        } catch (ex: IOException) {
            Log.d(TAG, "CouldNotCloseSocket")
        }

    }

    /**
     * Prints at once over an existing connection. Otherwise it starts the connection flow, which
     * resumes in onActivityResult and ends by printing from mHandler.
     */
    private fun checkAndPrintData() {
        if (!triggerPrintAction()) {
            mBluetoothAdapter = BluetoothAdapter
                    .getDefaultAdapter()

            if (mBluetoothAdapter == null) {
                Toast.makeText(this, "Failed to get bluetooth device list",
                        Toast.LENGTH_SHORT).show()

            } else if (!mBluetoothAdapter!!.isEnabled) {

                val enableBtIntent = Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE)
                startActivityForResult(enableBtIntent,
                        REQUEST_ENABLE_BT)

            } else {
                listPairedDevices()
                val connectIntent = Intent(this,
                    DeviceListActivity::class.java)
                startActivityForResult(connectIntent,
                        REQUEST_CONNECT_DEVICE)
            }
        }
    }

    /**
     * Writes on a new thread because a socket write can block. A true result only means the write
     * was started; write errors are logged and never reach the caller.
     */
    private fun triggerPrintAction(): Boolean {
        if (mBluetoothSocket != null) {
            if (mBluetoothSocket!!.isConnected) {

                object : Thread() {
                    override
                    fun run() {
                        try {
                            mBluetoothSocket!!.outputStream
                                .write(printByteArray)
                        } catch (e: Exception) {
                            Log.e("MainActivity", "Exe ", e)
                        }
                    }
                }.start()

                return true
            }
        }
        return false
    }

    /**
     * Runs on the thread started in onActivityResult, because connect() blocks. Discovery is
     * cancelled first because an active scan slows RFCOMM connections. On a failed connect no
     * message is sent, so the progress dialog stays up until the CountDownTimer's onFinish reports
     * the failure. If no socket could be created, the failure is reported here on the UI thread.
     */
    override fun run() {
        try {
            mBluetoothSocket = mBluetoothDevice!!
                .createRfcommSocketToServiceRecord(applicationUUID)
            mBluetoothAdapter!!.cancelDiscovery()
            mBluetoothSocket!!.connect()
            mHandler.sendEmptyMessage(0)
        } catch (eConnectException: IOException) {
            Log.d(TAG, "CouldNotConnectToSocket", eConnectException)
            // A local copy lets the null check hold, because the field is a mutable var shared
            // with the UI thread.
            val socket = mBluetoothSocket
            if (socket != null) {
                closeSocket(socket)
            } else {
                runOnUiThread {
                    mBluetoothConnectProgressDialog?.dismiss()
                    tvConnState.text = getString(R.string.str_conn_state_disconnect)
                    Toast.makeText(this@PrinterTwoActivity, "Failed to connect device", Toast.LENGTH_SHORT).show()
                }
            }
            return
        }

    }

    /**
     * Writes the alignment bytes, then the format bytes, then the payload, and returns false if
     * any write throws.
     */
    private fun writeWithFormat(buffer: ByteArray, pFormat: ByteArray,
                                pAlignment: ByteArray): Boolean {
        try {
            val os = mBluetoothSocket!!.outputStream
            os.write(pAlignment)
            os.write(pFormat)
            os.write(buffer, 0, buffer.size)
        } catch (e: IOException) {
            Log.e(TAG, "Exception during write", e)
            return false
        }

        return true
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.print_menu, menu)
        return true
    }

    /**
     * Done clears the back stack down to the history screen in history mode, or to MainActivity
     * otherwise, passing EXIT true in both cases.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_done) {

            if (isHistoryMode) {
                val mainRedirect = Intent(this@PrinterTwoActivity, TransHistoryActivity::class.java)
                mainRedirect.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
                mainRedirect.putExtra("EXIT", true)
                startActivity(mainRedirect)
                overridePendingTransition(R.anim.slide_enter, R.anim.slide_exit)
            } else {
                val mainRedirect = Intent(this@PrinterTwoActivity, MainActivity::class.java)
                mainRedirect.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
                mainRedirect.putExtra("EXIT", true)
                startActivityForResult(mainRedirect, 10001)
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
     * Closes any socket and returns the updated transaction as the result, so the caller sees the
     * confirmation flag and transaction number set here.
     */
    override fun onBackPressed() {
        try {
            if (mBluetoothSocket != null) {
                mBluetoothSocket?.close()
            }
        } catch (e: Exception) {
            Log.e("Tag", "Exe ", e)
        }

        val data = Intent()
        data.putExtra("trans", trans)
        setResult(RESULT_OK, data)

        finish()
        overridePendingTransition(R.anim.slide_enter, R.anim.slide_exit)
        super.onBackPressed()
    }

    companion object {
        private var TAG = "TAG"
        /**
         * These two request codes select the branches of onActivityResult.
         */
        private var REQUEST_CONNECT_DEVICE = 1
        private var REQUEST_ENABLE_BT = 2

        /**
         * Packs the value into four big-endian bytes, logs each one in hex, and returns the last
         * byte, which is the lowest-order one. Example: 258 gives 00 00 01 02, so the result is
         * 0x02.
         */
        fun intToByteArray(value: Int): Byte {
            val b = ByteBuffer.allocate(4).putInt(value).array()

            for (k in b.indices) {
                println("Selva  [" + k + "] = " + "0x"
                        + UnicodeFormatter.byteToHex(b[k]))
            }

            return b[3]
        }
    }
}
