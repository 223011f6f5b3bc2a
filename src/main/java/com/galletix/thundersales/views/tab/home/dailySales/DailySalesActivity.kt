/*
 * Builds two end-of-day reports for one chosen date from the local database and hands each one to
 * a printer screen. On creation the screen loads the printer preference, the company name and the
 * agent code, sets the date filter to today, and lists two report rows. Tapping row 0 runs the
 * sales builder and tapping row 1 runs the stock builder. Both builders read the shared
 * dateFilter, query trans, temp_trans, payment and their detail tables, and pack the results into
 * Payment or Stock lists for PrinterFourActivity or PrinterThreeActivity. The calendar menu only
 * rewrites dateFilter and its label, so nothing is recomputed until a row is tapped again.
 */
package com.galletix.thundersales.views.tab.home.dailySales

import android.app.DatePickerDialog
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.galletix.thundersales.R
import com.galletix.thundersales.database.DatabaseManager
import com.galletix.thundersales.models.Payment
import com.galletix.thundersales.models.Stock
import com.galletix.thundersales.utils.MyUtils
import com.galletix.thundersales.views.tab.order.summary.printer.view.PrinterThreeActivity
import com.galletix.thundersales.views.tab.order.summary.printer.view.printer4.PrinterFourActivity
import java.time.LocalDate

class DailySalesActivity : AppCompatActivity() {

    private lateinit var db: DatabaseManager

    private lateinit var filterTxtView: TextView
    private lateinit var reportRecView: RecyclerView

    private lateinit var adapter: DailyReportAdapter

    /**
     * Stays empty when the company table has no rows; it is passed to the printer screen as is.
     */
    private var compName : String = ""
    private var agentCode: String = ""

    /**
     * Row titles for the list; a title's index decides which report builder its click runs.
     */
    private val reportList = ArrayList<String>()

    /**
     * Kept as yyyy-MM-dd so it can be compared directly against Date(created_at) in every query
     * the builders run.
     */
    private var dateFilter : String = ""

    /**
     * Seed values for the date picker; month is stored 1-based and converted back to 0-based when
     * the picker opens.
     */
    private var day = 0
    private var month = 0
    private var year = 0

    /**
     * 0 selects PrinterFourActivity and any other value selects PrinterThreeActivity, in both
     * report builders.
     */
    private var printerType = 0

    /**
     * initObject must run before initData because initData queries db, and initView must run
     * before initData because initData writes filterTxtView.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_daily_sales)

        title = "Daily Sales Report"

        initObject()

        initView()
        initData()
    }

    private fun initObject() {
        db = DatabaseManager.getInstance(this)
    }

    private fun initData() {
        // When the preference key is absent, printerType falls back to 0, which opens
        // PrinterFourActivity.
        val sp = getSharedPreferences("MyPref", MODE_PRIVATE)
        printerType = sp.getInt("newPrinterType", 0)

        val date = LocalDate.now()
        day = date.dayOfMonth
        month = date.monthValue
        year = date.year
        dateFilter = MyUtils.getTodayWithFormat("yyyy-MM-dd")
        filterTxtView.text = "Filter by : $dateFilter"

        db.getCompanyInfo().firstOrNull()?.let {
            compName = it.company_name
        }

        // Stays an empty string when no user-company row exists; the agent lookup below then
        // filters on that value.
        var pivotId = ""
        db.getAllUserHasCompany().firstOrNull()?.let {
            pivotId = it.id.toString()
        }

        db.getAllUserInfo("WHERE pivot_id = $pivotId").firstOrNull()?.let {
            agentCode = it.code
        }

        // The order matters: index 0 opens the sales report and index 1 opens the stock report in
        // onBindViewHolder.
        reportList.add("Daily End Sales")
        reportList.add("Daily End Stock")
    }

    private fun initView() {
        filterTxtView = findViewById(R.id.filterTxtView)
        reportRecView = findViewById(R.id.reportRecView)

        adapter = DailyReportAdapter()
        reportRecView.layoutManager = LinearLayoutManager(this)
        reportRecView.itemAnimator = DefaultItemAnimator()
        reportRecView.adapter = adapter

        reportRecView.addItemDecoration(DividerItemDecoration(this, DividerItemDecoration.VERTICAL))
    }

    inner class DailyReportAdapter : RecyclerView.Adapter<DailySalesViewHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DailySalesViewHolder {
            val mView = LayoutInflater.from(parent.context).inflate(R.layout.report_section_child, parent, false )
            return DailySalesViewHolder(mView)
        }

        /**
         * Every row shares the same icon and hides the detail line; only the title and the click
         * target differ by position.
         */
        override fun onBindViewHolder(holder: DailySalesViewHolder, pos: Int) {
            holder.imgView.setImageResource(R.drawable.daily_sales_report)
            holder.titleTxtView.text = reportList[pos]
            holder.dtlTitleTxtView.visibility = View.GONE

            holder.vm.setOnClickListener {
                when(pos) {
                    0 -> {
                        generateDailyEndSales()
                    }

                    1 -> {
                        generateDailyEndStock()
                    }
                }
            }
        }

