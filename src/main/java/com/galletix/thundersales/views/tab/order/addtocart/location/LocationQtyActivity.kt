/*
 * Shows how much of one stock item, in its unit of measure, sits at each location, and lets the
 * user pick one of those locations to send back to the calling screen. onCreate runs its setup
 * steps in a fixed order, then loads the rows from the database off the main thread behind a
 * progress dialog that cannot be dismissed by the user. The activity and its inner adapter share
 * stkLocationQtyList: the load step and setLocationQtyList replace it, and the adapter reads it on
 * every bind and count. Typing in the search box passes the text to a LocationQtyFilter, and
 * tapping a row returns RESULT_OK with a "location" extra and closes the screen.
 */
package com.galletix.thundersales.views.tab.order.addtocart.location

import android.app.Activity
import android.app.ProgressDialog
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Filter
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SearchView
import androidx.core.view.MenuItemCompat
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.galletix.thundersales.R
import com.galletix.thundersales.database.DatabaseManager
import com.galletix.thundersales.models.CompanyInfo
import com.galletix.thundersales.models.Stock
import com.galletix.thundersales.models.StockLocationQty
import com.galletix.thundersales.utils.extension.toStringAsFixed
import com.galletix.thundersales.views.adapter.LocationQtyFilter

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class LocationQtyActivity : AppCompatActivity() {

    private lateinit var dbManager: DatabaseManager
    private lateinit var adapter: LocationQtyAdapter

    private lateinit var locTitleTxtView: TextView

    /**
     * Empty defaults stay in place when the intent has no extras, so the query then runs with
     * whatever stock_code and uom a blank Stock holds.
     */
    private var stk = Stock()
    private var compInfo = CompanyInfo()
    private var location = ""
    /**
     * The adapter reads this field itself rather than a copy, so assigning a new list and then
     * notifying the adapter is how rows are replaced.
     */
    private var stkLocationQtyList = ArrayList<StockLocationQty>()
    private var loadJob: Job? = null
    private var loadingDialog: ProgressDialog? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_location_qty)

        // The adapter must exist before initView attaches it, and initData must fill stk and
        // location before the title is set and the query runs.
        initObject()
        initView()
        initData()
        setupData()
        loadDefaultData()
    }

    private fun initObject() {
        dbManager = DatabaseManager.getInstance(this)
        adapter = LocationQtyAdapter()
    }

    private fun initView() {
        locTitleTxtView = findViewById(R.id.locTitleTxtView)

        val rv = findViewById<View>(R.id.locationRecView) as RecyclerView
        val llm = LinearLayoutManager(this)
        rv.layoutManager = llm
        rv.adapter = adapter
        rv.itemAnimator = DefaultItemAnimator()
        rv.addItemDecoration(DividerItemDecoration(this, DividerItemDecoration.VERTICAL))
    }

    private fun initData() {
        val bundle = intent.extras
        if (bundle != null) {
            // When extras exist, both "stock" and "compInfo" must be present, because a null value
            // cannot be cast to these non-null types and the cast throws.
            stk = bundle["stock"] as Stock
            compInfo = bundle["compInfo"] as CompanyInfo
            location = bundle.getString("location", "")
        }
    }

    private fun setupData() {
        locTitleTxtView.text = "Current Location : $location"
    }

    private fun loadDefaultData() {
        val progressDialog = ProgressDialog(this)
        // Kept in a field so onDestroy can dismiss the dialog if the screen closes before loading
        // finishes.
        loadingDialog = progressDialog
        progressDialog.setCancelable(false)
        progressDialog.setCanceledOnTouchOutside(false)
        progressDialog.setMessage("Loading....")
        progressDialog.show()

        // The coroutine starts on the main thread, so the list assignment and the adapter refresh
        // after withContext also run there; only the query itself moves to the IO dispatcher.
        loadJob = GlobalScope.launch(Dispatchers.Main) {
            delay(300)
            stkLocationQtyList = withContext(Dispatchers.IO) {
                // The two placeholders are bound in order, first to stock_code and then to uom.
                dbManager.getAllStockLocationQty(
                    "AND stock_code = ? AND uom = ?",
                    arrayOf(stk.stock_code, stk.uom)
                )
            }
            reloadDataInRecView()
            progressDialog.dismiss()
        }
    }

    private fun reloadDataInRecView() {
        adapter.notifyDataSetChanged()
    }

    override fun onDestroy() {
        // Cancelling stops a pending load from updating the adapter or the dialog after the
        // activity is gone.
        loadJob?.cancel()
        loadingDialog?.dismiss()
        super.onDestroy()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.location_menu, menu)

        val searchItem = menu.findItem(R.id.action_search)
        val searchView = MenuItemCompat.getActionView(searchItem) as SearchView
        searchView.queryHint = "Search"

        searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextChange(newText: String): Boolean {
                // Each change of the search text starts a new filter pass, so an empty query is
                // filtered as well.
                adapter.queryFilter().filter(newText)
                return false
            }

            override fun onQueryTextSubmit(query: String): Boolean {
                return false
            }
        })

        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // No menu item is handled here, so every selection goes to the default handling.
        return when (item.itemId) {
            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun onBackPressed() {
        super.onBackPressed()
        finish()
        // Closing plays the same slide animation that the row-click path uses.
        overridePendingTransition(R.anim.slide_enter, R.anim.slide_exit)
    }

    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

    class LocationQtyViewHolder(var vm: View) :
        RecyclerView.ViewHolder(vm) {
        var locationTxtView: TextView = vm.findViewById(R.id.locationTxtView)
        var balQtyTxtView: TextView = vm.findViewById(R.id.balQtyTxtView)
        var updatedAtTxtView: TextView = vm.findViewById(R.id.updatedAtTxtView)
    }

    inner class LocationQtyAdapter :
        RecyclerView.Adapter<LocationQtyViewHolder>() {

        var filter: LocationQtyFilter? = null

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): LocationQtyViewHolder {
            val itemView = LayoutInflater.from(parent.context)
                .inflate(R.layout.list_location_qty, parent, false)
            return LocationQtyViewHolder(itemView)
        }

        override fun onBindViewHolder(holder: LocationQtyViewHolder, position: Int) {
            val sLQ = stkLocationQtyList[position]

            // The number shown is one-based, so the row at position 0 with location "A" reads "1.
            // A".
            val location = "${position + 1}. ${sLQ.location}"
            holder.locationTxtView.text = location

            val updatedAt = "Last Update : ${sLQ.updated_at}"
            holder.updatedAtTxtView.text = updatedAt

            // bal_qty is passed to toStringAsFixed together with the company's stock_decimal
            // setting, and the stock's uom is appended after a space.
            val balQty = "${toStringAsFixed(sLQ.bal_qty, compInfo.stock_decimal)} ${sLQ.uom}"
            holder.balQtyTxtView.text = balQty

            val msg = "You choose ${sLQ.location}"
            // The click listener returns this row's location to the caller as the "location" extra
            // and then finishes the activity.
            holder.vm.setOnClickListener { v: View ->
                Toast.makeText(v.context, msg, Toast.LENGTH_SHORT).show()
                val data = Intent()
                data.putExtra("location", sLQ.location)
                setResult(Activity.RESULT_OK, data)
                finish()
                overridePendingTransition(R.anim.slide_enter, R.anim.slide_exit)
            }
        }

        override fun getItemCount(): Int {
            return stkLocationQtyList.size
        }

        fun queryFilter(): Filter {
            // The filter is created once, on first use, with the list and adapter of that moment,
            // and is reused on every later query.
            if (filter == null) filter = LocationQtyFilter(stkLocationQtyList, this)
            return filter!!
        }

        fun setLocationQtyList(tempList: ArrayList<StockLocationQty>) {
            // Replacing the shared field changes what both onBindViewHolder and getItemCount read,
            // and every row is then redrawn.
            stkLocationQtyList = tempList
            notifyDataSetChanged()
        }
    }
}
