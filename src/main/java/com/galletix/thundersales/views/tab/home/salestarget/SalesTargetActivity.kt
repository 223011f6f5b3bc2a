/*
 * Shows a list of sales targets, each with its progress as a percentage, and opens a sales report
 * for the month a user taps. loadDefaultData reads the stored targets on an IO thread after a
 * short delay. If none are stored, it builds two entries through getThisMonthSales with offsets 0
 * and 1. It then hands the list to the inner adapter on the main thread. The adapter reads a
 * display preference on every bind. The loading job is kept so that onDestroy can cancel it.
 */
package com.galletix.thundersales.views.tab.home.salestarget

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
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
import com.galletix.thundersales.models.SalesTarget
import com.galletix.thundersales.utils.MyUtils
import com.galletix.thundersales.utils.extension.toNumberFormat
import com.galletix.thundersales.views.tab.report.salesiv.SalesIVActivity
import com.galletix.thundersales.views.tab.setting.configuration.ConfigurationActivity
import com.galletix.thundersales.views.tab.setting.configuration.showSalesAmountKey
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class SalesTargetActivity : AppCompatActivity() {

    lateinit var db: DatabaseManager
    private lateinit var myPref: SharedPreferences


    /**
     * Replaced as a whole by loadDefaultData. After setTempList the adapter holds this same list
     * object, not a copy.
     */
    var salesList: ArrayList<SalesTarget> = ArrayList()
    private lateinit var adapter: SalesTargetAdapter
    /**
     * Kept only so that onDestroy can cancel the load.
     */
    private var loadJob: Job? = null


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_sales_target)
        title = getString(R.string.home_str_estimate_sales_target)

        initObject()
        initView()
        loadDefaultData()
    }

    private fun initObject() {
        db = DatabaseManager.getInstance(this)
        myPref = this.getSharedPreferences("MyPref", Context.MODE_PRIVATE)
    }

    private fun initView() {
        adapter = SalesTargetAdapter()
        findViewById<RecyclerView>(R.id.salesRecView).apply {
            layoutManager = LinearLayoutManager(this@SalesTargetActivity)
            itemAnimator = DefaultItemAnimator()
            this.adapter = this@SalesTargetActivity.adapter
            addItemDecoration(DividerItemDecoration(this@SalesTargetActivity, DividerItemDecoration.VERTICAL))
        }
    }

    private fun loadDefaultData() {
        val dialog = MyUtils.showLoading(this, "Loading....")
        // GlobalScope is not tied to the activity's lifecycle, so only the cancel in onDestroy
        // stops this job. The Main dispatcher lets the adapter update and the dialog dismissal run
        // on the UI thread.
        loadJob = GlobalScope.launch(Dispatchers.Main) {
            delay(300)
            withContext(Dispatchers.IO) {
                // The list is filled on the IO thread, and the adapter does not see it until
                // reloadDataInRecView runs back on Main.
                salesList = db.getAllSalesTarget()
                if (salesList.isEmpty()) {
                    // i runs over 1 and 2, so getThisMonthSales receives offsets 0 and 1, giving
                    // two fallback rows.
                    for (i in 1..2) {
                        val stObj = SalesTarget()
                        stObj.getThisMonthSales(this@SalesTargetActivity, i - 1)
                        salesList.add(stObj)
                    }
                }
            }
            reloadDataInRecView()
            dialog.dismiss()
        }
    }

    private fun reloadDataInRecView() {
        // Passes the activity's list by reference, so later changes to salesList are not seen
        // unless this is called again.
        adapter.setTempList(salesList)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.sales_target_menu, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.action_setting) {
            val intent = Intent(this, ConfigurationActivity::class.java).apply {
                // SINGLE_TOP reuses the settings screen if it is already on top instead of
                // stacking a second copy.
                flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
            }
            startActivity(intent)
            overridePendingTransition(R.anim.anim_slide_in_left, R.anim.anim_slide_in_right)
        }
        // Every item, including the settings item handled above, is also passed to the base
        // implementation.
        return super.onOptionsItemSelected(item)
    }

    override fun onBackPressed() {
        super.onBackPressed()
        finish()
        overridePendingTransition(R.anim.slide_enter, R.anim.slide_exit)
    }

    /**
     * The toolbar up arrow goes through the same back path, so it plays the same exit animation.
     */
    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

    override fun onDestroy() {
        loadJob?.cancel()
        super.onDestroy()
    }


    inner class SalesTargetAdapter :
        RecyclerView.Adapter<SalesTargetViewHolder>() {

        /**
         * This shadows the activity's salesList. It starts empty, so getItemCount returns 0 until
         * setTempList is called.
         */
        private var salesList: ArrayList<SalesTarget> = ArrayList()

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SalesTargetViewHolder {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.list_sales_target, parent, false)
            return SalesTargetViewHolder(view)
        }

        override fun onBindViewHolder(holder: SalesTargetViewHolder, position: Int) {

            val salesTarget = salesList[position]
            // The preference is read on each bind and defaults to true, so a change made in
            // settings shows once rows are rebound.
            if (myPref.getBoolean(showSalesAmountKey, true)) {
                holder.titleTxtView.text =
                    "Current Target : ${salesTarget.sales_amt.toNumberFormat()} / ${salesTarget.target_amt.toNumberFormat()}"
            } else {
                holder.titleTxtView.text =
                    "Current Target : ${salesTarget.target_amt.toNumberFormat()}"
            }
            holder.detailTxtView.text = "Month : ${salesTarget.month}-${salesTarget.year}"
            // The ratio is scaled to a whole percent and clamped to 0..100. For example, sales 750
            // against a target of 1000 gives 75%, while sales 1500 gives 150, which is shown as
            // 100%.
            var percent: Int = Math.round(salesTarget.sales_amt / salesTarget.target_amt * 100).toInt()
            if (percent > 100) percent = 100
            else if (percent < 0) percent = 0
            holder.targetTxtView.text = "$percent%"


            // The listener is reassigned on every bind, so a recycled holder always opens the date
            // range of the row it now shows.
            holder.vm.setOnClickListener {
                val intent = Intent(this@SalesTargetActivity, SalesIVActivity::class.java).apply {
                    flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
                    // Passes the tapped row's date range as extras to the report screen.
                    putExtra("dateFrom", salesTarget.dateFrom)
                    putExtra("dateTo", salesTarget.dateTo)
                }
                startActivity(intent)
                overridePendingTransition(
                    R.anim.anim_slide_in_left,
                    R.anim.anim_slide_in_right
                )
            }

        }

        override fun getItemCount(): Int {
            return salesList.size
        }

        fun setTempList(tempList: ArrayList<SalesTarget>) {
            this.salesList = tempList
            // Rebinds every visible row, because the whole list is swapped at once.
            notifyDataSetChanged()

        }

    }

    /**
     * Looks up the three text views once per holder so that binding does not repeat findViewById.
     */
    class SalesTargetViewHolder(var vm: View) : RecyclerView.ViewHolder(vm) {
        var titleTxtView: TextView = vm.findViewById(R.id.titleTxtView)
        var detailTxtView: TextView = vm.findViewById(R.id.detailTxtView)
        var targetTxtView: TextView = vm.findViewById(R.id.targetTxtView)
    }

}
