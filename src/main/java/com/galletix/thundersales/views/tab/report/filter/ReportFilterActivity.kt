/*
 * Lets the user choose report filters and turns them into a SQL WHERE clause, bind values and
 * ORDER BY text that are returned to the calling screen. The caller's "viewFrom" extra decides
 * which filter rows are listed and which table aliases the clauses use. Tapping a customer, item,
 * group, category or agent row records the row id in clickIndex and opens ReportFilterDtlActivity
 * with a lookup query; its result is stored in the matching field of rFilter. Tapping the date row
 * opens a date-range dialog instead. Apply (or Reset, which clears and then applies) packs
 * everything into the result intent and closes the screen.
 */
package com.galletix.thundersales.views.tab.report.filter

import android.annotation.SuppressLint
import android.app.Activity
import android.app.AlertDialog
import android.app.DatePickerDialog
import android.app.DatePickerDialog.OnDateSetListener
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
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.galletix.thundersales.R
import com.galletix.thundersales.database.DatabaseManager
import com.galletix.thundersales.models.ReportFilterData
import com.galletix.thundersales.models.ReportFilterSetting
import com.galletix.thundersales.utils.extension.formatToServerDateDefaults
import com.galletix.thundersales.views.adapter.ReportCustFilter
import com.galletix.thundersales.views.tab.END_REPORT_FILTER_DTL_REQUEST
import java.io.Serializable
import java.util.Calendar

