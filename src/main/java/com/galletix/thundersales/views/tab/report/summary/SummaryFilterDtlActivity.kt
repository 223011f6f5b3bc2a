package com.galletix.thundersales.views.tab.report.summary

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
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

/**
 * Detail filter report that belongs to current filter mode
 */
class SummaryFilterDtlActivity : AppCompatActivity() {

    // local variable
    private lateinit var db: DatabaseManager
    private var sumFilter: SummaryFilter = SummaryFilter()
    private var filterType = 1 // 1=import status, 2=Transaction Type

    // local variable / UI
    private lateinit var sectionTitleTxtView: TextView
    /**
     * Inner class so the adapter can read filterType, the lists, db and sumFilter, and can finish
     * the activity.
     */
    private lateinit var adapter: SummaryFilterDtlAdapter
    private var importListMap = ArrayList<HashMap<String, Any>>()
    private var transTypeArr = ArrayList<Int>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_summary_filter_dtl)

        // Initialize
        initObject()
        // initData must run before initView, because setSectionTitle and the adapter's item count
        // read filterType and the lists that initData fills.
        initData()
        initView()

        // Set Title
        setTitle()
    }

    /***
     * Initialize objects
     */
    private fun initObject() {
        db = DatabaseManager.getInstance(this)
        adapter = SummaryFilterDtlAdapter()
    }

    /***
     * Get data from intent
     */
    private fun initData() {
        // declare intent, get extra from intent as filtertype, sumFilter and transTypeArr
        val intent = intent
        // A missing filterType falls back to 1, the import status list.
        filterType = intent.getIntExtra("filterType", 1)
        // The caller must pass both sumFilter and transTypeArr; if either extra is missing, the
        // non-null cast throws and onCreate fails.
        sumFilter = intent.getSerializableExtra("sumFilter") as SummaryFilter
        transTypeArr = intent.getSerializableExtra("transTypeArr") as ArrayList<Int>

        // check if filterType is equal to 1 or import status
        if (filterType == 1) {
            // create dummy value for look up value
            importListMap.add(hashMapOf(
                    "id" to 1,
                    "title" to "Pending",
                    "desc" to "Pending to import"))
            importListMap.add(hashMapOf(
                    "id" to 2,
                    "title" to "Imported",
                    "desc" to "Imported to Accounting"))
        }
    }

    /***
     * Initialize Views
     */
    private fun initView() {
        sectionTitleTxtView = findViewById(R.id.sectionTitleTxtView)

        val filterRecView = findViewById<RecyclerView>(R.id.filterRecView)
        val mLayoutManager = LinearLayoutManager(this)
        filterRecView.layoutManager = mLayoutManager
        filterRecView.itemAnimator = DefaultItemAnimator()
        filterRecView.adapter = adapter
        filterRecView.addItemDecoration(DividerItemDecoration(this, DividerItemDecoration.VERTICAL))
        setSectionTitle()

    }

    /***
     * Assign title in header based on filter type
     */
    private fun setTitle() {
        when (filterType) {
            1 -> title = "Import Status"
            2 -> title = "Transaction Type"
            else -> title = "Filter"
        }
    }

    /***
     * Assign sectiontitle in the list
     */
    private fun setSectionTitle() {
        when (filterType) {
            // The count shown here uses the same per-type list that getItemCount uses, so the
            // header always matches the number of rows.
            1 -> sectionTitleTxtView.text = java.lang.String.format("%d Record(s) in the list", importListMap.size)
            2 -> sectionTitleTxtView.text = java.lang.String.format("%d Record(s) in the list", transTypeArr.size)
            else -> {
                sectionTitleTxtView.text = java.lang.String.format("%d Record(s) in the list", 0)
            }
        }
    }

    override fun onBackPressed() {
        super.onBackPressed()
        finish()
        // The slide animation is applied after finish() so the exit transition replaces the
        // default one.
        overridePendingTransition(R.anim.slide_enter, R.anim.slide_exit)
    }

    override fun onSupportNavigateUp(): Boolean {
        // Up navigation goes through the same path as back, which never sets a result, so the
        // caller sees RESULT_CANCELED without sumFilter.
        onBackPressed()
        return true
    }

    /***
     * Class adapter of Recycler View
     */
    inner class SummaryFilterDtlAdapter : RecyclerView.Adapter<SummaryFilterDtlViewHolder>() {

        // Create new views (invoked by the layout manager)
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SummaryFilterDtlViewHolder {
            // create a new view
            val itemView = LayoutInflater.from(parent.context)
                    .inflate(R.layout.list_report_summary_filter_dtl, parent, false)

            return SummaryFilterDtlViewHolder(itemView)
        }

        // Replace the contents of a view (invoked by the layout manager)
        override fun onBindViewHolder(holder: SummaryFilterDtlViewHolder, position: Int) {

            // differentiate between import status and transaction type
            when (filterType) {

                // import status
                1 -> {
                    // get current values based in arraylist order
                    val values = importListMap[position]

                    // assign value to viewholder
                    holder.descTxtView.text = values["desc"] as String
                    holder.titleTxtView.text = values["title"] as String

                    // set onclick listener
                    val msg = "You choose " + values["title"]
                    // Holders are recycled, so each bind replaces the listener, and the captured
                    // values always belong to the row at this position.
                    holder.vm.setOnClickListener { view ->
                        Toast.makeText(view.context, msg, Toast.LENGTH_SHORT).show()
                        // This changes the SummaryFilter received from the caller and sends the
                        // same object back, so any fields not set here are returned exactly as
                        // they were passed in.
                        sumFilter.importStatusTitle = values["title"] as String
                        // The stored id is 1 for Pending and 2 for Imported, matching the entries
                        // built in initData.
                        sumFilter.importStatus = values["id"] as Int

                        // declare intent and add extra sumFilter as the result
                        val intent = Intent()
                        intent.putExtra("sumFilter", sumFilter)
                        // The result has to be set before finish(), or the caller gets no data.
                        setResult(Activity.RESULT_OK, intent)

                        // quit activity
                        finish()
                        overridePendingTransition(R.anim.slide_enter, R.anim.slide_exit)
                    }

                }

                // transaction type
                2 -> {
                    val id = transTypeArr[position]
                    // Each bind of a row runs one database lookup that maps the transaction type
                    // id to its name.
                    holder.descTxtView.text = db.getStringFromTable("trans_type","trans_type","WHERE id = ${id}")
                    // Transaction type rows only show the looked-up name, so the title stays
                    // blank.
                    holder.titleTxtView.text = ""

                    // set onclick listener
                    val msg = "You choose " + holder.descTxtView.text
                    holder.vm.setOnClickListener { view ->
                        Toast.makeText(view.context, msg, Toast.LENGTH_SHORT).show()
                        sumFilter.transTypeTitle = holder.descTxtView.text.toString()
                        sumFilter.transType = id

                        // declare intent and add extra sumFilter as the result
                        val intent = Intent()
                        intent.putExtra("sumFilter", sumFilter)
                        setResult(Activity.RESULT_OK, intent)

                        // quit activity
                        finish()
                        overridePendingTransition(R.anim.slide_enter, R.anim.slide_exit)
                    }
                }

                // other
                else -> {
                    // getItemCount returns 0 for other filter types, so no rows are bound in
                    // practice; this branch only blanks the fields.
                    holder.descTxtView.text = ""
                    holder.titleTxtView.text = ""
                }
            }

        }

        // Return the size of the list for the current filter type (invoked by the layout manager)
        override fun getItemCount(): Int {
            return when (filterType) {
                1 -> importListMap.size
                2 -> transTypeArr.size
                else -> 0
            }
        }
    }

    /***
     * Class view holder of the recycler view
     */
    class SummaryFilterDtlViewHolder(var vm: View) : RecyclerView.ViewHolder(vm) {
        var descTxtView: TextView = vm.findViewById(R.id.descTxtView)
        var titleTxtView: TextView = vm.findViewById(R.id.titleTxtView)

    }

}
