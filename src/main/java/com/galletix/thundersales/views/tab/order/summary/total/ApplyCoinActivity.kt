/*
 * Lets the user apply a customer's coin balance to the transaction held by TransManager, then send
 * the order. On create, it fetches the customer's coin data from the API on an IO thread. It then
 * reads coin history from the local database, takes the available coin count and draws the totals.
 * Both dialogs set mTrans.coin, capped at the available count, then call coinConversion,
 * recalculate the totals and redraw. The confirm menu item saves the amounts, posts any unsent new
 * customers and then the transaction, broadcasts a reload and returns to MainActivity. Back clears
 * any applied coin, and nearly every method assumes mTrans is non-null.
 */
package com.galletix.thundersales.views.tab.order.summary.total

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity

import com.galletix.thundersales.R
import com.galletix.thundersales.database.DatabaseManager
import com.galletix.thundersales.models.CoinHistory
import com.galletix.thundersales.models.NewCustomer
import com.galletix.thundersales.utils.APIManager
import com.galletix.thundersales.utils.MyUtils
import com.galletix.thundersales.utils.NetworkManager
import com.galletix.thundersales.utils.TransManager
import com.galletix.thundersales.utils.extension.currency
import com.galletix.thundersales.utils.extension.toStringAsFixed
import com.galletix.thundersales.views.tab.MainActivity

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ApplyCoinActivity : AppCompatActivity() {

    /**
     * Set by checkCoinData from coinList, so it stays 0 until the first sync has loaded coin
     * history.
     */
    private var availableCoin: Int = 0
    private lateinit var db: DatabaseManager
    internal lateinit var transM: TransManager
    internal lateinit var apiMgr: APIManager

    private lateinit var coinLinearLayout: LinearLayout
    private lateinit var availCoinLinearLayout: LinearLayout
    private lateinit var coinGroupTxtView: TextView
    private lateinit var availCoinTxtView: TextView
    private lateinit var applyCoinTxtView: TextView
    private lateinit var coinAmtTxtView: TextView
    private lateinit var roundingTxtView: TextView
    private lateinit var totalAmtTxtView: TextView

    /**
     * Replaced as a whole by loadCoinData; checkCoinData reads it on every redraw.
     */
    private var coinList: MutableList<CoinHistory> = mutableListOf()

    /**
     * Kept so onDestroy can cancel the sync before it touches destroyed views.
     */
    private var syncJob: Job? = null

    // ===================================================================================================
    // LIFECYCLE
    // ===================================================================================================
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_apply_coin)
        title = "Apply Coin"

        initObject()
        initView()
        setupOnClickListener()
        // Must run after initView, because its coroutine ends in setupView, which writes to the
        // text views bound there.
        syncLatestCoin()
    }

    override fun onDestroy() {
        // Cancelling stops a pending sync from loading data or redrawing after the screen is gone.
        syncJob?.cancel()
        super.onDestroy()
    }

    // ===================================================================================================
    // INITIALIZATION
    // ===================================================================================================
    private fun initObject() {
        db = DatabaseManager.getInstance(this)
        transM = TransManager.getInstance(this)
        apiMgr = APIManager(this)
    }

    private fun initView() {
        coinLinearLayout = findViewById(R.id.coinLinearLayout)
        availCoinLinearLayout = findViewById(R.id.availCoinLinearLayout)
        coinGroupTxtView = findViewById(R.id.coinGroupTxtView)
        availCoinTxtView = findViewById(R.id.availCoinTxtView)
        applyCoinTxtView = findViewById(R.id.applyCoinTxtView)
        coinAmtTxtView = findViewById(R.id.coinAmtTxtView)
        roundingTxtView = findViewById(R.id.roundingTxtView)
        totalAmtTxtView = findViewById(R.id.totalAmtTxtView)
    }

    @SuppressLint("SetTextI18n")
    private fun setupView() {
        // Runs first so availableCoin is refreshed and an over-applied coin is reset before any
        // value is shown.
        checkCoinData()

        transM.mTrans!!.let { m->
            coinGroupTxtView.text = m.trans_group
            // Shows the coin left after the applied amount, e.g. 50 available and 20 applied shows
            // 30; with nothing available it shows 0.
            availCoinTxtView.text = if (availableCoin > 0) {
                String.format("%d", availableCoin - m.coin)
            } else {
                "0"
            }
            applyCoinTxtView.text = String.format("%d", m.coin)
            // The coin amount is shown negated because it is taken off the total.
            coinAmtTxtView.text = "-${currency(m.coin_amt.toStringAsFixed(2))}"
            roundingTxtView.text = currency(m.five_cent_adj.toStringAsFixed(2))
            totalAmtTxtView.text = currency(m.total_amt.toStringAsFixed(2))
        }
    }

    private fun setupOnClickListener() {
        // Tapping the available row applies every coin; tapping the coin row lets the user enter a
        // count.
        availCoinLinearLayout.setOnClickListener { presentFullCoinView() }
        coinLinearLayout.setOnClickListener { presentCoinView() }
    }

    private fun presentFullCoinView() {
        val builder = AlertDialog.Builder(this).apply {
            setTitle("Apply All Coins")
            setMessage("Are you sure you want to apply all coins?")
            setCancelable(true)
            setNegativeButton("No") { dialog, _ -> dialog.cancel() }
            setPositiveButton("Yes") { dialog, _ ->
                transM.mTrans!!.apply {
                    // Order matters: coin is set first, coinConversion then works on the new
                    // count, totals are recalculated from the details, and the screen is redrawn.
                    coin = availableCoin
                }
                transM.mTrans!!.coinConversion()
                calculateTrans()
                setupView()
            }
        }
        val dialog = builder.create()
        dialog.show()
    }

    private fun presentCoinView() {
        val dialogLayout = View.inflate(this,R.layout.dialog_apply_coin,null)
        val coinDetailTxtView = dialogLayout.findViewById<TextView>(R.id.coinDetailTxtView)
        val applyCoinEditTxt = dialogLayout.findViewById<EditText>(R.id.applyCoinEditTxt)

        coinDetailTxtView.text = "How many coin do you want to use?"

        val builder =  AlertDialog.Builder(this)
            .setTitle("Apply Coin")
            .setView(dialogLayout)
            .setPositiveButton("Save") { dialog, _ ->
                applyCoinEditTxt.clearFocus()

                // An empty field clears the applied coin to 0.
                if (!applyCoinEditTxt.text.toString().isNullOrEmpty()) {
                    // Text that does not parse as an Int falls back to the full available count,
                    // and any larger value is capped. With 40 available, an entry of 100 applies
                    // 40 and an entry of 15 applies 15.
                    val apply = applyCoinEditTxt.text.toString().toIntOrNull() ?: availableCoin
                    transM.mTrans!!.coin = if (apply >= availableCoin) availableCoin else apply
                } else {
                    transM.mTrans!!.coin = 0
                }

                // Same sequence as the apply-all dialog: conversion, then recalculated totals,
                // then a redraw.
                transM.mTrans!!.coinConversion()

                calculateTrans()
                setupView()

                // hide keyboard
                val imm: InputMethodManager = getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
                // Uses the dialog view's window token, since the keyboard was opened for the
                // dialog's edit field.
                imm.hideSoftInputFromWindow(coinDetailTxtView.windowToken, 0)
            }
            .setNegativeButton("Cancel") { dialog, which ->
                // hide keyboard
                val imm: InputMethodManager = getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
                imm.hideSoftInputFromWindow(coinDetailTxtView.windowToken, 0)
                dialog.cancel()
            }

        val dialog = builder.create()
        dialog.show()

        // always show keyboard when coin view is opened
        applyCoinEditTxt.requestFocus()
        val inputMethodManager: InputMethodManager = getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
        // Forces the keyboard open after show(), so focus is already on the edit field when it
        // appears.
        inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0)
    }

    private fun syncLatestCoin() {
        // show loading
        val dialog = MyUtils.showLoading(this, "Loading....")

        // Starts on the main thread, switches to IO only for the API call, and returns to main to
        // query and redraw.
        syncJob = GlobalScope.launch(Dispatchers.Main) {
            delay(200)
            withContext(Dispatchers.IO) {
                transM.mTrans!!.apply {
                    // The apply block gives direct access to the transaction's cust_code and
                    // company_id for the request.
                    apiMgr.getCoinByCustFromAPI(cust_code, company_id)
                }
            }

            // load and refresh
            loadCoinData()
            setupView()

            // The loading dialog closes only after the data has been reloaded and redrawn.
            dialog.dismiss()
        }
    }

    private fun loadCoinData() {
        transM.mTrans!!.let {m ->
            val whereClause = "WHERE cust_code = ? AND company_id = ? AND group_used = ?"
            val args = arrayOf(m.cust_code, m.company_id.toString(), m.trans_group)
            coinList = db.getAllCoinHistory(whereClause, args)
        }
    }

    private fun checkCoinData() {
        // get current available coin
        for (coin in coinList) {
            availableCoin = coin.coin
        }

        // double check if coin apply is greater than available coin
        transM.mTrans!!.let { m ->
            if (m.coin > availableCoin) {
                m.coin = 0
                transM.mTrans!!.coin_amt = 0.00
                calculateTrans()
            }
        }
    }

    // ===================================================================================================
    // SEND ORDER TASK
    // ===================================================================================================
    private fun prepareToSendOrder() {
        // With no connection, the method stops before showing the confirmation.
        if (!NetworkManager.isOnline(this)) {
            Toast.makeText(this, "No internet connection", Toast.LENGTH_SHORT).show()
            return
        }

        val builder =
            AlertDialog.Builder(this).setTitle("Coin Confirmation")
                .setMessage("The transaction will be sent out once you confirm to apply the coin")
                .setCancelable(true)
                .setNegativeButton("Cancel") { dialog, _ -> dialog.cancel() }
                .setPositiveButton(getString(R.string.txt_ok)) { dialog, which ->
                    // store the amounts and update pay amount when coin is applied
                    if (transM.mTrans!!.coin > 0) {
                        db.updateTransAmount(transM.mTrans!!)
                        transM.checkAndUpdatePayAmount()
                    }

                    // A transaction number is generated only when none exists, and the payment
                    // number is then updated to match it.
                    if (transM.mTrans!!.trans_no.isEmpty()) {
                        transM.mTrans!!.generateTransNo(this)
                        transM.checkAndUpdatePayTranNo()
                    }

                    performSendOrder()
                }
        val dialog = builder.create()
        dialog.show()
    }

    private fun performSendOrder() {
        var compId = 0
        // Each pass overwrites compId, so the last company link wins; with no rows it stays 0.
        for (pivot in db.getAllUserHasCompany()) {
            compId = pivot.id
        }
        // The type and company id are joined into the clause as text rather than bound arguments.
        val whereNext = "WHERE trans_type_id = " + transM.mTrans!!.trans_type + " AND pivot_id = " + compId
        val dbNextTransNum = db.getTransNumber(whereNext)

        // only the first matching record is used
        var nextTransNum = 0
        // Breaks after the first row; with no rows nextTransNum stays 0.
        for (tran in dbNextTransNum) {
            nextTransNum = tran.next_number
            break
        }

        // get new customer
        val whereClause = "AND cust_code = ? AND sync_status = 0"
        val args = arrayOf(transM.mTrans!!.cust_code)
        val customers = db.getAllNewCust("", whereClause, args)

        // show loading
        val dialog = MyUtils.showLoading(this, "Sending Data...1/1")


        // New customers are posted in order before the transaction, all inside the same IO block.
        GlobalScope.launch(Dispatchers.Main) {
            withContext(Dispatchers.IO) {
                // start sending data
                for (customer in customers) {
                    performPostCustData(customer)
                }
                apiMgr.postTransDataAPI(transM.mTrans!!, nextTransNum, compId) { message, httpCode, status, json ->
                    try {
                        if (status) {
                            // Only transaction types 3 and 4 read a payment array from the
                            // response; each entry updates payment history and saves a
                            // notification.
                            if (transM.mTrans!!.trans_type == 3 || transM.mTrans!!.trans_type == 4) {
                                if (json.has("payment")) {
                                    val jsonPayArr = json.getJSONArray("payment") // Getting JSON Array node
                                    // looping through all payments
                                    if (jsonPayArr != null) {
                                        for (i in 0 until jsonPayArr.length()) {
                                            val paymentJson = jsonPayArr.getJSONObject(i)
                                            // Missing fields default to an empty number and id 0
                                            // rather than failing.
                                            val transNo = paymentJson.optString("trans_no", "")
                                            val paymentId = paymentJson.optLong("payment_id", 0)

                                            transM.mTrans!!.updatePaymentToHistory(this@ApplyCoinActivity, httpCode, transNo, paymentId)

                                            when (transM.mTrans!!.trans_type) {
                                                3 -> {
                                                    apiMgr.saveNotification("Invoice Payment Sent", "$transNo - Sent successful",1)
                                                }
                                                4 -> {
                                                    apiMgr.saveNotification("Cash Sales Payment Sent", "$transNo - Sent successful",1)
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                            // update transaction info
                            transM.mTrans!!.updateTransactionInfo(this@ApplyCoinActivity, httpCode)
                        }

                        // The callback may run off the main thread, so the toast is posted to the
                        // UI thread; it shows the message whether or not the send succeeded.
                        runOnUiThread {
                            MyUtils.showToast(this@ApplyCoinActivity, message)
                        }

                        // dismiss loading
                        dialog.dismiss()
                        // The reload broadcast and the return to MainActivity happen after every
                        // response, successful or not.
                        broadcastIntent()
                        backToFirstActivity()

                    } catch (e: Exception) {
                        throw e
                    }
                }
            }
        }
    }

    internal fun performPostCustData(newCust: NewCustomer) {
        apiMgr.postNewCustDataAPI(newCust) { message, status, result ->
            if (status) {
                // The result is only logged; a failure here does not stop the transaction post
                // that follows.
                Log.d("devtag", "New customer sent successfully")
            } else {
                Log.d("devtag", "Failed to send new customer")
            }
        }
    }

    private fun calculateTrans() {
        // Replaces mTrans with the recalculated object, so later reads must go through transM
        // rather than a held reference.
        transM.mTrans = transM.calculateTransTotal(transM.mTrans!!, transM.mTransDtlList)
    }

    // ===================================================================================================
    // OVERRIDE
    // ===================================================================================================
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.apply_coin_menu, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.action_confirm -> {
                prepareToSendOrder()
            }
        }
        // Every item, including confirm, still passes to the superclass.
        return super.onOptionsItemSelected(item)
    }

    override fun onBackPressed() {
        // Leaving clears the applied coin and recomputes totals, so the transaction does not keep
        // a discount that was never confirmed.
        if (transM.mTrans!!.coin > 0) {
            // clean coin when leaving
            transM.mTrans!!.coin = 0
            transM.mTrans!!.coin_amt = 0.00
            calculateTrans()
        }

        finish()
        overridePendingTransition(R.anim.slide_enter, R.anim.slide_exit)
    }

    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

    // ===================================================================================================
    // HELPER
    // ===================================================================================================
    internal fun backToFirstActivity() {
        val intent = Intent(this, MainActivity::class.java)
        // CLEAR_TOP with SINGLE_TOP brings the existing MainActivity forward and removes the
        // screens above it, and the EXIT extra is passed with the intent.
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
        intent.putExtra("EXIT", true)
        startActivityForResult(intent, 10001)
        overridePendingTransition(R.anim.slide_enter, R.anim.slide_exit)
    }

    internal fun broadcastIntent() {
        val intent = Intent()
        // The action is a plain string, so any receiver registered for it reloads its
        // notifications.
        intent.action = "com.thundersales.ReloadNotification"
        // Includes packages in the stopped state as broadcast targets.
        intent.flags = Intent.FLAG_INCLUDE_STOPPED_PACKAGES
        sendBroadcast(intent)
    }


}
