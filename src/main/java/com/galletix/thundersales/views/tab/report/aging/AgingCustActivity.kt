/*
 * Lists customers from the database for an aging report, with a synthetic "All Customer" row on
 * top, two tabs ("All", "Active"), live search and a tap that opens AgingReportActivity. onCreate
 * gets the database manager, builds the list and tabs, then loads data. Each load runs the query
 * on the IO dispatcher with a blocking progress dialog and then hands the result to the adapter on
 * the main thread. The selected tab index is kept in tabSelected for the query and saved in shared
 * preferences so it is restored next time. The adapter shifts data rows down by one to make room
 * for the "All" row, and its search filter is rebuilt lazily after every reload.
 */
package com.galletix.thundersales.views.tab.report.aging

import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Build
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
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.tabs.TabLayout
import com.galletix.thundersales.R
import com.galletix.thundersales.database.DatabaseManager
import com.galletix.thundersales.models.Customer
import com.galletix.thundersales.utils.extension.currency
import com.galletix.thundersales.utils.extension.toNumberFormat
import com.galletix.thundersales.views.adapter.AgingCustFilter

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class AgingCustActivity : AppCompatActivity() {
    private var custTabLayout: TabLayout? = null

    private lateinit var adapter: AgingCustAdapter
    lateinit var dbManager: DatabaseManager
    /**
     * Index of the current tab, 0 for "All" and 1 for "Active", passed straight to
     * getCustListAging on each load.
     */
    var tabSelected = 0

    /**
     * Replaced with a new list by each load rather than changed in place, then passed to the
     * adapter by reference.
     */
    var custList = ArrayList<Customer>()

    /**
     * Kept so onDestroy can cancel the load and dismiss its dialog.
     */
    private var loadJob: Job? = null
    private var progressDialog: ProgressDialog? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_aging_cust)
        title = "Aging Customer"
        initObject()
        initView()
        // Order matters: the load needs dbManager from initObject and the adapter from initView.
        initData()
    }

    private fun initObject() {
        dbManager = DatabaseManager.getInstance(this)
    }

    private fun initData() {
        loadDefaultData()
    }

    private fun initView() {
        custTabLayout = findViewById(R.id.custTabLayout)

        adapter = AgingCustAdapter()
        val recyclerView: RecyclerView = findViewById(R.id.agingCustRecView)
        val mLayoutManager: RecyclerView.LayoutManager = LinearLayoutManager(this)
        recyclerView.layoutManager = mLayoutManager
        recyclerView.itemAnimator = DefaultItemAnimator()
        recyclerView.adapter = adapter

        setupTab()
    }

    private fun loadDefaultData() {
        val progress = ProgressDialog(this)
        progress.setCancelable(false)
        progress.setCanceledOnTouchOutside(false)
        progress.setMessage("Loading....")
        progress.show()
        progressDialog = progress

        // Starts on the main thread, switches to IO only for the query, then returns to main to
        // update views.
        loadJob = GlobalScope.launch(Dispatchers.Main) {
            withContext(Dispatchers.IO) {
                custList = dbManager.getCustListAging(tabSelected)
            }
            reloadDataInRecView()
            // Dismisses the dialog this load showed, captured locally rather than read from the
            // field.
            progress.dismiss()
        }
    }

    private fun setupTab() {
        val sharedPreferences =
            getSharedPreferences("MyPref", Context.MODE_PRIVATE) //0 - for private mode
        val editor: SharedPreferences.Editor =
            getSharedPreferences("MyPref", Context.MODE_PRIVATE).edit()

        custTabLayout!!.removeAllTabs()
        custTabLayout!!.addTab(custTabLayout!!.newTab().setText("All"))
        custTabLayout!!.addTab(custTabLayout!!.newTab().setText("Active"))

        // Defaults to 0, the "All" tab; a stored value must be 0 or 1, the only tabs added above.
        val prevSelected: Int = sharedPreferences.getInt(agingCustTypeKey, 0)
        // Runs before the listener is attached, so restoring the tab here starts no load.
        custTabLayout!!.getTabAt(prevSelected)!!.select()

        custTabLayout!!.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            // Fires only when the selection changes; reselecting the current tab does nothing.
            override fun onTabSelected(tab: TabLayout.Tab) {
                onClickTab(tab.position)
                editor.putInt(agingCustTypeKey, tab.position)
                editor.apply()
            }

            override fun onTabUnselected(tab: TabLayout.Tab) {}
            override fun onTabReselected(tab: TabLayout.Tab) {}
        })
    }

    private fun onClickTab(position: Int) {
        // Set before loading because the load reads it.
        tabSelected = position
        loadDefaultData()
    }

    private fun reloadDataInRecView() {
        adapter.setCustomerList(custList)
        // Clearing the filter makes the next search build one over the new list instead of the old
        // one.
        adapter.filter = null
        // The count excludes the synthetic row, e.g. 12 customers gives "Aging Customer (12)".
        title = "Aging Customer (" + custList.size.toString() + ")"
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.aging_cust_menu, menu)
        //Search
        val searchView: SearchView = MenuItemCompat.getActionView(
            menu.findItem(R.id.action_cust_search)
        ) as SearchView
        searchView.queryHint = "Search"
        searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextSubmit(s: String): Boolean {
                return false
            }

            override fun onQueryTextChange(s: String): Boolean {
                // Filters on every keystroke; returning false leaves the SearchView's default
                // handling in place.
                adapter.searchFilter().filter(s)
                return false
            }
        })
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId
        return super.onOptionsItemSelected(item)
    }


    /**
     * Keeps the row's root view in vm so the adapter can attach the click listener to it.
     */
    class AgingCustViewHolder(var vm: View) : RecyclerView.ViewHolder(vm) {
        var custNameTxtView: TextView
        var custCodeTxtView: TextView
        var custOutstandingTxtView: TextView

        init {
            custNameTxtView = vm.findViewById(R.id.custNameTxtView)
            custCodeTxtView = vm.findViewById(R.id.custCodeTxtView)
            custOutstandingTxtView = vm.findViewById(R.id.custOutstandingTxtView)
        }
    }

    /**
     * Inner class so it can call the activity's getColor, resources, startActivity and
     * overridePendingTransition.
     */
    inner class AgingCustAdapter : RecyclerView.Adapter<AgingCustViewHolder>() {
        private var custList: ArrayList<Customer> = ArrayList()
        var filter: AgingCustFilter? = null

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AgingCustViewHolder {
            val v: View =
                LayoutInflater.from(parent.context).inflate(R.layout.list_aging_cust_row, parent, false)
            return AgingCustViewHolder(v)
        }

        /**
         * Position 0 is the "All Customer" row; data rows are offset by one, so position 3 shows
         * custList[2] labelled "3. ".
         */
        override fun onBindViewHolder(holder: AgingCustViewHolder, position: Int) {
            var cust = Customer()
            if (position != 0) {
                cust = custList[position - 1]
            }

            if (position == 0) {
                holder.custNameTxtView.text = "All Customer "
                holder.custCodeTxtView.text = "N/A"
                holder.custOutstandingTxtView.text = "-"
            } else {
                holder.custNameTxtView.text = position.toString() + ". " + cust.cust_name
                // A second name is appended in parentheses only when it is non-empty.
                if (cust.cust_name2.isNotEmpty()) {
                    holder.custNameTxtView.text =
                        position.toString() + ". " + cust.cust_name + " (" + cust.cust_name2 + ") "
                }
                holder.custCodeTxtView.text = cust.cust_code
                holder.custOutstandingTxtView.text =
                    String.format("%s", cust.outstanding.toNumberFormat().currency())

                // Positive outstanding uses colorBalQtyNegative, zero or less uses gray; both
                // branches set a colour because recycled holders keep the previous one.
                if (cust.outstanding > 0) {
                    // Context.getColor needs API 23; older devices go through Resources.getColor.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        holder.custOutstandingTxtView.setTextColor(getColor(R.color.colorBalQtyNegative))
                    } else {
                        holder.custOutstandingTxtView.setTextColor(resources.getColor(R.color.colorBalQtyNegative))
                    }
                } else {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        holder.custOutstandingTxtView.setTextColor(getColor(R.color.colorGray))
                    } else {
                        holder.custOutstandingTxtView.setTextColor(resources.getColor(R.color.colorGray))
                    }
                }
            }

            // On row 0, cust is a fresh empty Customer, so the toast uses its default name.
            val text = "You choose " + cust.cust_name
            // The listener is replaced on every bind and captures this row's position and
            // customer.
            holder.vm.setOnClickListener { view ->
                Toast.makeText(view.context, text, Toast.LENGTH_SHORT).show()
                val intent = Intent(this@AgingCustActivity, AgingReportActivity::class.java)
                intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
                // Row 0 sends isAllCust true with the adapter's whole list; any other row sends
                // just its customer with isAllCust false.
                if (position != 0) {
                    intent.putExtra("cust", cust)
                }
                intent.putExtra("isAllCust", position == 0)
                if (position == 0) {
                    intent.putExtra("custList", custList)
                }
                startActivity(intent)
                overridePendingTransition(R.anim.anim_slide_in_left, R.anim.anim_slide_in_right)
            }
        }

        override fun getItemCount(): Int {
            // An empty list shows no rows at all, not even the "All" row; otherwise one extra row
            // is added.
            return if (custList.size > 0) {
                custList.size + 1
            } else {
                0
            }
        }

        // Return the filter for the adapter.
        fun searchFilter(): Filter {
            // The filter is built on the first search after each reload and reused until the next.
            if (filter == null) {
                // Built over the list held at that moment, with a reference back to this adapter.
                filter = AgingCustFilter(custList, this)
            }
            return filter!!
        }

        fun setCustomerList(tempList: ArrayList<Customer>) {
            // The whole list is swapped, so every row is redrawn.
            this.custList = tempList;
            notifyDataSetChanged()
        }

    }

    override fun onBackPressed() {
        super.onBackPressed()
        // Plays the slide exit animation after the activity finishes.
        finish()
        overridePendingTransition(R.anim.slide_enter, R.anim.slide_exit)
    }

    override fun onSupportNavigateUp(): Boolean {
        // The up arrow behaves exactly like back, including its animation.
        onBackPressed()
        return true
    }

    override fun onDestroy() {
        // Cancelling stops a pending load from updating views of a destroyed activity, and
        // dismissing avoids leaving the dialog window attached.
        loadJob?.cancel()
        progressDialog?.dismiss()
        super.onDestroy()
    }
}
