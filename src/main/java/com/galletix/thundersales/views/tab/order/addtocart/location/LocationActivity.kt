/*
 * Loads all stock locations from the database into a list and returns the one the user taps to the
 * calling activity. The result comes back as the "location" extra with RESULT_OK. onCreate runs
 * its setup steps in a fixed order, then starts a coroutine that fills the list. The loaded rows
 * live in stkLocationList, which the inner adapter reads directly for binding and counting. The
 * search filter can swap that list through setLocationList. The load job is kept so onDestroy can
 * cancel it.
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

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class LocationActivity : AppCompatActivity() {

    lateinit var dbManager : DatabaseManager
    private lateinit var locTitleTxtView : TextView
    private lateinit var closeBtn: Button
    private lateinit var adapter : LocationAdapter
    /**
     * Shared by the activity and the adapter; it starts empty, so the adapter reports zero rows
     * until the load replaces it.
     */
    var stkLocationList = ArrayList<StockLocation>()

    private lateinit var trans : Trans

    /**
     * Nothing shown changes it from 0, so the list opens at the top.
     */
    private var lastPosition: Int = 0

    private var loadJob: Job? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_location)
        title = "Edit Location"

        // Order matters: initView attaches the adapter that initObject creates, and setupData
        // reads trans, which initData assigns.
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

        //init recycler view
        val recView :RecyclerView = findViewById(R.id.locationRecView)
        recView.layoutManager = LinearLayoutManager(this)
        recView.adapter = adapter
        recView.itemAnimator = DefaultItemAnimator()
        recView.scrollToPosition(lastPosition)
        recView.addItemDecoration(DividerItemDecoration(this, DividerItemDecoration.VERTICAL))
    }

    private fun initData() {
        val bundle = intent.extras
        if(bundle != null) {
            // Reads the Trans passed under the "trans" key; setupData relies on this assignment
            // having happened.
            trans = bundle["trans"] as Trans
        }
    }

    private fun setupData() {
        locTitleTxtView.text = "Current Location : ${trans.location}"
    }

    private fun setupOnClickListener() {
        closeBtn.setOnClickListener {
            finish()
        }
    }

    private fun loadDefaultData() {

        val pd : ProgressDialog = ProgressDialog(this)
        // The dialog cannot be dismissed by the user, so it stays until the coroutine finishes
        // loading and closes it.
        pd.setCancelable(false)
        pd.setCanceledOnTouchOutside(false)
        pd.setMessage("Loading....")
        pd.show()

        // Runs on Main so the notify and the dismiss happen on the UI thread; only the query moves
        // to IO.
        loadJob = GlobalScope.launch(Dispatchers.Main){
            delay(300)
            // Assigns a new list reference instead of filling the old one, so the rows appear only
            // after the notify that follows.
            stkLocationList = withContext(Dispatchers.IO){
                dbManager.getAllStockLocation()
            }
            reloadDataInRecView()
            pd.dismiss()
        }
    }

    private fun reloadDataInRecView() {
        adapter.notifyDataSetChanged()
    }

    inner class LocationAdapter : RecyclerView.Adapter<LocationViewHolder>() {

        var filter : LocationFilter?= null

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): LocationViewHolder {
            val inflater : LayoutInflater = LayoutInflater.from(parent.context)
            val view = inflater.inflate(R.layout.list_location_row, parent, false)
            return LocationViewHolder(view)
        }

        override fun onBindViewHolder(holder: LocationViewHolder, position: Int) {
            // Uses the activity's current list, which may be one set through setLocationList.
            val location = stkLocationList[position]

            // Numbers rows from 1 by list position, e.g. position 2 shows "3. " followed by the
            // description.
            holder.descTxtView.text = "${position+1}. ${location.description}"
            holder.codeTxtView.text = location.location_code

            val msg = "You choose ${location.location_code}"
            // A listener is set on every bind, so each captures its own row's location; a tap
            // shows a toast, returns that code and closes the screen.
            holder.vm.setOnClickListener {

                val toast = Toast.makeText(it.context, msg, Toast.LENGTH_SHORT)
                toast.show()

                //create intent and put data
                val intent = Intent()
                intent.putExtra("location", location.location_code)
                setResult(Activity.RESULT_OK , intent)
                finish()
            }
        }

        override fun getItemCount(): Int {
            return stkLocationList.size
        }

        /**
         * Built on first use and then reused; it receives the list held at that moment and this
         * adapter.
         */
        fun searchFilter(): Filter {
            if(filter == null){
                filter = LocationFilter(stkLocationList, this)
            }
            return  filter!!
        }

        /**
         * Swaps the activity's list for the given one and redraws every row, so getItemCount and
         * onBindViewHolder both use it afterward.
         */
        fun setLocationList(tempList : ArrayList<StockLocation>){
            this@LocationActivity.stkLocationList = tempList
            notifyDataSetChanged()
        }

    }

    /**
     * Looks up the two text views once per inflated row, so binding only sets their text.
     */
    class LocationViewHolder(var vm : View) : RecyclerView.ViewHolder(vm) {
        var descTxtView: TextView = vm.findViewById<View>(R.id.locDescTxtView) as TextView
        var codeTxtView: TextView = vm.findViewById<View>(R.id.locCodeTxtView) as TextView
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.location_menu, menu)
        val searchView = MenuItemCompat.getActionView(menu.findItem(R.id.action_search)) as SearchView
        searchView.queryHint = "Search"
        searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener{
            override fun onQueryTextSubmit(query: String): Boolean {
                return false
            }

            // Each change, including clearing the field, filters again with the new text.
            override fun onQueryTextChange(newText: String): Boolean {
                adapter.searchFilter().filter(newText)
                return false
            }
        })
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {

        when(item.itemId){

        }

        return super.onOptionsItemSelected(item)
    }

    override fun onBackPressed() {
        super.onBackPressed()
        finish()
    }

    override fun onSupportNavigateUp(): Boolean {
        // The up arrow, shown as a clear icon, closes like Back without calling setResult, so the
        // caller gets the default cancelled result.
        onBackPressed()
        return true
    }

    override fun onDestroy() {
        // Stops an unfinished load so it does not touch the adapter or the dialog after the
        // activity is destroyed.
        loadJob?.cancel()
        super.onDestroy()
    }
}
