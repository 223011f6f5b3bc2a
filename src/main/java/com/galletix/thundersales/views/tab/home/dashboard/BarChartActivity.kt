/*
 * Shows one ranked sales chart as an MPAndroidChart bar chart with a ranked list beneath it: top
 * customers by invoice total, or top stock codes, groups or categories by quantity. onCreate reads
 * the preloaded ranking list and the title from the launching intent, then barChartSetup turns
 * whichever list is filled into x-axis labels, bar colours and bar entries. The filter menu opens
 * ReportFilterActivity, and its result is turned into SQL clauses. The lists are then queried
 * again through DatabaseManager, and reload redraws both the chart and the list. The chart picks
 * its list by isCust and by whether top5GrpCatList is non-empty, while the adapter picks by
 * barTitle, so those values have to agree. Tapping a customer or stock-code bar or row asks for
 * confirmation, then opens a detail screen and passes it the filter clause kept in whrQuery.
 */
package com.galletix.thundersales.views.tab.home.dashboard

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.content.Intent
import android.database.DatabaseUtils
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.github.mikephil.charting.charts.BarChart
import com.github.mikephil.charting.components.Legend
import com.github.mikephil.charting.components.LegendEntry
import com.github.mikephil.charting.components.XAxis
import com.github.mikephil.charting.data.BarData
import com.github.mikephil.charting.data.BarDataSet
import com.github.mikephil.charting.data.BarEntry
import com.github.mikephil.charting.data.Entry
import com.github.mikephil.charting.formatter.IndexAxisValueFormatter
import com.github.mikephil.charting.formatter.ValueFormatter
import com.github.mikephil.charting.highlight.Highlight
import com.github.mikephil.charting.listener.OnChartValueSelectedListener
import com.galletix.thundersales.R
import com.galletix.thundersales.database.DatabaseManager
import com.galletix.thundersales.models.ReportFilterSetting
import com.galletix.thundersales.models.SalesInvHist
import com.galletix.thundersales.models.SalesInvHistDtl
import com.galletix.thundersales.models.Stock
import com.galletix.thundersales.utils.MyUtils
import com.galletix.thundersales.utils.extension.currency
import com.galletix.thundersales.views.tab.report.filter.ReportFilterActivity
import com.galletix.thundersales.views.tab.report.salesenquiry.SalesEnquiryActivity
import com.galletix.thundersales.views.tab.report.salesiv.SalesIVActivity

class BarChartActivity : AppCompatActivity() {

    /**
     * The chart objects are kept as fields and rebuilt on each barChartSetup call, so reload can
     * clear the current bar values before the next build.
     */
    lateinit var barEntriesList: ArrayList<BarEntry>
    lateinit var barDataSet: BarDataSet
    lateinit var barData: BarData
    lateinit var legend: Legend

    private lateinit var dbManager: DatabaseManager

    lateinit var barChart: BarChart
    private lateinit var scrollView: ScrollView
    private lateinit var layout: LinearLayout
    private lateinit var barTitleTxt: TextView
    private lateinit var dateTxtView: TextView
    private lateinit var latestDateTxtView: TextView
    private lateinit var filterTxtView: TextView

    /**
     * Set from the barTitle extra. It also picks which query getData and onActivityResult run and
     * which list the adapter reads, so it must equal one of the exact strings compared there.
     */
    private var barTitle = ""

    /**
     * Read from the compID extra and sent as the second bind value when invoice history is opened.
     * The queries in this class use dbManager.compID instead.
     */
    var compId = 0
    /**
     * Both flags default to true when their extras are absent. With isCust true and no group list,
     * the chart reads top10CustList and never top5StkList.
     */
    private var isCust = true
    private var isGrp = true

    /**
     * Only one of these lists is expected to hold data. barChartSetup uses top5GrpCatList whenever
     * it is non-empty, and otherwise uses isCust to choose between the other two.
     */
    private var top5StkList = ArrayList<SalesInvHistDtl>()
    private var top5GrpCatList = ArrayList<Stock>()
    private var top10CustList = ArrayList<SalesInvHist>()

    /**
     * generateColor appends ten distinct colours to this list on every barChartSetup call and
     * never clears it. The legend and the data set both read it from index 0, so bar k and legend
     * entry k share a colour.
     */
    private val colorList: ArrayList<Int> = ArrayList()
    /**
     * Custom legend rows for the customer chart. reload clears the list before rebuilding, so
     * entries do not pile up across filters.
     */
    private var legendsList = ArrayList<LegendEntry>()

