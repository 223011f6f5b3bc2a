/*
 * Lets the user choose sales enquiry filters (customer, item, group, category, agent and date),
 * then opens the sales enquiry report with a SQL where clause, its bind values and an order-by
 * built from those choices. The six rows live in rFilterDataList and are drawn by FilterAdapter. A
 * row click either opens ReportFilterDtlActivity with a lookup query or shows the custom date
 * dialog. Picked values come back through onActivityResult, which uses clickIndex to decide which
 * field of the shared rFilter to set, then refreshes the list. btnApplyOnClick turns rFilter into
 * the report query, and the menu offers a filter reset and a two-step sync of sales history data
 * run in a coroutine.
 */
package com.galletix.thundersales.views.tab.report.salesenquiry

import android.app.Activity
import android.app.AlertDialog
import android.app.DatePickerDialog
import android.app.ProgressDialog
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.galletix.thundersales.R
import com.galletix.thundersales.database.DatabaseManager
import com.galletix.thundersales.models.ReportFilterData
import com.galletix.thundersales.models.ReportFilterSetting
import com.galletix.thundersales.models.Trans
import com.galletix.thundersales.utils.APIManager
import com.galletix.thundersales.utils.NetworkManager
import com.galletix.thundersales.utils.extension.formatToServerDateDefaults
import com.galletix.thundersales.views.adapter.ReportCustFilter
import com.galletix.thundersales.views.tab.END_REPORT_FILTER_DTL_REQUEST
import com.galletix.thundersales.views.tab.report.filter.ReportFilterDtlActivity

import java.util.Calendar

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * All filter state is held in rFilter; the dialogs, row clicks and result handler write to it,
 * then call notifyDataSetChanged so the rows redraw from it.
 */
