/*
 * Shows the stock groups of one page in a searchable list and sends the chosen group back to the
 * screen that opened it. onCreate sets up the database, then the views, then the intent extras and
 * the load, then the click handlers. loadCategoryList reads the groups off the main thread and
 * gives them to GroupAdapter, which PageGroupFilter narrows as the user types. Tapping a row or
 * the show-all button puts a StockPageGroup in the result intent and finishes. selectedStkPageGrp
 * marks the earlier choice with a check icon.
 */
package com.galletix.thundersales.views.tab.order.addtocart.category

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.Filter
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SearchView
import androidx.core.view.MenuItemCompat
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.galletix.thundersales.R
import com.galletix.thundersales.database.DatabaseManager
import com.galletix.thundersales.models.StockPageGroup
import com.galletix.thundersales.utils.MyUtils
import com.galletix.thundersales.views.adapter.PageGroupFilter

import java.io.Serializable

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class StockGroupActivity : AppCompatActivity() {

    private lateinit var showAllGrpBtn: Button
    private lateinit var filterTxtView: TextView
    private lateinit var adapter: GroupAdapter

    lateinit var dbManager: DatabaseManager

    /**
     * Replaced as a whole by each load, not changed in place; after setGroupList the adapter holds
     * this same list object.
     */
    var stkPageGrpList = arrayListOf<StockPageGroup>()

    private var lastPosition = 0

    var pageId = 0
    private var pageName = ""
    private var description = ""
    /**
     * Starts as an empty object; rows are matched to it by both stock_group and seq.
     */
    private var selectedStkPageGrp = StockPageGroup()
    private var loadJob: Job? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_stock_group)
        title = "Group & Category"
        initObject()
        // initView must run before initData, because initData writes filterTxtView and the load
        // calls adapter; the other order would make the lateinit access throw.
        initView()
        initData()
        setupOnClick()
    }

    private fun initObject() {
        dbManager = DatabaseManager.getInstance(this)
    }

    private fun initData() {
        intent.extras?.let {
            // Each extra is optional; a missing one keeps its default, so pageId stays 0 and the
            // labels stay empty.
            if (intent.hasExtra("pageId"))
                pageId = intent.getIntExtra("pageId", 0)
            if (intent.hasExtra("description"))
                description = intent.getStringExtra("description").toString()
            if (intent.hasExtra("pageName"))
                pageName = intent.getStringExtra("pageName").toString()
            if (intent.hasExtra("selectedStkPageGrp"))
                selectedStkPageGrp = it["selectedStkPageGrp"] as StockPageGroup
        }

        loadCategoryList()
        // With description "Food" and pageName "Snacks" this shows "Food > Snacks". It is set at
        // once, while the list load is still running.
        filterTxtView.text = "$description > $pageName"
    }

    private fun initView() {
        filterTxtView = findViewById(R.id.filterTxtView)
        showAllGrpBtn = findViewById(R.id.showAllGrpBtn)

        adapter = GroupAdapter()
        val recView = findViewById<RecyclerView>(R.id.categoryRecView)
        val layoutManager = LinearLayoutManager(this)
        recView.layoutManager = layoutManager
        recView.scrollToPosition(lastPosition)
        recView.itemAnimator = DefaultItemAnimator()
        recView.adapter = adapter
        recView.addItemDecoration(DividerItemDecoration(this, DividerItemDecoration.VERTICAL))
    }

    private fun setupOnClick() {
        showAllGrpBtn.setOnClickListener {
            var intent = Intent()
            val group = StockPageGroup()
            group.type = 0
            // With no groups loaded, the result is built from the page itself; otherwise it copies
            // the first group's name, page_id and stock_group. type is 0 in both cases.
            if (stkPageGrpList.size == 0){
                group.name = pageName
                group.page_id = pageId
            } else {
                group.name = stkPageGrpList[0].name
                group.page_id = stkPageGrpList[0].page_id
                group.stock_group = stkPageGrpList[0].stock_group
            }
            // The Serializable cast picks the putExtra(String, Serializable) overload.
            intent.putExtra("stockPageGroup", group as Serializable)
            setResult(Activity.RESULT_OK, intent)
            finish()
            overridePendingTransition(
                R.anim.slide_enter,
                R.anim.slide_exit
            )
        }
    }

    private fun reloadDataInRecView(){
        adapter.setGroupList(stkPageGrpList)
        // Counts the full loaded list, so 12 groups give "Group & Category (12)" whatever the
        // search text is.
        title = "Group & Category (" + stkPageGrpList.size + ")"
    }

    private fun loadCategoryList() {
        val alertDialog = MyUtils.showLoading(this, "Loading....")
        // Runs on Main so the adapter update and the dialog dismiss happen on the UI thread; only
        // the database read moves to IO, after a 300 ms wait. The job is kept so onDestroy can
        // cancel it.
        loadJob = GlobalScope.launch(Dispatchers.Main){
            delay(300)
            withContext(Dispatchers.IO) {
                stkPageGrpList = dbManager.getStockPageGroup(pageId)
            }
            reloadDataInRecView()
            alertDialog.dismiss()
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.category_menu, menu)
        // The reset action from the shared menu is hidden on this screen.
        menu.findItem(R.id.action_category_reset).isVisible = false
        val myActionMenuItem = menu.findItem(R.id.action_category_search)
        (MenuItemCompat.getActionView(myActionMenuItem) as SearchView).apply {
            queryHint = "Search"
            setOnQueryTextListener(object: SearchView.OnQueryTextListener {
                override fun onQueryTextSubmit(query: String): Boolean {
                    return false
                }
                override fun onQueryTextChange(newText: String): Boolean {
                    // Filters on every keystroke; returning false leaves the SearchView's default
                    // handling in place.
                    adapter.getFilter().filter(newText)
                    return false
                }
            })
        }
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {

            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun onDestroy() {
        // Cancels a load still in progress so it does not update views after the activity is
        // destroyed.
        loadJob?.cancel()
        super.onDestroy()
    }

    override fun onBackPressed() {
        super.onBackPressed()
        finish()
    }

    /**
     * Sends the toolbar up arrow through the same path as the back button.
     */
    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

    inner class GroupAdapter: RecyclerView.Adapter<GroupViewHolder>() {
        private var groupList = arrayListOf<StockPageGroup>()

        /**
         * Built on the first getFilter call over the groupList held at that moment, then reused.
         */
        var filter: PageGroupFilter? = null

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): GroupViewHolder {
            val vm = LayoutInflater.from(parent.context).inflate(R.layout.list_category_row, parent, false)
            return GroupViewHolder(vm)
        }

        override fun onBindViewHolder(holder: GroupViewHolder, position: Int) {
            val group: StockPageGroup = groupList[position]
            holder.apply {
                // Numbering is one-based: position 0 shows as "1. " followed by the stock_group.
                descTxtView.setText((position + 1).toString() + ". " + group.stock_group)
                codeTxtView.setText("")

                // Both fields must match, since seq holds the row position given to the chosen
                // group when it was tapped.
                if (group.stock_group == selectedStkPageGrp.stock_group && group.seq == selectedStkPageGrp.seq)
                    descTxtView.setCompoundDrawablesWithIntrinsicBounds(0,0,R.drawable.ic_check_24dp,0)
                else
                    descTxtView.setCompoundDrawablesWithIntrinsicBounds(0,0,0,0)
            }
            val currentActivity = this@StockGroupActivity
            holder.vm.setOnClickListener {
                var intent = Intent()
                // position is the row index captured when the row was bound. It is written into
                // seq so the caller gets the row index along with the group.
                group.seq = position // hold the selected group obj position in the list
                intent.putExtra("stockPageGroup", group as Serializable)
                currentActivity.setResult(Activity.RESULT_OK, intent)
                currentActivity.finish()
                currentActivity.overridePendingTransition(R.anim.slide_enter, R.anim.slide_exit)
            }
        }

        override fun getItemCount(): Int {
            return groupList.size
        }

        fun getFilter() : Filter {
            if (filter == null) {
                filter = PageGroupFilter(groupList, this)
            }
            return filter as PageGroupFilter
        }

        /**
         * Keeps the given list object rather than a copy; notifyDataSetChanged rebinds every
         * visible row.
         */
        fun setGroupList(listOfGroup: ArrayList<StockPageGroup>) {
            groupList = listOfGroup
            notifyDataSetChanged()
        }
    }

    /**
     * Keeps the row view in vm so onBindViewHolder can attach the click listener to the whole row.
     */
    class GroupViewHolder(var vm:View): RecyclerView.ViewHolder(vm) {
        var descTxtView: TextView = vm.findViewById(R.id.categoryDescTxtView)
        var codeTxtView: TextView = vm.findViewById(R.id.categoryCodeTxtView)
    }
}
