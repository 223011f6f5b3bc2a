/*
 * Lets a van salesperson open and close a sales session and open reports on the van's stock,
 * transactions and payments. onCreate runs its setup in a fixed order: services, then saved
 * session state and the feature list, then view binding, filling and click wiring. Opening and
 * closing go through a confirmation dialog, then a coroutine that shows a progress dialog and
 * calls the server on the IO dispatcher. On success it saves the new state in the "MyPref"
 * SharedPreferences and rebuilds the feature list. The adapter's report callbacks load data off
 * the main thread and hand it to one of two printer preview screens, chosen by the saved printer
 * type.
 */
package com.galletix.thundersales.views.tab.home.vansales

import android.app.AlertDialog
import android.app.ProgressDialog
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.galletix.thundersales.R
import com.galletix.thundersales.database.DatabaseManager
import com.galletix.thundersales.models.Payment
import com.galletix.thundersales.models.Stock
import com.galletix.thundersales.models.Trans
import com.galletix.thundersales.utils.APIManager
import com.galletix.thundersales.utils.MyUtils
import com.galletix.thundersales.utils.NetworkManager
import com.galletix.thundersales.utils.SettingManager
import com.galletix.thundersales.views.adapter.VanSalesFeaturesAdapter
import com.galletix.thundersales.views.tab.END_PREVIEW_REQUEST
import com.galletix.thundersales.views.tab.order.summary.printer.view.PrinterThreeActivity
import com.galletix.thundersales.views.tab.order.summary.printer.view.printer4.PrinterFourActivity
import java.io.Serializable
import kotlinx.coroutines.Dispatchers.IO
import kotlinx.coroutines.Dispatchers.Main
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Implements the adapter's click interface, so tapping a feature row calls stkReport, transReport
 * or closingReport on this activity.
 */
class VanSalesActivity : AppCompatActivity(), VanSalesFeaturesAdapter.AdapterOnClick {
    private lateinit var lastOpeningTxtView : TextView
    private lateinit var lastClosingTxtView : TextView
    private lateinit var statusTxtView : TextView
    private lateinit var openBtn : Button
    private lateinit var closeBtn : Button

    lateinit var dbManager: DatabaseManager
    lateinit var apiM : APIManager
    lateinit var setM: SettingManager

    private lateinit var vanSalesFeaturesAdapter : VanSalesFeaturesAdapter

    /**
     * Read from "newPrinterType". 0 selects PrinterFourActivity for every report and any other
     * value selects PrinterThreeActivity.
     */
    var printerType = 0
    /**
     * Filled on the IO dispatcher by transReport and closingReport and then sent as intent extras.
     */
    var transList = ArrayList<Trans>()
    var payList = ArrayList<Payment>()
    /**
     * The adapter gets this same list instance in initView, and setModule clears and refills it in
     * place.
     */
    var featureList = ArrayList<String>()
    /**
     * Set by getUserLocation. It is the location sent to the opening and closing APIs and the only
     * location used to filter stock queries.
     */
    var userLocation = ""
    private var userCode = ""
    /**
     * Session dates loaded from MyPref, empty until first saved. closingReport uses them as the
     * BETWEEN bounds for the closing period.
     */
    var openingDate = ""
    var closingDate = ""

