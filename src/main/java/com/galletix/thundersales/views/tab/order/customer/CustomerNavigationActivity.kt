/*
 * Shows a customer's check-in history as a list and lets the user open a check-in's coordinates in
 * a navigation app. On first creation the customer comes in as a serializable intent extra. The
 * check-ins are then fetched through APIManager while a progress dialog that cannot be cancelled
 * is shown. The API callback replaces checkinList and refreshes the inner adapter on the main
 * thread. The adapter reads checkinList directly, so every reassignment of that field must be
 * followed by reloadDataInRecView.
 */
package com.galletix.thundersales.views.tab.order.customer

import android.app.AlertDialog
import android.app.ProgressDialog
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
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

import com.galletix.thundersales.R
import com.galletix.thundersales.database.DatabaseManager
import com.galletix.thundersales.models.CheckIn
import com.galletix.thundersales.models.Customer
import com.galletix.thundersales.utils.APIManager
import com.galletix.thundersales.utils.MyUtils

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class CustomerNavigationActivity : AppCompatActivity() {
    /**
     * Replaced as a whole rather than changed in place; the adapter indexes it by position, so it
     * must be notified after each replacement.
     */
    var checkinList = arrayListOf<CheckIn>()
    lateinit var cust: Customer
    lateinit var api:APIManager
    private lateinit var adapter: CheckinHistorydapter
    lateinit var dbManager:DatabaseManager
    /**
     * Set to true only in the API callback, so a recreation that happens before the callback
     * leaves it false and initData fetches again.
     */
    private var loaded = false
    private var progressDialog: ProgressDialog? = null
    /**
     * Holds the most recently started load coroutine so onDestroy can cancel it.
     */
    private var loadJob: Job? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_customer_navigation)
        title = "Check-in History"
        // initObject must run first because getLocationFromAPI uses api.
        initObject()
        initData(savedInstanceState)
        // The adapter is created after the fetch starts, but the Main-dispatched coroutine cannot
        // resume until onCreate returns, so adapter is assigned before reloadDataInRecView runs.
        initView()
    }

    // Keeps the loaded list so a recreated activity can restore it in initData
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putSerializable("locationList", checkinList)
        outState.putBoolean("loaded", loaded)
    }

    override fun onDestroy() {
        // Dismissing here keeps a still-showing dialog from outliving its window.
        loadJob?.cancel()
        progressDialog?.dismiss()
        super.onDestroy()
    }

    private fun initObject() {
        api = APIManager(this)
        dbManager = DatabaseManager.getInstance(this)
    }

    private fun initView() {
        adapter = CheckinHistorydapter()
        val ckHistoryRecView = findViewById<RecyclerView>(R.id.ckHistoryRecView)
        ckHistoryRecView.layoutManager = LinearLayoutManager(this)
        ckHistoryRecView.itemAnimator = DefaultItemAnimator()
        ckHistoryRecView.adapter = adapter
        ckHistoryRecView.addItemDecoration(DividerItemDecoration(this, DividerItemDecoration.VERTICAL))
    }

    private fun initData(savedInstanceState: Bundle?){
        when{
            // On restore after a finished load only the saved list is shown, no API call is made
            // and cust is not assigned.
            savedInstanceState != null && savedInstanceState.getBoolean("loaded") -> checkinList = savedInstanceState.getSerializable("locationList") as ArrayList<CheckIn>
            else -> {
                // A missing extra makes this cast throw.
                cust = intent.getSerializableExtra("customer") as Customer
                getLocationFromAPI()
            }
        }
    }

    private fun getLocationFromAPI(){
        val progress = ProgressDialog(this)
        progressDialog = progress
        progress.setCancelable(false)
        progress.setCanceledOnTouchOutside(false)
        progress.setMessage("Loading....")
        progress.show()
        // Starts on Main, waits 300 ms so the dialog is drawn, then switches to IO for the
        // request.
        loadJob = GlobalScope.launch(Dispatchers.Main){
            delay(300)
            withContext(Dispatchers.IO){
                api.getCheckinFromAPI(cust.company_id, cust.cust_code){
                    // A null result keeps the previous list, which is empty on a first load, yet
                    // the load is still marked done and the dialog is closed.
                    if (it != null) {
                        checkinList = it
                    }
                    // The callback's thread is not guaranteed, so the view and flag updates are
                    // posted to the UI thread.
                    runOnUiThread{
                        loaded = true
                        reloadDataInRecView()
                        progress.dismiss()
                    }
                }
            }
        }
    }

    /**
     * Reads up to 100 check-ins for cust's code from the local database, newest Date(checkin_date)
     * first. It requires cust to be assigned, which only happens on the non-restore path of
     * initData.
     */
    private fun loadDefaultData(){
        val progress = MyUtils.showLoading(this, "Loading....")
        progressDialog = progress
        loadJob = GlobalScope.launch(Dispatchers.Main){
            delay(200)
            withContext(Dispatchers.IO){
                val cond = "AND cust_code = ?"
                val values = arrayOf(cust.cust_code)
                val orderBy = "ORDER BY Date(checkin_date) DESC LIMIT 100"
                checkinList = dbManager.getAllCheckin("checkin", cond,0, orderBy, values)
            }
            // After withContext returns, execution is back on Main, so touching the adapter and
            // dialog here is on the UI thread.
            reloadDataInRecView()
            progress.dismiss()
        }
    }

    fun reloadDataInRecView() {
        adapter.reloadData()
    }

    private fun showNavigationOptionDialog(checkin: CheckIn) {
        val optionList = arrayListOf<String>()
        optionList.add("Waze")
        optionList.add("Google Map")
        optionList.add("Cancel")
        val option = optionList.toTypedArray()
        val builder = AlertDialog.Builder(this)
        builder.setTitle("Navigation Option")
        // which follows optionList's order: 0 is Waze and 1 is Google Map. Index 2 (Cancel)
        // matches no branch, so the item click only closes the dialog.
        builder.setItems(option){_, which->
            when(which){
                0 -> openWaze(checkin.coordinate_x, checkin.coordinate_y)
                1 -> openGoogleMap(checkin.coordinate_x, checkin.coordinate_y)
            }
        }
        val dialog = builder.create()
        dialog.show()
    }

    override fun onBackPressed() {
        super.onBackPressed()
        finish()
        // The slide animations replace the default exit transition and take effect because they
        // are set right after finish.
        overridePendingTransition(R.anim.slide_enter, R.anim.slide_exit)
    }

    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

    private fun openWaze(latitude: Double, longitude: Double){
        try {
            // For example, latitude 3.1 and longitude 101.6 give ll=3.1,101.6&navigate=yes.
            val uri = "https://waze.com/ul?ll=" + latitude + "," + longitude + "&navigate=yes"
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(uri))
            startActivity(intent)
        }catch (ex: ActivityNotFoundException){
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.waze"))
            startActivity(intent)
        }
    }

    private fun openGoogleMap(latitude: Double, longitude: Double){
        val gmmIntentUri = Uri.parse("google.navigation:q=$latitude,$longitude")
        val mapIntent = Intent(Intent.ACTION_VIEW, gmmIntentUri)
        // Limiting the intent to the Maps package makes resolveActivity return null when Maps is
        // absent, which leads to the toast.
        mapIntent.setPackage("com.google.android.apps.maps")
        when{
            mapIntent.resolveActivity(packageManager) != null -> startActivity(mapIntent)
            else -> Toast.makeText(this, R.string.no_google_map_app_found, Toast.LENGTH_SHORT).show()
        }
    }

    inner class CheckinHistorydapter : RecyclerView.Adapter<CheckinHistoryViewHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CheckinHistoryViewHolder {
            val v = LayoutInflater.from(parent.context).inflate(R.layout.list_checkin_history_row, parent, false)
            return CheckinHistoryViewHolder(v)
        }

        override fun onBindViewHolder(holder: CheckinHistoryViewHolder, position: Int) {
            val checkin = checkinList[position]
            // Numbering is 1-based, so position 0 shows "1. " followed by the address.
            holder.addressTxtView.text = "${position + 1}. ${checkin.checkin_address}"
            holder.coordinateTxtView.text = "Coordinate : ${checkin.coordinate_x},${checkin.coordinate_y}"
            holder.dateTxtView.text = "Date : ${checkin.checkin_date}"
            // The listener is reset on every bind so a recycled row always opens the check-in it
            // currently shows.
            holder.vm.setOnClickListener { showNavigationOptionDialog(checkin) }
        }

        override fun getItemCount(): Int {
            return checkinList.size
        }

        fun reloadData(){
            notifyDataSetChanged()
        }
    }

    /**
     * Looks up the three row text views once per inflated row so binding does not search the view
     * tree again.
     */
    class CheckinHistoryViewHolder(var vm: View):RecyclerView.ViewHolder(vm){
        var addressTxtView: TextView = vm.findViewById(R.id.addressTxtView)
        var coordinateTxtView: TextView = vm.findViewById(R.id.coordinateTxtView)
        var dateTxtView: TextView = vm.findViewById(R.id.dateTxtView)
    }
}
