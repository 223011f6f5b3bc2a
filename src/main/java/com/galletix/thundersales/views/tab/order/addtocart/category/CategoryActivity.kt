/*
 * Shows the stock categories from the local database in a searchable list and returns the one the
 * user taps to the calling screen. onCreate gets the database manager, sets up the RecyclerView
 * and its adapter, and then starts a coroutine. That coroutine reads all categories on the IO
 * dispatcher and hands the list to the adapter back on the main thread. Search text goes to the
 * adapter's filter. A row tap or the reset menu item ends the activity with RESULT_OK and a
 * "category" extra.
 */
package com.galletix.thundersales.views.tab.order.addtocart.category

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
import com.galletix.thundersales.models.StockCategory
import com.galletix.thundersales.utils.MyUtils
import com.galletix.thundersales.views.adapter.CategoryFilter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class CategoryActivity : AppCompatActivity() {
    private var lastPosition: Int = 0
    private lateinit var adapter: CategoryAdapter
    /**
     * Replaced as a whole by the database load. The adapter then holds this same list reference,
     * not a copy.
     */
    var stkCategoryList = ArrayList<StockCategory>()
    lateinit var dbManager: DatabaseManager
    /**
     * Kept so onDestroy can cancel the load if the screen closes before the query finishes.
     */
    private var loadJob: Job? = null
    private var loadDialog: ProgressDialog? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_category)
        title = "Category"
        initObject()
        initView()
        initData()
    }

    private fun initObject() {
        dbManager = DatabaseManager.getInstance(this)
    }

    /**
     * Must run after initView, because the coroutine calls reloadDataInRecView, which uses the
     * adapter. The coroutine waits 300 ms, queries on the IO dispatcher, and then resumes on Main,
     * where touching views is allowed.
     */
    private fun initData() {
        val mProgress = MyUtils.showLoading(this,"Loading....")
        loadDialog = mProgress
        // GlobalScope is not tied to this activity's lifecycle, so loadJob and loadDialog are
        // stored for cleanup in onDestroy.
        loadJob = GlobalScope.launch(Dispatchers.Main){
            delay(300)
            withContext(Dispatchers.IO){
                stkCategoryList = dbManager.getAllStockCategory()
            }
            reloadDataInRecView()
            mProgress.dismiss()
        }
    }

    private fun initView() {
        adapter = CategoryAdapter()
        val mRecView = findViewById<RecyclerView>(R.id.categoryRecView)
        mRecView.layoutManager = LinearLayoutManager(this)
        mRecView.scrollToPosition(this.lastPosition)
        mRecView.itemAnimator = DefaultItemAnimator()
        mRecView.adapter = adapter
        mRecView.addItemDecoration(
            DividerItemDecoration(
                this,
                DividerItemDecoration.VERTICAL
            )
        )
    }

    /**
     * The title shows the full loaded count, not the filtered count. For example, 12 categories
     * gives "Category (12)".
     */
    private fun reloadDataInRecView() {
        adapter.setCategoryList(stkCategoryList)
        title = "Category (" + stkCategoryList.size + ")"
    }


    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.category_menu, menu)
        val searchView = MenuItemCompat.getActionView(menu.findItem(R.id.action_category_search)) as SearchView
        searchView.queryHint = "Search"
        searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener{
            override fun onQueryTextChange(newText: String): Boolean {
                // Called on every keystroke with the current text. Returning false leaves the
                // SearchView's default handling in place.
                adapter.filterView().filter(newText)
                return false
            }
            override fun onQueryTextSubmit(query: String): Boolean {
                return false
            }
        } )

        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Handle item selection
        when (item.itemId) {
            // Reset returns an empty "category" extra with RESULT_OK instead of a selected code.
            R.id.action_category_reset -> {
                val intent = Intent()
                intent.putExtra("category", "")
                setResult(Activity.RESULT_OK, intent)
                finish()
            }
        }

        return super.onOptionsItemSelected(item)
    }

    override fun onBackPressed() {
        super.onBackPressed()
        finish()
    }

    /**
     * Stops the load coroutine and closes the progress dialog, so neither outlives the activity's
     * window.
     */
    override fun onDestroy() {
        loadJob?.cancel()
        loadDialog?.dismiss()
        super.onDestroy()
    }

    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

    class CategoryViewHolder(var vm: View) : RecyclerView.ViewHolder(vm) {
        var descTxtView: TextView = vm.findViewById(R.id.categoryDescTxtView)
        var codeTxtView: TextView = vm.findViewById(R.id.categoryCodeTxtView)

    }

    /**
     * An inner class, so row click handlers can call the activity's setResult and finish directly.
     */
    inner class CategoryAdapter : RecyclerView.Adapter<CategoryViewHolder>() {
        private var categoryList = ArrayList<StockCategory>()
        var filter:CategoryFilter?=null

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CategoryViewHolder {
            val vm =
                LayoutInflater.from(parent.context).inflate(R.layout.list_category_row, parent, false)
            return CategoryViewHolder(vm)
        }

        override fun onBindViewHolder(holder: CategoryViewHolder, position: Int) {
            val item = categoryList[position]
            // Rows are numbered from 1, so position 0 shows as "1. " followed by the description.
            holder.descTxtView.text = ((position + 1).toString() + ". " + item.description)
            holder.codeTxtView.text = item.stock_category
            val str = "You choose " + item.stock_category
            // Tapping a row shows a toast and then ends the activity, returning that row's
            // stock_category under the "category" key.
            holder.vm.setOnClickListener {
                Toast.makeText(it.context, str, Toast.LENGTH_SHORT).show()
                val intent = Intent()
                intent.putExtra("category", item.stock_category)
                setResult(Activity.RESULT_OK, intent)
                finish()
            }
        }

        override fun getItemCount(): Int {
            return categoryList.size
        }

        /**
         * The filter is created once, on the first call, and keeps the categoryList reference that
         * existed at that moment.
         */
        fun filterView() : Filter {
            if (filter==null){
                filter = CategoryFilter(categoryList,this)
            }
            return filter!!
        }

        /**
         * Stores the given list by reference and redraws every row, since notifyDataSetChanged
         * gives no item-level change details.
         */
        fun setCategoryList(listOfCategory: ArrayList<StockCategory>) {
            this.categoryList = listOfCategory
            notifyDataSetChanged()
        }
    }

}