        override fun getItemCount(): Int = reportList.size

    }

    /**
     * Holds the row views looked up once per inflated layout, so binding only sets text, image and
     * listener.
     */
    class DailySalesViewHolder(var vm : View) : RecyclerView.ViewHolder(vm) {
        var imgView : ImageView = itemView.findViewById(R.id.imgView)
        var titleTxtView : TextView = itemView.findViewById(R.id.titleTxtView)
        var dtlTitleTxtView : TextView = itemView.findViewById(R.id.dtlTitleTxtView)
    }

    /**
     * Gathers cash-sale totals, counts and amounts for type 3 and type 5 documents, draft and
     * cancelled amounts, and unlinked collections for dateFilter, then sends them as Intent extras
     * to the printer screen.
     */
    private fun generateDailyEndSales() {
        /* Total Cash Sales */
        val tolCashSalesList = db.getDailyTotalSales("SELECT payment_method, SUM(total_amt) AS total, COUNT(id) AS total_trans", "payment", " WHERE trans_type = 4 AND Date(created_at) = '$dateFilter' AND is_cancelled = 0 GROUP BY payment_method", true, false)

        /* Cancelled Documents (Temp_trans + Trans) */
        val cancelQlFilter = " WHERE trans_type = 4 AND Date(created_at) = '$dateFilter' AND is_cancelled = 1"
        // Cancelled type-4 amounts are read from both trans and temp_trans and added into one
        // figure.
        val tolCashSalesCancelTrans = db.getDailyTotalSales("SELECT SUM(total_amt) AS total",  "trans", cancelQlFilter, false, false)
        val tolCashSalesCancelTempTrans = db.getDailyTotalSales("SELECT SUM(total_amt) AS total", "temp_trans", cancelQlFilter, false, false)
        var tomCashSalesCancelTotal = 0.0
        tomCashSalesCancelTotal += (tolCashSalesCancelTrans[0].total_amt + tolCashSalesCancelTempTrans[0].total_amt)

        /* Draft Documents (Temp_trans) */
        val draftQlFilter = " WHERE trans_type = 4 AND Date(created_at) = '$dateFilter' AND is_cancelled = 0"
        val tolCashSalesDraftTrans = db.getDailyTotalSales("SELECT SUM(total_amt) AS total",  "temp_trans", draftQlFilter, false, false)

        var tolIVTrans = 0
        var tolIVSales = 0.0
        var tolIVOutAmt = 0.0
        var tolCNSales = 0.0
        val tolOutPayCollection = ArrayList<Payment>()
        var tolCNTrans = 0

        val tolIVColList = ArrayList<Payment>()
        val tolIVColCalList = ArrayList<Payment>()

        // The first two lists hold non-cancelled type 3 and 5 documents, which are finalized in
        // trans and drafts in temp_trans; the last two hold cancelled type 3 documents from each
        // table.
        val tempTransList = db.getAllTrans("trans", " AND trans_type IN ('3','5') AND Date(created_at) = '$dateFilter' AND is_cancelled = 0", "")
        val tempTempTransList = db.getAllTrans("temp_trans", " AND trans_type IN ('3','5') AND Date(created_at) = '$dateFilter' AND is_cancelled = 0", "")
        val tempTransCancelList = db.getAllTrans("trans", " AND trans_type = 3 AND Date(created_at) = '$dateFilter' AND is_cancelled = 1", "")
        val tempTempTransCancelList = db.getAllTrans("temp_trans", " AND trans_type = 3 AND Date(created_at) = '$dateFilter' AND is_cancelled = 1", "")

        var tolIVCancelAmt = 0.0
        var tolIVDraftAmt = 0.0
        var tolCNDraftAmt = 0.0

            /* Invoice + Credit Note Calculation */
            if(tempTransList.size > 0) {
                // Type 5 amounts build up here and are copied into tolCNSales only when trans has
                // rows.
                var cnAmt = 0.0
                tempTransList.forEach { trans ->
                    if(trans.trans_type == 3) {
                        tolIVTrans ++
                        tolIVSales += trans.total_amt

                        val transNo = trans.trans_no
                        var colAmt = 0.0
                        // The collected amount is the sum of ko_pay_amt over the details of every
                        // non-cancelled payment tied to this document by both number and id.
                        val payList = db.getAllPayment("payment", " AND doc_trans_no = '$transNo' AND doc_trans_id = ${trans.id} AND is_cancelled = 0", "")
                        payList.forEach { pay ->
                            val payId = pay.id
                            db.getAllPaymentDtl("payment_dtl", payId).forEach {
                                colAmt += it.ko_pay_amt
                            }
                        }

                        // Worked example: a document totalling 100 with detail amounts of 30 and
                        // 20 gives colAmt 50 and adds 50 to tolIVOutAmt.
                        val outAmt = trans.total_amt - colAmt
                        tolIVOutAmt += outAmt

                        /* Special call for only getting the sum of unapplied amt for Col documents */
                        db.getDailyTotalSales("SELECT payment_method, SUM(total_amt) AS total, SUM(unapplied_amt)", "payment", " WHERE doc_trans_no = '$transNo' AND doc_trans_id = ${trans.id} AND Date(created_at) = '$dateFilter' AND is_cancelled = 0 GROUP BY payment_method", true, true).forEach {
                            // Each document contributes its own per-method rows; these are merged
                            // across documents after the loop.
                            tolIVColList.add(it)
                        }

                    } else if(trans.trans_type == 5) {
                        tolCNTrans ++
                        cnAmt += trans.total_amt
                    }
                }

                // Merges rows by payment_method. Rows CASH 40, CASH 10 and CHEQUE 25 become CASH
                // 50 and CHEQUE 25, with the first CASH Payment object carrying the running sum.
                if(tolIVColList.size > 0) {
                    tolIVColList.forEach { pay ->
                        if(tolIVColCalList.size > 0) {
                            var isExist = false
                            tolIVColCalList.forEach { exist ->
                                if(exist.payment_method == pay.payment_method) {
                                    exist.total_amt += pay.total_amt
                                    isExist = true
                                    return@forEach
                                }
                            }

                            if(!isExist) {
                                tolIVColCalList.add(pay)
                            }

                        } else {
                            tolIVColCalList.add(pay)
                        }
                    }

                    // The merged result lives only in tolIVColCalList; the raw per-document rows
                    // are dropped.
                    tolIVColList.clear()
                }

                tolCNSales = cnAmt
            }

            /* Invoice + Credit Note Draft */
            if(tempTempTransList.size > 0) {
                // Draft type 3 and 5 amounts are kept apart from the finalized totals above.
                tempTempTransList.forEach {
                    if(it.trans_type == 3) {
                        tolIVDraftAmt += it.total_amt
                    } else if(it.trans_type == 5) {
                        tolCNDraftAmt += it.total_amt
                    }
                }
            }

            //Invoice Cancel
            if (tempTransCancelList.size > 0) {
                // Cancelled type 3 amounts from trans and from temp_trans below add into the same
                // tolIVCancelAmt.
                tempTransCancelList.forEach {
                    tolIVCancelAmt += it.total_amt
                }
            }

            //Invoice Cancel (temp_trans)
            if(tempTempTransCancelList.size > 0) {
                tempTempTransCancelList.forEach {
                    tolIVCancelAmt += it.total_amt
                }
            }


        /* Get all out payment collection */
        db.getAllPayment("payment", "AND trans_type = 6 AND Date(created_at) = '$dateFilter' AND is_cancelled = 0 AND is_deleted = 0 AND doc_trans_id = 0 GROUP BY payment_method", "").forEach {
            // Only type-6 payments not linked to any document (doc_trans_id = 0) are collected
            // here, grouped by payment method.
            tolOutPayCollection.add(it)
        }

        /* Add all end sales */
        val dailyEndSalesList = ArrayList<Payment>()

        // The list holds ten Payment entries in a fixed order, each tagged by description. Amounts
        // go in total_amt, while the two counts are placed in print_count.
        val tolCashSalesCancel = Payment().apply {
            description = "tolCashSalesCancel"
            total_amt = tomCashSalesCancelTotal
        }
        dailyEndSalesList.add(tolCashSalesCancel)

        val tolCashSalesDraft = Payment().apply {
            description = "tolCashSalesDraft"
            total_amt = tolCashSalesDraftTrans[0].total_amt
        }
        dailyEndSalesList.add(tolCashSalesDraft)

        // The document count goes in print_count, so total_amt is left at the Payment default for
        // this entry.
        val tolIVTransList = Payment().apply {
            description = "tolIVTrans"
            print_count = tolIVTrans
        }
        dailyEndSalesList.add(tolIVTransList)

        val tolIV = Payment().apply {
            description = "tolIVSales"
            total_amt = tolIVSales
        }
        dailyEndSalesList.add(tolIV)

        val tolIVOut = Payment().apply {
            description = "tolIVOut"
            total_amt = tolIVOutAmt
        }
        dailyEndSalesList.add(tolIVOut)

        val tolIVDraft = Payment().apply {
            description = "tolIVDraft"
            total_amt = tolIVDraftAmt
        }
        dailyEndSalesList.add(tolIVDraft)

        val tolIVCancel = Payment().apply {
            description = "tolIVCancel"
            total_amt = tolIVCancelAmt
        }
        dailyEndSalesList.add(tolIVCancel)

        val tolCNTransList = Payment().apply {
            description = "tolCNTrans"
            print_count = tolCNTrans
        }
        dailyEndSalesList.add(tolCNTransList)

        val tolCN = Payment().apply {
            description = "tolCN"
            total_amt = tolCNSales
        }
        dailyEndSalesList.add(tolCN)

        val tolCNDraft = Payment().apply {
            description = "tolCNDraft"
            total_amt = tolCNDraftAmt
        }
        dailyEndSalesList.add(tolCNDraft)
        /* End Daily End Sales */

        /* Open Printer Page */
        val intent : Intent

        // The same printerType check is repeated in generateDailyEndStock.
        if(printerType == 0) {
            intent = Intent(this@DailySalesActivity, PrinterFourActivity::class.java)
        } else {
            intent = Intent(this@DailySalesActivity, PrinterThreeActivity::class.java)
        }

        // The isDailyEndSales flag marks which report the printer screen receives; the four lists
        // travel as extras alongside the company, agent and date.
        intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
        intent.putExtra("isDailyEndSales", true)
        intent.putExtra("compName", compName)
        intent.putExtra("agentCode", agentCode)
        intent.putExtra("dateFilter", dateFilter)
        intent.putExtra("tolCashSales", tolCashSalesList)
        intent.putExtra("dailyEndSales", dailyEndSalesList)
        intent.putExtra("tolIVCollected", tolIVColCalList)
        intent.putExtra("outPayCollectionList", tolOutPayCollection)
        startActivity(intent)

        // Sets the slide animation for the printer screen opening on top of this one.
        this@DailySalesActivity.overridePendingTransition(R.anim.anim_slide_in_left, R.anim.anim_slide_in_right)
    }

    /**
     * Lists every detail line of non-cancelled type 3, 4 and 5 documents on dateFilter, walking
     * documents by trans_no and lines by seq, and merges matching lines into one quantity per
     * stock code, unit and type.
     */
    private fun generateDailyEndStock() {
        val stkList = ArrayList<Stock>()
        // Loop all trans of the selected date
        db.getAllTrans("trans", " AND Date(created_at) = '$dateFilter' AND is_cancelled = 0 AND trans_type IN ('3','4','5')", "ORDER BY trans_no ASC").forEach { trans ->
            // Check all trans_dtl to get details of the Sales Transaction
            db.getAllTransDtl("trans_dtl", trans, "", "ORDER BY seq ASC").forEach {dtl ->
                // Copy the detail into a stock entry
                val stk = Stock().apply {
                    // The transaction type is stored twice: as text in stock_type, which
                    // updateStkList matches on, and as a number in parent_id.
                    description = dtl.description
                    description2 = dtl.description2
                    stock_code = dtl.stock_code
                    uom = dtl.uom
                    sold_qty = dtl.quantity
                    stock_type = trans.trans_type.toString()
                    parent_id = trans.trans_type
                }

                // Add & update the stockList
                updateStkList(stkList, stk, trans.trans_type.toString())
            }
        }
        // sortedBy is stable, so after grouping the entries into types 3, 4 and 5, each group
        // keeps its first-seen order by trans_no and seq.
        val sortedStkList = stkList.sortedBy { stock -> stock.stock_type.toInt() }
        val newStkList = ArrayList(sortedStkList)

        val intent : Intent

        if(printerType == 0) {
            intent = Intent(this@DailySalesActivity, PrinterFourActivity::class.java)
        } else {
            intent = Intent(this@DailySalesActivity, PrinterThreeActivity::class.java)
        }

        intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
        intent.putExtra("isDailyEndStock", true)
        intent.putExtra("compName", compName)
        intent.putExtra("agentCode", agentCode)
        intent.putExtra("dailyEndStkList", newStkList)
        intent.putExtra("dateFilter", dateFilter)
        startActivity(intent)

        this@DailySalesActivity.overridePendingTransition(R.anim.anim_slide_in_left, R.anim.anim_slide_in_right)
    }

    /**
     * Modifies the list it is given in place. An entry matching on stock_code, uom and stock_type
     * absorbs the new sold_qty; otherwise the new Stock is appended.
     */
    private fun updateStkList(stkList: ArrayList<Stock>, stkData: Stock, transType: String) : ArrayList<Stock> {
        // If the list is not empty

        val stkList2 = stkList
        if(stkList2.size > 0) {
            // The type is part of the key, so the same code and unit sold under type 3 and type 5
            // stay as two separate entries.
            val foundIndex = stkList2.indexOfFirst { it.stock_code == stkData.stock_code && it.uom == stkData.uom && it.stock_type == transType } //Index of the matching item, else -1
            if(foundIndex != -1) {
                //IF CODE ALREADY EXISTS
                val item = stkList2[foundIndex]
                // Example: lines of 2 and 5 for one code, unit and type leave a single entry with
                // sold_qty 7.
                item.sold_qty += stkData.sold_qty
            } else {
                //IF CODE NOT FOUND
                stkList2.add(stkData)
            }
        } else {
            // If the list doesn't have any data
            stkList2.add(stkData)
        }
        // Returns the same list object that was passed in.
        return stkList2
    }

    /**
     * Adds the calendar action that onOptionsItemSelected handles.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.daily_sales_menu, menu)
        return true
    }

    /**
     * Only the calendar item is handled here; every other item goes to the superclass.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId

        if (id == R.id.action_calender) {
            DatePickerDialog(this@DailySalesActivity,
                { view, myear, monthOfYear, dayOfMonth ->
                    month = monthOfYear + 1
                    day = dayOfMonth
                    year = myear

                    // The picker's month is 0-based, so monthOfYear 8 with dayOfMonth 7 gives
                    // month 9 and the zero-padded suffix "-09-07".
                    var dateFormat = if(dayOfMonth < 10) "0$dayOfMonth" else "$dayOfMonth"
                    dateFilter = "$myear-${if(month < 10) "0$month" else "$month"}-$dateFormat" //yyyy-MM-dd
                    filterTxtView.text = "Filter by : $dateFilter"
            }, year, month - 1, day).show()

            // The picker opens on the last chosen date because year, month and day are updated in
            // its callback.
            return true
        }

        return super.onOptionsItemSelected(item)
    }

    /**
     * Plays the slide exit animation after closing this screen.
     */
    override fun onBackPressed() {
        super.onBackPressed()
        finish()
        overridePendingTransition(R.anim.slide_enter, R.anim.slide_exit)
    }

    /**
     * The toolbar up arrow goes through onBackPressed, so it finishes the screen with the same
     * animation as the back button.
     */
    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }
}
