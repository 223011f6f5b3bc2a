/*
 * Lets the user pick report summary filters and returns the chosen SummaryFilter to the caller.
 * The caller passes in the current filter and a list of transaction type ints. A two-row list
 * shows each filter category with its current title, and tapping a row opens
 * SummaryFilterDtlActivity for that category. That screen hands back an updated filter, which
 * replaces sumFilter and refreshes the rows. Apply and reset both return sumFilter with RESULT_OK,
 * while back returns no result.
 */
package com.galletix.thundersales.views.tab.report.summary

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.galletix.thundersales.R
import com.galletix.thundersales.database.DatabaseManager
import com.galletix.thundersales.models.SummaryFilter
import com.galletix.thundersales.views.tab.END_REPORT_FILTER_DTL_REQUEST

class SummaryFilterActivity : AppCompatActivity() {
    private lateinit var db : DatabaseManager
    private lateinit var adapter : SummaryFilterAdapter
    private lateinit var applyBtn : Button

    /**
     * Never read or changed here; it is only passed on to each detail screen.
     */
    private var transTypeArr = arrayListOf<Int>()
    /**
     * Replaced by the caller's extra in initData and by each detail result. The adapter reads it
     * at bind time, so rows show the latest filter once notifyDataSetChanged runs.
     */
    private var sumFilter = SummaryFilter()
    /**
     * Row order matters: index 0 maps to the import status title and index 1 to the transaction
     * type title, in onBindViewHolder and in filterType.
     */
    private var filterList = arrayOf("Import Status", "Transaction Type")

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_summary_filter)

        initObject()
        initData()
        // initData runs before initView, so sumFilter is already the caller's filter when the
        // adapter first binds.
        initView()
        setupOnClickListener()

    }

    private fun initObject(){
        db = DatabaseManager.getInstance(this)
        adapter = SummaryFilterAdapter()
    }

    @Suppress("UNCHECKED_CAST")
    private fun initData(){
        val bundle = intent
        // Precondition: the caller must supply both extras; a missing one casts null to a non-null
        // type and throws.
        sumFilter = bundle.getSerializableExtra("sumFilter") as SummaryFilter
        transTypeArr = bundle.getSerializableExtra("transTypeArr") as ArrayList<Int>

    }

    private fun initView(){
        applyBtn = findViewById(R.id.applyBtn)

        // recyclerview
        val recView = findViewById<RecyclerView>(R.id.filterRecView)
        recView.layoutManager = LinearLayoutManager(this)
        recView.itemAnimator = DefaultItemAnimator()
        // The adapter is an inner class, so it reads sumFilter and filterList from this activity
        // rather than holding its own copy.
        recView.adapter = adapter
        recView.addItemDecoration(DividerItemDecoration(this, DividerItemDecoration.VERTICAL))
    }

    private fun setupOnClickListener(){
        // Returns the filter as it stands now, including all changes accepted from detail screens.
        applyBtn.setOnClickListener { v ->

            val resultIntent = Intent()
            resultIntent.putExtra("sumFilter", sumFilter)
            setResult(RESULT_OK, resultIntent)
            finish()
            overridePendingTransition(R.anim.slide_enter, R.anim.slide_exit)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Any other request, or a cancelled detail screen, leaves sumFilter unchanged.
        if(requestCode == END_REPORT_FILTER_DTL_REQUEST && resultCode == RESULT_OK){
            // get sumFilter from SummaryFilterDtlActivity
            sumFilter = data!!.getSerializableExtra("sumFilter") as SummaryFilter
            adapter.notifyDataSetChanged()
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.report_summary_filter_menu, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {

        // Reset clears the filter and returns it at once with RESULT_OK, so the caller gets the
        // reset filter without pressing apply.
        if (item.itemId == R.id.action_reset) {
            // reset filters
            sumFilter.reset()
            adapter.notifyDataSetChanged()

            val resultIntent = Intent()
            resultIntent.putExtra("sumFilter", sumFilter)
            setResult(RESULT_OK, resultIntent)
            finish()
            overridePendingTransition(R.anim.slide_enter, R.anim.slide_exit)
        }

        return super.onOptionsItemSelected(item)
    }

    override fun onBackPressed() {
        // super.onBackPressed finishes without setting a result, so the caller receives
        // RESULT_CANCELED and keeps its old filter.
        super.onBackPressed()

        finish()
        overridePendingTransition(R.anim.slide_enter, R.anim.slide_exit)

    }

    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

    inner class SummaryFilterAdapter : RecyclerView.Adapter<SummaryFilterViewHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SummaryFilterViewHolder {
            val v = LayoutInflater.from(parent.context)
                    .inflate(R.layout.list_report_summary_filter, parent, false)
            return SummaryFilterViewHolder(v)
        }

        override fun onBindViewHolder(holder: SummaryFilterViewHolder, position: Int) {
            holder.descTxtView.text = filterList[position]
            // The title is cleared first, so a position other than 0 or 1 would show an empty
            // title rather than one from a recycled row.
            holder.titleTxtView.text = ""

            when(position) {
                0 -> {
                    holder.titleTxtView.text = sumFilter.importStatusTitle
                }
                1 -> {
                    holder.titleTxtView.text = sumFilter.transTypeTitle
                }
            }

            // Built once per bind; position 0 gives "You choose Import Status".
            val toastStr = "You choose ${filterList[position]}"
            val currentActivity = this@SummaryFilterActivity
            holder.vm.setOnClickListener { v ->
                Toast.makeText(v.context, toastStr, Toast.LENGTH_SHORT).show()
                // intent based on position and pass sumFilter
                val intent = Intent(currentActivity, SummaryFilterDtlActivity::class.java)
                intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
                // filterType is one-based: row 0 sends 1 for import status and row 1 sends 2 for
                // transaction type.
                intent.putExtra("filterType", position + 1)
                intent.putExtra("sumFilter", sumFilter)
                intent.putExtra("transTypeArr", transTypeArr)
                // Its result comes back to onActivityResult under END_REPORT_FILTER_DTL_REQUEST.
                startActivityForResult(intent, END_REPORT_FILTER_DTL_REQUEST)
                overridePendingTransition(R.anim.anim_slide_in_left, R.anim.anim_slide_in_right)
            }
        }

        override fun getItemCount(): Int {
            return filterList.size
        }

    }

    /**
     * Holds the row root as vm, which takes the click listener, along with the row's two text
     * views.
     */
    class SummaryFilterViewHolder(var vm  : View) : RecyclerView.ViewHolder(vm){
        var descTxtView : TextView = vm.findViewById(R.id.descTxtView)
        var titleTxtView : TextView = vm.findViewById(R.id.titleTxtView)
    }
}
