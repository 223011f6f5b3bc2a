/*
 * Shows today's or pending totals for sales or collections, one row per transaction type, and
 * opens a detail list when a row is tapped. onCreate must run its steps in order: the database
 * handle must exist before getSummaryTotal queries it, and the totals and row lists must be filled
 * before initView sums them and attaches the adapter. The flags isPending and isSales, read from
 * the launching intent, choose the tables summed, the labels shown and the extras passed on to
 * SalesCollectionActivity.
 */
package com.galletix.thundersales.views.tab.home.salesCollection

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.galletix.thundersales.R
import com.galletix.thundersales.database.DatabaseManager
import com.galletix.thundersales.utils.MyUtils
import com.galletix.thundersales.utils.extension.currency
import com.galletix.thundersales.utils.extension.toStringAsFixed

class SalesCollectionSummaryActivity : AppCompatActivity() {

    /**
     * Both flags default to true, so an intent without these extras shows pending sales.
     */
    private var isPending : Boolean = true
    private var isSales : Boolean = true

    private lateinit var summaryTitleTxt : TextView
    private lateinit var totalTxt : TextView

    /**
     * Filled by getSummaryTotal; the five sales totals are added for the headline, while
     * collectionTotal is used alone when isSales is false.
     */
    private var quotationTotal : Double = 0.0
    private var salesOrderTotal : Double = 0.0
    private var invoiceTotal : Double = 0.0
    private var cashSalesTotal : Double = 0.0
    private var doTotal : Double = 0.0
    private var collectionTotal : Double = 0.0

    /**
     * Parallel lists: entry i of each describes the same row, so they are appended together and in
     * the same order, and getItemCount uses totalList's size.
     */
    private var titleList : ArrayList<String> = arrayListOf()
    private var totalList : ArrayList<Double> = arrayListOf<Double>()
    private var transTypeList : ArrayList<Int> = arrayListOf<Int>()

    private lateinit var summaryRecView : RecyclerView
    private lateinit var summarySalesCollectionAdapter : SummarySalesCollectionAdapter

