/*
 * Shows a searchable list of drivers and shippers, and returns the chosen row's label to the
 * calling activity as the "name" extra. On create, it reads drivers from the local database. It
 * fetches shippers from the API only when the shipper table is empty, then appends each shipper as
 * a Driver row. The merged list goes to the inner adapter on the main thread. The refresh menu
 * item reruns the load with an unconditional API fetch, while reset returns an empty name. Each
 * load stores its job and dialog in shared fields so onDestroy can cancel and dismiss them.
 */
package com.galletix.thundersales.views.tab.order.summary.driver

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
import com.galletix.thundersales.models.Driver
import com.galletix.thundersales.utils.APIManager
import com.galletix.thundersales.utils.NetworkManager
import com.galletix.thundersales.views.adapter.DriverFilter

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class DriverActivity : AppCompatActivity() {

    lateinit var db: DatabaseManager
    lateinit var apiM: APIManager

    /**
     * Built in initView, and it must exist before initData's coroutine calls reloadDataInRecView.
     */
    private lateinit var adapter: DriverAdapter

    private var driverList: ArrayList<Driver> = ArrayList()
    /**
     * Each load overwrites these fields, so they hold only the most recent load's job and dialog.
     */
    private var loadJob: Job? = null
    private var loadDialog: ProgressDialog? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_driver)
        title = "Ship By"

        // Order matters: initData uses db and apiM from initObject and the adapter from initView.
        initObject()
        initView()
        initData()
    }

    //Init Method
    private fun initObject() {
        db = DatabaseManager.getInstance(this)
        apiM = APIManager(this)
    }

    private fun initView() {
        adapter = DriverAdapter()

        val recView = findViewById<RecyclerView>(R.id.recView)
        recView.layoutManager = LinearLayoutManager(this)
        recView.itemAnimator = DefaultItemAnimator()
        recView.adapter = adapter
        recView.addItemDecoration(DividerItemDecoration(this, DividerItemDecoration.VERTICAL))
    }

    private fun initData() {
        val pd = ProgressDialog(this)
        pd.setCancelable(false)
        pd.setCanceledOnTouchOutside(false)
        pd.setMessage("Loading....")
        pd.show()
        loadDialog = pd

        // The Main dispatcher keeps the adapter update and the dialog dismissal on the UI thread,
        // while the withContext block moves database and network work to IO.
        loadJob = GlobalScope.launch(Dispatchers.Main) {
            delay(300)
            withContext(Dispatchers.IO) {
                // The field is replaced with the stored drivers and then extended with shippers,
                // drivers first. For example, 3 drivers and 2 shippers give 5 rows.
                this@DriverActivity.driverList = db.getAllDriver()
                // Fetch shippers from the API only when none are stored locally yet
                if (db.getTableCountInt("acc_shipper", "") == 0) {
                    apiM.getAccShipperFromAPI()
                }
                val shipperList = db.getAllAccShipper()
                shipperList.forEach {
                    val driver = Driver()
                    driver.name = it.description
                    driver.code = it.shipper_code

                    this@DriverActivity.driverList.add(driver)
                }
            }
            // Runs only after the IO block returns, so the list is complete here.
            reloadDataInRecView()
            pd.dismiss()
        }
    }

    private fun reloadDataInRecView() {
        // Clearing the filter makes searchFilter rebuild it from the new list on the next query.
        adapter.filter = null
        adapter.setList(driverList)
    }

    private fun syncShipper() {
        val pd = ProgressDialog(this)
        pd.setCancelable(false)
        pd.setCanceledOnTouchOutside(false)
        pd.setMessage("Loading....")
        pd.show()
        loadDialog = pd

        loadJob = GlobalScope.launch(Dispatchers.Main) {
            delay(300)
            withContext(Dispatchers.IO) {
                // Unlike initData, this fetches shippers whatever the local table count is, then
                // rebuilds the list the same way.
                apiM.getAccShipperFromAPI()
                this@DriverActivity.driverList = db.getAllDriver()

                val shipperList = db.getAllAccShipper()
                shipperList.forEach {
                    val driver = Driver()
                    driver.name = it.description
                    driver.code = it.shipper_code

                    this@DriverActivity.driverList.add(driver)
                }
            }
            reloadDataInRecView()
            pd.dismiss()
        }
    }

    //Menu
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.driver_menu, menu)

        val item = menu.findItem(R.id.action_search)

        val searchView = MenuItemCompat.getActionView(item) as SearchView
        searchView.queryHint = "Search"
        searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextChange(newText: String): Boolean {
                // Filters on every keystroke. Returning false leaves the default handling to the
                // SearchView.
                adapter.searchFilter().filter(newText)
                return false
            }

            override fun onQueryTextSubmit(query: String): Boolean {
                return false
            }
        })

        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.action_refresh -> {
                // Refresh needs the network because syncShipper calls the API.
                if (NetworkManager.isOnline(this)) {
                    syncShipper()
                } else {
                    Toast.makeText(this, "No internet connection", Toast.LENGTH_SHORT).show()
                }
            }
            R.id.action_reset -> {
                val passData = Intent()
                // Returns OK with an empty name instead of a chosen label.
                passData.putExtra("name", "")
                setResult(Activity.RESULT_OK, passData)
                finish()
            }
        }

        // Both handled items still fall through to super, whose result becomes the return value.
        return super.onOptionsItemSelected(item)
    }

    override fun onDestroy() {
        loadJob?.cancel()
        loadDialog?.dismiss()
        super.onDestroy()
    }

    override fun onBackPressed() {
        super.onBackPressed()
        finish()
    }

    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

    inner class DriverAdapter: RecyclerView.Adapter<DriverViewHolder>() {

        /**
         * This is a separate field from the activity's list, but setList stores the caller's list
         * object itself, not a copy.
         */
        private var driverList: ArrayList<Driver> = ArrayList()

        var filter: DriverFilter? = null

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DriverViewHolder {
            val vm = LayoutInflater.from(parent.context).inflate(R.layout.list_driver_row, parent, false)
            return DriverViewHolder(vm)
        }

        override fun onBindViewHolder(holder: DriverViewHolder, position: Int) {
            val driver = this.driverList[position]
            // Rows are numbered from 1, so position 0 shows as "1. " followed by the name.
            holder.nameTxtView.text = "${(position + 1)}. ${driver.name}"

            // Reset to GONE on every bind because views are recycled. Without it, a row with no
            // code could show a previous row's code.
            holder.codeTxtView.visibility = View.GONE
            if (driver.code.isNotEmpty()) {
                holder.codeTxtView.text = driver.code
                holder.codeTxtView.visibility = View.VISIBLE
            }

            // The returned label prefers the code over the name. For example, a code of S01 and a
            // name of Van 1 give S01, while an empty code gives Van 1.
            var label = driver.name
            if (driver.code.isNotEmpty()) label = driver.code

            val toastMessage = "You choose $label"

            // Each bind replaces the click listener, so it returns this row's label, sets
            // RESULT_OK and closes the activity.
            holder.vm.setOnClickListener {
                Toast.makeText(it.context, toastMessage, Toast.LENGTH_SHORT).show()

                val passData = Intent()
                passData.putExtra("name", label)
                setResult(Activity.RESULT_OK, passData)
                finish()
            }
        }

        override fun getItemCount(): Int {
            return this.driverList.size
        }

        fun searchFilter(): Filter {
            // Built on first call after each reload, from the list the adapter holds at that
            // moment; setList alone doesn't replace it.
            if (filter == null) filter = DriverFilter(driverList, this)
            return filter!!
        }

        /**
         * notifyDataSetChanged redraws every row, since the whole list may differ.
         */
        fun setList(list: ArrayList<Driver>) {
            this.driverList = list
            notifyDataSetChanged()
        }
    }

    /**
     * Looks up the row's two text views once per holder so binding does not repeat findViewById.
     */
    class DriverViewHolder(var vm: View): RecyclerView.ViewHolder(vm) {
        var nameTxtView: TextView = vm.findViewById(R.id.nameTxtView)
        var codeTxtView: TextView = vm.findViewById(R.id.codeTxtView)
    }
}
