/*
 * Lists customers from the local database so the user can pick one, which is returned with
 * RESULT_OK as a Serializable "cust" extra. onCreate builds the adapter in initView and reads
 * reportType in initData before loadCustList starts, because the load coroutine needs both.
 * Loading runs one of three DatabaseManager queries on the IO dispatcher behind a progress dialog
 * that cannot be cancelled. It then hands the list to the adapter and shows the count in the
 * title. A search view in the action bar sends each text change to the adapter's filter.
 */
package com.galletix.thundersales.views.tab.report.customer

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
import android.widget.ImageView
import android.widget.SearchView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.MenuItemCompat
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.galletix.thundersales.R
import com.galletix.thundersales.database.DatabaseManager
import com.galletix.thundersales.models.Customer
import com.galletix.thundersales.views.adapter.ReportCustFilter
import java.io.Serializable
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ReportCustActivity : AppCompatActivity() {
    lateinit var dbManager: DatabaseManager
    /**
     * 0 selects getCustListSalesDo, 1 selects getCustListSalesInv and 2 selects
     * getCustListOutstdSO. Any other value leaves custList as the empty list, and the title then
     * reads "Customer List (0)".
     */
    var reporType=0
    var custList = ArrayList<Customer>()
    private lateinit var adapter: ReportCustAdapter
    /**
     * Both are kept so onDestroy can cancel a running load and dismiss its dialog. The job runs in
     * GlobalScope, so it is not otherwise tied to this activity.
     */
    private var loadJob: Job? = null
    private var loadDialog: ProgressDialog? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_report_cust)
        title = "Customer List"

        initObject()
        initView()
        initData()
        loadCustList()
    }

    private fun initObject() {
        dbManager = DatabaseManager.getInstance(this)
    }

    private fun initData() {
        val intent =intent
        reporType=intent.getIntExtra("reportType", 0)
    }

    private fun initView() {
        adapter = ReportCustAdapter()
        val recView = findViewById<RecyclerView>(R.id.reportCustRecView)
        val layoutManager = LinearLayoutManager(this)
        recView.layoutManager = layoutManager
        recView.itemAnimator = DefaultItemAnimator()
        recView.adapter = adapter

    }

    private fun loadCustList() {

        // The coroutine starts on Main, so the dialog and the adapter update run on the UI thread.
        // Only the database query is moved to IO.
        loadJob = GlobalScope.launch(Dispatchers.Main) {
            val dialog = ProgressDialog(this@ReportCustActivity)
            loadDialog = dialog
            dialog.setCancelable(false)
            dialog.setCanceledOnTouchOutside(false)
            dialog.setMessage("Loading....")
            dialog.show()

            withContext(Dispatchers.IO) {

                when(reporType){

                    0-> custList = dbManager.getCustListSalesDo()
                    1->custList = dbManager.getCustListSalesInv()
                    2->custList = dbManager.getCustListOutstdSO()
                }


            }
            // This runs only after withContext returns, so custList already holds the query
            // result.
            reloadDataInRecView()
            dialog.dismiss()
        }
    }

    private fun reloadDataInRecView() {
        adapter.setCustomerList(custList)
        // With 25 customers the title reads "Customer List (25)".
        title = "Customer List (" + custList.size.toString() + ")"
    }

    class ReportCustViewHolder(vm: View) : RecyclerView.ViewHolder(vm) {

        var vm:View
        var custImg: ImageView
        var custNameTxtView: TextView
        var custCodeTxtView: TextView

        init {
            this.vm = vm
            this.custImg = vm.findViewById(R.id.custImg)
            this.custNameTxtView = vm.findViewById(R.id.custNameTxtView)
            this.custCodeTxtView = vm.findViewById(R.id.custCodeTxtView)
        }
    }

    inner class ReportCustAdapter : RecyclerView.Adapter<ReportCustViewHolder>() {
        /**
         * This shadows the activity's custList. After setCustomerList, both fields refer to the
         * same ArrayList instance.
         */
        private var custList = ArrayList<Customer>()

        var filter: ReportCustFilter?=null

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ReportCustViewHolder {
            val itemView = LayoutInflater.from(parent.context).inflate(R.layout.list_report_cust_row, parent, false)
            return ReportCustViewHolder(itemView)
        }

        override fun onBindViewHolder(holder: ReportCustViewHolder, position: Int) {
            val customer = custList[position]
            // Rows are numbered from position plus one, so the third row starts with "3. ". A
            // non-empty cust_name2 replaces the text with the name followed by cust_name2 in
            // parentheses.
            holder.custNameTxtView.text = (position + 1).toString() + ". " + customer.cust_name
            if(customer.cust_name2.isNotEmpty()){
                holder.custNameTxtView.text = (position + 1).toString() + ". " + customer.cust_name +" ("+customer.cust_name2+") "
            }
            holder.custCodeTxtView.text = customer.cust_code

            val msg = "You choose " + customer.cust_name
            // A click shows a toast, puts the bound customer in the result intent under "cust" and
            // finishes. The calling screen receives it as RESULT_OK.
            holder.vm.setOnClickListener { v ->
                Toast.makeText(v.context, msg, Toast.LENGTH_SHORT).show()
                val intent =Intent()
                intent.putExtra("cust", customer as Serializable)

                setResult(Activity.RESULT_OK, intent)
                finish()

            }
        }

        override fun getItemCount(): Int {
            return custList.size
        }

        fun setCustomerList(tempList: ArrayList<Customer>) {
            this.custList = tempList
            notifyDataSetChanged()
        }

        /**
         * The filter is built once, on the first call, from the list the adapter holds at that
         * moment. It is not rebuilt when setCustomerList later assigns a new list.
         */
        fun getFilter():Filter{
            if(filter==null){
                filter = ReportCustFilter(custList,this)
            }

            return filter!!
        }


    }


    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.report_cust_menu, menu)

        val myActionMenuItem = menu.findItem(R.id.action_cust_search)
        val searchView = MenuItemCompat.getActionView(myActionMenuItem) as SearchView
        searchView.queryHint = "Search"
        searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextSubmit(query: String): Boolean {
                return false
            }

            // Every change in the query text reruns the filter. Returning false leaves the
            // SearchView's default handling in place.
            override fun onQueryTextChange(newText: String): Boolean {
                adapter.getFilter().filter(newText)

                return false
            }
        })


        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        item.itemId


        return super.onOptionsItemSelected(item)
    }

    override fun onDestroy() {
        // The load is cancelled first so that it does not go on to update the adapter and title,
        // and then its dialog is dismissed along with the window.
        loadJob?.cancel()
        loadDialog?.dismiss()
        super.onDestroy()
    }

    override fun onBackPressed() {
        super.onBackPressed()
        finish()
    }
    /**
     * Up navigation closes the screen the same way as the back key, without setting a result.
     */
    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }
}
