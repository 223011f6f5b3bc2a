/*
 * Shows the sales invoice lines recorded for one stock item. The item and the company settings
 * arrive as intent extras. A coroutine loads the matching detail rows on the IO dispatcher while a
 * progress dialog is shown, and an inner RecyclerView adapter draws them. onCreate must call
 * initObject before initView, because initView attaches the adapter, and both before initData,
 * whose load later notifies that adapter.
 */
package com.galletix.thundersales.views.modules.stock

import android.app.ProgressDialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.galletix.thundersales.R
import com.galletix.thundersales.database.DatabaseManager
import com.galletix.thundersales.models.CompanyInfo
import com.galletix.thundersales.models.SalesInvHistDtl
import com.galletix.thundersales.models.Stock
import com.galletix.thundersales.utils.MyUtils
import com.galletix.thundersales.utils.extension.currency
import com.galletix.thundersales.utils.extension.toStringAsFixed
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class StockSalesEnquiryActivity : AppCompatActivity() {

    private lateinit var dbManager: DatabaseManager
    private var stk : Stock ?= null
    /**
     * The adapter reads only this list. It is replaced on the main thread after each load and is
     * never changed in place.
     */
    private var salesInvDtl = ArrayList<SalesInvHistDtl>()
    /**
     * Written on the IO dispatcher by loadEnquiryList and read on Main only after withContext
     * returns.
     */
    private var loadedSalesInvDtl = ArrayList<SalesInvHistDtl>()
    private lateinit var adapter : SalesEnquiryAdapter
    /**
     * Replaced by the intent's copy in initData. Its stock_decimal and price_decimal fields set
     * how many decimals the quantity and unit price show.
     */
    private var compInfo = CompanyInfo()
    /**
     * Assigned in getDataFromDB before the coroutine starts, so the coroutine's dismiss always
     * finds it set.
     */
    private lateinit var proDialog : ProgressDialog

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_stock_sales_enquiry)

        initObject()
        initView()
        initData()

        title = "Sales Enquiry"
    }

    private fun initObject() {
        dbManager = DatabaseManager.getInstance(this)
        adapter = SalesEnquiryAdapter()
    }

    private fun initData() {
        // Both extras must be present and of these types, or this throws before any loading
        // starts. stk must be set here, ahead of getDataFromDB, because loadEnquiryList
        // dereferences it with !!.
        stk = this.intent.extras!!.get("stock") as Stock
        compInfo = this.intent.extras!!.get("compInfo") as CompanyInfo
        getDataFromDB()
    }

    private fun initView() {
        val salesEnquiryRecView = findViewById<RecyclerView>(R.id.salesEnquiryRecView)
        salesEnquiryRecView.layoutManager = LinearLayoutManager(this)
        salesEnquiryRecView.itemAnimator = DefaultItemAnimator()
        salesEnquiryRecView.adapter = adapter
        salesEnquiryRecView.addItemDecoration(DividerItemDecoration(this, DividerItemDecoration.VERTICAL))
    }

    private fun refreshList(){
        adapter.notifyDataSetChanged()
    }

    private fun getDataFromDB(){
        proDialog = MyUtils.showLoading(this, "Loading....")
        // Runs on Main. It waits 300 ms, moves only the database query to IO, and then comes back
        // to Main to publish the rows and close the dialog.
        GlobalScope.launch(Dispatchers.Main) {
            delay(300)
            withContext(Dispatchers.IO){
                loadEnquiryList()
            }
            // Swapped in after the query finishes, so the adapter's list and item count change
            // only on the main thread, right before notifyDataSetChanged.
            salesInvDtl = loadedSalesInvDtl
            refreshList()
            proDialog.dismiss()
        }
    }

    private fun loadEnquiryList() {
        // The result replaces the whole list on Main rather than appending to it, so getItemCount
        // matches the new result once it is notified. The stock code is passed as a bound argument. Rows come
        // newest first by header creation time.
        loadedSalesInvDtl = dbManager.getSalesInvHistoryDtl("WHERE h.company_id= ${dbManager.compID} AND d.stock_code = ? ", "ORDER BY h.created_at DESC", arrayOf(stk!!.stock_code), true)
    }

    /**
     * finish runs first, and then overridePendingTransition gives this closing the slide_enter and
     * slide_exit animations.
     */
    override fun onBackPressed() {
        finish()
        overridePendingTransition(R.anim.slide_enter, R.anim.slide_exit)
        super.onBackPressed()
    }

    override fun onSupportNavigateUp(): Boolean {
        // The toolbar's up arrow takes the same path as the back key. Returning true marks the
        // event as handled.
        onBackPressed()
        return true
    }

    /**
     * Declared inner so that binding can read the activity's current salesInvDtl and compInfo
     * without copies.
     */
    inner class SalesEnquiryAdapter : RecyclerView.Adapter<BatchViewHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BatchViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.list_sales_enquiry, parent, false)
            return BatchViewHolder(view)
        }

        override fun onBindViewHolder(holder: BatchViewHolder, position: Int) {
            val data = salesInvDtl[position]

            holder.invoiceTitleTxtView.text = data.trans_no
            holder.dateTxtView.text = data.created_at
            holder.custNameTitleTxtView.text = data.cust_name
            holder.custCodeTitleTxtView.text = data.cust_code

            holder.descTxtView.text = data.description
            holder.stkCodeTxtView.text = data.stock_code
            // The quantity uses the company's stock decimals and the unit price uses its price
            // decimals. The total below ignores both: it is fixed at 2 decimals and then passed
            // through currency().
            holder.qtyTxtView.text = ": ${data.quantity.toStringAsFixed(compInfo.stock_decimal)}"
            holder.unitPriceTxtView.text = ": ${data.unit_price.toStringAsFixed(compInfo.price_decimal)}"
            holder.uomTxtView.text = ": ${data.uom}"
            holder.discountTxtView.text = ": ${data.disc_pattern}"
            holder.totalTxtView.text = ": ${data.tax_inc_amt.toStringAsFixed(2).currency()}"

            // An empty remark hides both the label and the value, so the row collapses instead of
            // showing a bare colon.
            if(data.remark_dtl1.isEmpty()){
                holder.remarkTxtView.visibility = View.GONE
                holder.remarkTitleTxtView.visibility = View.GONE
            }else{
                // recycled rows may have been hidden for an earlier empty remark
                holder.remarkTxtView.visibility = View.VISIBLE
                holder.remarkTitleTxtView.visibility = View.VISIBLE
                holder.remarkTxtView.text = ": ${data.remark_dtl1}"
            }
        }

        override fun getItemCount(): Int {
            // This is zero until the first load is published, so the list starts empty behind the
            // dialog.
            return salesInvDtl.size
        }
    }

    /**
     * Looks up each view of list_sales_enquiry once per inflated row, so rebinding a recycled row
     * does no view lookups.
     */
    class BatchViewHolder(var vm : View) : RecyclerView.ViewHolder(vm){
        var invoiceTitleTxtView: TextView = vm.findViewById(R.id.invoiceTitleTxtView) as TextView
        var dateTxtView: TextView = vm.findViewById(R.id.dateTxtView) as TextView
        var custNameTitleTxtView: TextView = vm.findViewById(R.id.custNameTitleTxtView) as TextView
        var custCodeTitleTxtView: TextView = vm.findViewById(R.id.custCodeTitleTxtView) as TextView

        var descTxtView: TextView = vm.findViewById(R.id.descTxtView) as TextView
        var stkCodeTxtView: TextView = vm.findViewById(R.id.stkCodeTxtView) as TextView
        var qtyTxtView: TextView = vm.findViewById(R.id.qtyTxtView) as TextView
        var unitPriceTxtView: TextView = vm.findViewById(R.id.unitPriceTxtView) as TextView
        var uomTxtView: TextView = vm.findViewById(R.id.uomTxtView) as TextView
        var discountTxtView: TextView = vm.findViewById(R.id.discountTxtView) as TextView
        var totalTxtView: TextView = vm.findViewById(R.id.totalTxtView) as TextView
        var remarkTxtView: TextView = vm.findViewById(R.id.remarkTxtView) as TextView
        var remarkTitleTxtView: TextView = vm.findViewById(R.id.remarkTitleTxtView) as TextView
    }
}
