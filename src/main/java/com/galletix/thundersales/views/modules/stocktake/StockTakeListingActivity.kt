/*
 * Lists stock-take records in two tabs, Pending and Completed, reads them from the local database,
 * and lets the user open, delete or upload them. onCreate sets up the database and API helpers,
 * builds the RecyclerView and tabs, then calls loadDefaultData. loadDefaultData reads the list for
 * the current tab off the main thread and then refreshes the adapter and title. The shared field
 * tabSelected decides which list is read, the row colour, which tables a delete uses, whether New
 * and Send are visible, and whether the summary screen opens as history. Screens started with
 * END_STOCK_TAKE_REQUEST reload the list when they return; Send posts each listed record and then
 * reloads and broadcasts.
 */
package com.galletix.thundersales.views.modules.stocktake

import android.app.AlertDialog
import android.app.ProgressDialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.tabs.TabLayout
import com.galletix.thundersales.R
import com.galletix.thundersales.database.DatabaseManager
import com.galletix.thundersales.models.OutletStockTake
import com.galletix.thundersales.utils.APIManager
import com.galletix.thundersales.utils.MyUtils
import com.galletix.thundersales.utils.NetworkManager
import com.galletix.thundersales.views.adapter.HomeRecentUseDataAdapter
import com.galletix.thundersales.views.modules.stocktake.summary.StockTakeSummaryActivity
import com.galletix.thundersales.views.tab.END_STOCK_TAKE_REQUEST
import com.galletix.thundersales.views.tab.order.customer.CustomerActivity