class ReportFilterActivity : AppCompatActivity() {
    private lateinit var db: DatabaseManager
    /**
     * Holds the current selection for every filter row; it is replaced by the caller's copy when
     * one is passed and is sent back with the result.
     */
    private var rFilter = ReportFilterSetting()
    private lateinit var adapter: ReportFilterAdapter
    /**
     * Caller tag that selects the rows shown, the lookup tables queried and the column prefixes in
     * the built clause.
     */
    private var viewFrom: String = ""
    private val rFilterDataList: MutableList<ReportFilterData> = ArrayList()
    /**
     * Start and end of the custom date range; they begin at the current date and keep the last
     * picked day while the activity lives.
     */
    private lateinit var dateF: Calendar
    private lateinit var dateT: Calendar
    /**
     * Id of the last tapped row, read in onActivityResult to decide which rFilter field the
     * returned value goes into.
     */
    private var clickIndex: Int = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_report_filter)
        title = "Filter"
        // initObject runs first because later steps read db.compID and the two calendars.
        initObject()
        initView()
        initData()
    }

    private fun initObject() {
        db = DatabaseManager.getInstance(this)
        dateF = Calendar.getInstance()
        dateT = Calendar.getInstance()
    }

    private fun initData() {
        val intent = intent
        // The caller must supply "viewFrom"; without it the non-null assertion throws and the
        // screen fails to open.
        viewFrom = intent.getStringExtra("viewFrom")!!
        // Without an incoming "rFilter" extra the default ReportFilterSetting stays in place, so
        // every row starts blank.
        if (intent.getSerializableExtra("rFilter") != null)
            rFilter = intent.getSerializableExtra("rFilter") as ReportFilterSetting
        rFilterDataList.run {
            // Row ids 1 to 6 are the keys used by onBindViewHolder and onActivityResult: "Sales
            // Enquiry2" gets customer, agent and date, "Bar Chart" gets agent and date, and every
            // other caller gets all six rows.
            if (viewFrom == "Sales Enquiry2") {
                add(ReportFilterData().apply { id = 1; title = "Customer" })
                add(ReportFilterData().apply { id = 5; title = "Agent" })
                add(ReportFilterData().apply { id = 6; title = "Date" })
            } else {
                if (viewFrom == "Bar Chart") {
                    add(ReportFilterData().apply { id = 5; title = "Agent" })
                    add(ReportFilterData().apply { id = 6; title = "Date" })
                } else {
                    add(ReportFilterData().apply { id = 1; title = "Customer" })
                    add(ReportFilterData().apply { id = 2; title = "Item" })
                    add(ReportFilterData().apply { id = 3; title = "Group" })
                    add(ReportFilterData().apply { id = 4; title = "Category" })
                    add(ReportFilterData().apply { id = 5; title = "Agent" })
                    add(ReportFilterData().apply { id = 6; title = "Date" })
                }
            }
        }
    }

    /**
     * The adapter reads rFilterDataList on demand, and initData fills that list before the first
     * layout pass, so no change notification is needed here.
     */
    private fun initView() {
        adapter = ReportFilterAdapter()
        val reportFilterRecView = findViewById<RecyclerView>(R.id.reportFilterRecView)
        reportFilterRecView.layoutManager = LinearLayoutManager(this)
        reportFilterRecView.itemAnimator = DefaultItemAnimator()
        reportFilterRecView.adapter = adapter

        findViewById<Button>(R.id.btnApply).setOnClickListener { btnApplyOnClick() }
    }

    /**
     * Shows the custom date dialog; its two fields open date pickers whose choices are written
     * straight into rFilter, while Apply turns them into the single dateFilter text shown on the
     * row.
     */
    private fun customDateDialog() {
        val dView = View.inflate(this, R.layout.dialog_date, null)
        val dateFromEditTxt = dView.findViewById<EditText>(R.id.dateFromEditTxt)
        val dateToEditTxt = dView.findViewById<EditText>(R.id.dateToEditTxt)
        dateFromEditTxt.setText(rFilter.dateFromStr)
        dateToEditTxt.setText(rFilter.dateToStr)
        // The picker's starting date is read once, when the dialog is built, so reopening the
        // picker inside the same dialog still starts at that day rather than at the day just
        // picked.
        val aYearF = dateF.get(Calendar.YEAR)
        val aMonthF = dateF.get(Calendar.MONTH)
        val aDayF = dateF.get(Calendar.DAY_OF_MONTH)
        dateFromEditTxt.setOnClickListener {
            // DatePickerDialog and Calendar.set both count months from zero, so the month is
            // passed through unchanged.
            val datePickerDialog = DatePickerDialog(this, OnDateSetListener { _, year, monthOfYear, dayOfMonth ->
                dateF.set(year, monthOfYear, dayOfMonth)
                // The start date is saved as soon as it is picked; pressing Cancel afterwards
                // leaves it in rFilter, but dateFilter stays unchanged, and btnApplyOnClick only
                // looks at the dates when dateFilter is not empty.
                rFilter.dateFromStr = formatToServerDateDefaults(dateF)
                dateFromEditTxt.setText(rFilter.dateFromStr)
            }, aYearF, aMonthF, aDayF)
            datePickerDialog.show()
        }
        val aYearT = dateT.get(Calendar.YEAR)
        val aMonthT = dateT.get(Calendar.MONTH)
        val aDayT = dateT.get(Calendar.DAY_OF_MONTH)
        dateToEditTxt.setOnClickListener {
            val datePickerDialog = DatePickerDialog(this, OnDateSetListener { _, year, monthOfYear, dayOfMonth ->
                dateT.set(year, monthOfYear, dayOfMonth)
                rFilter.dateToStr = formatToServerDateDefaults(dateT)
                dateToEditTxt.setText(rFilter.dateToStr)
            }, aYearT, aMonthT, aDayT)
            datePickerDialog.show()
        }
        // Apply joins both strings with " to ", so a range with only a start date reads as that
        // date followed by " to ", and it redraws the list so the date row shows the new text.
        val alertDialogBuilder = AlertDialog.Builder(this)
                .setTitle("Custom Date").setView(dView)
                .setPositiveButton("Apply") { _, _ ->
                    rFilter.dateFilter = rFilter.dateFromStr + " to " + rFilter.dateToStr
                    adapter.notifyDataSetChanged()
                }
                .setNegativeButton("Cancel") { dialog, _ -> dialog.cancel() }
        alertDialogBuilder.create().show()
    }

    /**
     * Builds the WHERE clause and bindValue in step, pushing one value for each "?" in order. For
     * example, with viewFrom "DO", a single customer "C1" and both dates set, the result is "WHERE
     * h.company_id = ? AND h.cust_code = ? AND Date(h.created_at) BETWEEN ? AND ?" with values
     * [compID, "C1", from, to].
     */
    private fun btnApplyOnClick() {
        val bindValue: MutableList<String> = mutableListOf()
        val intent = Intent()
        var whereQuery = "WHERE "
        // Invoice-style callers also restrict to detail rows with positive quantity, e.g. "WHERE
        // d.quantity > 0 AND h.company_id = ?"; "DO" and "CN" use the h alias alone; anything else
        // uses so.
        when (viewFrom) {
            "Sales Enquiry", "Sales Invoice Report", "Sales Enquiry2" -> {
                whereQuery = "${whereQuery}d.quantity > 0 AND h."
            }
            "DO", "CN" -> {
                whereQuery = "${whereQuery}h."
            }
            else -> {
                whereQuery = "${whereQuery}so."
            }
        }
        whereQuery = "${whereQuery}company_id = ?"
        // The company id is always the first bound value, matching the first placeholder.
        bindValue.add(db.compID.toString())
        // Counts every non-empty filter, including multi-value ones that add no clause; any count
        // above zero drops the row limit below.
        var filterCount = 0
        if (rFilter.custFilter.isNotEmpty()) {
            filterCount++
            val custFilter = rFilter.custFilter.split(", ").toTypedArray()
            // A selection holding several ", "-separated values adds no clause; only a single
            // value narrows the query.
            if (custFilter.size == 1) {
                when (viewFrom) {
                    "Sales Enquiry", "Sales Invoice Report", "Sales Enquiry2", "DO", "CN" -> {
                        whereQuery = "$whereQuery AND h.cust_code = ?"
                    }
                    "Outstanding SO" -> {
                        whereQuery = "$whereQuery AND so.cust_code = ?"
                    }
                }
                bindValue.add(custFilter[0])
            }
        }

        if (rFilter.itemFilter.isNotEmpty()) {
            filterCount++
            val itemFilter = rFilter.itemFilter.split(", ").toTypedArray()
            if (itemFilter.size == 1) {
                when (viewFrom) {
                    "Sales Enquiry", "Sales Invoice Report", "DO", "CN" -> {
                        whereQuery = "$whereQuery AND d.stock_code = ?"
                    }
                    "Outstanding SO" -> {
                        whereQuery = "$whereQuery AND so.stock_code = ?"
                    }
                }
                bindValue.add(itemFilter[0])
            }
        }

        if (rFilter.groupFilter.isNotEmpty()) {
            filterCount++
            val groupFilter = rFilter.groupFilter.split(", ").toTypedArray()
            if (groupFilter.size == 1) {
                // Group and category clauses use the s alias for stock, so the receiving query
                // must join stock under that name.
                whereQuery = "$whereQuery AND s.stock_group = ?"
                bindValue.add(groupFilter[0])
            }
        }

        if (rFilter.categoryFilter.isNotEmpty()) {
            filterCount++
            val categoryFilter = rFilter.categoryFilter.split(", ").toTypedArray()
            if (categoryFilter.size == 1) {
                whereQuery = "$whereQuery AND s.stock_category = ?"
                bindValue.add(categoryFilter[0])
            }
        }

        if (rFilter.agentFilter.isNotEmpty()) {
            filterCount++
            val agentFilter = rFilter.agentFilter.split(", ").toTypedArray()
            if (agentFilter.size == 1) {
                when (viewFrom) {
                    "Sales Enquiry", "Sales Invoice Report", "Sales Enquiry2", "DO", "CN" -> {
                        whereQuery = "$whereQuery AND h.agent = ?"
                    }
                    "Outstanding SO" -> {
                        whereQuery = "$whereQuery AND so.agent = ?"
                    }
                }
                bindValue.add(agentFilter[0])
            }
        }

        // The date clause is driven by dateFilter, which is set only by the dialog's Apply, while
        // the bounds come from dateFromStr and dateToStr.
        if (rFilter.dateFilter.isNotEmpty()) {
            filterCount++
            when (viewFrom) {
                "Sales Enquiry", "Sales Invoice Report", "Sales Enquiry2", "DO", "CN" -> {
                    if (rFilter.dateFromStr.isNotEmpty() && rFilter.dateToStr.isNotEmpty()) {
                        // With both bounds, the raw strings go to BETWEEN; with one bound, the
                        // value is wrapped in Date(?) for a >= or <= comparison.
                        whereQuery = "$whereQuery AND Date(h.created_at) BETWEEN ? AND ?"
                        bindValue.add(rFilter.dateFromStr)
                        bindValue.add(rFilter.dateToStr)
                    } else {
                        if (rFilter.dateFromStr.isNotEmpty()) {
                            whereQuery = "$whereQuery AND Date(h.created_at) >= Date(?)"
                            bindValue.add(rFilter.dateFromStr)
                        } else {
                            if (rFilter.dateToStr.isNotEmpty()) {
                                whereQuery = "$whereQuery AND Date(h.created_at) <= Date(?)"
                                bindValue.add(rFilter.dateToStr)
                            }
                        }
                    }
                }
                "Outstanding SO" -> {
                    if (rFilter.dateFromStr.isNotEmpty() && rFilter.dateToStr.isNotEmpty()) {
                        whereQuery = "$whereQuery AND Date(so.created_at) BETWEEN ? AND ?"
                        bindValue.add(rFilter.dateFromStr)
                        bindValue.add(rFilter.dateToStr)
                        // "Outstanding SO" also passes the chosen bounds as separate "dateF" and
                        // "dateT" extras next to the bound values.
                        intent.putExtra("dateF", rFilter.dateFromStr)
                        intent.putExtra("dateT", rFilter.dateToStr)
                    } else {
                        if (rFilter.dateFromStr.isNotEmpty()) {
                            whereQuery = "$whereQuery AND Date(so.created_at) >= Date(?)"
                            intent.putExtra("dateF", rFilter.dateFromStr)
                            bindValue.add(rFilter.dateFromStr)
                        } else {
                            if (rFilter.dateToStr.isNotEmpty()) {
                                whereQuery = "$whereQuery AND Date(so.created_at) <= Date(?)"
                                intent.putExtra("dateT", rFilter.dateToStr)
                                bindValue.add(rFilter.dateToStr)
                            }
                        }
                    }
                }
            }
        }

        // With no filter chosen, the ORDER BY text carries "LIMIT 200" so the unfiltered report is
        // capped; otherwise the limit is left empty.
        val limitStr = if (filterCount == 0) "LIMIT 200"
        else ""
        // Callers other than those listed here, such as "Bar Chart", receive no whereQuery,
        // bindValue or orderBy, only rFilter.
        when (viewFrom) {
            "Sales Enquiry", "Sales Invoice Report", "Sales Enquiry2", "DO", "CN" -> {
                intent.putExtra("whereQuery", whereQuery)
                // mutableListOf gives a java.util.ArrayList, so the cast to Serializable succeeds.
                intent.putExtra("bindValue", bindValue as Serializable)
                intent.putExtra("orderBy", "ORDER BY h.created_at DESC, h.trans_no DESC $limitStr")
            }
            "Outstanding SO" -> {
                intent.putExtra("whereQuery", whereQuery)
                intent.putExtra("bindValue", bindValue as Serializable)
                intent.putExtra("orderBy", "ORDER BY so.created_at DESC $limitStr")
            }
        }
        // Returning the setting lets the caller reopen this screen with the same selection through
        // the "rFilter" extra read in initData.
        intent.putExtra("rFilter", rFilter)
        setResult(Activity.RESULT_OK, intent)
        finish()
        overridePendingTransition(R.anim.slide_enter, R.anim.slide_exit)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only lookup results from ReportFilterDtlActivity are handled; clickIndex, set when the
        // row was tapped, picks the field to overwrite.
        if (requestCode == END_REPORT_FILTER_DTL_REQUEST && resultCode == Activity.RESULT_OK) {
            when (clickIndex) {
                // A result with no "value" extra stores an empty string, which clears that filter.
                1 -> rFilter.custFilter = data!!.getStringExtra("value") ?: ""
                2 -> rFilter.itemFilter = data!!.getStringExtra("value") ?: ""
                3 -> rFilter.groupFilter = data!!.getStringExtra("value") ?: ""
                4 -> rFilter.categoryFilter = data!!.getStringExtra("value") ?: ""
                5 -> rFilter.agentFilter = data!!.getStringExtra("value") ?: ""
            }
            adapter.notifyDataSetChanged()
        }
    }

    /**
     * Binds the filter rows and launches the lookup for each one, reading and writing the
     * activity's rFilter, rFilterDataList and clickIndex.
     */
    inner class ReportFilterAdapter : RecyclerView.Adapter<ReportFilterViewHolder>() {
        var filter: ReportCustFilter? = null
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ReportFilterViewHolder {
            val vm = LayoutInflater.from(parent.context).inflate(R.layout.list_report_filter_row, parent, false)
            return ReportFilterViewHolder(vm)
        }

        @SuppressLint("SetTextI18n")
        override fun onBindViewHolder(holder: ReportFilterViewHolder, position: Int) {
            // The row's id, not its position, picks the icon, title and rFilter field, so rows
            // keep their meaning whatever subset initData built.
            val data = rFilterDataList[position]
            when (data.id) {
                1 -> {
                    holder.imgView.setImageResource(R.drawable.ic_me_black_24dp)
                    holder.titleTxtView.text = "Customer"
                    holder.valueTxtView.text = rFilter.custFilter
                }
                2 -> {
                    holder.imgView.setImageResource(R.drawable.ic_stock)
                    holder.titleTxtView.text = "Item"
                    holder.valueTxtView.text = rFilter.itemFilter
                }
                3 -> {
                    holder.imgView.setImageResource(R.drawable.ic_group_24dp)
                    holder.titleTxtView.text = "Group"
                    holder.valueTxtView.text = rFilter.groupFilter
                }
                4 -> {
                    holder.imgView.setImageResource(R.drawable.ic_category_24dp)
                    holder.titleTxtView.text = "Category"
                    holder.valueTxtView.text = rFilter.categoryFilter
                }
                5 -> {
                    holder.imgView.setImageResource(R.drawable.ic_account_circle)
                    holder.titleTxtView.text = "Agent"
                    holder.valueTxtView.text = rFilter.agentFilter
                }
                6 -> {
                    holder.imgView.setImageResource(R.drawable.ic_date_white)
                    holder.titleTxtView.text = "Date"
                    holder.valueTxtView.text = rFilter.dateFilter
                }
            }

            holder.vm.setOnClickListener {
                // Recorded before launching so onActivityResult knows which field the returned
                // value belongs to; the date row sets 6, which onActivityResult does not handle.
                clickIndex = data.id

                val intent = Intent(this@ReportFilterActivity, ReportFilterDtlActivity::class.java)
                // FLAG_ACTIVITY_SINGLE_TOP stops a second copy of the lookup screen being created
                // if it is already on top.
                intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
                intent.putExtra("viewFrom", viewFrom)
                when (data.id) {
                    1 -> { // Customer
                        // Each lookup query has the company id formatted in with %d and lists code
                        // and name from the history table that belongs to the caller.
                        val query: String = when (viewFrom) {
                            "Sales Enquiry", "Sales Invoice Report", "Sales Enquiry2" -> {
                                String.format("SELECT DISTINCT s.cust_code, c.cust_name FROM sales_inv_history s INNER JOIN customer c ON s.cust_code = c.cust_code AND s.company_id = c.company_id WHERE s.company_id = %d", db.compID)
                            }
                            "DO"->{
                                String.format("SELECT DISTINCT s.cust_code, c.cust_name FROM sales_do_history s INNER JOIN customer c ON s.cust_code = c.cust_code AND s.company_id = c.company_id WHERE s.company_id = %d", db.compID)
                            }
                            "CN"->{
                                String.format("SELECT DISTINCT s.cust_code, c.cust_name FROM sales_cn_history s INNER JOIN customer c ON s.cust_code = c.cust_code AND s.company_id = c.company_id WHERE s.company_id = %d", db.compID)
                            }
                            else -> {
                                // Outstanding SO rows carry their own customer name, so the join
                                // to customer only restricts the list to known customers.
                                String.format("SELECT DISTINCT so.cust_code, so.cust_name FROM sales_outstanding_so so INNER JOIN customer c ON so.cust_code = c.cust_code AND so.company_id = c.company_id WHERE so.company_id = %d", db.compID)
                            }
                        }

                        intent.putExtra("query", query)
                        intent.putExtra("barTitle", "Customer")
                        startActivityForResult(intent, END_REPORT_FILTER_DTL_REQUEST)
                        overridePendingTransition(R.anim.anim_slide_in_left, R.anim.anim_slide_in_right)
                    }
                    2 -> { // Item
                        val query: String = when (viewFrom) {
                            "Sales Enquiry", "Sales Invoice Report" -> {
                                String.format("SELECT DISTINCT d.stock_code, s.description FROM sales_inv_history_dtl d INNER JOIN sales_inv_history h ON d.trans_no = h.trans_no AND d.company_id = h.company_id LEFT JOIN stock s ON d.stock_code = s.stock_code AND h.company_id = s.company_id WHERE d.stock_code != '' AND h.company_id = %d ORDER BY s.description", db.compID)
                            }
                            "DO" -> {
                                String.format("SELECT DISTINCT d.stock_code, s.description FROM sales_do_history_dtl d INNER JOIN sales_do_history h ON d.trans_no = h.trans_no AND d.company_id = h.company_id LEFT JOIN stock s ON d.stock_code = s.stock_code AND h.company_id = s.company_id WHERE d.stock_code != '' AND h.company_id = %d ORDER BY s.description", db.compID)
                            }
                            "CN" -> {
                                String.format("SELECT DISTINCT d.stock_code, s.description FROM sales_cn_history_detail d INNER JOIN sales_cn_history h ON d.trans_no = h.trans_no AND d.company_id = h.company_id LEFT JOIN stock s ON d.stock_code = s.stock_code AND h.company_id = s.company_id WHERE d.stock_code != '' AND h.company_id = %d ORDER BY s.description", db.compID)
                            }
                            else -> {
                                String.format("SELECT DISTINCT so.stock_code, so.description FROM sales_outstanding_so so INNER JOIN stock s ON so.stock_code = s.stock_code AND so.company_id = s.company_id WHERE so.company_id = %d ORDER BY so.description", db.compID)
                            }
                        }
                        intent.putExtra("query", query)
                        intent.putExtra("barTitle", "Item")
                        startActivityForResult(intent, END_REPORT_FILTER_DTL_REQUEST)
                        overridePendingTransition(R.anim.anim_slide_in_left, R.anim.anim_slide_in_right)
                    }
                    3 -> { // Group
                        val groupQuery = String.format("SELECT stock_group, description from stock_group WHERE company_id = %d", db.compID)
                        intent.putExtra("query", groupQuery)
                        intent.putExtra("barTitle", "Group")
                        startActivityForResult(intent, END_REPORT_FILTER_DTL_REQUEST)
                        overridePendingTransition(R.anim.anim_slide_in_left, R.anim.anim_slide_in_right)
                    }
                    4 -> { // Category
                        val catQuery = String.format("SELECT stock_category, description from stock_category WHERE company_id = %d", db.compID)
                        intent.putExtra("query", catQuery)
                        intent.putExtra("barTitle", "Category")
                        startActivityForResult(intent, END_REPORT_FILTER_DTL_REQUEST)
                        overridePendingTransition(R.anim.anim_slide_in_left, R.anim.anim_slide_in_right)
                    }
                    5 -> { // Agent
                        val query = when (viewFrom) {
                            "Sales Enquiry", "Sales Invoice Report", "Bar Chart", "Sales Enquiry2" -> {
                                // Agents have no separate description, so the agent column is
                                // selected twice to give the same two columns as the other lookup
                                // queries.
                                String.format("SELECT DISTINCT h.agent, h.agent FROM sales_inv_history_dtl d INNER JOIN sales_inv_history h ON d.trans_no = h.trans_no AND d.company_id = h.company_id LEFT JOIN stock s ON d.stock_code = s.stock_code AND h.company_id = s.company_id WHERE d.stock_code != '' AND h.company_id = %d", db.compID)
                            }
                            "DO" -> {
                                String.format("SELECT DISTINCT h.agent, h.agent FROM sales_do_history_dtl d INNER JOIN sales_do_history h ON d.trans_no = h.trans_no AND d.company_id = h.company_id LEFT JOIN stock s ON d.stock_code = s.stock_code AND h.company_id = s.company_id WHERE d.stock_code != '' AND h.company_id = %d", db.compID)
                            }
                            "CN" -> {
                                String.format("SELECT DISTINCT h.agent, h.agent FROM sales_cn_history_detail d INNER JOIN sales_cn_history h ON d.trans_no = h.trans_no AND d.company_id = h.company_id LEFT JOIN stock s ON d.stock_code = s.stock_code AND h.company_id = s.company_id WHERE d.stock_code != '' AND h.company_id = %d", db.compID)
                            }
                            else -> {
                                String.format("SELECT DISTINCT so.agent, so.agent FROM sales_outstanding_so so INNER JOIN stock s ON so.stock_code = s.stock_code AND so.company_id = s.company_id WHERE so.company_id = %d", db.compID)
                            }
                        }
                        intent.putExtra("query", query)
                        intent.putExtra("barTitle", "Agent")
                        startActivityForResult(intent, END_REPORT_FILTER_DTL_REQUEST)
                        overridePendingTransition(R.anim.anim_slide_in_left, R.anim.anim_slide_in_right)
                    }
                    6 -> { // Date
                        // The date row opens the in-place dialog rather than a lookup screen.
                        customDateDialog()
                    }
                }
            }
        }

        override fun getItemCount(): Int {
            return rFilterDataList.size
        }
    }

    /**
     * Looks up the row's views once so rebinding does not search the layout again.
     */
    class ReportFilterViewHolder(vm: View) : RecyclerView.ViewHolder(vm) {
        var vm: View = vm
        var imgView: ImageView = vm.findViewById(R.id.imgView)
        var titleTxtView: TextView = vm.findViewById(R.id.titleTxtView)
        var valueTxtView: TextView = vm.findViewById(R.id.valueTxtView)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        val inflater = menuInflater
        inflater.inflate(R.menu.filter_menu, menu)
        return true
    }

    /**
     * Reset clears the setting and applies at once, so the caller receives the cleared filter and
     * this screen closes.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.action_reset) {
            rFilter.reset()
            btnApplyOnClick()
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Leaves without setting a result, so the caller gets the default cancelled result and keeps
     * its previous filter; the slide animation matches the one used after Apply.
     */
    override fun onBackPressed() {
        super.onBackPressed()
        finish()
        overridePendingTransition(R.anim.slide_enter, R.anim.slide_exit)
    }

    /**
     * The toolbar's up arrow behaves exactly like the back button.
     */
    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }
}
