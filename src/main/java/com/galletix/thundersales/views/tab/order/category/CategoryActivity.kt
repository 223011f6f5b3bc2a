/*
 * Lets the user pick a stock category and returns it to the calling screen as the "category" extra
 * with RESULT_OK. On creation the view is set up first, then a coroutine on the main thread shows
 * a blocking progress dialog, reads every category from the database on the IO dispatcher, and
 * hands the list to the inner adapter. The search box feeds each text change into the adapter's
 * filter. Tapping a row returns its stock_category code, while the reset menu item returns an
 * empty string.
 */
package com.galletix.thundersales.views.tab.order.category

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
import com.galletix.thundersales.views.adapter.CategoryFilter

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class CategoryActivity : AppCompatActivity() {

    lateinit var dbManager: DatabaseManager
    private lateinit var adapter: CategoryAdapter

    var stkCategoryList = ArrayList<StockCategory>()
    private var lastPosition: Int = 0
    /**
     * Kept so onDestroy can cancel a load that is still running when the screen closes.
     */
    private var loadJob: Job? = null
    /**
     * Held outside the coroutine so onDestroy can dismiss it and not leave the dialog window
     * attached to a destroyed activity.
     */
    private var loadDialog: ProgressDialog? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_category)
        title = "Category"
        initObject()
        // Must run before initData, because the load ends by calling reloadDataInRecView, which
        // needs the adapter created here.
        initView()

        initData()
    }

    private fun initObject() {
        dbManager = DatabaseManager.getInstance(this)
    }

    private fun initData() {
        // GlobalScope is not tied to this activity, so the job is cancelled by hand in onDestroy.
        loadJob = GlobalScope.launch(Dispatchers.Main) {
            val dialog = ProgressDialog(this@CategoryActivity)
            loadDialog = dialog
            dialog.apply {
                setCancelable(false)
                setCanceledOnTouchOutside(false)
                setMessage("Loading....")
                show()
            }
            delay(300)
            // The query runs off the main thread, and execution resumes on Main so the adapter and
            // title are updated on the UI thread.
            withContext(Dispatchers.IO) {
                stkCategoryList = dbManager.getAllStockCategory()
            }

            reloadDataInRecView()
            dialog.dismiss()
        }
    }

    private fun initView() {

        adapter = CategoryAdapter()
        val recView = findViewById<RecyclerView>(R.id.categoryRecView).apply {
            layoutManager = LinearLayoutManager(this@CategoryActivity)
            scrollToPosition(lastPosition)
            itemAnimator = DefaultItemAnimator()
            adapter = this@CategoryActivity.adapter
            addItemDecoration(DividerItemDecoration(this@CategoryActivity, 1))
        }
    }

    fun reloadDataInRecView() {
        // The adapter gets this same list instance, not a copy.
        adapter.setCategoryList(stkCategoryList)
        // Shows the loaded count, e.g. 12 categories gives "Category (12)".
        title = "Category (${stkCategoryList.size})"
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {

        menuInflater.inflate(R.menu.category_menu, menu)

        val searchMenuItem = menu.findItem(R.id.action_category_search)
        val searchView = MenuItemCompat.getActionView(searchMenuItem) as SearchView
        searchView.apply {
            queryHint = "Search"
            setOnQueryTextListener(object : SearchView.OnQueryTextListener{
                override fun onQueryTextChange(newText: String): Boolean {
                    // Filtering runs on every keystroke. Returning false leaves the SearchView's
                    // default handling in place.
                    adapter.getFilter().filter(newText)
                    return false
                }

                override fun onQueryTextSubmit(query: String): Boolean {
                    return false
                }

            })
        }

        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {

        if (item.itemId == R.id.action_category_reset) {
            val resultIntent = Intent()
            // An empty code tells the caller the category selection was cleared.
            resultIntent.putExtra("category", "")
            setResult(Activity.RESULT_OK, resultIntent)
            finish()
        }

        return super.onOptionsItemSelected(item)
    }

    override fun onBackPressed() {
        super.onBackPressed()
        finish()
    }

    override fun onDestroy() {
        loadJob?.cancel()
        loadDialog?.dismiss()
        super.onDestroy()
    }

    override fun onSupportNavigateUp(): Boolean {
        // Routes the toolbar up arrow through back handling, which finishes without setting a
        // result, so the caller receives RESULT_CANCELED.
        onBackPressed()
        return true
    }

    inner class CategoryAdapter(): RecyclerView.Adapter<CategoryViewHolder>() {

        private var categoryList = ArrayList<StockCategory>()
        var filter: CategoryFilter? = null

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CategoryViewHolder {
            val vm = LayoutInflater.from(parent.context).inflate(R.layout.list_category_row, parent, false)
            return CategoryViewHolder(vm)
        }

        override fun onBindViewHolder(holder: CategoryViewHolder, position: Int) {

            val category = categoryList[position]
            // Rows are numbered from one, so position 0 shows "1. " followed by the description.
            holder.descTxtView.text = "${position + 1}. ${category.description}"
            holder.codeTxtView.text = category.stock_category

            // The message and the code placed in the result are both taken from the category bound
            // to this row.
            val msg = "You choose ${category.stock_category}"
            holder.vm.setOnClickListener {
                Toast.makeText(it.context, msg, Toast.LENGTH_SHORT).show()
                val resultIntent = Intent()
                resultIntent.putExtra("category", category.stock_category)
                // This calls the outer activity's setResult, allowed because the adapter is an
                // inner class.
                setResult(Activity.RESULT_OK, resultIntent)
                finish()
            }
        }

        override fun getItemCount(): Int {
            return categoryList.size
        }

        // Lazily creates the filter over the current category list
        fun getFilter(): Filter {
            if (filter == null) {
                filter = CategoryFilter(categoryList, this)
            }
            return filter!!
        }

        fun setCategoryList(listOfCategory: ArrayList<StockCategory>) {
            categoryList = listOfCategory
            // Redraws every row, since the whole list is replaced at once.
            notifyDataSetChanged()
        }

    }

    /**
     * Looks up both text views once per inflated row, so binding only sets their text.
     */
    class CategoryViewHolder(var vm: View): RecyclerView.ViewHolder(vm) {
        var descTxtView: TextView = vm.findViewById(R.id.categoryDescTxtView)
        var codeTxtView: TextView = vm.findViewById(R.id.categoryCodeTxtView)
    }
}