    private lateinit var db : DatabaseManager

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_sales_collection_summary)
        // initView reads the totals and lists that initData fills, so swapping these calls would
        // show zeros and an empty list.
        initObject()
        initData()
        initView()
        setTitle()
    }

    private fun initObject(){
        db = DatabaseManager.getInstance(this@SalesCollectionSummaryActivity)
    }

    private fun initData(){
        if(intent.hasExtra("isPending")){
            isPending = intent.getBooleanExtra("isPending", true)
        }

        if(intent.hasExtra("isSales")){
            isSales = intent.getBooleanExtra("isSales", true)
        }

        getSummaryTotal()
    }

    private fun initView(){

        summaryTitleTxt = findViewById(R.id.summaryTitleTxt)
        totalTxt = findViewById(R.id.totalTxt)

        summarySalesCollectionAdapter = SummarySalesCollectionAdapter()
        summaryRecView = findViewById(R.id.summaryRecView)
        summaryRecView.layoutManager = LinearLayoutManager(this@SalesCollectionSummaryActivity)
        summaryRecView.itemAnimator = DefaultItemAnimator()
        summaryRecView.adapter = summarySalesCollectionAdapter

        // Each of the four flag combinations has its own label; for example, isPending false with
        // isSales true gives Total Sales.
        if(isPending && isSales){
            summaryTitleTxt?.text = "Total Sales (Pending)"
        }else if(isPending && !isSales){
            summaryTitleTxt?.text = "Total Collection (Pending)"
        }else if(!isPending && isSales){
            summaryTitleTxt?.text = "Total Sales"
        }else{
            summaryTitleTxt?.text = "Total Collection"
        }

        // For sales the headline sums the five per-type totals, e.g. 10.0 quotation plus 25.5
        // invoice with zeros elsewhere gives 35.5, formatted to two decimals as "35.50" before
        // currency() is applied.
        totalTxt?.text = (if(isSales) quotationTotal + salesOrderTotal + invoiceTotal + cashSalesTotal + doTotal else collectionTotal).toStringAsFixed(2).currency()
    }

    private fun setTitle(){
        if(isPending){
            if(isSales){
                title = getString(R.string.txt_pending_sales)
            }else{
                title = getString(R.string.txt_pending_collection)
            }
        }else{
            if(isSales){
                title = getString(R.string.txt_today_sales)
            }else{
                title = getString(R.string.txt_today_collection)
            }
        }
    }

    /**
     * Pending sales read temp_trans and pending collections read temp_payment without a date
     * filter. The non-pending views read trans or payment, limited to rows whose sent_at date is
     * on or after today in yyyy-MM-dd form. Each total is a SUM of total_amt for one trans_type,
     * and each result is also appended to the row lists.
     */
    private fun getSummaryTotal(){
        var date = MyUtils.getTodayWithFormat("yyyy-MM-dd")
        var dbName = if(isPending && isSales) "temp_trans" else "trans"
        var dbPayment = if(isPending && !isSales) "temp_payment" else "payment"
        var dateWhere = "AND Date(sent_at) >= '$date'"

        if(isSales) {
            if(isPending){
                quotationTotal =
                    db.getDoubleFromTable("SUM(total_amt)", dbName, "WHERE trans_type = 1")
                salesOrderTotal = db.getDoubleFromTable(
                    "SUM(total_amt)",
                    dbName,
                    "WHERE trans_type = 2"
                )
                invoiceTotal = db.getDoubleFromTable("SUM(total_amt)", dbName, "WHERE trans_type = 3")
                cashSalesTotal = db.getDoubleFromTable("SUM(total_amt)", dbName, "WHERE trans_type = 4")
                doTotal = db.getDoubleFromTable("SUM(total_amt)", dbName, "WHERE trans_type = 11")

            }else{
                quotationTotal = db.getDoubleFromTable(
                    "SUM(total_amt)",
                    dbName,
                    "WHERE trans_type = 1 $dateWhere"
                )
                salesOrderTotal = db.getDoubleFromTable(
                    "SUM(total_amt)",
                    dbName,
                    "WHERE trans_type = 2 $dateWhere"
                )
                invoiceTotal = db.getDoubleFromTable(
                    "SUM(total_amt)",
                    dbName,
                    "WHERE trans_type = 3 $dateWhere"
                )
                cashSalesTotal = db.getDoubleFromTable(
                    "SUM(total_amt)",
                    dbName,
                    "WHERE trans_type = 4 $dateWhere"
                )
                doTotal = db.getDoubleFromTable(
                    "SUM(total_amt)",
                    dbName,
                    "WHERE trans_type = 11 $dateWhere"
                )
            }

            // Rows are appended as Quotation, Sales Order, Invoice, Cash Sales and Delivery Order,
            // each with the trans_type code its total was queried with, so a tapped row forwards
            // the matching code.
            totalList.add(quotationTotal)
            titleList.add("Quotation")
            transTypeList.add(1)

            totalList.add(salesOrderTotal)
            titleList.add("Sales Order")
            transTypeList.add(2)

            totalList.add(invoiceTotal)
            titleList.add("Invoice")
            transTypeList.add(3)


            totalList.add(cashSalesTotal)
            titleList.add("Cash Sales")
            transTypeList.add(4)

            totalList.add(doTotal)
            titleList.add("Delivery Order")
            transTypeList.add(11)
        }else{
            if(isPending){
                collectionTotal = db.getDoubleFromTable(
                    "SUM(total_amt)",
                    dbPayment,
                    "WHERE trans_type = 6"
                )
            }else{
                collectionTotal = db.getDoubleFromTable(
                    "SUM(total_amt)",
                    dbPayment,
                    "WHERE trans_type = 6 $dateWhere"
                )
            }

            // Collections produce a single Payment row for trans_type 6.
            totalList.add(collectionTotal)
            titleList.add("Payment")
            transTypeList.add(6)
        }
    }

    /**
     * Closes with the slide_enter/slide_exit transition; the toolbar up arrow also comes here
     * through onSupportNavigateUp.
     */
    override fun onBackPressed() {
        super.onBackPressed()
        finish()
        overridePendingTransition(R.anim.slide_enter, R.anim.slide_exit)
    }

    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

    inner class SummarySalesCollectionAdapter : RecyclerView.Adapter<SummaryDataViewHolder>(){

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SummaryDataViewHolder {
            var view = LayoutInflater.from(parent.context)
                .inflate(R.layout.list_summary_report_row, parent, false) //layout for recycler view row
            return SummaryDataViewHolder(view)
        }

        /**
         * The listener is set again on every bind, replacing the one from a previous position. It
         * captures this row's transType and the activity's flags, so SalesCollectionActivity opens
         * the same pending or sales view limited to one type.
         */
        override fun onBindViewHolder(holder: SummaryDataViewHolder, position: Int) {
            var title = titleList[position]
            var total = totalList[position].toStringAsFixed(2).currency()
            var transType =  transTypeList[position]

            holder?.titleTxtView?.text = title
            holder?.amountTxtView?.text = total

            holder.vm.setOnClickListener {
                startActivity(Intent(this@SalesCollectionSummaryActivity, SalesCollectionActivity::class.java).apply {
                    putExtra("isPending", isPending)
                    putExtra("isSales", isSales)
                    putExtra("transType", transType)
                    // SINGLE_TOP reuses SalesCollectionActivity if it is already on top of the
                    // task instead of stacking another instance.
                    flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
                })

                overridePendingTransition(R.anim.anim_slide_in_left,R.anim.anim_slide_in_right)
            }
        }

        override fun getItemCount(): Int {
            return totalList.size
        }
    }

    /**
     * Looks up both row TextViews once, when the holder is created; the title goes into the view
     * with id agentTxtView.
     */
    class SummaryDataViewHolder(vm: View) : RecyclerView.ViewHolder(vm){
        var vm = vm
        var titleTxtView = vm.findViewById<View>(R.id.agentTxtView) as TextView //list row
        var amountTxtView = vm.findViewById<View>(R.id.amountTxtView) as TextView //list row
    }


}