import java.io.Serializable

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class StockTakeListingActivity : AppCompatActivity() {
    
    private lateinit var db: DatabaseManager
    /**
     * Set in initObject; sendDataToServer posts each record through it.
     */
    lateinit var apiM: APIManager
    
    private lateinit var stAdapter: StockTakeListingAdapter
    private lateinit var tabLayout: TabLayout
    
    /**
     * 0 means Pending and 1 means Completed, matching the tab positions added in setupTab.
     */
    var tabSelected = 0
    
    /**
     * Backing list of the adapter. Loads replace it with a new list rather than changing it in
     * place, so the adapter must be notified after each replacement.
     */
    var stList = ArrayList<OutletStockTake>()
    
    /**
     * Kept so that onDestroy can cancel them, because GlobalScope coroutines are not tied to the
     * activity lifecycle.
     */
    private var loadJob: Job? = null
    private var sendJob: Job? = null
    
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_stock_take_listing)
        title = "Stock Take"
        
        // initObject and initView must run before loadDefaultData, because that method reads db
        // and notifies stAdapter.
        initObject()
        initData()
        initView()
        
        loadDefaultData()
    }
    
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Any return from the summary or customer screen reloads the list, whatever the
        // resultCode.
        if (requestCode == END_STOCK_TAKE_REQUEST) {
            loadDefaultData()
        }
    }
    
    override fun onDestroy() {
        // Cancelling stops a running load or send from touching the dialogs and views of a
        // destroyed activity.
        loadJob?.cancel()
        sendJob?.cancel()
        super.onDestroy()
    }
    
    private fun initData() {
    
    }
    
    private fun initObject() {
        db = DatabaseManager.getInstance(this)
        apiM = APIManager(this)
    }
    
    private fun initView(){
        tabLayout = findViewById(R.id.tabLayout)
        val rvListing = findViewById<RecyclerView>(R.id.stk_rec_view)
        val layoutManager = LinearLayoutManager(this)
        rvListing.layoutManager = layoutManager
        rvListing.itemAnimator = DefaultItemAnimator()
        
        stAdapter = StockTakeListingAdapter()
        rvListing.adapter = stAdapter
    
        setupTab()
    }
    
    /**
     * Reads on the caller's thread with the same tab-to-flag mapping as loadDefaultData, but it
     * neither notifies the adapter nor updates the title.
     */
    fun loadStockTakeList(){
        stList = if (tabSelected == 0) db.getAllOutletStockTake(true)
                else db.getAllOutletStockTake(false)
    }
    
    private fun loadDefaultData(){
        // Dismissed at the end of the coroutine, after the adapter and title are updated.
        val pb = MyUtils.showLoading(this , "Loading....")
        // The 200 ms delay runs on Main before the IO work, which gives the loading dialog time to
        // appear. The list is read on the IO thread, then stList is replaced and the adapter is
        // notified back on Main.
        loadJob = GlobalScope.launch(Dispatchers.Main) {
            delay(200)
            // Read on Main before the IO switch, so the query matches the tab that was selected
            // when the load started.
            val pending = tabSelected == 0
            val list = withContext(Dispatchers.IO){
                db.getAllOutletStockTake(pending)
            }
            stList = list
            reloadData()
            updateTitle()
            pb.dismiss()
        }
    }
    
    private fun reloadData(){
        stAdapter.notifyDataSetChanged()
    }
    
    private fun updateTitle(){
        // With three records loaded, for example, the title becomes "Stock Take (3)".
        title = "Stock Take ("+stList.size+")"
    }
    
    private fun setupTab(){
        // Clearing first makes the two added tabs sit at positions 0 and 1, which onClickTab and
        // tabSelected depend on.
        tabLayout.removeAllTabs()
        tabLayout.addTab(tabLayout.newTab().setText("Pending"))
        tabLayout.addTab(tabLayout.newTab().setText("Completed"))
        tabLayout.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabReselected(tab: TabLayout.Tab?) {
            }
        
            override fun onTabUnselected(tab: TabLayout.Tab?) {
            }
        
            // Only a new selection reloads the list; reselecting the current tab does nothing.
            override fun onTabSelected(tab: TabLayout.Tab) {
                onClickTab(tab.position)
                // Re-runs onCreateOptionsMenu so that New and Send appear only on the Pending tab.
                invalidateOptionsMenu()
            }
        })
    }
    
    private fun onClickTab(position: Int){
        tabSelected = position
        // Both branches reload in the same way; the change in content comes only from tabSelected.
        when (position) {
            0 -> {
                loadDefaultData()
            }
            1 -> {
                loadDefaultData()
            }
        }
    }
    
    /**
     * Looks up the row's text views once per inflated row, so binding does not search the view
     * tree again.
     */
    class StockTakeListViewHolder(vm: View) : RecyclerView.ViewHolder(vm) {
        var vm: View = vm
        var transNoTxt: TextView = vm.findViewById(R.id.transNoTxt)
        var custInfoTxt: TextView = vm.findViewById(R.id.custInfoTxt)
        var totalAmtTxt: TextView = vm.findViewById(R.id.totalAmtTxt)
        var createdAtTxt: TextView = vm.findViewById(R.id.createdAtTxt)
    }
    
    /**
     * Inner class, so it reads the activity's stList and tabSelected and can start activities and
     * show dialogs.
     */
    inner class StockTakeListingAdapter : RecyclerView.Adapter<StockTakeListViewHolder>() {
        
        override fun onCreateViewHolder(viewGroup: ViewGroup, i: Int): StockTakeListViewHolder {
            val v = LayoutInflater.from(viewGroup.context).inflate(R.layout.list_stock_take_listing_row, viewGroup, false)
            return StockTakeListViewHolder(v)
        }
        
        override fun getItemCount(): Int {
            return stList.size
        }
        
        override fun onBindViewHolder(holder: StockTakeListViewHolder, position: Int) {
            val header = stList[position]
    
            // Numbers rows from 1: position 0 with trans_no ABC shows "1. ABC".
            val row = String.format("%d. %s", position + 1, header.trans_no)
            holder.transNoTxt.text = row
            holder.custInfoTxt.text = String.format("(%s) %s", header.cust_code, header.cust_name)
            holder.createdAtTxt.text = header.created_at
            // Set to empty on every bind, so the amount field stays blank in this list.
            holder.totalAmtTxt.text = ""
            // The colour is set in both branches, so a recycled row never keeps the other tab's
            // colour. Context.getColor exists only from API 23 (M); older devices use
            // Resources.getColor.
            if (tabSelected == 1) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    holder.transNoTxt.setTextColor(getColor(R.color.colorPrimary))
                } else {
                    holder.transNoTxt.setTextColor(resources.getColor(R.color.colorPrimary))
                }
            }else{
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    holder.transNoTxt.setTextColor(getColor(R.color.colorText))
                } else {
                    holder.transNoTxt.setTextColor(resources.getColor(R.color.colorText))
                }
            }
            
            // Each bind captures the current header, so the click opens the record shown in this
            // row.
            setSafeOnClickListener(holder.vm) { v ->
                val intent = Intent(this@StockTakeListingActivity, StockTakeSummaryActivity::class.java)
                intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
                intent.putExtra("stHdr", header as Serializable)
                intent.putExtra("isEditMode", true)
                // Completed records open in history mode.
                intent.putExtra("isHistory", tabSelected == 1)
                // Using this request code makes onActivityResult reload the list when the summary
                // screen returns.
                startActivityForResult(intent, END_STOCK_TAKE_REQUEST)
                overridePendingTransition(R.anim.anim_slide_in_left, R.anim.anim_slide_in_right)
            }
            
            // Shows a list dialog with Delete and Cancel; choosing Cancel (index 1) only closes
            // that list.
            holder.vm.setOnLongClickListener {
                val options = ArrayList<String>()
                options.add("Delete")
                options.add("Cancel")
                val items = options.toTypedArray()
                val builder = AlertDialog.Builder(this@StockTakeListingActivity)
                builder.setTitle("Stock Take Option")
                builder.setItems(items) { optionDialog: DialogInterface, which: Int ->
                    if (which == 0) {
                        val confirmBuilder = AlertDialog.Builder(this@StockTakeListingActivity)
                        confirmBuilder.setTitle("Delete Stock Take")
                        confirmBuilder.setMessage("Are you sure you want to delete this stock take record?")
                            .setCancelable(false)
                            .setNegativeButton("Cancel") { dialog: DialogInterface, id: Int ->
                                optionDialog.cancel()
                            }
                            .setPositiveButton("Ok") { dialog: DialogInterface, id: Int ->
                                // Completed records are stored in the main tables, pending ones in the temp tables
                                val hdrTable: String
                                val dtlTable: String
                                // The table pair is chosen from tabSelected at the moment Ok is
                                // pressed.
                                if (tabSelected == 1) {
                                    hdrTable = "outlet_stock_take"
                                    dtlTable = "outlet_stock_take_dtl"
                                } else {
                                    hdrTable = "temp_outlet_stock_take"
                                    dtlTable = "temp_outlet_stock_take_dtl"
                                }
                                // The header is removed by id and its detail rows by trans_id set
                                // to the same id; for id 12 the clauses are "WHERE id = 12" and
                                // "WHERE trans_id = 12".
                                db.deleteDataFromTable(hdrTable, "WHERE id = " + header.id)
                                db.deleteDataFromTable(dtlTable, "WHERE trans_id = " + header.id)
                                Toast.makeText(
                                    this@StockTakeListingActivity,
                                    "Stock Take no. " + header.trans_no + " has been deleted from the list",
                                    Toast.LENGTH_SHORT
                                ).show()
                                // Reloading removes the row and lowers the count in the title.
                                loadDefaultData()
                            }
                        confirmBuilder.create().show()
                    }
                }
                builder.create().show()
                // Returning true consumes the long press.
                true
            }
        }
        
        /**
         * Click handling passes through HomeRecentUseDataAdapter.SafeClickListener instead of a
         * plain listener.
         */
        private fun setSafeOnClickListener(view: View, onSafeClick: (View) -> Unit) {
            view.setOnClickListener(HomeRecentUseDataAdapter.SafeClickListener {
                onSafeClick(it)
            })
        }
    }
    
    /**
     * Runs again after every invalidateOptionsMenu from a tab change, so the visibility always
     * follows tabSelected.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.stock_take_list_menu, menu)
        val actionNew = menu.findItem(R.id.action_new)
        val actionSend = menu.findItem(R.id.action_send)
        if (tabSelected == 0) {
            actionNew.isVisible = true
            actionSend.isVisible = true
        } else {
            actionNew.isVisible = false
            actionSend.isVisible = false
        }
        return true
    }
    
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.action_new -> {
                val intent = Intent(this, CustomerActivity::class.java)
                intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
                intent.putExtra("isStockTake", true)
                startActivityForResult(intent, END_STOCK_TAKE_REQUEST)
                overridePendingTransition(R.anim.anim_slide_in_left, R.anim.anim_slide_in_right)
            }
            R.id.action_send ->{
                // Connectivity is checked before the confirmation dialog, so no dialog is shown
                // while offline.
                if (!NetworkManager.isOnline(this)) {
                    Toast.makeText(this, "No internet connection", Toast.LENGTH_SHORT).show()
                    return true
                }
                val builder = AlertDialog.Builder(this)
                builder.setTitle("Send Stock Take")
                builder.setMessage("Do you want to send all stock take records?")
                    .setCancelable(false)
                    .setPositiveButton("Ok") { dialog: DialogInterface?, id: Int ->
                        sendDataToServer()
                    }
                    .setNegativeButton("Cancel") { dialog: DialogInterface, id: Int ->
                        dialog.cancel()
                    }
                builder.create().show()
            }
        }

        // Every item, including New and Send, also goes to the superclass handler.
        return super.onOptionsItemSelected(item)
    }
    
    private fun sendDataToServer(){
        // Collects one numbered status line per posted record for the notification and the result
        // dialog.
        var strResult = ""
        val pd = ProgressDialog(this)
        pd.setCancelable(false)
        pd.setCanceledOnTouchOutside(false)
        pd.setMessage("Start Sending...")
        pd.show()

        sendJob = GlobalScope.launch(Dispatchers.Main) {
            // The loop runs on an IO thread. Progress text is posted with runOnUiThread because
            // ProgressDialog is a view.
            withContext(Dispatchers.IO) {
                var ctr = 1
                // Send is shown only on the Pending tab, so stList holds the pending records here.
                val totalRecord = stList.size
                stList.forEach { header ->
                    val current = ctr
                    this@StockTakeListingActivity.runOnUiThread {
                        pd.setMessage("Sending data..." + current + "/" + totalRecord)
                    }
                    // A record with an empty trans_no is not posted, but ctr still advances, so
                    // status numbers follow list positions.
                    if (header.trans_no.isNotEmpty()) {
                        apiM.postStockTakeDataAPI(header) { message, responseCode, isSuccess, results ->
                            if (isSuccess) {
                                strResult += "$ctr. ${header.trans_no} - Sent successful \n"
                                // On success the record is moved to history with the server's
                                // response code.
                                header.updateToHistory(this@StockTakeListingActivity, responseCode)
                            } else {
                                strResult += "$ctr. ${header.trans_no} - Failed \n"
                            }
                        }
                    }
                    ctr++
                }
            }
            // After the IO block the coroutine is back on Main, so the notification and the dialog
            // can use strResult.
            MyUtils.triggerLocalNotification(
                applicationContext,
                "Send Status",
                strResult
            )
            val builder = AlertDialog.Builder(this@StockTakeListingActivity)
            builder.setTitle("Send Status")
                .setMessage(strResult)
                .setCancelable(false)
                .setPositiveButton("Close") { dialog: DialogInterface, id: Int ->
                    strResult = ""
                }
                .setNegativeButton("Notify Admin") { dialog: DialogInterface, id: Int ->
                    MyUtils.sendWhatsappMsg(this@StockTakeListingActivity, strResult)
                }
            builder.create().show()
    
            // Reloading refreshes the list and title after sending, then broadcastIntent announces
            // the change.
            loadDefaultData()
            broadcastIntent()
            pd.dismiss()
        }
    }
    
    /**
     * Closes with a custom exit animation.
     */
    override fun onBackPressed() {
        finish()
        overridePendingTransition(R.anim.slide_enter, R.anim.slide_exit)
        super.onBackPressed()
    }
    
    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }
    
    /**
     * Sends an implicit broadcast with this action; FLAG_INCLUDE_STOPPED_PACKAGES lets it reach
     * receivers in apps that are in the stopped state.
     */
    private fun broadcastIntent() {
        val intent = Intent()
        intent.action = "com.thundersales.ReloadNotification"
        intent.flags = Intent.FLAG_INCLUDE_STOPPED_PACKAGES
        sendBroadcast(intent)
    }

}
