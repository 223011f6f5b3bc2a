/*
 * Shows a customer's stored addresses from the local database and returns the row the user taps to
 * the calling screen. onCreate runs initObject, initData and initView in that order, because the
 * query needs the database manager and the adapter reads the list that the query loads. The intent
 * extras choose one of two modes. With isFromSummary set, a Trans gets its delivery or billing
 * address updated and is sent back. Otherwise the delivery branches of a Customer are listed and
 * the chosen CustomerInfo is returned. A search box filters the rows through
 * CustomerAddressFilter.
 */
package com.galletix.thundersales.views.tab.order.summary.deliveryAddress

import android.content.Intent
import android.database.DatabaseUtils
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Filter
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SearchView
import androidx.core.view.MenuItemCompat
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.galletix.thundersales.R
import com.galletix.thundersales.database.DatabaseManager
import com.galletix.thundersales.models.Customer
import com.galletix.thundersales.models.CustomerInfo
import com.galletix.thundersales.models.Trans
import com.galletix.thundersales.views.adapter.CustomerAddressFilter

class DeliveryAddressActivity : AppCompatActivity() {

    /**
     * Read by the adapter at bind time and replaced whole by setCustInfoList, so the adapter
     * always shows whatever list this field currently holds.
     */
    private var dAddressArr = ArrayList<CustomerInfo>()
    private var trans = Trans()
    private var cust = Customer()
    private var isFromSummary = false
    private lateinit var adapter: DeliveryAddressAdapter
    private lateinit var rv: RecyclerView

    private lateinit var dbManager: DatabaseManager

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_delivery_address)
        title = "Select Delivery Address"

        initObject()
        initData()
        initView()
    }

    private fun initObject() {
        dbManager = DatabaseManager.getInstance(this)
    }

    private fun initData() {
        // The extras are asserted non-null, so starting this screen with no extras throws.
        intent.extras!!.let {
            isFromSummary = it.getBoolean("isFromSummary", false)

            if (isFromSummary) {
                trans = it.get("trans") as Trans
                // This title later decides which address is updated, so the caller must pass the
                // exact title text.
                title = it.getString("title")

                // cust_code is escaped and quoted with sqlEscapeString, while company_id goes in
                // unquoted. Unlike the customer query below, this one has no branch_type
                // condition, so every address row of the customer is listed.
                val where = "WHERE company_id = ${trans.company_id} AND cust_code = ${DatabaseUtils.sqlEscapeString(trans.cust_code)}"
                dAddressArr = dbManager.getCustomerInfo(where, "ORDER BY Seq ASC")
                // Returning here skips the Customer branch, so cust keeps its default value in
                // summary mode.
                return
            }

            cust = it.get("customer") as Customer
            // Only rows with branch_type 'D' are offered when a Customer is passed.
            val where = "WHERE company_id = ${cust.company_id} AND cust_code = ${DatabaseUtils.sqlEscapeString(cust.cust_code)} AND branch_type = 'D'"
            dAddressArr = dbManager.getCustomerInfo(where, "ORDER BY Seq ASC")
        }
    }

    private fun initView() {
        adapter = DeliveryAddressAdapter()
        rv = findViewById(R.id.deliveryAddrRecView)
        rv.layoutManager = LinearLayoutManager(this)
        rv.itemAnimator = DefaultItemAnimator()
        rv.adapter = adapter
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.customer_address_menu, menu)

        val searchView = MenuItemCompat.getActionView(menu.findItem(R.id.action_cust_search)) as SearchView
        searchView.queryHint = "Search"
        searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextChange(newText: String): Boolean {
                // The filter is built on the first keystroke, from dAddressArr as it is at that
                // moment.
                adapter.getOrCreateFilter().filter(newText)
                return false
            }

            override fun onQueryTextSubmit(query: String) = false
        })

        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {

        return when (item.itemId) {
            else -> super.onOptionsItemSelected(item)
        }
    }


    override fun onBackPressed() {
        super.onBackPressed()
        finish()
    }

    override fun onSupportNavigateUp(): Boolean {
        // Up navigation reuses the back handling, so both paths close the screen without setting a
        // result.
        onBackPressed()
        return true
    }

    inner class DeliveryAddressAdapter : RecyclerView.Adapter<DeliveryAddressViewHolder>() {

        var filter: CustomerAddressFilter? = null

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DeliveryAddressViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.list_delivery_address, parent, false)
            return DeliveryAddressViewHolder(view)
        }

        override fun onBindViewHolder(holder: DeliveryAddressViewHolder, position: Int) {
            val info = dAddressArr[position]
            // For example, position 0 with branch code "B1" and name "Main" shows "1. (B1) Main".
            // An empty branch code shows "1. Main".
            holder.branchNameTxtView.text = if (info.branch_code.isNotEmpty()) String.format("%d. (%s) %s", position + 1, info.branch_code, info.branch_name)
                                                else String.format("%d. %s", position + 1, info.branch_name)
            // Empty address parts still keep their separating spaces, so the text can hold runs of
            // blanks.
            holder.dAddrTxtView.text = String.format("%s %s %s %s", info.address1, info.address2, info.address3, info.address4)

            holder.vm.setOnClickListener {
                if (isFromSummary) {
                    // The title given in the extras decides the mode. Any title other than "Select
                    // Delivery Address" updates the billing address instead.
                    if (title == "Select Delivery Address") {
                        trans.updateDeliveryAddress(this@DeliveryAddressActivity, info)
                    } else {
                        trans.updateBillingAddress(this@DeliveryAddressActivity, info)
                    }

                    val intent = Intent()
                    intent.putExtra("trans", trans)
                    // The title is sent back so the caller can tell whether the delivery or the
                    // billing address was set.
                    intent.putExtra("title", title)
                    setResult(RESULT_OK, intent)
                    finish()
                } else {
                    val intent = Intent()
                    intent.putExtra("cInfo", info)
                    setResult(RESULT_OK, intent)
                    finish()
                }
            }
        }

        override fun getItemCount() = dAddressArr.size

        fun getOrCreateFilter(): Filter {
            if (filter == null) {
                // The filter receives the list reference and this adapter once. Later replacements
                // of dAddressArr are not passed to an existing filter.
                filter = CustomerAddressFilter(dAddressArr, this)
            }
            return filter!!
        }

        fun setCustInfoList(listOfCustInfo: ArrayList<CustomerInfo>) {
            // The outer field is reassigned rather than the old list being mutated, then every row
            // is rebound.
            this@DeliveryAddressActivity.dAddressArr = listOfCustInfo
            notifyDataSetChanged()
        }
    }

    /**
     * Looks up the two text views once for each inflated row, so binding does not search the view
     * tree again.
     */
    class DeliveryAddressViewHolder(var vm: View) : RecyclerView.ViewHolder(vm) {
        var branchNameTxtView: TextView = vm.findViewById(R.id.branchNameTxtView)
        var dAddrTxtView: TextView = vm.findViewById(R.id.dAddrTxtView)
    }

}
