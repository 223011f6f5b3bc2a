/*
 * Shows a pull-to-refresh list of order status records fetched from an API. onCreate builds the
 * database and API helpers, the RecyclerView and the swipe listener, then starts a first load.
 * Each load checks connectivity, shows a non-cancelable progress dialog and asks APIManager for
 * the order array. Its callback stores a non-null result in orderJSONList and, on the main thread,
 * refreshes the adapter, which reads its rows straight from that shared array. onDestroy cancels
 * the pending job and dismisses the dialog.
 */
package com.galletix.thundersales.views.tab.report.orderstatus

import android.app.ProgressDialog
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.galletix.thundersales.R
import com.galletix.thundersales.database.DatabaseManager
import com.galletix.thundersales.utils.APIManager
import com.galletix.thundersales.utils.NetworkManager

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.json.JSONArray
import org.json.JSONObject

class OrderStatusActivity : AppCompatActivity() {

    private lateinit var swipeRefresh: SwipeRefreshLayout
    private lateinit var orderRecView: RecyclerView

    private lateinit var adapter: OrderStatusAdapter
    private lateinit var dbManager: DatabaseManager
    private lateinit var apiManager: APIManager

    /**
     * Shared between the load callback and the adapter. It starts empty, so the list shows zero
     * rows before the first load, and a null API result keeps the previous rows.
     */
    var orderJSONList: JSONArray = JSONArray()

    private var progressDialog: ProgressDialog? = null
    private var loadJob: Job? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_order_status)
        this.title = "Order Status Report"

        initObject()
        initView()
        initListener()
        // The order matters: initView attaches the adapter made in initObject, and both the
        // listener and the load use swipeRefresh from initView.
        loadOrderList()
    }

    private fun initObject() {
        dbManager = DatabaseManager.getInstance(this)
        apiManager = APIManager(this)
        adapter = OrderStatusAdapter()
    }

    private fun initView() {
        swipeRefresh = findViewById(R.id.swipeRefresh)
        swipeRefresh.setColorSchemeColors(this.resources.getColor(R.color.colorPrimary))

        orderRecView = findViewById(R.id.orderRecView)
        orderRecView.layoutManager = LinearLayoutManager(this)
        orderRecView.itemAnimator = DefaultItemAnimator()
        orderRecView.adapter = adapter
        orderRecView.addItemDecoration(DividerItemDecoration(this,DividerItemDecoration.VERTICAL))
    }

    private fun initListener() {
        swipeRefresh.setOnRefreshListener {
            loadOrderList()
        }
    }

    private fun loadOrderList() {
        if (!NetworkManager.isOnline(this)) {
            Toast.makeText(this, "No internet connection", Toast.LENGTH_SHORT).show()
            // Stops the spinner a swipe may have started, because no callback will run to clear
            // it.
            swipeRefresh.isRefreshing = false
            return
        }

        val pd = ProgressDialog(this)
        // Non-cancelable, so the list can't be used until the callback dismisses the dialog.
        pd.setCancelable(false)
        pd.setCanceledOnTouchOutside(false)
        pd.setMessage("Loading....")
        pd.show()
        progressDialog = pd

        // Waits 300 ms on Main, then runs the API call on IO. The result handling goes through
        // runOnUiThread, which posts view updates to the main thread whichever thread runs the
        // callback.
        loadJob = GlobalScope.launch(Dispatchers.Main) {
            delay(300L)

            withContext(Dispatchers.IO) {
                apiManager.getOrderStatusFromAPI {
                    if (it != null) {
                        orderJSONList = it
                    }
                    runOnUiThread {
                        // Skips view updates if the activity is already gone by the time the
                        // response arrives.
                        if (isDestroyed) return@runOnUiThread
                        reloadDataInRecView()
                        swipeRefresh.isRefreshing = false
                        pd.dismiss()
                    }
                }
            }
        }
    }

    override fun onDestroy() {
        loadJob?.cancel()
        // Dismissing here keeps the dialog's window from outliving the activity.
        progressDialog?.dismiss()
        progressDialog = null
        super.onDestroy()
    }

    internal fun reloadDataInRecView() {
        adapter.notifyDataSetChanged()
    }

    override fun onBackPressed() {
        super.onBackPressed()
        finish()
        // Applies the slide animation to the finishing transition.
        overridePendingTransition(R.anim.slide_enter, R.anim.slide_exit)
    }

    /**
     * Makes the toolbar up arrow act like the back button.
     */
    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

    inner class OrderStatusAdapter : RecyclerView.Adapter<OrderStatusViewHolder>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): OrderStatusViewHolder =
            OrderStatusViewHolder(
                LayoutInflater.from(
                    parent.context
                ).inflate(R.layout.list_order_status_row, parent, false)
            )

        override fun onBindViewHolder(holder: OrderStatusViewHolder, position: Int) {
            // The position indexes orderJSONList directly, and getJSONObject throws when the index
            // is out of range, so every change to the list must be followed by a reload.
            val jsonObject = orderJSONList.getJSONObject(position)

            // Numbering is one-based: position 0 shows "1. " before trans_no.
            holder.transNoTxtView.text = "${position+1}. ${jsonObject.getString("trans_no")}"

            // JSON nulls come back from getString as the text "null"
            val orderStatus = jsonObject.getString("status") ?: "New"
            // Hidden first because holders are recycled; without this reset, a row with a null
            // status would still show the previous row's status.
            holder.transStatusTxtView.visibility = View.INVISIBLE
            if (orderStatus!= "null") {
                holder.transStatusTxtView.text = String.format("%s", jsonObject.getString("status"))
                holder.transStatusTxtView.visibility = View.VISIBLE
            }

            holder.transCustTxtView.text = String.format("(%s) %s", jsonObject.getString("cust_code"), jsonObject.getString("cust_name"))

            val remark = jsonObject.getString("post_remark") ?: ""
            // A total_amt of 12.5 with remark "urgent" gives "Total: 12.50  (urgent)"; an empty or
            // "null" remark gives "Total: 12.50".
            if (remark.isNotEmpty() && remark != "null") {
                holder.transRemarkTxtView.text = String.format("Total: %.2f  (%s)", jsonObject.getDouble("total_amt"), jsonObject.getString("post_remark"))
            }else{
                holder.transRemarkTxtView.text = String.format("Total: %.2f", jsonObject.getDouble("total_amt"))
            }

            val orderDate = jsonObject.getString("milestone_date") ?: ""
            if (orderDate!= "null") {
                holder.transDateTxtView.text = String.format("%s", jsonObject.getString("milestone_date"))
            }else {
                // Cleared explicitly so a recycled holder doesn't keep an older row's date.
                holder.transDateTxtView.text = ""
            }

            holder.vm.setOnClickListener {

            }
        }

        /**
         * Reads the current array length, so a new array from the callback changes the count after
         * the next reload.
         */
        override fun getItemCount(): Int = orderJSONList.length()

    }

    /**
     * Looks up each row's views once per holder, so binding doesn't repeat findViewById.
     */
    class OrderStatusViewHolder(var vm: View) : RecyclerView.ViewHolder(vm) {
        var transNoTxtView: TextView = vm.findViewById(R.id.transNoTxtView)
        var transStatusTxtView: TextView = vm.findViewById(R.id.transStatusTxtView)
        var transCustTxtView: TextView = vm.findViewById(R.id.transCustTxtView)
        var transRemarkTxtView: TextView = vm.findViewById(R.id.transRemarkTxtView)
        var transDateTxtView: TextView = vm.findViewById(R.id.transDateTxtView)
    }

}