    /**
     * Index 0 holds an empty label because bars start at x = 1, so bar n is labelled by element n.
     */
    val xAxisLabel = ArrayList<String>()

    private lateinit var chartAdapter: BarChartAdapter

    /**
     * The last filter returned by ReportFilterActivity. It is passed back when the filter menu
     * opens, so the filter screen starts from the current choice.
     */
    private var rFilter = ReportFilterSetting()

    /**
     * Table-alias prefixes used to build filter clauses: i. for the chart queries and h. for the
     * clause handed to detail screens.
     */
    private var table: String = ""
    private var table1: String = ""
    /**
     * SQL appended after the bound cust_code and company_id clause when a detail screen is opened.
     * Only getData sets it, and only for the customer and stock-sales charts. It is emptied at the
     * start of each filter result.
     */
    private var whrQuery = ""

    companion object {
        /**
         * Request code that onActivityResult matches to recognise the filter screen's result.
         */
        private const val REQ_FILTER_DATA = 10046
    }

    /**
     * The calls run in this order for a reason: initView must bind barChart first, and initData
     * must fill barTitle and the lists before barChartSetup reads them.
     */
    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_bar_chart)
        initObject()
        initView()
        initData()
        title = barTitle
        barChartSetup()
    }

    private fun initObject() {
        dbManager = DatabaseManager.getInstance(this)
    }

    /**
     * Binds the views and attaches a BarChartAdapter that reads the activity's lists directly. Its
     * row count is taken when the list is laid out, after initData has filled them.
     */
    private fun initView() {
        barChart = findViewById(R.id.idBarChart)
        dateTxtView = findViewById(R.id.dateFilterTxtV)
        latestDateTxtView = findViewById(R.id.dateTxtV)
        barTitleTxt = findViewById(R.id.chartTitleTxtV)
        filterTxtView = findViewById(R.id.filterTxtView)
        scrollView = findViewById(R.id.chartScrollView)
        layout = findViewById(R.id.noDataLayout)

        // Set once here. Reloading after a filter does not change this text.
        latestDateTxtView.text =
            "Last Updated On : " + MyUtils.getTodayWithFormat("yyyy-MM-dd HH:mm:ss")
        filterTxtView.text = "No filter"
        dateTxtView.text = ""

        // The legend reference is kept so reload can reset its custom entries.
        legend = barChart.legend
        barChart.setPinchZoom(true)

        val listRecView: RecyclerView = findViewById(R.id.listRecView)
        listRecView.layoutManager = LinearLayoutManager(this)
        listRecView.itemAnimator = DefaultItemAnimator()
        chartAdapter = BarChartAdapter()
        listRecView.adapter = chartAdapter
    }

    /**
     * An intent carrying isGrp holds a group or category list under top5List. One carrying isCust
     * holds either top10List (customers) or top5List (stock codes), depending on the flag. The
     * casts are unchecked, so the extras must be lists of the stated model types.
     */
    private fun initData() {
        val intent = intent
        if (intent != null) {

            if (intent.hasExtra("isGrp")) {
                isGrp = intent.extras!!.getBoolean("isGrp", true)
                top5GrpCatList = intent.extras!!.get("top5List") as ArrayList<Stock>
            }
            if (intent.hasExtra("isCust")) {
                isCust = intent.extras!!.getBoolean("isCust", true)

                if (isCust) top10CustList =
                    intent.extras!!.get("top10List") as ArrayList<SalesInvHist>

                else top5StkList = intent.extras!!.get("top5List") as ArrayList<SalesInvHistDtl>
            }

            // An empty title matches no branch in getData, and it makes the adapter fall to its
            // else branch, which reads top5GrpCatList.
            barTitle = intent.extras!!.getString("barTitle", "")
            // Defaults to 0 when the extra is missing.
            compId = intent.extras!!.getInt("compID")

        }
    }

    /**
     * Picks one list and builds labels and entries from it in the same order, with entries at x =
     * 1..n. For example, customers A, B, C give labels ["", A, B, C] and entries (1, totalA), (2,
     * totalB), (3, totalC).
     */
    @SuppressLint("UseCompatLoadingForColorStateLists")
    private fun barChartSetup() {
        barEntriesList = ArrayList()

        barTitleTxt.text = barTitle

        xAxisLabel.clear()
        xAxisLabel.add("")
        // Colours are generated before the loops because the customer legend indexes colorList
        // while entries are added.
        generateColor()

        if (top5GrpCatList.isNotEmpty()) {
            // The same list serves group and category charts, and isGrp chooses which field
            // becomes the label.
            if (isGrp) {
                for (i in top5GrpCatList) {
                    xAxisLabel.add(i.stock_group)
                }
            } else {
                for (i in top5GrpCatList) {
                    xAxisLabel.add(i.stock_category)
                }
            }
        } else {
            if (isCust) {
                for (i in top10CustList) {
                    xAxisLabel.add(i.cust_code)
                }
                // Customer codes are hidden on the axis, because the custom legend shows each code
                // with its bar's colour instead.
                barChart.xAxis.setDrawLabels(false)
            }
            if (!isCust) {
                for (i in top5StkList) {
                    xAxisLabel.add(i.stock_code)
                }
            }
        }
        // IndexAxisValueFormatter turns an x value into the label at that index, so x = 2 shows
        // xAxisLabel[2].
        barChart.xAxis.valueFormatter = IndexAxisValueFormatter(xAxisLabel)
        barChart.legend.isEnabled = false

        // A single counter is shared by all branches. It is incremented before each entry is
        // added, so the first bar sits at x = 1.
        var i = 0
        if (top5GrpCatList.isNotEmpty()) {

            for (top in top5GrpCatList) {
                i++
                barEntriesList.add(BarEntry(i.toFloat(), top.bal_qty.toFloat()))
            }

        } else {
            if (isCust) {

                for (top in top10CustList) {
                    // The legend colour is read before i is incremented, so legend entry k uses
                    // colorList[k]. The data set also gives bar k colorList[k], which makes the
                    // colours match. The customer query is limited to ten rows, and each
                    // generateColor call adds ten colours.
                    legendsList.add(
                        LegendEntry(
                            top.cust_code,
                            Legend.LegendForm.CIRCLE,
                            15f,
                            3f,
                            null,
                            colorList[i]
                        )
                    )

                    i++
                    barEntriesList.add(BarEntry(i.toFloat(), top.total_amt.toFloat()))

                }
                // The legend is turned back on only for customers, because the earlier line
                // disables it for every chart type.
                barChart.legend.isEnabled = true
                legend.isWordWrapEnabled = true
                legend.setCustom(legendsList)
            } else {

                for (stk in top5StkList) {
                    i++
                    barEntriesList.add(BarEntry(i.toFloat(), stk.quantity.toFloat()))
                }
            }
        }

        barDataSet = BarDataSet(barEntriesList, "")
        if (colorList.isNotEmpty()) barDataSet.colors = colorList

        barData = BarData(barDataSet)

        // Both quantity charts show whole-number value labels. The customer chart keeps the
        // library's default decimal format for amounts.
        if (top5GrpCatList.isNotEmpty() || top5StkList.isNotEmpty()) {

            // Touch is turned off for group and category charts, so their bars cannot be selected.
            // The selection handler has no action for them beyond turning touch back on.
            if (top5GrpCatList.isNotEmpty()) barChart.setTouchEnabled(false)
            // Quantity bars show whole numbers
            barDataSet.valueFormatter = object : ValueFormatter() {
                override fun getFormattedValue(value: Float): String {
                    return value.toInt().toString()
                }
            }
        }

        val xAxis: XAxis = barChart.xAxis
        xAxis.run {
            // A granularity of 1 stops the axis from placing labels at fractional x values between
            // bars.
            granularity = 1f
            setDrawGridLines(false)
        }

        barChart.axisRight.setDrawLabels(false)

        barChart.data = barData
        barDataSet.valueTextColor = Color.BLACK
        barDataSet.valueTextSize = 10f

        barChart.description.isEnabled = false

        // Called on every setup, so each call replaces the previous selection listener.
        barOnClick()
    }

    /**
     * Handles bar taps for the customer and stock-code charts by turning the bar back into its
     * code, asking for confirmation and opening a detail screen.
     */
    private fun barOnClick() {
        barChart.setOnChartValueSelectedListener(object : OnChartValueSelectedListener {
            override fun onValueSelected(e: Entry, h: Highlight) {
                // The axis formatter turns the bar's x back into its label, the customer or stock
                // code. For example, the bar at x = 3 gives xAxisLabel[3].
                val pos = barChart.xAxis.valueFormatter
                    .getFormattedValue(e.x, barChart.xAxis)
                // pos becomes the first bind value. compId is added as the second when the
                // customer screen is opened.
                val value = ArrayList<String>()
                value.add(pos)
                barChart.setTouchEnabled(true)

                if (top5GrpCatList.isEmpty()) {
                    // The amount is rounded to two decimals before currency formatting. The stock
                    // branch shows the raw float instead.
                    val total = String.format("%.2f", e.y)
                    val builder = AlertDialog.Builder(this@BarChartActivity)
                    builder.setTitle("Report Data")
                    if (isCust) {
                        // The code is passed through sqlEscapeString, so it is embedded as a
                        // quoted SQL literal.
                        val custName: String = dbManager.getStringFromTable(
                            "cust_name",
                            "customer", "WHERE cust_code = " + DatabaseUtils.sqlEscapeString(pos)
                        )
                        builder.setMessage(
                            "Name : " + custName + " \nCode: " + pos + "  \nAmount: " + total.currency() + " \n\nAre you sure want to view the data ?"
                        )
                    } else {
                        val stkName: String = dbManager.getStringFromTable(
                            "description",
                            "stock", "WHERE stock_code = " + DatabaseUtils.sqlEscapeString(pos)
                        )
                        builder.setMessage(
                            "Stock : " + stkName + " \nCode : " + pos + "  \nTotal : " + e.y + " \n\nAre you sure want to view the data ?"
                        )
                    }
                    builder.setNegativeButton("No") { _, _ -> }
                    builder.setPositiveButton("Yes") { _, _ ->
                        if (isCust) {
                            // The order matters: cust_code first and then compId, matching the two
                            // ? placeholders in the whr string below.
                            value.add(compId.toString())

                            val intent = Intent(
                                this@BarChartActivity,
                                SalesIVActivity::class.java
                            )
                            intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
                            // whrQuery carries literal, already escaped filter values and uses the
                            // same h. alias as the clause before it. When no filter is set, it
                            // adds nothing.
                            intent.putExtra("whr", "WHERE h.cust_code = ? AND h.company_id = ?$whrQuery")
                            intent.putExtra("bindvalue", value)
                            intent.putExtra("fromBarChart", true)
                            startActivity(intent)
                            overridePendingTransition(
                                R.anim.anim_slide_in_left,
                                R.anim.anim_slide_in_right
                            )
                        } else {
                            val intent = Intent(
                                this@BarChartActivity,
                                SalesEnquiryActivity::class.java
                            )
                            intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
                            intent.putExtra("stkCode",pos)
                            intent.putExtra("fromBarChart", true)
                            // The stock enquiry gets the stock code and the same h.-prefixed
                            // filter clause.
                            intent.putExtra("whrQuery", whrQuery)
                            startActivity(intent)
                            overridePendingTransition(
                                R.anim.anim_slide_in_left,
                                R.anim.anim_slide_in_right
                            )
                        }
                    }
                    builder.show()
                }
            }

            override fun onNothingSelected() {
            }
        })
    }

    /**
     * Keeps drawing random RGB colours until ten that are not already in colorList have been
     * added. i counts only accepted colours, so a duplicate just causes another draw.
     */
    private fun generateColor() {
        var i = 0
        while (i < 10) {

            val color = Color.rgb(
                (0..255).random(), (0..255).random(),
                (0..255).random()
            )
            if (!colorList.contains(color)) {
                colorList.add(color)
                i++
            }
        }
    }

    /**
     * Clears the old bar values and the custom legend before barChartSetup rebuilds them.
     * notifyDataSetChanged and invalidate make the chart recompute its bounds and redraw, and the
     * list adapter is told to rebind.
     */
    private fun reload() {
        barChart.barData.clearValues()
        legend.resetCustom()
        legendsList.clear()
        barChartSetup()
        barChart.notifyDataSetChanged()
        barChart.invalidate()
        chartAdapter.reloadData()
    }

    /**
     * Runs only for a successful filter result. Each filter value is escaped into an SQL literal
     * once. Two sets of clauses are then built: the i. set filters the chart query, and the h. set
     * is kept for detail screens. For example, agent A1 alone gives " AND i.agent = 'A1'" for the
     * query and " AND h.agent = 'A1'" for whrQuery.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (requestCode == REQ_FILTER_DATA && resultCode == RESULT_OK) {
            // If the result carries no filter, the previous rFilter is kept and applied again.
            if (data?.getSerializableExtra("rFilter") != null) {
                rFilter = data.getSerializableExtra("rFilter") as ReportFilterSetting
            }

            // Cleared first, so branches that never set whrQuery (groups, categories, no filter)
            // leave no stale clause behind.
            whrQuery = ""
            table = "i."
            val agentLit = DatabaseUtils.sqlEscapeString(rFilter.agentFilter)
            val dateFromLit = DatabaseUtils.sqlEscapeString(rFilter.dateFromStr)
            val dateToLit = DatabaseUtils.sqlEscapeString(rFilter.dateToStr)
            val aWhr = " AND " + table + "agent = " + agentLit
            val dateWhr =
                " AND Date(" + table + "created_at" + ") BETWEEN " + dateFromLit + " AND " + dateToLit
            // With only an end date the bound is inclusive, so that day itself is kept. With
            // both dates, BETWEEN includes both ends.
            val dateToWhr =
                " AND Date(" + table + "created_at" + ") <= " + dateToLit
            val dateFromWhr =
                " AND Date(" + table + "created_at" + ") >= " + dateFromLit

            table1 = "h."
            val a2Whr = " AND " + table1 + "agent = " + agentLit
            val dateWhr2 =
                " AND Date(" + table1 + "created_at" + ") BETWEEN " + dateFromLit + " AND " + dateToLit
            val dateToWhr2 =
                " AND Date(" + table1 + "created_at" + ") <= " + dateToLit
            val dateFromWhr2 =
                " AND Date(" + table1 + "created_at" + ") >= " + dateFromLit

            when {
                // The conditions are checked from most to least specific, so each combination of
                // set fields lands in the first branch that names all of them.
                rFilter.agentFilter.isNotEmpty() && rFilter.dateToStr.isNotEmpty() && rFilter.dateFromStr.isNotEmpty() -> {
                    getData(aWhr + dateWhr, a2Whr + dateWhr2)
                }

                rFilter.agentFilter.isNotEmpty() && rFilter.dateFromStr.isNotEmpty() -> {
                    getData(aWhr + dateFromWhr, a2Whr + dateFromWhr2)
                }
                rFilter.agentFilter.isNotEmpty() && rFilter.dateToStr.isNotEmpty() -> {
                    getData(aWhr + dateToWhr, a2Whr + dateToWhr2)
                }
                rFilter.dateToStr.isNotEmpty() && rFilter.dateFromStr.isNotEmpty() -> {
                    getData(dateWhr, dateWhr2)
                }
                rFilter.agentFilter.isNotEmpty() -> {
                    getData(aWhr, a2Whr)
                }
                rFilter.dateToStr.isNotEmpty() -> {
                    getData(dateToWhr, dateToWhr2)
                }
                rFilter.dateFromStr.isNotEmpty() -> {
                    getData(dateFromWhr, dateFromWhr2)
                }

                else -> {
                    // With no filter, the lists are queried again without filtering. These group
                    // and stock queries do not join sales_inv_history, because no i. column
                    // appears in them. Any title other than the first three runs the category
                    // query.
                    when (barTitle) {
                        "Top 10 Customer" -> {
                            var whr = "WHERE i.company_id = " + dbManager.compID
                            val sumQuery = "SUM(i.total_amt) as total, i.cust_code, a.cust_name"
                            val tblName =
                                "sales_inv_history i INNER JOIN customer a ON i.cust_code = a.cust_code"
                            whr += " GROUP BY i.cust_code ORDER BY TOTAL DESC LIMIT 10"
                            top10CustList =
                                dbManager.getTopCust(sumQuery, tblName, whr)
                        }
                        "Top 5 Stock Group" -> {
                            var whr = "WHERE a.company_id = " + dbManager.compID
                            val sumQuery = "SUM(a.quantity) as total, s.stock_group"
                            val tblName =
                                "sales_inv_history_dtl a INNER JOIN stock s ON a.stock_code = s.stock_code"
                            whr += " GROUP BY s.stock_group ORDER BY TOTAL DESC LIMIT 5"
                            top5GrpCatList =
                                dbManager.getTopStkGrp(sumQuery, tblName, whr)
                        }
                        "Top 5 Stock Sales" -> {
                            var whr = "WHERE company_id = " + dbManager.compID
                            val sumQuery = "SUM(quantity) as total, stock_code, description"
                            val tblName = "sales_inv_history_dtl"
                            whr += " GROUP BY stock_code ORDER BY TOTAL DESC LIMIT 5"
                            top5StkList =
                                dbManager.getTopStk(sumQuery, tblName, whr)
                        }
                        else -> {
                            var whr = "WHERE a.company_id = " + dbManager.compID
                            val sumQuery = "SUM(a.quantity) as total, s.stock_category"
                            val tblName =
                                "sales_inv_history_dtl a INNER JOIN stock s ON a.stock_code = s.stock_code"
                            whr += " GROUP BY s.stock_category ORDER BY TOTAL DESC LIMIT 5"
                            top5GrpCatList =
                                dbManager.getTopStkCat(sumQuery, tblName, whr)
                        }
                    }
                }
            }
            // The title texts are set before the empty check, because clearFilter below overwrites
            // them when nothing is found.
            setFilterTitle()

            // An empty result hides the chart and list and shows noDataLayout. Only the displayed
            // filter texts are reset, so rFilter keeps its values and the filter screen reopens
            // with them.
            if (barTitle == "Top 10 Customer" && top10CustList.isEmpty()) {
                scrollView.visibility = View.GONE
                layout.visibility = View.VISIBLE
                clearFilter()
            } else if (barTitle == "Top 5 Stock Sales" && top5StkList.isEmpty()) {
                scrollView.visibility = View.GONE
                layout.visibility = View.VISIBLE
                clearFilter()
            } else if ((barTitle == "Top 5 Stock Group" || barTitle == "Top 5 Stock Category")
                && top5GrpCatList.isEmpty()) {
                scrollView.visibility = View.GONE
                layout.visibility = View.VISIBLE
                clearFilter()
            } else{
                scrollView.visibility = View.VISIBLE
                layout.visibility = View.GONE
            }

            // Runs for both empty and filled results, so an empty result also clears the chart.
            reload()
        }
    }

    /**
     * When neither date is set, dateTxtView is cleared.
     */
    private fun setFilterTitle(){
        // The agent text is shown as chosen, and the date text follows the same four cases as the
        // query branches.
        if (rFilter.agentFilter.isNotEmpty()){
            filterTxtView.text = "Filter by ${rFilter.agentFilter }"
        } else{
            filterTxtView.text = "No Filter"
        }

        if (rFilter.dateFromStr.isNotEmpty() && rFilter.dateToStr.isNotEmpty()){
            dateTxtView.text = "Data From " + rFilter.dateFromStr + " Until " + rFilter.dateToStr
        } else if (rFilter.dateFromStr.isNotEmpty()){
            dateTxtView.text = "Data From " + rFilter.dateFromStr
        }else if ( rFilter.dateToStr.isNotEmpty()){
            dateTxtView.text = "Data Until " + rFilter.dateToStr
        } else {
            dateTxtView.text = ""
        }
    }

    /**
     * Resets only the displayed texts. rFilter and whrQuery stay as they were.
     */
    private fun clearFilter(){
        filterTxtView.text = "No Filter"
        dateTxtView.text = ""
    }

    /**
     * filter uses the i. alias and is appended right after the company clause, so the group,
     * category and stock-sales queries join sales_inv_history as i to give those columns a table.
     * onClickQuery is stored only for the customer and stock-sales charts, whose bars and rows
     * open detail screens. A title that matches no branch runs no query and leaves the lists
     * unchanged.
     */
    private fun getData(filter: String, onClickQuery: String){
        when (barTitle) {
            "Top 10 Customer" -> {
                // In the customer query, i already names sales_inv_history, so no extra join is
                // needed.
                var whr = "WHERE i.company_id = " + dbManager.compID + filter
                val sumQuery = "SUM(i.total_amt) as total, i.cust_code, a.cust_name"
                val tblName =
                    "sales_inv_history i INNER JOIN customer a ON i.cust_code = a.cust_code"
                whr += " GROUP BY i.cust_code ORDER BY TOTAL DESC LIMIT 10"
                top10CustList =
                    dbManager.getTopCust(sumQuery, tblName, whr)
                whrQuery = onClickQuery

            }
            "Top 5 Stock Group" -> {
                var whr = "WHERE a.company_id = " + dbManager.compID + filter
                val sumQuery = "SUM(a.quantity) as total, s.stock_group"
                val tblName =
                    "sales_inv_history_dtl a INNER JOIN stock s ON a.stock_code = s.stock_code INNER JOIN sales_inv_history i ON i.trans_no = a.trans_no"
                whr += " GROUP BY s.stock_group ORDER BY TOTAL DESC LIMIT 5"
                top5GrpCatList =
                    dbManager.getTopStkGrp(sumQuery, tblName, whr)
            }
            "Top 5 Stock Sales" -> {
                var whr = "WHERE a.company_id = " + dbManager.compID + filter
                // The stock columns carry the a. prefix because sales_inv_history is joined in and
                // could share these column names.
                val sumQuery = "SUM(a.quantity) as total, a.stock_code, a.description"
                val tblName =
                    "sales_inv_history_dtl a INNER JOIN sales_inv_history i ON a.trans_no = i.trans_no"
                whr += " GROUP BY a.stock_code ORDER BY TOTAL DESC LIMIT 5"
                top5StkList =
                    dbManager.getTopStk(sumQuery, tblName, whr)
                whrQuery = onClickQuery

            }
            "Top 5 Stock Category" -> {
                var whr = "WHERE a.company_id = " + dbManager.compID + filter
                val sumQuery = "SUM(a.quantity) as total, s.stock_category"
                val tblName =
                    "sales_inv_history_dtl a INNER JOIN stock s ON a.stock_code = s.stock_code INNER JOIN sales_inv_history i ON i.trans_no = a.trans_no"
                whr += " GROUP BY s.stock_category ORDER BY TOTAL DESC LIMIT 5"
                top5GrpCatList =
                    dbManager.getTopStkCat(sumQuery, tblName, whr)
            }
        }
    }

    /**
     * The sync item is hidden, so only the filter action is shown from this menu.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.report_do_menu, menu)
        val syncMenuItem: MenuItem = menu.findItem(R.id.action_sync_data)
        menu.findItem(R.id.action_filter)
        syncMenuItem.isVisible = false
        return true
    }

    /**
     * Passes the current rFilter so the filter screen starts from it. The result comes back
     * through onActivityResult under REQ_FILTER_DATA.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.action_filter) {
            val intent = Intent(this, ReportFilterActivity::class.java)
            intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
            intent.putExtra("viewFrom", "Bar Chart")
            intent.putExtra("rFilter", rFilter)
            startActivityForResult(intent, REQ_FILTER_DATA)
            overridePendingTransition(R.anim.anim_slide_in_left, R.anim.anim_slide_in_right)
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onBackPressed() {
        finish()
        overridePendingTransition(R.anim.slide_enter, R.anim.slide_exit)
        super.onBackPressed()
    }

    /**
     * Up navigation takes the same path as the back button, including its exit animation.
     */
    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

    /**
     * An inner class, so it reads the activity's lists and barTitle directly. Row count and row
     * content are chosen by barTitle, while the tap handler chooses by top5GrpCatList and isCust,
     * like the chart does.
     */
    inner class BarChartAdapter : RecyclerView.Adapter<DataViewHolder>() {

        @SuppressLint("ClickableViewAccessibility", "SetTextI18n",
            "UseCompatLoadingForDrawables"
        )
        override fun onCreateViewHolder(
            parent: ViewGroup,
            viewType: Int
        ): DataViewHolder {
            val inflater =
                LayoutInflater.from(parent.context)
            val layoutView: View = inflater.inflate(R.layout.list_chart_row, parent, false)
            return DataViewHolder(layoutView)
        }

        @SuppressLint("ClickableViewAccessibility")
        override fun onBindViewHolder(holder: DataViewHolder, position: Int) {

            // Rows are recycled, so every branch sets the visibility of both the image and the
            // number. The first three positions show the top1 to top3 images at 130 by 130 pixels.
            // Later rows show position + 1 instead, so position 3 shows "4.".
            when (position) {
                0 -> {
                    holder.topImgView.visibility = View.VISIBLE
                    val param = holder.topImgView.layoutParams
                    param.width = 130
                    param.height = 130
                    holder.topImgView.layoutParams = param
                    holder.topImgView.setBackgroundResource(R.drawable.top1)
                    holder.noTxtView.visibility = View.GONE
                }
                1 -> {
                    holder.topImgView.visibility = View.VISIBLE
                    val param1 = holder.topImgView.layoutParams
                    param1.width = 130
                    param1.height = 130
                    holder.topImgView.layoutParams = param1
                    holder.topImgView.setBackgroundResource(R.drawable.top2)
                    holder.noTxtView.visibility = View.GONE
                }
                2 -> {
                    holder.topImgView.visibility = View.VISIBLE
                    val param2 = holder.topImgView.layoutParams
                    param2.width = 130
                    param2.height = 130
                    holder.topImgView.layoutParams = param2
                    holder.topImgView.setBackgroundResource(R.drawable.top3)
                    holder.noTxtView.visibility = View.GONE
                }
                else -> {
                    holder.topImgView.visibility = View.GONE
                    holder.noTxtView.visibility = View.VISIBLE
                    holder.noTxtView.text = "${position + 1}."
                }
            }

            // Created per binding and filled only when Yes is pressed.
            val value = ArrayList<String>()
            when (barTitle) {
                "Top 10 Customer" -> {
                    val data = top10CustList[position]
                    holder.custNameTxt.text = data.cust_name
                    holder.custCodeTxt.text = data.cust_code
                    val total = String.format("%.2f", data.total_amt)
                    holder.amountTxt.text = total.currency()
                }

                "Top 5 Stock Sales" -> {
                    val data = top5StkList[position]
                    holder.custNameTxt.text = data.description
                    holder.custCodeTxt.text = data.stock_code
                    // Quantity is shown rounded to a whole number by the %.0f format.
                    val qty = String.format("%.0f", data.quantity)

                    holder.amountTxt.text = "Qty : $qty"
                }
                else -> {
                    val data = top5GrpCatList[position]
                    holder.custNameTxt.text =
                        if (data.stock_group.isNotEmpty()) data.stock_group else data.stock_category
                    // The group and category queries do not select stock_code, so this line shows
                    // whatever the Stock model holds by default.
                    holder.custCodeTxt.text = data.stock_code
                    val qty = String.format("%.0f", data.bal_qty)
                    holder.amountTxt.text = " Qty : $qty"
                }
            }

            // position is captured when the row is bound. Taps on group and category rows do
            // nothing, because their list is non-empty.
            holder.vm.setOnClickListener {
                if (top5GrpCatList.isEmpty()) {

                    val builder = AlertDialog.Builder(this@BarChartActivity)
                    builder.setTitle("Report Data")

                    if (isCust) {
                        val total = String.format("%.2f", top10CustList[position].total_amt)
                        builder.setMessage(
                            "Name : " + top10CustList[position].cust_name + " \nCode: " + top10CustList[position].cust_code + "  \nAmount: " + total.currency() + " \n\nAre you sure want to view the data ?"
                        )
                    } else {
                        val total = String.format("%.0f", top5StkList[position].quantity)
                        builder.setMessage(
                            "Stock : " + top5StkList[position].description + " \nCode : " + top5StkList[position].stock_code + "  \nTotal : " + total + " \n\nAre you sure want to view the data ?"
                        )
                    }
                    builder.setNegativeButton("No") { _, _ -> }
                    builder.setPositiveButton("Yes") { _, _ ->
                        if (isCust) {
                            // Cleared first, so pressing Yes again on the same row does not add
                            // extra bind values beyond the two placeholders.
                            value.clear()
                            value.add(top10CustList[position].cust_code)
                            value.add(compId.toString())
                            val intent = Intent(
                                this@BarChartActivity,
                                SalesIVActivity::class.java
                            )
                            intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
                            intent.putExtra(
                                "whr",
                                "WHERE h.cust_code = ? AND h.company_id = ?$whrQuery"
                            )
                            intent.putExtra("bindvalue", value)
                            intent.putExtra("fromBarChart", true)
                            startActivity(intent)
                            overridePendingTransition(
                                R.anim.anim_slide_in_left,
                                R.anim.anim_slide_in_right
                            )
                        } else {
                            val stockCode = top5StkList[position].stock_code

                            val intent = Intent(
                                this@BarChartActivity,
                                SalesEnquiryActivity::class.java
                            )
                            intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
                            intent.putExtra("stkCode",stockCode)
                            intent.putExtra("fromBarChart", true)
                            intent.putExtra("whrQuery", whrQuery)
                            startActivity(intent)
                            overridePendingTransition(
                                R.anim.anim_slide_in_left,
                                R.anim.anim_slide_in_right
                            )
                        }
                    }
                    builder.show()
                }
            }
        }

        /**
         * Uses the same barTitle cases as onBindViewHolder, so every bound position exists in the
         * list being read.
         */
        override fun getItemCount(): Int {
            return when (barTitle) {
                "Top 10 Customer" -> {
                    top10CustList.size
                }
                "Top 5 Stock Sales" -> {
                    top5StkList.size
                }
                else -> {
                    top5GrpCatList.size
                }
            }
        }

        /**
         * Rebinds all rows after reload has replaced the lists.
         */
        fun reloadData() {
            notifyDataSetChanged()
        }
    }

    /**
     * Looks up each row's views once when it is inflated, so rebinding a recycled row reuses them.
     */
    class DataViewHolder(vm: View) :
        RecyclerView.ViewHolder(vm) {
        var vm: View = vm
        var noTxtView: TextView = vm.findViewById(R.id.noTxtView)
        var topImgView: ImageView = vm.findViewById(R.id.top3ImgView)
        var custNameTxt: TextView = vm.findViewById(R.id.custNameTxtView)
        var custCodeTxt: TextView = vm.findViewById(R.id.custCodeTxtView)
        var amountTxt: TextView = vm.findViewById(R.id.amountTxtView)
    }
}
