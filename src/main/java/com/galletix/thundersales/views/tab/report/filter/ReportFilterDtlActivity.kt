/*
 * Shows a searchable list of report filter options loaded from the database with a query passed in
 * the launching Intent, and returns the tapped option to the caller as an activity result.
 * onCreate builds the list, reads the extras, then starts a coroutine that shows a blocking
 * progress dialog, runs the query on the IO dispatcher and refreshes the list and title. The outer
 * arr list is shared state: the adapter binds from it, and setFilterList replaces it with search
 * results. onDestroy cancels the load and dismisses its dialog.
 */
package com.galletix.thundersales.views.tab.report.filter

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
import androidx.appcompat.app.AppCompatActivity
import android.widget.SearchView
import androidx.core.view.MenuItemCompat
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.galletix.thundersales.R
import com.galletix.thundersales.database.DatabaseManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ReportFilterDtlActivity : AppCompatActivity() {
    lateinit var dbManager: DatabaseManager
    private var viewFrom:String=""
    var query=""
    private var barTitle=""
    /**
     * Each row must hold String values under "d" (shown as the name) and "h" (shown as the value),
     * or the casts in onBindViewHolder throw.
     */
    var arr= ArrayList<HashMap<Any,Any>>()
    private lateinit var adapter: ReportFilterDtlAdapter
    private var loadJob: Job? = null
    private var loadDialog: ProgressDialog? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_report_filter_dtl)
        initObject()
        initView()
        // initData must run before loadData, because the coroutine reads query and barTitle.
        initData()
        loadData()
    }
    private fun initObject(){
        dbManager= DatabaseManager.getInstance(this)

    }
    private fun initData(){
        val extras=intent
        // The !! makes a missing extra throw, so the caller must supply viewFrom, query and
        // barTitle.
        viewFrom=extras.getStringExtra("viewFrom")!!
        query=extras.getStringExtra("query")!!
        barTitle=extras.getStringExtra("barTitle")!!

    }
    private fun initView(){
        adapter= ReportFilterDtlAdapter()
        val recView=findViewById<RecyclerView>(R.id.reportFilterDtlRecView)
        recView.layoutManager= LinearLayoutManager(this)
        recView.itemAnimator=DefaultItemAnimator()
        recView.adapter=adapter

    }
    private fun loadData(){
        val progressDialog=ProgressDialog(this)
        progressDialog.setCancelable(false)
        progressDialog.setCanceledOnTouchOutside(false)
        progressDialog.setMessage("Loading....")
        progressDialog.show()
        loadDialog=progressDialog
        // Launched on the Main dispatcher so the list and title updates after withContext run on
        // the UI thread; the Job is kept so onDestroy can cancel it.
        loadJob=GlobalScope.launch(Dispatchers.Main) {
            delay(200)
            withContext(Dispatchers.IO){
                // Assigns a new list instead of filling the old one; the adapter reads the outer
                // arr, so notifyDataSetChanged picks it up.
                arr=dbManager.getReportFilterData(query)
            }
            adapter.notifyDataSetChanged()
            // For example, barTitle "Customer" with 12 rows gives the title "Customer (12)".
            title=barTitle+" ("+arr.size+")"
            progressDialog.dismiss()
        }
    }
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.report_cust_menu,menu)
        val menuItem=menu.findItem(R.id.action_cust_search)
        val searchView=MenuItemCompat.getActionView(menuItem) as SearchView
        searchView.queryHint="Search $barTitle"
        searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener{
            override fun onQueryTextChange(newText: String): Boolean {
                // Each text change, including clearing the box, is passed to the adapter's filter.
                adapter!!.getFilterView().filter(newText)
                return false
            }

            override fun onQueryTextSubmit(query: String): Boolean {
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
    /**
     * Finishes and plays the slide animation, matching the transition used when a row is picked.
     */
    override fun onBackPressed() {
        super.onBackPressed()
        this.finish()
        overridePendingTransition(R.anim.slide_enter,R.anim.slide_exit)
    }
    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }
    override fun onDestroy() {
        // Cancelling first stops the coroutine from touching views or the dialog after the
        // activity is gone.
        loadJob?.cancel()
        loadDialog?.dismiss()
        super.onDestroy()
    }
    inner class ReportFilterDtlAdapter : RecyclerView.Adapter<ReportFilterDtlViewHolder>(){
        var filter:ReportFilter? = null
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ReportFilterDtlViewHolder {
            val view=LayoutInflater.from(parent.context).inflate(R.layout.list_report_filter_dtl_row,parent,false)
            return ReportFilterDtlViewHolder(view)
        }

        override fun onBindViewHolder(holder: ReportFilterDtlViewHolder, position: Int) {
            // Numbering is one-based, so position 0 shows as "1. " followed by the name.
            holder.titleTxtView.text = "${position+1}. "+arr[position]["d"] as String
            holder.valueTxtView.text= arr[position]["h"] as String
            // Tapping a row returns its "h" value as "value" and its "d" text as "name" with
            // RESULT_OK, then closes the screen.
            holder.vm.setOnClickListener {
                val intent= Intent()
                intent.putExtra("value",arr[position]["h"] as String)
                intent.putExtra("name",arr[position]["d"] as String)
                setResult(Activity.RESULT_OK,intent)
                finish()
                overridePendingTransition(R.anim.slide_enter,R.anim.slide_exit)
            }
        }

        fun getFilterView():Filter{
            if(filter == null){
                // Created once on first search and reused; it is given the arr held at that moment
                // and this adapter.
                filter = ReportFilter(arr, this)
            }
            return filter as ReportFilter
        }

        override fun getItemCount(): Int {
            return arr.size
        }

        fun setFilterList(tempList: ArrayList<HashMap<Any, Any>>) {
            // Replaces the shared arr, so getItemCount and binding show only the filtered rows.
            arr=tempList
            notifyDataSetChanged()
        }

    }
    class ReportFilterDtlViewHolder(var vm: View) : RecyclerView.ViewHolder(vm){
        var titleTxtView:TextView = vm.findViewById(R.id.titleTxtView)
        var valueTxtView:TextView = vm.findViewById(R.id.valueTxtView)

    }
}
