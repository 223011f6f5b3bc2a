/*
 * Lets the user pick a stock group from the database and returns that group's code to the calling
 * activity. onCreate gets the database manager and attaches a GroupAdapter to the RecyclerView. It
 * then loads all stock groups on an IO thread behind a loading dialog and hands the list to the
 * adapter. Each change in the search box goes to the adapter's filter, which is built from the
 * adapter's current list. Tapping a row, or choosing reset, sets RESULT_OK with a "group" extra
 * (the row's code, or an empty string) and finishes; back or up finishes without setting a result.
 */
package com.galletix.thundersales.views.tab.order.addtocart.group

import android.app.Activity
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
import com.galletix.thundersales.utils.MyUtils
import com.galletix.thundersales.views.adapter.GroupFilter

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class GroupActivity : AppCompatActivity() {

    private lateinit var adapter: GroupAdapter
    lateinit var dbManager: DatabaseManager
    private var lastPosition = 0
    /**
     * Kept so onDestroy can cancel the load, because a GlobalScope coroutine is not tied to the
     * activity's lifecycle.
     */
    private var loadJob: Job? = null
    /**
     * The database result replaces this list as a whole rather than changing it in place, and the
     * adapter ends up holding this same list object.
     */
    var stkGroupList = ArrayList<StockGroup>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_group)
        title = "Group"

        initObject()
        initView()
        initData()
    }

    private fun initObject() {
        dbManager = DatabaseManager.getInstance(this)
    }

    override fun onDestroy() {
        loadJob?.cancel()
        loadJob = null
        super.onDestroy()
    }

    private fun initData() {
        val progressDialog = MyUtils.showLoading(this@GroupActivity, "Loading....")
        // The coroutine starts on Main so the binding and dialog dismissal after withContext run
        // on the UI thread; only the query itself runs on IO.
        loadJob = GlobalScope.launch(Dispatchers.Main) {
            delay(300)
            withContext(Dispatchers.IO) {
                stkGroupList = dbManager.getAllStockGroup()
            }
            reloadDataInRecView()
            progressDialog.dismiss()
        }
    }

    private fun initView() {
        adapter = GroupAdapter()
        val mRecView = findViewById<RecyclerView>(R.id.groupRecView)
        mRecView.layoutManager = LinearLayoutManager(this)
        mRecView.scrollToPosition(lastPosition)
        mRecView.itemAnimator = DefaultItemAnimator()
        mRecView.adapter = adapter
        mRecView.addItemDecoration(DividerItemDecoration(this, DividerItemDecoration.VERTICAL))
    }

    private fun reloadDataInRecView() {
        adapter.setGroupList(stkGroupList)
        // The title shows the full count, e.g. 12 groups give "Group (12)"; later filtering does
        // not change it.
        title = "Group (" + stkGroupList.size + ")"
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.group_menu, menu)

        // The cast requires the menu item's action view to be an androidx SearchView.
        val searchView = MenuItemCompat.getActionView(menu.findItem(R.id.action_group_search)) as SearchView
        searchView.queryHint = "Search"
        searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextSubmit(query: String): Boolean {
                return false
            }

            override fun onQueryTextChange(newText: String): Boolean {
                // Filtering runs on every keystroke; returning false leaves the search view's
                // default handling in place.
                adapter.getFilterInstance().filter(newText)
                return false
            }
        })

        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.action_group_reset) {
            val resultIntent = Intent()
            // An empty code is the reset signal, sent under RESULT_OK so the caller reads it the
            // same way as a selection.
            resultIntent.putExtra("group", "")
            setResult(Activity.RESULT_OK, resultIntent)
            finish()
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Closes without calling setResult, so the caller gets the default RESULT_CANCELED.
     */
    override fun onBackPressed() {
        super.onBackPressed()
        finish()
    }

    /**
     * Up navigation goes through the same path as back.
     */
    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

    inner class GroupAdapter : RecyclerView.Adapter<GroupViewHolder>() {

        private var groupList = ArrayList<StockGroup>()
        var filter: GroupFilter? = null

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): GroupViewHolder {
            val itemView = LayoutInflater.from(parent.context)
                    .inflate(R.layout.list_group_row, parent, false)
            return GroupViewHolder(itemView)
        }

        override fun onBindViewHolder(holder: GroupViewHolder, position: Int) {
            val group = groupList[position]
            // Numbering starts at one: position 0 shows "1. " followed by the description.
            holder.descTxtView.text = (position + 1).toString() + ". " + group.description
            holder.codeTxtView.text = group.stock_group

            val group_code = group.stock_group
            val broadcastTxt = "You choose $group_code"

            // The listener keeps this row's code, shows it in a toast, returns it under "group"
            // and closes the activity.
            holder.vm.setOnClickListener {
                Toast.makeText(it.context, broadcastTxt, Toast.LENGTH_SHORT).show()

                val resultIntent = Intent()
                resultIntent.putExtra("group", group_code)
                setResult(Activity.RESULT_OK, resultIntent)
                finish()
            }
        }

        override fun getItemCount(): Int {
            return groupList.size
        }

        /**
         * Created on the first search and reused after that; it is given the list object that
         * groupList refers to at that moment.
         */
        fun getFilterInstance(): Filter {
            if (filter == null) {
                filter = GroupFilter(groupList, this)
            }
            return filter!!
        }

        fun setGroupList(listOfGroup: ArrayList<StockGroup>) {
            // Stores the reference instead of a copy; notifyDataSetChanged redraws every row.
            this.groupList = listOfGroup
            notifyDataSetChanged()
        }
    }

    /**
     * Looks up the two text views once per holder, so binding only sets their text.
     */
    class GroupViewHolder(var vm: View) : RecyclerView.ViewHolder(vm) {
        var descTxtView: TextView
        var codeTxtView: TextView

        init {
            descTxtView = vm.findViewById(R.id.groupDescTxtView)
            codeTxtView = vm.findViewById(R.id.groupCodeTxtView)
        }
    }
}