    /**
     * Decides the status label and whether "Closing Report" is offered.
     */
    private var isOpenStatus = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_vansales)
        title = "Van Sales"
        // Order matters: initData queries dbManager built by initObject, initView gives the
        // adapter the list initData filled, and setupData writes into views that initView binds.
        initObject()
        initData()
        initView()
        setupData()
        setupOnClickListener()
    }

    private fun initObject() {
        dbManager = DatabaseManager.getInstance(this)
        apiM = APIManager(this)
        setM = SettingManager.getInstance(this)
        // Called here once, before any stock query reads setM.userSetting.isViewLocationQty.
        setM.getUserSettingList()
    }

    private fun initData() {
        // Mode 0 is MODE_PRIVATE. Missing keys yield 0, empty strings and false, so a first launch
        // shows CLOSED with blank dates and uses PrinterFourActivity.
        val sharePref = getSharedPreferences("MyPref", 0)
        printerType = sharePref.getInt("newPrinterType", 0)
        openingDate = sharePref.getString("openingDate", "").toString()
        closingDate = sharePref.getString("closingDate", "").toString()
        isOpenStatus = sharePref.getBoolean("isOpenStatus", false)

        // Runs after isOpenStatus is read, because setModule uses that flag to decide whether
        // "Closing Report" is appended.
        setModule()
        getUserLocation()
    }

    private fun initView() {
        lastOpeningTxtView = findViewById(R.id.lastOpeningTxtView)
        lastClosingTxtView = findViewById(R.id.lastClosingTxtView)
        openBtn = findViewById(R.id.openBtn)
        closeBtn = findViewById(R.id.closeBtn)
        statusTxtView = findViewById(R.id.statusTxtView)
        vanSalesFeaturesAdapter = VanSalesFeaturesAdapter(this, this,featureList)

        val featureView = findViewById<View>(R.id.vansales_features_lyt)
        val featureRv = featureView.findViewById<RecyclerView>(R.id.vansales_recycler_view_list)
        val featureTitleTxt = featureView.findViewById<TextView>(R.id.vansalesItemTitle)

        featureTitleTxt.text = "Features"
        // Row count changes do not resize the RecyclerView.
        featureRv.setHasFixedSize(true)
        featureRv.layoutManager = LinearLayoutManager(this@VanSalesActivity)
        featureRv.adapter = vanSalesFeaturesAdapter
    }

    private fun setupData() {
        lastOpeningTxtView.text = openingDate
        lastClosingTxtView.text = closingDate
        // Restores the label from the saved flag. updateVanSalesStatus sets the same views later,
        // after an open or close succeeds.
        if (isOpenStatus) {
            statusTxtView.text = "OPEN"
            statusTxtView.setTextColor(resources.getColor(R.color.colorPrimary))
        } else {
            statusTxtView.text = "CLOSED"
            statusTxtView.setTextColor(Color.RED)
        }
    }

    private fun setupOnClickListener() {
        openBtn.setOnClickListener {
            //open dialog
            confirmationDialog(true)
        }

        closeBtn.setOnClickListener {
            // checkHasPendingTrans shows its own "Closing fail" dialog and returns false when
            // unsent records exist, so the confirmation appears only when nothing is pending.
            if (checkHasPendingTrans()) {
                confirmationDialog(false)
            }
        }
    }

    /**
     * Builds one non-cancelable confirmation for either direction. isOpen picks the texts and
     * which of openingSales or closingSales runs on Confirm.
     */
    private fun confirmationDialog(isOpen: Boolean) {
        var title = ""
        val message : String
        if (isOpen) {
            title = "Open Sales Confirmation"
            message = "Are you sure want to open sales ?"
        } else {
            title = "Close Sales Confirmation"
            message = "Are you sure want to close sales ?"
        }

        val builder = AlertDialog.Builder(this)
                .setTitle(title)
        builder.setMessage(message)
                .setCancelable(false)
                .setPositiveButton(
                        "Confirm",
                        DialogInterface.OnClickListener { _, _ ->
                            if (isOpen) {
                                openingSales()
                            } else {
                                // closingSales only starts its own coroutine and returns. That
                                // coroutine shows its own progress dialog and does the connection
                                // check and upload.
                                GlobalScope.launch(Main){
                                    val progressDialog = ProgressDialog(this@VanSalesActivity)
                                    progressDialog.setCancelable(false)
                                    progressDialog.setCanceledOnTouchOutside(false)
                                    progressDialog.setMessage("Loading...")
                                    progressDialog.show()
                                    withContext(IO){
                                        closingSales()
                                    }
                                    progressDialog.dismiss()
                                }
                            }
                        })
                .setNegativeButton(
                        "Cancel",
                        DialogInterface.OnClickListener { dialog, _ -> dialog.cancel() })
        builder.create().show()
    }

    /**
     * Called from the IO dispatcher, so the toast is posted with runOnUiThread. Returns false when
     * NetworkManager reports no connection, and the callers then skip all server work.
     */
    fun checkConnectionStatus() : Boolean {
        if (!NetworkManager.isOnline(this)) {
            runOnUiThread {
                Toast.makeText(this, "No internet connection", Toast.LENGTH_SHORT).show()
            }
            return false
        }
        return true
    }

    /**
     * An empty messageStr falls back to a default failure text. For example, alertDialog(false,
     * "") shows "Sales Closing Status" with "Close sales fail. Please try again". It builds the
     * dialog inside runOnUiThread because callers run on background threads.
     */
    fun alertDialog(isOpen : Boolean, messageStr : String) {
        var title = ""
        var message = ""
        if (isOpen) {
            title = "Opening"
            message = if (messageStr.isNotEmpty()) messageStr else "Open sales fail. Please try again"
        } else {
            title = "Closing"
            message = if (messageStr.isNotEmpty()) messageStr else "Close sales fail. Please try again"
        }
        runOnUiThread {
            val builder = AlertDialog.Builder(this)
            builder.setTitle("Sales $title Status")
            builder.setMessage(message)
                    .setCancelable(false)
                    .setNegativeButton(
                            "Cancel",
                            DialogInterface.OnClickListener { dialog, _ -> dialog.cancel() })
            builder.create().show()
        }
    }

    /**
     * Check has pending Trans and payment
     * Return true if there are no pending
     */
    private fun checkHasPendingTrans() : Boolean {
        // Counts unsent temp_trans rows of trans_type 3 or 4 plus every temp_payment row. For
        // example, 0 transactions and 2 payments still block closing and return false.
        val transCount = dbManager.getTableCount("temp_trans", "WHERE trans_type IN (3,4)")
        val payCount = dbManager.getTableCount("temp_payment", "")

        if (transCount.toInt() > 0 || payCount.toInt() > 0) {
            runOnUiThread {
                val builder = AlertDialog.Builder(this)
                        .setTitle("Closing fail")
                builder.setMessage("Please send out all the pending transactions before close sales")
                        .setCancelable(false)
                        .setNegativeButton(
                                "Cancel",
                                DialogInterface.OnClickListener { dialog, _ -> dialog.cancel() })
                builder.create().show()
            }
            return false
        }

        return true
    }

    /**
     * Rebuilds the list from scratch, so repeated calls never duplicate entries. The three reports
     * always appear, and "Closing Report" is added only while the session is closed, giving four
     * rows when closed and three when open.
     */
    fun setModule() {
        featureList.clear()
        featureList.add("Stock Onhand Report")
        featureList.add("Transaction Report")
        featureList.add("Collection Report")

        if (!isOpenStatus) {
            featureList.add("Closing Report")
        }
    }

    private fun openingSales() {
        // Set from the server reply inside the opening callback and reused as the success text
        // once the stock download succeeds.
        var message = ""
        GlobalScope.launch(Main){
            val progressDialog = ProgressDialog(this@VanSalesActivity)
            progressDialog.setCancelable(false)
            progressDialog.setCanceledOnTouchOutside(false)
            progressDialog.setMessage("Loading...")
            progressDialog.show()
            // Waits 800 ms with the progress dialog showing before any connection check or network
            // work starts.
            delay(800)

            withContext(IO){
                // When offline the block does nothing more, and the coroutine goes straight to
                // dismissing the dialog.
                if (checkConnectionStatus()) {
                    var isOpenSuccess = false

                    //post salesman opening
                    val location = userLocation
                    val compID = dbManager.compID
                    // A null reply shows the generic opening failure. A reply without "status"
                    // shows no dialog and leaves isOpenSuccess false.
                    apiM.getVanSalesOpening(location, compID) { object1 ->
                        if (object1 != null) {
                            if (object1.has("status")) {
                                val code = object1.get("status").toString()
                                message = object1.get("message").toString()
                                val type = object1.get("type").toString()

                                // Elvis binds tighter than ==, so a non-numeric status becomes 0
                                // and counts as failure. Success needs status 200 and a type other
                                // than "error".
                                if (code.toIntOrNull() ?: 0 == 200 && type != "error") {
                                    runOnUiThread {
                                        progressDialog.setMessage("Getting Stock Data...")
                                    }
                                    isOpenSuccess = true
                                }
                                if (!isOpenSuccess) {
                                    alertDialog(true, message)
                                }
                            }
                        } else {
                            alertDialog(true, "")
                        }
                    }

                    //setup stock
                    if (isOpenSuccess) {
                        val location = userLocation
                        val compID = dbManager.compID
                        val addStkResponse = apiM.getVanSalesOpeningStk(location, compID)
                        if (addStkResponse) {
                            alertDialog(true, message)
                            runOnUiThread {
                                // Stores today's date as openingDate and the open flag in MyPref.
                                // initData reads them back on the next launch. It sets the
                                // status views, so it runs on the UI thread.
                                updateVanSalesStatus(true)
                                // updateVanSalesStatus has already set isOpenStatus to true, so
                                // the rebuilt list drops "Closing Report" before the adapter
                                // receives it.
                                setModule()
                                vanSalesFeaturesAdapter.setFeatureList(featureList)
                            }
                        } else {
                            alertDialog(true, "")
                        }
                    }
                }
            }
            // Runs on the main dispatcher after the IO block returns, whether opening succeeded,
            // failed or was skipped offline.
            progressDialog.dismiss()
        }
    }

    /**
     * Uploads the van's stock for userLocation. Status 200 with a type other than "error" shows
     * the message and marks the session closed. Status 200 with type "error" shows the message and
     * changes nothing. Any other status, or a reply without "status", shows no dialog.
     */
    fun closingSales() {
        GlobalScope.launch(Main){
            val progressDialog = ProgressDialog(this@VanSalesActivity)
            progressDialog.setCancelable(false)
            progressDialog.setCanceledOnTouchOutside(false)
            progressDialog.setMessage("Loading...")
            progressDialog.show()
            withContext(IO){
                //check Internet connection
                if (checkConnectionStatus()) {
                    //get stk list
                    val stkList = dbManager.getVanSalesStkList(setM.userSetting.isViewLocationQty, arrayOf(userLocation))
                    apiM.postClosingDataAPI(stkList, userLocation) {
                        if (it!!.has("status")) {
                            val code = it.get("status").toString()
                            val message = it.get("message").toString()
                            val type = it.get("type").toString()
                            if (code.toIntOrNull() ?: 0 == 200) {
                                if (type != "error") {
                                    alertDialog(false, message)
                                    runOnUiThread {
                                      updateVanSalesStatus(false)
                                      setModule()
                                      // isOpenStatus is now false, so setModule adds "Closing
                                      // Report" back before the list is pushed to the adapter.
                                      vanSalesFeaturesAdapter.setFeatureList(featureList)
                                    }
                                } else {
                                    alertDialog(false, message)
                                }
                            }
                        }
                    }
                }
            }
            progressDialog.dismiss()
        }
    }

    /**
     * get location code from dbManager
     */
    private fun getUserLocation() {
        // Uses only the first company's id. With an empty list, compID stays empty and the where
        // clause ends right after the equals sign.
        val hasCompList = dbManager.getAllUserHasCompany()
        var compID = ""

        for (userHasCompany in hasCompList) {
            compID = userHasCompany.id.toString()
            break
        }

        val where = "WHERE pivot_id = $compID"
        val userList = dbManager.getAllUserInfo(where)

        // If several rows match, the last one's location and code are kept. If none match, both
        // stay as empty strings.
        for (userInfo in userList) {
            userLocation = userInfo.location
            userCode = userInfo.code
        }
    }

    /**
     * on Stk Report clicked
     */
    override fun stkReport(isStkOnHand : Boolean) {
        // stkList is assigned inside the IO block and read only after withContext returns, so the
        // extras carry the loaded list.
        lateinit var intent : Intent
        var stkList : ArrayList<Stock>? = null

        GlobalScope.launch(Main){
            val progressDialog = ProgressDialog(this@VanSalesActivity)
            progressDialog.setCancelable(false)
            progressDialog.setCanceledOnTouchOutside(false)
            progressDialog.setMessage("Loading...")
            progressDialog.show()
            withContext(IO){
                //get stk list
                stkList = dbManager.getVanSalesStkList(setM.userSetting.isViewLocationQty, arrayOf(userLocation))
            }
            progressDialog.dismiss()
            // Same printer choice as the other reports: type 0 uses PrinterFourActivity, anything
            // else PrinterThreeActivity.
            if (printerType == 0) {
                intent = Intent(this@VanSalesActivity, PrinterFourActivity::class.java)
            } else {
                intent = Intent(this@VanSalesActivity, PrinterThreeActivity::class.java)
            }

            intent.apply {
                flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
                putExtra("isVanSales", true)
                putExtra("stkList", stkList)
                putExtra("openDate", openingDate)
                putExtra("closeDate", closingDate)
                // isStkOnHand tells the preview which stock report the user picked.
                putExtra("isStkReport", isStkOnHand)
                putExtra("userCode", userCode)
                putExtra("location", userLocation)
                putExtra("isOpenStatus", isOpenStatus)
            }
            // Unlike transReport, the stock and closing previews are started for a result under
            // END_PREVIEW_REQUEST.
            startActivityForResult(intent, END_PREVIEW_REQUEST)
            this@VanSalesActivity.overridePendingTransition(R.anim.anim_slide_in_left, R.anim.anim_slide_in_right)
        }
    }

    override fun transReport(dateFromStr : String, dateToStr : String, transType : Int) {
        lateinit var intent : Intent
        lateinit var where : String
        lateinit var payWhere : String;

        where = " AND Date(created_at) BETWEEN '$dateFromStr' AND '$dateToStr' AND trans_type IN(3,4) "
        payWhere = " AND trans_type = 6 AND Date(created_at) BETWEEN '$dateFromStr' AND '$dateToStr'"

        GlobalScope.launch(Main){
            val progressDialog = ProgressDialog(this@VanSalesActivity)
            progressDialog.setCancelable(false)
            progressDialog.setCanceledOnTouchOutside(false)
            progressDialog.setMessage("Loading....")
            progressDialog.show()
            // Waits 150 ms with the dialog showing before querying.
            delay(150)

            withContext(IO){
                // Transactions come newest trans_no first and payments oldest first.
                transList = dbManager.getAllTrans("trans", where, "ORDER BY trans_no DESC")
                payList = dbManager.getAllPayment("payment", payWhere, "ORDER BY trans_no ASC")
            }
            progressDialog.dismiss()
            if (printerType == 0) {
                intent = Intent(this@VanSalesActivity, PrinterFourActivity::class.java)
            } else {
                intent = Intent(this@VanSalesActivity, PrinterThreeActivity::class.java)
            }

            intent.apply {
            flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
                putExtra("transType", transType)
                putExtra("dateFrom", dateFromStr)
                putExtra("dateTo", dateToStr)
                // Casting to Serializable picks the putExtra(String, Serializable) overload for
                // the ArrayList.
                putExtra("transList", transList as Serializable)
                putExtra("payList", payList as Serializable)
                putExtra("isFromVanSales", true)
                putExtra("isCollection", true)
            }

            // Started without a request code, so this report returns no result here.
            startActivity(intent)
            this@VanSalesActivity.overridePendingTransition(
                  R.anim.anim_slide_in_left,
                  R.anim.anim_slide_in_right
          )
        }
    }

    override fun closingReport() {
        lateinit var intent : Intent
        var stkList : ArrayList<Stock>? = null

        GlobalScope.launch(Main){
            val progressDialog = ProgressDialog(this@VanSalesActivity)
            progressDialog.setCancelable(false)
            progressDialog.setCanceledOnTouchOutside(false)
            progressDialog.setMessage("Loading...")
            progressDialog.show()
            withContext(IO){
                //get stk list
                stkList = dbManager.getVanSalesStkList(setM.userSetting.isViewLocationQty, arrayOf(userLocation))

                // Unlike transReport, this compares the raw created_at against the stored session
                // dates without Date(), and it sorts both lists by descending trans_no.
                val where = " AND created_at BETWEEN '$openingDate' AND '$closingDate' AND trans_type IN(3,4) "
                val payWhere = " AND trans_type = 6 AND created_at BETWEEN '$openingDate' AND '$closingDate'"
                transList = dbManager.getAllTrans("trans", where, "ORDER BY trans_no DESC")
                payList = dbManager.getAllPayment("payment", payWhere, "ORDER BY trans_no DESC")
            }
            progressDialog.dismiss()
            if (printerType == 0) {
                intent = Intent(this@VanSalesActivity, PrinterFourActivity::class.java)
            } else {
                intent = Intent(this@VanSalesActivity, PrinterThreeActivity::class.java)
            }

            intent.apply {
                flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
                putExtra("isVanSales", true)
                putExtra("isVanSalesClosing", true)
                // Sent as false whatever the current state, since this report is offered only
                // while the session is closed.
                putExtra("isOpenStatus", false)
                putExtra("stkList", stkList)
                putExtra("openDate", openingDate)
                putExtra("closeDate", closingDate)
                putExtra("userCode", userCode)
                putExtra("location", userLocation)
                putExtra("transList", transList as Serializable)
                putExtra("payList", payList as Serializable)
            }
            startActivityForResult(intent, END_PREVIEW_REQUEST)
            this@VanSalesActivity.overridePendingTransition(R.anim.anim_slide_in_left, R.anim.anim_slide_in_right)
        }
    }

    /**
     * Update opening and closing data
     */
    fun updateVanSalesStatus(isOpening : Boolean) {
        val sharePref = getSharedPreferences("MyPref", 0)
        val editor = sharePref.edit()
        if (isOpening) {
            openingDate = MyUtils.getTodayDate()
            editor.putString("openingDate", openingDate)
            editor.putBoolean("isOpenStatus", true)
            isOpenStatus = true
            editor.apply()
            lastOpeningTxtView.text = openingDate
            statusTxtView.text = "OPEN"
            statusTxtView.setTextColor(resources.getColor(R.color.colorPrimary))
        } else {
            closingDate = MyUtils.getTodayDate()
            editor.putString("closingDate", closingDate)
            editor.putBoolean("isOpenStatus", false)
            isOpenStatus = false
            editor.apply()
            lastClosingTxtView.text = closingDate
            statusTxtView.text = "CLOSE"
            statusTxtView.setTextColor(Color.RED)
        }
    }

    /**
     * Calls finish after the default back handling and then plays the slide exit animation.
     */
    override fun onBackPressed() {
        super.onBackPressed()
        finish()
        overridePendingTransition(R.anim.slide_enter, R.anim.slide_exit)
    }

    /**
     * The toolbar up arrow behaves exactly like the back button.
     */
    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }
}