class SalesEnquiryFilterActivity : AppCompatActivity() {
    private lateinit var db: DatabaseManager
    private lateinit var adapter: FilterAdapter
    internal lateinit var apiManager: APIManager
    /**
     * Current filter selections. The adapter reads them when binding rows, btnApplyOnClick reads
     * them when building the query, and the whole object is passed to the report screen.
     */
    private val rFilter = ReportFilterSetting()
    /**
     * The six filter rows, filled by initData; their id values 1 to 6 drive every when branch in
     * this class.
     */
    private val rFilterDataList = ArrayList<ReportFilterData>()
    /**
     * Stays empty in this class and is only forwarded to the detail screen as the "viewFrom"
     * extra.
     */
    private var viewFrom = ""
    /**
     * Id of the last clicked row. It is set before the detail screen opens and read in
     * onActivityResult, because all lookups share one request code.
     */
    private var clickIndex = 0
    /**
     * Keeps the last picked from and to dates so the date pickers open on them the next time the
     * dialog is shown.
     */
    private lateinit var dateF: Calendar
    private lateinit var dateT: Calendar
    /**
     * Kept so onDestroy can cancel a running sync and dismiss its progress dialog.
     */
    private var syncJob: Job? = null
    private var syncProgress: ProgressDialog? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_sales_enquiry_filter)
        title = "Sales Enquiry"
        // initObject must run before initView because the row click handlers use db. initData runs
        // after the adapter is attached, which still works because the rows are in the list before
        // the first layout pass asks for the item count.
        initObject()
        initView()
        initData()
    }

    private fun initObject() {
        db = DatabaseManager.getInstance(this)
        apiManager = APIManager(this)
        dateF = Calendar.getInstance()
        dateT = Calendar.getInstance()
    }

    /**
     * Rebuilds the row list from scratch; the clear below stops a repeated call from adding a
     * second set of rows.
     */
    internal fun initData() {
        // When opened with a Trans extra, the customer filter starts as that transaction's
        // customer code. custName is left as it is, so the row shows the code on its own.
        if (intent.hasExtra("trans")) {
            val trans = intent.extras!!.get("trans") as Trans
            rFilter.custFilter = trans.cust_code
        }

        /**
         * data filter type
         * 1 = customer
         * 2 = item
         * 3 = group
         * 4 = category
         * 5 = agent
         * 6 = date
         */
        rFilterDataList.clear()
        rFilterDataList.add(ReportFilterData().apply {
            id = 1
            title = "Customer"
        })
        rFilterDataList.add(ReportFilterData().apply {
            id = 2
            title = "Item"
        })
        rFilterDataList.add(ReportFilterData().apply {
            id = 3
            title = "Group"
        })
        rFilterDataList.add(ReportFilterData().apply {
            id = 4
            title = "Category"
        })
        rFilterDataList.add(ReportFilterData().apply {
            id = 5
            title = "Agent"
        })
        rFilterDataList.add(ReportFilterData().apply {
            id = 6
            title = "Date"
        })
    }

    private fun initView() {
        adapter = FilterAdapter()
        findViewById<RecyclerView>(R.id.filterRecView).apply {
            layoutManager = LinearLayoutManager(this@SalesEnquiryFilterActivity)
            itemAnimator = DefaultItemAnimator()
            adapter = this@SalesEnquiryFilterActivity.adapter
        }

        findViewById<Button>(R.id.btnApply).setOnClickListener {
            btnApplyOnClick()
        }
    }

    /**
     * Each date field opens a DatePickerDialog that stores the picked date in dateF or dateT and
     * in rFilter straight away. Only Apply writes dateFilter, the value btnApplyOnClick checks to
     * treat the date filter as active. So picking dates and then pressing Cancel changes
     * dateFromStr and dateToStr but not dateFilter.
     */
    private fun customDateDialog() {
        val context = this@SalesEnquiryFilterActivity

        //inflate layout for dialog
        val viewInflated = View.inflate(context, R.layout.dialog_date, null)

        val dateFromET = viewInflated.findViewById<EditText>(R.id.dateFromEditTxt)
        val dateToET = viewInflated.findViewById<EditText>(R.id.dateToEditTxt)
        // The fields start from the stored strings, so reopening the dialog shows the earlier
        // picks.
        dateFromET.setText(rFilter.dateFromStr)
        dateToET.setText(rFilter.dateToStr)

        //date from
        val mYearF = dateF.get(Calendar.YEAR)
        // The picker's starting date is read here, once per dialog. Reopening the from picker
        // within the same dialog therefore starts on the date that was current when the dialog
        // opened.
        val mMonthF = dateF.get(Calendar.MONTH)
        val mDayF = dateF.get(Calendar.DAY_OF_MONTH)
        dateFromET.setOnClickListener {
            val datePickerDialogF = DatePickerDialog(
                context,
                DatePickerDialog.OnDateSetListener { _, _year, _month, _dayOfMonth ->
                    dateF.set(_year, _month, _dayOfMonth)
                    // The same string goes to rFilter and to the field, so what the user sees is
                    // exactly what btnApplyOnClick binds.
                    rFilter.dateFromStr = dateF.formatToServerDateDefaults()
                    dateFromET.setText(rFilter.dateFromStr)
                },
                mYearF,
                mMonthF,
                mDayF
            )
            datePickerDialogF.show()
        }

        //date to
        val mYearT = dateT.get(Calendar.YEAR)
        val mMonthT = dateT.get(Calendar.MONTH)
        val mDayT = dateT.get(Calendar.DAY_OF_MONTH)
        dateToET.setOnClickListener {
            val datePickerDialogT = DatePickerDialog(
                context,
                DatePickerDialog.OnDateSetListener { _, _year, _month, _dayOfMonth ->
                    dateT.set(_year, _month, _dayOfMonth)
                    rFilter.dateToStr = dateT.formatToServerDateDefaults()
                    dateToET.setText(rFilter.dateToStr)
                },
                mYearT,
                mMonthT,
                mDayT
            )
            datePickerDialogT.show()
        }

        val alertDialogBuilder = AlertDialog.Builder(context)
        alertDialogBuilder.setTitle("Custom Date")
        // Apply joins the two strings as "from to to". With neither date picked this is just " to
        // ". That is non-empty, so it still counts as an active date filter, though
        // btnApplyOnClick then adds no date condition.
        alertDialogBuilder.setView(viewInflated)
            .setPositiveButton("Apply") { _, _ ->
                rFilter.dateFilter = "${rFilter.dateFromStr} to ${rFilter.dateToStr}"
                adapter.notifyDataSetChanged()
            }
            .setNegativeButton("Cancel") { dialog, _ ->
                dialog.cancel()
            }
        val alertDialog: AlertDialog = alertDialogBuilder.create()
        alertDialog.show()
    }

    /**
     * Inner, so it can read rFilterDataList and rFilter and start activities from the outer
     * activity; it keeps no row data of its own.
     */
    inner class FilterAdapter : RecyclerView.Adapter<FilterViewHolder>() {
        var filter: ReportCustFilter? = null

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): FilterViewHolder {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.list_sales_enquiry_filter_row, parent, false)
            return FilterViewHolder(view)
        }

        /**
         * Follows rFilterDataList, so it is six once initData has run.
         */
        override fun getItemCount() = rFilterDataList.size

        override fun onBindViewHolder(holder: FilterViewHolder, position: Int) {
            val data: ReportFilterData = rFilterDataList[position]
            when (data.id) {
                1 -> {
                    // Every branch first hides valueCodeTxtView because row views are recycled; a
                    // row that once showed a code would otherwise keep it visible.
                    holder.valueCodeTxtView.visibility = View.GONE
                    holder.imgView.setImageResource(R.drawable.ic_me_black_24dp)
                    holder.titleTxtView.text = "Customer"
                    holder.valueTxtView.text = rFilter.custFilter
                    // For customer and item, a non-empty name moves to the main text with the code
                    // shown below it. For example, code C01 with name Shop shows "Shop" over
                    // "C01"; with no name, only the code is shown.
                    if (rFilter.custName.isNotEmpty()) {
                        holder.valueCodeTxtView.visibility = View.VISIBLE
                        holder.valueTxtView.text = rFilter.custName
                        holder.valueCodeTxtView.text = rFilter.custFilter
                    }
                }
                2 -> {
                    holder.valueCodeTxtView.visibility = View.GONE
                    holder.imgView.setImageResource(R.drawable.ic_stock)
                    holder.titleTxtView.text = "Item"
                    holder.valueTxtView.text = rFilter.itemFilter
                    if (rFilter.itemName.isNotEmpty()) {
                        holder.valueCodeTxtView.visibility = View.VISIBLE
                        holder.valueTxtView.text = rFilter.itemName
                        holder.valueCodeTxtView.text = rFilter.itemFilter
                    }
                }
                3 -> {
                    holder.valueCodeTxtView.visibility = View.GONE
                    holder.imgView.setImageResource(R.drawable.ic_group_24dp)
                    holder.titleTxtView.text = "Group"
                    holder.valueTxtView.text = rFilter.groupFilter
                }
                4 -> {
                    holder.valueCodeTxtView.visibility = View.GONE
                    holder.imgView.setImageResource(R.drawable.ic_category_24dp)
                    holder.titleTxtView.text = "Category"
                    holder.valueTxtView.text = rFilter.categoryFilter
                }
                5 -> {
                    holder.valueCodeTxtView.visibility = View.GONE
                    holder.imgView.setImageResource(R.drawable.ic_account_circle)
                    holder.titleTxtView.text = "Agent"
                    holder.valueTxtView.text = rFilter.agentFilter
                }
                6 -> {
                    holder.valueCodeTxtView.visibility = View.GONE
                    holder.imgView.setImageResource(R.drawable.ic_date_white)
                    holder.titleTxtView.text = "Date"
                    holder.valueTxtView.text = rFilter.dateFilter
                }
            }

            // The listener is set again on every bind and captures this row's data, so a recycled
            // view always acts for the row it now shows.
            holder.vm.setOnClickListener {
                var query: String

                // Saved before the detail screen opens so onActivityResult knows which filter the
                // returned value belongs to.
                clickIndex = data.id
                val intent =
                    Intent(this@SalesEnquiryFilterActivity, ReportFilterDtlActivity::class.java)
                // SINGLE_TOP stops a second detail screen being created when one is already on top
                // of the task.
                intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
                intent.putExtra("viewFrom", viewFrom)

                /**
                 * data filter type
                 * 1 = customer
                 * 2 = item
                 * 3 = group
                 * 4 = category
                 * 5 = agent
                 * 6 = date
                 */

                when (data.id) {
                    // Each lookup query returns two columns, a code then a display label, limited
                    // to the current company through db.compID. The detail screen receives the
                    // query with a bar title, and its result comes back under
                    // END_REPORT_FILTER_DTL_REQUEST.
                    1 -> {
                        // Only customers that appear in sales history are offered, joined to
                        // customer for their names; DISTINCT removes repeats across invoices.
                        query = String.format(
                            "SELECT DISTINCT s.cust_code, c.cust_name FROM sales_inv_history s " +
                                    "INNER JOIN customer c ON s.cust_code = c.cust_code AND s.company_id = c.company_id " +
                                    "WHERE s.company_id = %d",
                            db.compID
                        )

                        intent.putExtra("query", query)
                        intent.putExtra("barTitle", "Customer")
                        this@SalesEnquiryFilterActivity.startActivityForResult(intent, END_REPORT_FILTER_DTL_REQUEST)
                        this@SalesEnquiryFilterActivity.overridePendingTransition(
                            R.anim.anim_slide_in_left,
                            R.anim.anim_slide_in_right
                        )
                    }
                    2 -> {
                        // Lists stock codes that have sales detail lines, skipping blank codes.
                        // The LEFT JOIN keeps codes with no stock row, whose label is then null,
                        // and rows are sorted by that label.
                        query = String.format(
                            "SELECT DISTINCT d.stock_code, s.description FROM sales_inv_history_dtl d " +
                                    "INNER JOIN sales_inv_history h ON d.trans_no = h.trans_no AND d.company_id = h.company_id " +
                                    "LEFT JOIN stock s ON d.stock_code = s.stock_code AND h.company_id = s.company_id " +
                                    "WHERE d.stock_code != '' AND h.company_id = %d " +
                                    "ORDER BY s.description",
                            db.compID
                        )

                        intent.putExtra("query", query)
                        intent.putExtra("barTitle", "Item")
                        this@SalesEnquiryFilterActivity.startActivityForResult(intent, END_REPORT_FILTER_DTL_REQUEST)
                        this@SalesEnquiryFilterActivity.overridePendingTransition(
                            R.anim.anim_slide_in_left,
                            R.anim.anim_slide_in_right
                        )
                    }
                    3 -> {
                        // Groups and categories come straight from their master tables, not from
                        // sales history.
                        query = String.format(
                            "SELECT stock_group, description from stock_group WHERE company_id = %d",
                            db.compID
                        )

                        intent.putExtra("query", query)
                        intent.putExtra("barTitle", "Group")
                        this@SalesEnquiryFilterActivity.startActivityForResult(intent, END_REPORT_FILTER_DTL_REQUEST)
                        this@SalesEnquiryFilterActivity.overridePendingTransition(
                            R.anim.anim_slide_in_left,
                            R.anim.anim_slide_in_right
                        )
                    }
                    4 -> {
                        query = String.format(
                            "SELECT stock_category, description from stock_category WHERE company_id = %d",
                            db.compID
                        )

                        intent.putExtra("query", query)
                        intent.putExtra("barTitle", "Category")
                        this@SalesEnquiryFilterActivity.startActivityForResult(intent, END_REPORT_FILTER_DTL_REQUEST)
                        this@SalesEnquiryFilterActivity.overridePendingTransition(
                            R.anim.anim_slide_in_left,
                            R.anim.anim_slide_in_right
                        )
                    }
                    5 -> {
                        // The agent serves as both code and label. Only agents on invoices with a
                        // non-blank stock line are listed.
                        query = String.format(
                            "SELECT DISTINCT h.agent, h.agent FROM sales_inv_history_dtl d " +
                                    "INNER JOIN sales_inv_history h ON d.trans_no = h.trans_no AND d.company_id = h.company_id " +
                                    "LEFT JOIN stock s ON d.stock_code = s.stock_code AND h.company_id = s.company_id " +
                                    "WHERE d.stock_code != '' AND h.company_id = %d",
                            db.compID
                        )

                        intent.putExtra("query", query)
                        intent.putExtra("barTitle", "Agent")
                        this@SalesEnquiryFilterActivity.startActivityForResult(intent, END_REPORT_FILTER_DTL_REQUEST)
                        this@SalesEnquiryFilterActivity.overridePendingTransition(
                            R.anim.anim_slide_in_left,
                            R.anim.anim_slide_in_right
                        )
                    }
                    // Date has no lookup screen, so no result comes back; clickIndex 6 has no
                    // branch in onActivityResult.
                    6 -> {
                        customDateDialog()
                    }
                }
            }
        }
    }

    /**
     * Looks up the four row views once per holder; as a nested class it holds no reference to the
     * activity.
     */
    class FilterViewHolder(var vm: View) : RecyclerView.ViewHolder(vm) {
        var imgView: ImageView = vm.findViewById<View>(R.id.imgView) as ImageView
        var titleTxtView: TextView = vm.findViewById<View>(R.id.titleTxtView) as TextView
        var valueTxtView: TextView = vm.findViewById<View>(R.id.valueTxtView) as TextView
        var valueCodeTxtView: TextView = vm.findViewById<View>(R.id.valueCodeTxtView) as TextView
    }

    /**
     * Only results for the lookup request code with RESULT_OK change anything; a cancelled lookup
     * leaves rFilter as it was.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == END_REPORT_FILTER_DTL_REQUEST) {
            if (resultCode == Activity.RESULT_OK) {
                /**
                 * data filter type
                 * 1 = customer
                 * 2 = item
                 * 3 = group
                 * 4 = category
                 * 5 = agent
                 * 6 = date
                 */
                when (clickIndex) {
                    // Customer and item keep both the returned "value" code and the "name" label,
                    // while group, category and agent keep only the value. A missing extra becomes
                    // an empty string, which both the row and the query treat as no filter.
                    1 -> {
                        rFilter.custFilter = data!!.getStringExtra("value") ?: ""
                        rFilter.custName = data.getStringExtra("name") ?: ""
                    }
                    2 -> {
                        rFilter.itemFilter = data!!.getStringExtra("value") ?: ""
                        rFilter.itemName = data.getStringExtra("name") ?: ""
                    }
                    3 -> {
                        rFilter.groupFilter = data!!.getStringExtra("value") ?: ""
                    }
                    4 -> {
                        rFilter.categoryFilter = data!!.getStringExtra("value") ?: ""
                    }
                    5 -> {
                        rFilter.agentFilter = data!!.getStringExtra("value") ?: ""
                    }
                }
                // One refresh covers every branch, since each row rebinds from rFilter.
                adapter.notifyDataSetChanged()
            }
        }
    }

    /**
     * Fetches sales history, then its detail, one after the other, showing the step count and
     * finally apiManager.syncResult in a dialog.
     */
    private fun syncData() {
        //progress dialog
        val mdp = ProgressDialog(this)
        syncProgress = mdp
        // stepSync counts up to scount, so the message reads 1/2 during the first call and 2/2
        // during the second.
        var stepSync = 1
        val scount = 2
        // The user cannot dismiss the progress dialog; only the coroutine or onDestroy closes it.
        mdp.setCancelable(false)
        mdp.setCanceledOnTouchOutside(false)
        mdp.setMessage("${getString(R.string.txt_syncing)}...")
        mdp.show()

        // Cleared first so the result dialog shows only what this run reports.
        apiManager.syncResult = ""

        // Runs on the main dispatcher so the dialogs can be updated directly. Each API call is
        // moved to the IO dispatcher and awaited, which keeps the detail fetch after the history
        // fetch.
        syncJob = GlobalScope.launch(Dispatchers.Main) {
            //sync data
            mdp.setMessage("${getString(R.string.txt_syncing_data)}...$stepSync/$scount")
            withContext(Dispatchers.IO) {
                //1. get sales history data
                apiManager.callAndWaitSalesHistAPI()
            }
            stepSync += 1
            mdp.setMessage("${getString(R.string.txt_syncing_data)}...$stepSync/$scount")
            withContext(Dispatchers.IO) {
                //2. get sales history dtl data
                apiManager.callAndWaitSalesHistDtlAPI()
            }

            //dismiss progress dialog
            mdp.dismiss()

            //display result
            val syncDialog = AlertDialog.Builder(this@SalesEnquiryFilterActivity)
                .setTitle(getString(R.string.txt_sync_complete))
                .setMessage(apiManager.syncResult)
                .setCancelable(false)
                .setNegativeButton("Close") { dialog, _ ->
                    dialog.cancel()
                    // Clearing again on close leaves no old text for the next sync; the list is
                    // then redrawn.
                    apiManager.syncResult = ""
                    adapter.notifyDataSetChanged()
                }
                .create()

            syncDialog.show()
        }
    }

    /**
     * Builds the report's where clause with ? placeholders and a parallel bindValue list. The
     * values must be in the same order as the placeholders, so the company id is added first and
     * each condition appends its values right after adding its text.
     */
    private fun btnApplyOnClick() {
        var intent: Intent? = null
        var orderByStmnt: String
        var whereClause: String
        val bindValue = arrayListOf<String>()
        var filterCount = 0

        intent = Intent(
            this@SalesEnquiryFilterActivity,
            SalesEnquiryReportActivity::class.java
        )
        intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP

        //get and check filter data if applicable to dtl
        bindValue.add("${db.compID}")
        // Every query starts with positive quantity and the current company, whatever else is
        // chosen.
        whereClause = "WHERE d.quantity > 0 AND h.company_id = ?"
        // A filter value is split on ", " and only a single value adds a condition. For example,
        // "C01" adds "AND h.cust_code = ?" with C01, while "C01, C02" adds nothing here. Either
        // way the filter counts, and rFilter still carries the full value to the report.
        if (rFilter.custFilter.isNotEmpty()) {
            val cfs = rFilter.custFilter.split(", ")
            if (cfs.size == 1) {
                whereClause = "$whereClause AND h.cust_code = ?"
                bindValue.add(cfs[0])
            }
            filterCount++
        }

        if (rFilter.itemFilter.isNotEmpty()) {
            val sfs = rFilter.itemFilter.split(", ")
            if (sfs.size == 1) {
                whereClause = "$whereClause AND d.stock_code = ?"
                bindValue.add(sfs[0])
            }
            filterCount++
        }

        if (rFilter.groupFilter.isNotEmpty()) {
            val gfs = rFilter.groupFilter.split(", ")
            if (gfs.size == 1) {
                whereClause = "$whereClause AND s.stock_group = ?"
                bindValue.add(gfs[0])
            }
            filterCount++
        }

        if (rFilter.categoryFilter.isNotEmpty()) {
            val cfs = rFilter.categoryFilter.split(", ")
            if (cfs.size == 1) {
                whereClause = "$whereClause AND s.stock_category = ?"
                bindValue.add(cfs[0])
            }
            filterCount++
        }

        if (rFilter.agentFilter.isNotEmpty()) {
            val afs = rFilter.agentFilter.split(", ")
            if (afs.size == 1) {
                whereClause = "$whereClause AND h.agent = ?"
                bindValue.add(afs[0])
            }
            filterCount++
        }

        // With both ends set, the condition is a BETWEEN on both strings. With only one end set, a
        // single bound is used: a from date alone gives ">= Date(?)" and one bind value. If
        // neither is set, no condition is added but the filter still counts.
        if (rFilter.dateFilter.isNotEmpty()) {
            if (rFilter.dateFromStr.isNotEmpty() && rFilter.dateToStr.isNotEmpty()) {
                whereClause = "$whereClause AND Date(h.created_at) BETWEEN ? AND ?"
                bindValue.add(rFilter.dateFromStr)
                bindValue.add(rFilter.dateToStr)
            } else {
                if (rFilter.dateFromStr.isNotEmpty()) {
                    whereClause = "$whereClause AND Date(h.created_at) >= Date(?)"
                    bindValue.add(rFilter.dateFromStr)
                } else if (rFilter.dateToStr.isNotEmpty()) {
                    whereClause = "$whereClause AND Date(h.created_at) <= Date(?)"
                    bindValue.add(rFilter.dateToStr)
                }
            }
            filterCount++
        }

        val limit = if (filterCount == 0) "LIMIT 200" else ""
        // Newest invoices come first, with trans_no breaking ties between rows that have the same
        // created_at.
        orderByStmnt = "ORDER BY h.created_at DESC, h.trans_no DESC $limit"

        // When every filter is empty, a message is shown and the report is not opened.
        if (rFilter.custFilter.isEmpty() && rFilter.itemFilter.isEmpty() &&
            rFilter.groupFilter.isEmpty() && rFilter.categoryFilter.isEmpty() &&
            rFilter.agentFilter.isEmpty() && rFilter.dateFilter.isEmpty()
        ) {
            val syncDialog = AlertDialog.Builder(this@SalesEnquiryFilterActivity)
                .setMessage("No Filter Apply")
                .setCancelable(false)
                .setNegativeButton("Ok") { dialog, _ ->
                    dialog.cancel()
                }
                .create()

            syncDialog.show()
        } else {
            // The report receives the clause, the bind list, the order-by and the whole rFilter.
            intent.putExtra("whereQuery", whereClause)
            intent.putExtra("bindValue", bindValue)
            intent.putExtra("orderBy", orderByStmnt)

            intent.putExtra("rFilter", rFilter)

            startActivity(intent)
            overridePendingTransition(R.anim.anim_slide_in_left, R.anim.anim_slide_in_right)
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.sales_enquiry_menu, menu)
        // Returning true lets the inflated menu be shown.
        return true
    }

    /**
     * Reset asks for confirmation, then calls rFilter.reset and redraws the rows. Sync needs a
     * network connection and then offers sync, reset-and-sync or cancel.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Handle item selection
        when (item.itemId) {
            R.id.action_reset -> {
                val alertDialog = AlertDialog.Builder(this)
                alertDialog.setMessage("Are you sure you want to reset filter data?")
                    .setCancelable(false)
                    .setPositiveButton("Yes") { _, _ ->
                        rFilter.reset()
                        adapter.notifyDataSetChanged()
                    }
                    .setNegativeButton("No") { dialog, _ ->
                        dialog.cancel()
                    }
                val ad = alertDialog.create()
                ad.show()
            }
            R.id.action_sync_data -> {
                if (!NetworkManager.isOnline(this)) {
                    Toast.makeText(this, "No internet connection", Toast.LENGTH_SHORT)
                        .show()
                    // Returns at once, so super is not called when offline.
                    return true
                } else {
                    val options = ArrayList<String>()
                    options.add("Sync Now")
                    options.add("Reset & Sync")
                    options.add("Cancel")

                    val dialog = android.app.AlertDialog.Builder(this)
                    dialog.setTitle("Sync Your Data")
                    // idx follows the order of the options list: 0 is sync, 1 is reset and sync, 2
                    // is cancel.
                    dialog.setItems(options.toArray(arrayOfNulls<CharSequence>(options.size))) { dialogInterface, idx ->
                        when (idx) {
                            0 -> {
                                syncData()
                            }
                            1 -> {
                                // After a second confirmation, the temp and main sales history
                                // tables are each passed to deleteDataFromTable with an empty
                                // condition, and only then is syncData started.
                                val alertDialog =
                                    android.app.AlertDialog.Builder(this).setTitle("Reset & Sync")
                                        .setMessage("Are you sure you want to proceed?")
                                        .setCancelable(false)
                                        .setNegativeButton("Cancel") { dialog, _ ->
                                            dialog.cancel()
                                        }
                                        .setPositiveButton("Ok") { _, _ ->
                                            db.deleteDataFromTable("temp_sales_inv_history", "")
                                            db.deleteDataFromTable("temp_sales_inv_history_dtl", "")

                                            db.deleteDataFromTable("sales_inv_history", "")
                                            db.deleteDataFromTable("sales_inv_history_dtl", "")

                                            syncData()
                                        }
                                val ad = alertDialog.create()
                                ad.show()
                            }
                            2 -> {
                                dialogInterface.cancel()
                            }
                        }
                    }
                    val drawerDialog = dialog.create()
                    drawerDialog.show()
                }
            }
        }

        // Handled items still fall through to super, and its result is returned.
        return super.onOptionsItemSelected(item)
    }

    /**
     * Finishes the activity with a slide animation.
     */
    override fun onBackPressed() {
        super.onBackPressed()
        finish()
        overridePendingTransition(R.anim.slide_enter, R.anim.slide_exit);
    }

    override fun onDestroy() {
        // Cancelling stops the sync coroutine at its next suspension point, so it does not go on
        // to later steps or show dialogs for a destroyed activity; the progress dialog is closed
        // along with the activity.
        syncJob?.cancel()
        syncProgress?.dismiss()
        super.onDestroy()
    }

    override fun onSupportNavigateUp(): Boolean {
        // The toolbar up arrow behaves exactly like back.
        this.onBackPressed()
        return true
    }
}
