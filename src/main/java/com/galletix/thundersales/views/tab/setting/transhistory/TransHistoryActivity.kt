/*
 * Shows one transaction type's records for a date range, with one tab per type loaded from the
 * database. onCreate takes an optional transTypeID from the launching intent, sets the default
 * last-three-months range and builds the tabs, then loads the list. Tab changes, the date menu and
 * the custom date dialog all update the shared transTypeID, dateFromStr and dateToStr and then go
 * through getListByType. Type 6 reads payments, type 9 reads check-ins, and every other type reads
 * trans rows. Each load runs as a coroutine on uiScope: it queries on the IO dispatcher, then
 * refills the adapter on the main thread.
 */
package com.galletix.thundersales.views.tab.setting.transhistory

import android.app.AlertDialog
import android.app.DatePickerDialog
import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewTreeObserver
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SearchView
import androidx.core.view.MenuItemCompat
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.tabs.TabLayout
import com.galletix.thundersales.R
import com.galletix.thundersales.database.DatabaseManager
import com.galletix.thundersales.models.CheckIn
import com.galletix.thundersales.models.Payment
import com.galletix.thundersales.models.Trans
import com.galletix.thundersales.models.TransType
import com.galletix.thundersales.views.adapter.TransHistoryAdapter
import com.galletix.thundersales.views.tab.order.summary.printer.view.PrinterThreeActivity
import com.galletix.thundersales.views.tab.order.summary.printer.view.printer4.PrinterFourActivity
import com.galletix.thundersales.views.tab.setting.configuration.showTransRemarkKey
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class TransHistoryActivity : AppCompatActivity() {

    internal lateinit var db: DatabaseManager
    internal lateinit var tabLayout: TabLayout

    private lateinit var recView: RecyclerView
    private lateinit var reportFloatBtn: FloatingActionButton
    private lateinit var hisTitleTxtView: TextView
    private lateinit var historyAdapter: TransHistoryAdapter

    private var selectedTab = 0
    /**
     * Zero means no type was passed in; setupTransHistoryTab then replaces it with the first
     * type's id.
     */
    private var transTypeID = 0
    /**
     * Both bounds are yyyy-MM-dd strings placed straight into the SQL BETWEEN clauses of every
     * query and passed as extras to the summary report.
     */
    private var dateFromStr = ""
    private var dateToStr = ""

    /**
     * The loaders and generateSummaryReport replace these lists with new query results rather than
     * adding to them.
     */
    internal var transList = arrayListOf<Trans>()
    internal var payList = arrayListOf<Payment>()
    private var transTypeList = arrayListOf<TransType>()
    internal var checkinList = arrayListOf<CheckIn>()

    /**
     * Created in initDate, so nothing may read them before initData has run.
     */
    private lateinit var dateF : Calendar
    private lateinit var dateT: Calendar

    /**
     * Cancelled in onDestroy, so loads still pending stop with the activity.
     */
    private val uiScope = MainScope()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_trans_history)

        title = getString(R.string.title_history)

        // Order matters: initData needs db from initObject, and the tab setup needs transTypeList
        // and the date range that initData fills.
        initObject()
        initView()
        initData()
        setupBtnOnclickListener()
        setupTransHistoryTab()

        // Initial load; the tab listener is not attached until after the first tab is selected, so
        // this is the only load during creation.
        getListByType()
    }

    private fun initObject() {
        db = DatabaseManager.getInstance(this)
    }

    private fun initView() {
        tabLayout = findViewById(R.id.transHistoryTabLayout)
        hisTitleTxtView = findViewById(R.id.hisTitleTxtView)
        reportFloatBtn = findViewById(R.id.reportFloatBtn)
        // Stays hidden until setFloatingBtnVisibility picks it for the selected type.
        reportFloatBtn.visibility = View.GONE

        recView = findViewById(R.id.transHistoryRView)

        recView.layoutManager = LinearLayoutManager(this)
        recView.itemAnimator = DefaultItemAnimator()

        historyAdapter = TransHistoryAdapter(this)
        recView.adapter = historyAdapter
    }

    private fun initData() {
        val intent = this.intent
        if (intent.hasExtra("transTypeID")) {
            transTypeID = intent.getIntExtra("transTypeID", 0)
            // The lists are still empty at this point, so this shows an empty list and a count of
            // 0 until getListByType runs.
            reloadHistoryListAdapter()
        }

        // Tab positions follow this list's order, and the tab listener uses tab.position to index
        // back into it.
        transTypeList = db.getAllTransTypeAndCount("trans", "payment", "checkin")

        initDate()
    }

    private fun initDate() {
        dateF = Calendar.getInstance()
        dateT = Calendar.getInstance()

        setLastThreeMonth()
    }

    private fun setupTransHistoryTab() {

        // Stays 0 when no type matches transTypeID, so the first tab is chosen.
        var selTab = 0
        var i = 0
        for (type in transTypeList) {
            if (transTypeID == type.id) {
                selTab = i
            }

            /// default to the first type when none was passed in
            if (transTypeID == 0) {
                // Only the first iteration can see 0 here, so the default becomes the first type's
                // id.
                transTypeID = type.id
            }

            val transTypeName = type.trans_type
            // Ids 1 to 6, 9, 10 and 11 get an icon, and id 10 is always labelled GRN; any other id
            // gets a text-only tab.
            when (type.id) {
                1 -> tabLayout.addTab(tabLayout.newTab().setText(transTypeName).setIcon(R.drawable.trans_qt))
                2 -> tabLayout.addTab(tabLayout.newTab().setText(transTypeName).setIcon(R.drawable.trans_so))
                3 -> tabLayout.addTab(tabLayout.newTab().setText(transTypeName).setIcon(R.drawable.trans_iv))
                4 -> tabLayout.addTab(tabLayout.newTab().setText(transTypeName).setIcon(R.drawable.trans_cs))
                5 -> tabLayout.addTab(tabLayout.newTab().setText(transTypeName).setIcon(R.drawable.trans_cn))
                6 -> tabLayout.addTab(tabLayout.newTab().setText(transTypeName).setIcon(R.drawable.trans_or))
                9 -> tabLayout.addTab(tabLayout.newTab().setText(transTypeName).setIcon(R.drawable.check_in))
                10 -> tabLayout.addTab(tabLayout.newTab().setText("GRN").setIcon(R.drawable.trans_grn))
                11 -> tabLayout.addTab(tabLayout.newTab().setText(transTypeName).setIcon(R.drawable.trans_do))
                else -> {
                    tabLayout.addTab(tabLayout.newTab().setText(transTypeName))
                }
            }

            i++
        }

        // Assumes transTypeList is non-empty; with no types, this index throws.
        setFloatingBtnVisibility(transTypeList[selTab].id)

        // Runs before the listener at the next step is attached, so it changes the selection
        // without starting a load.
        tabLayout.getTabAt(selTab)?.select()

        /// Scroll so the selected tab is centered
        val layout = tabLayout.getTabAt(selTab)?.view
        // Widths are 0 until layout is done, so the scroll waits for the first global layout and
        // then removes the listener so that it runs only once.
        layout?.viewTreeObserver?.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                layout.viewTreeObserver.removeOnGlobalLayoutListener(this)
                val tabWidth = layout.width
                val tabLayoutWidth = tabLayout.width
                val startPadding = layout.left
                val endPadding = tabWidth + startPadding
                // This is the tab's centre minus half the bar's width. With the tab at left 600,
                // width 200 and a bar 400 wide, (200 - 400) / 2 + 600 = 500, so the tab's centre
                // at 700 lands at 200, the middle of the bar.
                val xOffset = (endPadding - startPadding - tabLayoutWidth) / 2 + startPadding
                tabLayout.scrollTo(xOffset, 0)
            }
        })

        tabLayout.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab) {
                // Tabs were added in transTypeList order, so the position is also the list index.
                val type = transTypeList[tab.position]
                transTypeID = type.id
                selectedTab = tab.position

                setFloatingBtnVisibility(transTypeID)

                when (transTypeID) {
                    6 -> { getPayList() }
                    9 -> { getCheckInList() }
                    else -> { getTransList(transTypeID) }
                }
            }

            override fun onTabUnselected(tab: TabLayout.Tab) {

            }

            // Reselecting updates state but does not reload the list.
            override fun onTabReselected(tab: TabLayout.Tab) {
                val type = transTypeList[tab.position]
                transTypeID = type.id
                selectedTab = tab.position
            }
        })
    }

    private fun setupBtnOnclickListener() {
        reportFloatBtn.setOnClickListener {
            generateSummaryReport()
        }
    }

    private fun setFloatingBtnVisibility(transType: Int) {
        // The report button shows only for types 3 and 6, the same types that get the summary menu
        // item.
        if (transType == 3 || transType == 6) {
            reportFloatBtn.visibility = View.VISIBLE
        } else {
            reportFloatBtn.visibility = View.GONE
        }
    }

    private fun setToday() {
        val cal = Calendar.getInstance()
        cal[Calendar.HOUR_OF_DAY] = 0
        // The indexed set calls Calendar.set(year, month, day), which leaves dateF's time fields
        // unchanged; the hour set on cal has no effect here, and only the date reaches the
        // yyyy-MM-dd string.
        dateF[cal.get(Calendar.YEAR), cal.get(Calendar.MONTH)] = cal[Calendar.DAY_OF_MONTH]
        dateT[cal.get(Calendar.YEAR), cal.get(Calendar.MONTH)] = cal[Calendar.DAY_OF_MONTH]

        dateFromStr = changeDateFormat(dateF)
        dateToStr = changeDateFormat(dateT)

        hisTitleTxtView.text = "Today : $dateFromStr to $dateToStr"
    }

    private fun setThisMonth() {
        val calF = Calendar.getInstance()
        calF[Calendar.DAY_OF_MONTH] = 1
        calF[Calendar.HOUR_OF_DAY] = 0
        dateF[calF.get(Calendar.YEAR), calF.get(Calendar.MONTH)] = calF[Calendar.DAY_OF_MONTH]

        dateFromStr = changeDateFormat(dateF)


        val calT = Calendar.getInstance()
        calT[Calendar.HOUR_OF_DAY] = 0
        dateT[calT.get(Calendar.YEAR), calT.get(Calendar.MONTH)] = calT[Calendar.DAY_OF_MONTH]

        dateToStr = changeDateFormat(dateT)

        hisTitleTxtView.text = "This Month : $dateFromStr to $dateToStr"
    }

    private fun setLastThreeMonth() {
        val calF = Calendar.getInstance()
        calF[Calendar.DAY_OF_MONTH] = 1
        // The month can go below zero; a lenient Calendar carries it back a year, so month index 1
        // minus 3 gives -2, which becomes index 10 of the previous year, on day 1.
        dateF[calF.get(Calendar.YEAR), calF.get(Calendar.MONTH) - 3] = calF[Calendar.DAY_OF_MONTH]

        dateFromStr = changeDateFormat(dateF)


        val calT = Calendar.getInstance()
        calT[Calendar.HOUR_OF_DAY] = 0
        dateT[calT.get(Calendar.YEAR), calT.get(Calendar.MONTH)] = calT[Calendar.DAY_OF_MONTH]

        dateToStr = changeDateFormat(dateT)

        hisTitleTxtView.text = "Last 3 Months : $dateFromStr to $dateToStr"
    }

    private fun changeDateFormat(date: Calendar): String {
        // Locale.ENGLISH keeps the digits ASCII, so the zero-padded strings compare as text
        // against Date(...) in the queries.
        val format = SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH)
        return format.format(date.time).toString()
    }

    private fun generateSummaryReport() {

        // get summary report
        val whrSql = " AND trans_type <> 4 AND Date(created_at) BETWEEN '${dateFromStr}' AND '${dateToStr}'"

        val transSql = " AND trans_type = ${transTypeID} AND Date(created_at) BETWEEN '${dateFromStr}' AND '${dateToStr}'"

        // Overwrites the shared payList that the payment tab displays, now in ascending order, and
        // does not refresh the adapter.
        payList = db.getAllPayment("payment", whrSql, "ORDER BY trans_no ASC")

        val prefs = getSharedPreferences("MyPref", Context.MODE_PRIVATE)
        // A stored value of 0, or no value at all, opens PrinterFourActivity; any other value
        // opens PrinterThreeActivity.
        val selected = prefs.getInt("newPrinterType", 0)
        val intent: Intent
        if (selected == 0) {
            intent = Intent(this, PrinterFourActivity::class.java)
        } else {
            intent = Intent(this, PrinterThreeActivity::class.java)
        }


        intent.putExtra("dateFrom", dateFromStr)
        intent.putExtra("dateTo", dateToStr)
        intent.putExtra("transType", transTypeID)
        intent.putExtra("isCollection", true)

        /// daily summary report inv
        if (transTypeID == 3) {
            var transL = arrayListOf<Trans>()
            // transSql filters on the current transTypeID, which is 3 in this branch, and the same
            // date range.
            transL = db.getAllTrans("trans", transSql, "ORDER BY trans_no ASC")

            val invList = arrayListOf<Trans>()
            for (i in transL) {
                if (i.trans_type == 3) {
                    invList.add(i)
                }
            }

            // Only the type 3 daily summary gets a transList extra; the payment report carries
            // just payList.
            intent.putExtra("transList", transL)
        }

        intent.putExtra("payList", payList)
        intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
        startActivity(intent)
    }

    private fun customDateDialog() {
        val view = View.inflate(this, R.layout.dialog_date, null)

        val fromET = view.findViewById<EditText>(R.id.dateFromEditTxt)
        val toET = view.findViewById<EditText>(R.id.dateToEditTxt)

        fromET.setText(dateFromStr)
        toET.setText(dateToStr)

        val y = dateF[Calendar.YEAR]
        val m = dateF[Calendar.MONTH]
        val d = dateF[Calendar.DAY_OF_MONTH]
        fromET.setOnClickListener {
            // Each pick writes into dateF and dateFromStr at once, so the new bound stays in
            // effect for later loads even if the dialog is cancelled.
            val dialog = DatePickerDialog ( this, { _, year, month, dayOfMonth ->
                dateF.set(year, month, dayOfMonth)

                dateFromStr = changeDateFormat(dateF)
                fromET.setText(dateFromStr)
            },y,m,d)

            dialog.show()
        }

        val y2 = dateT[Calendar.YEAR]
        val m2 = dateT[Calendar.MONTH]
        val d2 = dateT[Calendar.DAY_OF_MONTH]
        toET.setOnClickListener {
            // Works the same way for the upper bound through dateT and dateToStr.
            val dialog = DatePickerDialog ( this, { _, year, month, dayOfMonth ->
                dateT.set(year, month, dayOfMonth)

                dateToStr = changeDateFormat(dateT)
                toET.setText(dateToStr)
            },y2,m2,d2)

            dialog.show()
        }

        val builder = AlertDialog.Builder(this)
        builder.setTitle("Custom Date")

        builder.setView(view)
            .setPositiveButton("Apply"){ dialog, which ->
                hisTitleTxtView.text = "Custom Date : $dateFromStr ~ $dateToStr"

                // If the from date is later than the to date, BETWEEN matches nothing and the list
                // comes back empty.
                getListByType()
            }
            .setNegativeButton("Cancel"){ dialog, which ->
                dialog.cancel()
            }

        val alert = builder.create()
        alert.show()
    }

    private fun getListByType() {
        when (transTypeID) {
            6 -> { getPayList() }
            9 -> { getCheckInList() }
            else -> { getTransList(transTypeID) }
        }
    }

    ////////////////////////////////////////////////////////////
    private fun getTransList(transTypeID: Int) {
        // The parameter shadows the field of the same name; the tab listener and getListByType
        // always pass the field's value.
        val whrSql = " AND trans_type = ${transTypeID} AND Date(created_at) BETWEEN '${dateFromStr}' AND '${dateToStr}'"

        // The progress dialog is shown on the main thread before the pause and the query, and it
        // cannot be dismissed by the user, so it stays up until the list is loaded.
        uiScope.launch(Dispatchers.Main) {
            val dialog = ProgressDialog(this@TransHistoryActivity)
            dialog.setCancelable(false)
            dialog.setCanceledOnTouchOutside(false)
            dialog.setMessage("Loading....")
            dialog.show()

            delay(150)

            withContext(Dispatchers.IO) {
                // withContext finishes before the next line, so the reload always sees the new
                // list.
                transList = db.getAllTrans("trans", whrSql, "ORDER BY trans_no DESC")
            }

            reloadHistoryListAdapter()
            dialog.dismiss()
        }
    }

    private fun getPayList() {

        // Same range and trans_type filter as the payment part of generateSummaryReport, but
        // newest first.
        val whrSql = " AND trans_type <> 4 AND Date(created_at) BETWEEN '${dateFromStr}' AND '${dateToStr}'"

        uiScope.launch(Dispatchers.Main) {
            val dialog = ProgressDialog(this@TransHistoryActivity)
            dialog.setCancelable(false)
            dialog.setCanceledOnTouchOutside(false)
            dialog.setMessage("Loading....")
            dialog.show()

            delay(300)

            withContext(Dispatchers.IO) {
                payList = db.getAllPayment("payment", whrSql, "ORDER BY trans_no DESC")
            }

            reloadHistoryListAdapter()
            dialog.dismiss()
        }
    }

    private fun getCheckInList() {
        // Check-ins are filtered only by checkin_date, with no trans_type condition.
        val whrSql = " AND Date(checkin_date) BETWEEN '$dateFromStr' AND '$dateToStr' "

        uiScope.launch(Dispatchers.Main) {
            val dialog = ProgressDialog(this@TransHistoryActivity)
            dialog.setCancelable(false)
            dialog.setCanceledOnTouchOutside(false)
            dialog.setMessage("Loading....")
            dialog.show()

            delay(300)

            withContext(Dispatchers.IO) {
                checkinList = db.getAllCheckin("checkin", whrSql, 0L, "ORDER BY trans_no DESC", null)
            }

            reloadHistoryListAdapter()
            dialog.dismiss()
        }
    }

    private fun reloadHistoryListAdapter() {
        // The adapter gets the type and the remark flag before the list that matches that type.
        historyAdapter.transTypeID = transTypeID

        val prefs = getSharedPreferences("MyPref", Context.MODE_PRIVATE)
        // Read again on each reload, so a change to the remark setting shows on the next load.
        val showRemark = prefs.getBoolean(showTransRemarkKey, false)

        historyAdapter.isShowRemark = showRemark

        when (transTypeID) {
            6 -> {
                historyAdapter.setPayList(payList)
                // The count in the title is the full query size and does not change with the
                // search filter.
                title = getString(R.string.title_history) + " (${payList.size})"
            }
            9 -> {
                historyAdapter.setCheckinList(checkinList)
                title = getString(R.string.title_history) + " (${checkinList.size})"
            }

            else -> {
                historyAdapter.setTransList(transList)
                title = getString(R.string.title_history) + " (${transList.size})"
            }
        }

        // Rebuilds the menu so onCreateOptionsMenu can decide again whether the summary item fits
        // the new type.
        invalidateOptionsMenu()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.trans_history_menu, menu)

        val searchItem = menu.findItem(R.id.action_col_sum)
        searchItem.isVisible = false

        // The summary item appears only for payments (6) and type 3, and type 3 also renames it.
        if (transTypeID == 6 || transTypeID == 3) {
            searchItem.isVisible = true
        }

        if (transTypeID == 3) {
            searchItem.title = "Daily Summary Report"
        }

        /* Search */
        val tagSearchView = MenuItemCompat.getActionView(menu.findItem(R.id.action_search)) as SearchView
        tagSearchView.queryHint = "Search"

        tagSearchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextSubmit(s: String): Boolean {
                return false
            }

            override fun onQueryTextChange(s: String): Boolean {
                // Filters the adapter's current list on every keystroke, so submitting a query
                // does nothing more.
                historyAdapter.getFilterAdapter().filter(s)
                return false
            }
        })

        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.action_date -> {
                // Choosing Cancel at index 4 has no branch and just closes the list; Custom Date
                // loads nothing until its Apply button is pressed.
                val lists = arrayOf<CharSequence>("Today", "This Month", "Last 3 Months", "Custom Date", "Cancel")

                val builder = AlertDialog.Builder(this)
                builder.setTitle("Transaction Date")
                builder.setItems(lists) { dialog, which ->
                    when(which) {
                        0 -> {
                            setToday()
                            getListByType()
                        }
                        1 -> {
                            setThisMonth()
                            getListByType()
                        }
                        2 -> {
                            setLastThreeMonth()
                            getListByType()
                        }
                        3 -> {
                            customDateDialog()
                        }
                    }
                }

                val alert = builder.create()
                alert.show()
            }

            R.id.action_col_sum -> {
                generateSummaryReport()
            }
        }

        return super.onOptionsItemSelected(item)
    }

    override fun onDestroy() {
        // Cancels pending loads before the activity is torn down, so they do not refill the
        // adapter afterwards.
        uiScope.cancel()
        super.onDestroy()
    }

    override fun onBackPressed() {
        finish()
        // Sets the slide animation for leaving this screen.
        overridePendingTransition(R.anim.slide_enter, R.anim.slide_exit)
        super.onBackPressed()
    }

    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

    fun broadcastIntentForOrders() {
        val intent = Intent()
        intent.action = "com.thundersales.ReloadOrders"
        // FLAG_INCLUDE_STOPPED_PACKAGES lets receivers in stopped applications receive this
        // broadcast too.
        intent.flags = Intent.FLAG_INCLUDE_STOPPED_PACKAGES
        sendBroadcast(intent)
    }
}
