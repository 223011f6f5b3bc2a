/*
 * Puts a stock-take header from the intent and its company info into the shared StockTakeManager.
 * It then hosts two fragments in one frame layout and switches between them with show and hide
 * rather than replace, so each keeps its view state. The search action view and the Add Item tab
 * both drive the search fragment's adapter filter. callSummaryListFragment refreshes the list,
 * both when called directly and after an END_VIEW_DTL_REQUEST result. Leaving by back or up
 * renumbers the detail lines of an editable stock take and returns RESULT_OK.
 */
package com.galletix.thundersales.views.modules.stocktake.summary

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SearchView
import com.galletix.thundersales.R
import com.galletix.thundersales.database.DatabaseManager
import com.galletix.thundersales.models.CompanyInfo
import com.galletix.thundersales.models.OutletStockTake
import com.galletix.thundersales.utils.StockTakeManager
import com.galletix.thundersales.views.tab.END_VIEW_DTL_REQUEST
import com.google.android.material.tabs.TabLayout

/**
 * One stock take: the "Items" tab lists its lines (StockTakeListFragment), the "Add Item" tab
 * searches the stock to add (StockTakeSearchFragment). Extras: stHdr, isEditMode, isHistory.
 */
class StockTakeSummaryActivity : AppCompatActivity() {

    private lateinit var db: DatabaseManager
    private lateinit var stM: StockTakeManager
    private lateinit var tabLayout: TabLayout
    private val listFrag = StockTakeListFragment.newInstance()
    private val searchFrag = StockTakeSearchFragment.newInstance()
    private var isEditMode = false
    private var isHistory = false
    private var searchView: SearchView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_stock_take_summary)

        db = DatabaseManager.getInstance(this)
        stM = StockTakeManager.getInstance(this)
        isEditMode = intent.getBooleanExtra("isEditMode", false)
        isHistory = intent.getBooleanExtra("isHistory", false)

        val stHdr = intent.getSerializableExtra("stHdr") as OutletStockTake
        // Pending lines live in the temp tables, sent ones in the main tables.
        if (isEditMode) stHdr.st_dtl_list = db.getAllOutletStockTakeDtl(stHdr.id, !isHistory)
        // The header and company are set on the singleton before the fragments are attached below.
        stM.mStHdr = stHdr
        stM.mCompInfo = db.getCompanyInfo(stHdr.company_id).firstOrNull() ?: CompanyInfo()
        // Set before the fragment is added, so the flag is already in place when the fragment is
        // attached.
        listFrag.isHistory = isHistory
        title = stHdr.trans_no

        val tx = supportFragmentManager.beginTransaction()
        // Fragments restored after recreation are replaced by this activity's own instances.
        supportFragmentManager.findFragmentByTag("list")?.let { tx.remove(it) }
        supportFragmentManager.findFragmentByTag("search")?.let { tx.remove(it) }
        // commitNow attaches both fragments synchronously, so the next line can already reach the
        // search fragment's adapter.
        tx
            .add(R.id.summaryFrameLayout, listFrag, "list")
            .add(R.id.summaryFrameLayout, searchFrag, "search")
            .hide(searchFrag)
            .commitNow()
        // Every stock row is loaded into the search adapter, with the same arguments the stock
        // list screen uses.
        searchFrag.dtlAdapter!!.setStockList(db.getAllStock(1, 1, null, 1, "", false, null))

        tabLayout = findViewById(R.id.tabLayout)
        tabLayout.addTab(tabLayout.newTab().setText("Items"))
        // A sent stock take is read-only, so it offers no search for new items.
        if (!isHistory) tabLayout.addTab(tabLayout.newTab().setText("Add Item"))
        tabLayout.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            // Tab 0 shows the list; any other position shows the search fragment.
            override fun onTabSelected(tab: TabLayout.Tab) = showTab(tab.position)
            override fun onTabUnselected(tab: TabLayout.Tab?) {}
            override fun onTabReselected(tab: TabLayout.Tab?) {}
        })
    }

    private fun showTab(position: Int) {
        val tx = supportFragmentManager.beginTransaction()
        if (position == 0) tx.show(listFrag).hide(searchFrag) else tx.show(searchFrag).hide(listFrag)
        tx.commitNow()
        // Collapses the search field on the Items tab and expands it on Add Item. searchView stays
        // null until the menu is built, and in history mode it is never set.
        searchView?.isIconified = position == 0
        // Reapplies the text still in the field, so the search list matches it after switching
        // back. With no search view, the filter gets an empty query.
        if (position == 1) searchFrag.dtlAdapter!!.getFilter().filter(searchView?.query ?: "")
    }

    /** Redraws the lines after one was added, changed or removed. */
    fun callSummaryListFragment() {
        // The list is reloaded before the tab change. Selecting tab 0 only reaches showTab when
        // tab 0 was not already selected, because a reselect goes to onTabReselected.
        listFrag.reloadAdapter()
        tabLayout.getTabAt(0)?.select()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == END_VIEW_DTL_REQUEST && resultCode == Activity.RESULT_OK) {
            callSummaryListFragment()
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // History mode inflates no menu, so searchView stays null and no search is offered.
        if (isHistory) return true
        menuInflater.inflate(R.menu.stock_list_menu, menu)
        searchView = (menu.findItem(R.id.action_search).actionView as SearchView).apply {
            // Expanding the search field also switches to the Add Item tab.
            setOnSearchClickListener { tabLayout.getTabAt(1)?.select() }
            setOnQueryTextListener(object : SearchView.OnQueryTextListener {
                override fun onQueryTextSubmit(query: String): Boolean {
                    searchFrag.dtlAdapter!!.getFilter().filter(query)
                    return false
                }

                override fun onQueryTextChange(newText: String): Boolean {
                    searchFrag.dtlAdapter!!.getFilter().filter(newText)
                    return false
                }
            })
        }
        return true
    }

    override fun onBackPressed() {
        // Only an editable stock take is renumbered; a history one is left as it came.
        if (!isHistory) stM.mStHdr?.updateSeqInDtlList(this)
        setResult(Activity.RESULT_OK)
        finish()
        overridePendingTransition(R.anim.slide_enter, R.anim.slide_exit)
        super.onBackPressed()
    }

    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }
}
