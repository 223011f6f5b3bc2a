/*
 * Shows the stock groups from DatabaseManager as a numbered, searchable RecyclerView list and
 * hands the picked group's code back to the calling activity as the "group" result extra. onCreate
 * sets up the database handle, then the adapter, then starts a coroutine that reads the groups on
 * the IO dispatcher and fills the adapter on the main thread. The search box sends its text to the
 * adapter's GroupFilter. Tapping a row or the reset menu item sets RESULT_OK and closes the
 * screen.
 */
package com.galletix.thundersales.views.tab.order.group

import android.app.ProgressDialog
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Filter
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SearchView
import androidx.core.view.MenuItemCompat
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.galletix.thundersales.R
import com.galletix.thundersales.database.DatabaseManager
import com.galletix.thundersales.models.StockGroup
import com.galletix.thundersales.views.adapter.GroupFilter

import java.util.ArrayList

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class GroupActivity : AppCompatActivity() {
    var stkGroupList: ArrayList<StockGroup> = ArrayList()
    /**
     * Assigned in initObject, which must run before initData's coroutine reads from it.
     */
    lateinit  var dbManager: DatabaseManager
    private lateinit var adapter: GroupAdapter
    private var lastPosition = 0
    private var loadJob: Job? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_group)
        title = "Group"

        // The order matters: the load coroutine calls reloadDataInRecView, which needs both
        // dbManager and the adapter already initialized.
        initObject()
        initView()
        initData()
    }

    private fun initObject() {
        dbManager = DatabaseManager.getInstance(this)
    }

    /**
     * A non-cancelable progress dialog covers the screen until the coroutine dismisses it after
     * the adapter is filled.
     */
    private fun initData() {
        val pd = ProgressDialog(this)
        pd.setCancelable(false)
        pd.setCanceledOnTouchOutside(false)
        pd.setMessage("Loading....")
        pd.show()

        // The job is kept so onDestroy can cancel it. If it is cancelled during the delay or the
        // IO read, the adapter update and the dismiss call do not run.
        loadJob = GlobalScope.launch(Dispatchers.Main) {
            delay(300)
            // Load the stock groups off the main thread
            withContext(Dispatchers.IO) {
                stkGroupList = dbManager.getAllStockGroup()
            }
            reloadDataInRecView()
            pd.dismiss()
        }
    }

    override fun onDestroy() {
        // Cancels a load that is still running when the activity is torn down.
        loadJob?.cancel()
        super.onDestroy()
    }

    private fun initView() {
        adapter = GroupAdapter()
        val recView = findViewById<RecyclerView>(R.id.groupRecView)
        recView.layoutManager = LinearLayoutManager(this)
        recView.scrollToPosition(lastPosition)
        recView.itemAnimator = DefaultItemAnimator()
        recView.adapter = adapter
        recView.addItemDecoration(DividerItemDecoration(this, DividerItemDecoration.VERTICAL))
    }

    fun reloadDataInRecView() {
        // The adapter takes this same list object rather than a copy. The title shows the count,
        // so 12 groups gives "Group (12)".
        adapter.setGroupList(stkGroupList)
        title = "Group (" + stkGroupList.size + ")"
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.group_menu, menu)
        val searchItem = menu.findItem(R.id.action_group_search)
        val searchView = MenuItemCompat.getActionView(searchItem) as SearchView
        searchView.queryHint = "Search"
        searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            // Each keystroke filters the list. Returning false leaves the SearchView's default
            // handling in place.
            override fun onQueryTextChange(newText: String): Boolean {
                adapter.getFilterable().filter(newText)
                return false
            }
            override fun onQueryTextSubmit(query: String): Boolean {
                return false
            }
        })
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Reset sets a "group" extra that names no stock group, so the caller can clear its
        // current selection, and then closes the screen.
        if (item.itemId == R.id.action_group_reset) {
            val intent = Intent()
            intent.putExtra("group","")
            setResult(RESULT_OK, intent)
            finish()
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onBackPressed() {
        super.onBackPressed()
        finish()
    }

    /**
     * Sends the toolbar up arrow through onBackPressed and reports it as handled.
     */
    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
            return true

    }

    inner class  GroupAdapter: RecyclerView.Adapter<GroupViewHolder>(){
        /**
         * Replaced by setGroupList. Rows are bound from whichever list is current.
         */
        private var groupList :ArrayList<StockGroup> = ArrayList()
        var filter: GroupFilter? = null

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): GroupViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.list_group_row, parent, false)
            return GroupViewHolder(view)
        }

        override fun onBindViewHolder(holder: GroupViewHolder, position: Int) {
            // Rows are numbered from one, so position 0 shows as "1. <description>".
            val pos = (position + 1)
            val stockGroup = groupList[position]
            holder.descTxtView.text = "$pos. ${stockGroup.description}"
            holder.codeTxtView.text = stockGroup.stock_group
            val msg = "You choose ${stockGroup.stock_group}"

            // A row tap shows a toast, returns that row's group code under "group", and finishes.
            holder.vm.setOnClickListener(object : View.OnClickListener{
                override fun onClick(p0: View?) {
                    Toast.makeText(p0!!.context, msg, Toast.LENGTH_SHORT).show()
                    val intent = Intent()
                    intent.putExtra("group", stockGroup.stock_group)
                    setResult(RESULT_OK, intent)
                    finish()
                }
            })
        }

        override fun getItemCount(): Int {
            return groupList.size
        }

        /**
         * The filter is built once, from the list the adapter holds on the first call. Later calls
         * return that same filter.
         */
        fun getFilterable(): Filter {
            if (filter == null){
                filter = GroupFilter(groupList, this@GroupAdapter)
            }
            return filter!!
        }

        fun setGroupList(listOfGroup: ArrayList<StockGroup>) {
            this.groupList = listOfGroup
            // The whole list is swapped at once, so every row is redrawn.
            notifyDataSetChanged()
        }
    }



    /**
     * Looks up the description and code views once per holder so that binding only sets their
     * text.
     */
    class GroupViewHolder(var vm: View): RecyclerView.ViewHolder(vm) {
        var descTxtView: TextView = vm.findViewById(R.id.groupDescTxtView)
        var codeTxtView: TextView = vm.findViewById(R.id.groupCodeTxtView)
    }
}
