/*
 * Shows a sales dashboard as a list of four report titles, and on a tap runs an aggregate database
 * query and opens BarChartActivity with the result. The activity builds the title list, and its
 * inner adapter binds each row by position to an icon and a query. Every branch reads the company
 * id from one shared DatabaseManager instance, which onCreate sets before the list is shown.
 * Positions in the title list, the icon switch and the click switch must stay in the same order.
 */
package com.galletix.thundersales.views.tab.home.dashboard

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.galletix.thundersales.R
import com.galletix.thundersales.database.DatabaseManager
import java.io.Serializable

class DataAnalysis : AppCompatActivity() {

    /**
     * Set in initView; it is an inner class, so its click handlers can reach dbManager and start
     * activities.
     */
    private lateinit var dataAdapter: DataAnalysisAdapter
    private lateinit var dbManager: DatabaseManager
    /**
     * Order matters: index 0 is the customer report and 1 to 3 are the stock reports, matching the
     * position switches in the adapter.
     */
    var titleList: ArrayList<String> = ArrayList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_data_analysis)

        title = "Sales Dashboard"

        // Runs first so the lateinit dbManager exists before any row can be tapped.
        initObject()
        initData()
        initView()
    }

    private fun initObject() {
        dbManager = DatabaseManager.getInstance(this@DataAnalysis)
    }

    private fun initData() {
        titleList.run {
            this.add("Top 10 Customer")
            this.add("Top 5 Stock Sales")
            this.add("Top 5 Stock Group")
            this.add("Top 5 Stock Category")
        }
    }

    private fun initView() {
        val dataAnalysisRecyclerView = findViewById<RecyclerView>(R.id.dataAnalysisRecView)
        dataAnalysisRecyclerView.layoutManager = LinearLayoutManager(this)
        dataAnalysisRecyclerView.itemAnimator = DefaultItemAnimator()

        dataAdapter = DataAnalysisAdapter()
        dataAnalysisRecyclerView.adapter = dataAdapter
        // The adapter gets the same ArrayList object, not a copy, so both fields point at one
        // list.
        dataAdapter.tList = titleList
    }

    inner class DataAnalysisAdapter : RecyclerView.Adapter<DataViewHolder>() {

        var tList: ArrayList<String> = ArrayList()

        /**
         * The row layout is inflated with attachToRoot false because RecyclerView attaches the row
         * itself.
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DataViewHolder {
            val v = LayoutInflater.from(parent.context).inflate(R.layout.list_data_analysis, parent, false)
            return DataViewHolder(v)
        }

        override fun getItemCount(): Int {
            return tList.size
        }

        override fun onBindViewHolder(holder: DataViewHolder, position: Int) {
            val data = tList[position]

            // Only positions 0 to 3 get an icon or a click action; a fifth title would show text
            // only.
            when (position) {
                0 -> holder.logoImgView.setImageResource(R.drawable.bar_chart_cust)
                1 -> holder.logoImgView.setImageResource(R.drawable.bar_chart_sales)
                2 -> holder.logoImgView.setImageResource(R.drawable.bar_chart_group)
                3 -> holder.logoImgView.setImageResource(R.drawable.bar_chart_category)
            }
            holder.titleTxt.text = data

            // The handler uses the position from bind time to pick which report to build.
            holder.vm.setOnClickListener {

                when (position) {
                    0 -> {
                        // The three strings are SQL fragments: a column list, the source table or
                        // join, and a tail with the company filter, grouping, descending order and
                        // row limit. This branch sums invoice totals per customer and keeps 10
                        // rows.
                        val list = dbManager.getTopCust(
                            "SUM(i.total_amt) as total, i.cust_code, a.cust_name",
                            "sales_inv_history i INNER JOIN customer a ON i.cust_code = a.cust_code",
                            "WHERE i.company_id = ${dbManager.compID} GROUP BY i.cust_code ORDER BY TOTAL DESC LIMIT 10"
                        )
                        val intent = Intent(this@DataAnalysis, BarChartActivity::class.java)
                        // SINGLE_TOP reuses a BarChartActivity already at the top of the task
                        // instead of stacking a second one.
                        intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
                        // The cast needs the returned list to be Serializable, or it throws at
                        // this line. Only this branch uses the key top10List; the others use
                        // top5List.
                        intent.putExtra("top10List", list as Serializable)
                        intent.putExtra("barTitle", "Top 10 Customer")
                        // Branches 0 and 1 set isCust, and branches 2 and 3 set isGrp instead, so
                        // the receiver has to tell the four reports apart by which key is present.
                        intent.putExtra("isCust", true)
                        intent.putExtra("compID", dbManager.compID)
                        startActivity(intent)
                        overridePendingTransition(R.anim.anim_slide_in_left, R.anim.anim_slide_in_right)
                    }
                    1 -> {
                        // Sums quantity per stock code from the detail table alone, with no join,
                        // keeping 5 rows.
                        val list = dbManager.getTopStk(
                            "SUM(quantity) as total, stock_code, description",
                            "sales_inv_history_dtl",
                            "WHERE company_id = ${dbManager.compID} GROUP BY stock_code ORDER BY TOTAL DESC LIMIT 5"
                        )
                        val intent = Intent(this@DataAnalysis, BarChartActivity::class.java)
                        intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
                        intent.putExtra("top5List", list as Serializable)
                        intent.putExtra("barTitle", "Top 5 Stock Sales")
                        intent.putExtra("isCust", false)
                        intent.putExtra("compID", dbManager.compID)
                        startActivity(intent)
                        overridePendingTransition(R.anim.anim_slide_in_left, R.anim.anim_slide_in_right)
                    }
                    2 -> {
                        // Joins detail rows to stock so quantities can be grouped by stock group.
                        // Branch 3 runs the same join but groups by category.
                        val list = dbManager.getTopStkGrp(
                            "SUM(a.quantity) as total, s.stock_group",
                            "sales_inv_history_dtl a INNER JOIN stock s ON a.stock_code = s.stock_code",
                            "WHERE a.company_id = ${dbManager.compID} GROUP BY s.stock_group ORDER BY TOTAL DESC LIMIT 5"
                        )
                        val intent = Intent(this@DataAnalysis, BarChartActivity::class.java)
                        intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
                        intent.putExtra("top5List", list as Serializable)
                        intent.putExtra("barTitle", "Top 5 Stock Group")
                        intent.putExtra("isGrp", true)
                        intent.putExtra("compID", dbManager.compID)
                        startActivity(intent)
                        overridePendingTransition(R.anim.anim_slide_in_left, R.anim.anim_slide_in_right)
                    }
                    3 -> {
                        val list = dbManager.getTopStkCat(
                            "SUM(a.quantity) as total, s.stock_category",
                            "sales_inv_history_dtl a INNER JOIN stock s ON a.stock_code = s.stock_code",
                            "WHERE a.company_id = ${dbManager.compID} GROUP BY s.stock_category ORDER BY TOTAL DESC LIMIT 5"
                        )
                        val intent = Intent(this@DataAnalysis, BarChartActivity::class.java)
                        intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
                        intent.putExtra("top5List", list as Serializable)
                        intent.putExtra("barTitle", "Top 5 Stock Category")
                        intent.putExtra("isGrp", false)
                        intent.putExtra("compID", dbManager.compID)
                        startActivity(intent)
                        overridePendingTransition(R.anim.anim_slide_in_left, R.anim.anim_slide_in_right)
                    }
                }
            }
        }
    }

    /**
     * The holder looks up both child views once at creation, so binding does not search the view
     * tree again.
     */
    class DataViewHolder(var vm: View) : RecyclerView.ViewHolder(vm) {
        var titleTxt: TextView = vm.findViewById(R.id.titleTxtView)
        var logoImgView: ImageView = vm.findViewById(R.id.chartImgView)
    }

    /**
     * Calls finish and sets the slide exit animation before super runs its own back handling.
     */
    override fun onBackPressed() {
        finish()
        overridePendingTransition(R.anim.slide_enter, R.anim.slide_exit)
        super.onBackPressed()
    }

    /**
     * Sends toolbar Up through the same back path and returns true to mark the event handled.
     */
    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }
}
