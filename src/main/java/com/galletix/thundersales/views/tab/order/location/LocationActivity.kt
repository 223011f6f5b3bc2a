/*
 * Shows a searchable list of stock locations and returns the one the user taps to the activity
 * that started it. onCreate runs the setup steps in a fixed order, then loads the locations in a
 * coroutine and refreshes the inner adapter, which reads the activity's stkLocationList field on
 * every bind. Typing in the toolbar SearchView runs a LocationFilter built over that same list,
 * and the filter hands results back through setLocationList. Tapping a row puts its location code
 * in the result Intent under "location" with RESULT_OK and finishes; the close button, back and up
 * only finish.
 */
package com.galletix.thundersales.views.tab.order.location

import android.app.Activity
import android.app.ProgressDialog
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Button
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
import com.galletix.thundersales.models.StockLocation
import com.galletix.thundersales.models.Trans
import com.galletix.thundersales.views.adapter.LocationFilter

import java.util.ArrayList

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class LocationActivity : AppCompatActivity() {
    lateinit var dbManager: DatabaseManager

    private lateinit var trans: Trans

    private var stkLocationList = ArrayList<StockLocation>()

    private lateinit var adapter: LocationAdapter
    private lateinit var locTitleTxtView: TextView
    private lateinit var closeBtn: Button

    private var lastPosition: Int = 0

    /**
     * Runs on the main dispatcher so coroutine code can touch views directly, and is cancelled in
     * onDestroy so a load still in flight cannot update a destroyed screen.
     */
    private val loadScope = CoroutineScope(Dispatchers.Main + Job())

    /**
     * setupData reads trans, so initData must run before it, and the launching Intent must carry a
     * "trans" extra or the lateinit access throws.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_location)
        this.title = "Edit Location"
        initObject()
        initView()
        initData()
        setupData()
        setupOnClickListener()
        loadDefaultData()
    }

    private fun initObject() {
        dbManager = DatabaseManager.getInstance(this)
        adapter = LocationAdapter()
    }

    private fun initView() {
        supportActionBar!!.setHomeAsUpIndicator(R.drawable.ic_clear)
        locTitleTxtView = findViewById(R.id.locTitleTxtView)
        closeBtn = findViewById(R.id.closeBtn)
        val locationRecView = findViewById<RecyclerView>(R.id.locationRecView)
        locationRecView.layoutManager = LinearLayoutManager(this)
        locationRecView.adapter = adapter
        locationRecView.itemAnimator = DefaultItemAnimator()
        // lastPosition is never changed, so this always scrolls to the top.
        locationRecView.scrollToPosition(lastPosition)
        locationRecView.addItemDecoration(
            DividerItemDecoration(this, DividerItemDecoration.VERTICAL))
    }

    private fun initData() {
        val bundle = intent.extras
        if (bundle != null) {
            trans = bundle.get("trans") as Trans
        }
    }

    private fun setupData() {
        locTitleTxtView.text = trans.location
    }

    private fun setupOnClickListener() {
        closeBtn.setOnClickListener {
            finish()
        }
    }

    /**
     * The dialog cannot be dismissed by the user, so it stays up until the coroutine below
     * finishes.
     */
    private fun loadDefaultData() {
        val progressDialog = ProgressDialog(this)
        progressDialog.setCancelable(false)
        progressDialog.setCanceledOnTouchOutside(false)
        progressDialog.setMessage("Loading....")
        progressDialog.show()

        // Load the stock locations off the main thread, then refresh the list
        loadScope.launch {
            // Suspends for 300 ms without blocking the main thread, so the dialog is already
            // showing when the query starts.
            delay(300)
            withContext(Dispatchers.IO){
                // Replaces the list reference rather than filling the old list, which works
                // because the adapter reads the field each time it is asked.
                stkLocationList = dbManager.allStockLocation
            }

            // Back on the main dispatcher after withContext returns, so notifying the adapter here
            // is allowed.
            reloadDataInRecView()
            progressDialog.dismiss()
        }
    }

    internal fun reloadDataInRecView()  {
        adapter.notifyDataSetChanged()
    }

    inner class LocationAdapter : RecyclerView.Adapter<LocationViewHolder>() {

        var filter: LocationFilter? = null


        // Created lazily on first search
        val searchFilter: Filter
            get() {
                if (filter == null) {
                    // The filter gets the list held at that moment, which after a finished load is
                    // the loaded list.
                    filter = LocationFilter(stkLocationList, this)
                }
                return filter!!
            }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): LocationViewHolder {
            val v = LayoutInflater.from(parent.context).inflate(R.layout.list_location_row, parent, false)

            return LocationViewHolder(v)
        }

        override fun onBindViewHolder(holder: LocationViewHolder, position: Int) {
            val location = stkLocationList[position]

            // Numbers rows from 1, so position 0 with description "Main" shows "1. Main".
            holder.descTxtView.text = "${(position + 1)}. ${location.description}"
            holder.codeTxtView.text = location.location_code

            val eUnit = location.location_code
            val message = "You choose $eUnit"

            // The listener captures this row's location, so tapping always returns the code of the
            // row that was bound here.
            holder.vm.setOnClickListener {
                Toast.makeText(it.context, message, Toast.LENGTH_SHORT).show()
                val result = Intent()
                result.putExtra("location", location.location_code)
                // The caller sees RESULT_OK only on this path; finishing through the close button,
                // back or up sets no result, so the caller gets RESULT_CANCELED.
                setResult(Activity.RESULT_OK, result)
                finish()
            }
        }

        override fun getItemCount(): Int {
            return stkLocationList.size
        }

        /**
         * Swaps in the list the adapter shows; for example, a list of 3 matches makes getItemCount
         * return 3 and binds only those rows.
         */
        fun setLocationList(tempList: ArrayList<StockLocation>) {
            this@LocationActivity.stkLocationList = tempList
            notifyDataSetChanged()
        }
    }

    /**
     * Looks up the two text views once per inflated row so binding does not repeat findViewById.
     */
    class LocationViewHolder(var vm: View) : RecyclerView.ViewHolder(vm) {
        var descTxtView: TextView = vm.findViewById(R.id.locDescTxtView)
        var codeTxtView: TextView = vm.findViewById(R.id.locCodeTxtView)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        val inflater = menuInflater
        inflater.inflate(R.menu.location_menu, menu)
        val searchItem = menu.findItem(R.id.action_search)
        val searchView = MenuItemCompat.getActionView(searchItem) as SearchView
        searchView.queryHint = "Search"
        searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextSubmit(s: String): Boolean {
                return false
            }

            // Refilters on every keystroke; returning false leaves the default SearchView handling
            // in place.
            override fun onQueryTextChange(s: String): Boolean {
                adapter.searchFilter.filter(s)
                return false
            }
        })
        return true
    }

    /**
     * No menu item is handled here, so every selection goes to the superclass.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun onBackPressed() {
        super.onBackPressed()
        finish()
    }

    override fun onDestroy() {
        loadScope.cancel()
        super.onDestroy()
    }

    /**
     * The up arrow, drawn with the clear icon in initView, takes the same path as back.
     */
    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }
}
