/*
 * Shows the stock pages read from the database as a list, lets the user narrow it with a search
 * box and switch between two listing modes, and returns the tapped row to the calling screen as a
 * result. onCreate runs the set-up steps in a fixed order, then loadData reads the list on a
 * background thread and hands it to PageAdapter through reloadDataInRecView. The mode lives in
 * filerType, is saved in shared preferences, and changes both the query and how each row's
 * description is drawn. pageSeq marks the checked row and is the row scrolled to after each load.
 */
package com.galletix.thundersales.views.tab.order.page

import android.app.Activity
import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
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
import com.galletix.thundersales.models.StockPageGroup
import com.galletix.thundersales.views.adapter.PageFilter

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class StockPageActivity : AppCompatActivity() {

    private lateinit var dbManager: DatabaseManager
    private lateinit var myPref: SharedPreferences
    private lateinit var pageTitleTxt: TextView
    private lateinit var adapter: PageAdapter
    private var pageRecView: RecyclerView? = null

    /**
     * Row to check and scroll to; taken from the "pageSeq" extra, reset to 0 on a mode change, and
     * set from the tapped row before returning.
     */
    private var pageSeq = 0
    /**
     * Listing mode: 0 lists pages only, any other value lists pages with their group; restored
     * from and saved to MyPref under kAppPrefPageFilterType.
     */
    private var filerType = 0
    /**
     * Full result of the last database read; the adapter's own list may be a filtered subset of
     * it.
     */
    private var stkPageList: ArrayList<StockPageGroup> = arrayListOf()
    /**
     * Kept so onDestroy can cancel a read that is still running.
     */
    private var loadJob: Job? = null
    /**
     * Kept so onDestroy can dismiss a dialog that is still showing.
     */
    private var loadDialog: ProgressDialog? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_stock_page)
        title = "Page"

        // Order matters: initData reads myPref set in initObject, setupView writes to the title
        // view found in initView, and loadData needs the adapter from initView.
        initObject()
        initData()
        initView()
        setupView()
        loadData()
    }

    private fun initObject() {
        dbManager = DatabaseManager.getInstance(this)
        myPref = getSharedPreferences("MyPref", Context.MODE_PRIVATE)
    }

    private fun initData() {
        // Defaults to 0, the page-only mode, when nothing has been saved yet.
        filerType = myPref.getInt(kAppPrefPageFilterType, 0)

        val intent = intent
        if (intent.extras != null) {
            // A missing extra leaves pageSeq at 0, so the first row is checked.
            pageSeq = intent.getIntExtra("pageSeq", 0)
        }
    }

    private fun initView() {
        pageTitleTxt = findViewById(R.id.pageTitleTxt)
        adapter = PageAdapter()

        pageRecView = findViewById(R.id.pageRecView)
        pageRecView!!.layoutManager = LinearLayoutManager(this)
        pageRecView!!.itemAnimator = DefaultItemAnimator()
        pageRecView!!.adapter = adapter
        pageRecView!!.addItemDecoration(DividerItemDecoration(this, DividerItemDecoration.VERTICAL))
    }

    private fun setupView() {
        // Only 0 selects the page-only label; any other stored value is shown as page and group.
        if (filerType == 0) {
            pageTitleTxt.text = "Page Only"
        } else {
            pageTitleTxt.text = "Page and Group"
        }
    }

    private fun loadData() {
        val dialog = ProgressDialog(this)
        // The user cannot dismiss it, so it stays up until the coroutine or onDestroy dismisses
        // it.
        dialog.setCancelable(false)
        dialog.setCanceledOnTouchOutside(false)
        dialog.setMessage("Loading....")
        dialog.show()
        loadDialog = dialog

        // Runs on the main thread; only the database call moves to the IO dispatcher, and the list
        // is read back on main after withContext returns.
        loadJob = GlobalScope.launch(Dispatchers.Main) {
            delay(300L)
            withContext(Dispatchers.IO) {
                stkPageList = dbManager.getAllStockPageGroup(filerType)
            }
            reloadDataInRecView()
            dialog.dismiss()
        }
    }

    fun reloadDataInRecView() {
        // Passes the same list to both: setTempList replaces what the adapter shows and redraws,
        // setFilterList reaches the filter only if a search has already created one.
        adapter.setTempList(stkPageList)
        adapter.setFilterList(stkPageList)
        // pageSeq counts rows in the list as shown.
        pageRecView?.smoothScrollToPosition(pageSeq)
        // For example, 12 rows loaded gives the title "Page (12)".
        title = "Page (${stkPageList.size})"
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.page_menu, menu)
        var menuItem = menu.findItem(R.id.action_page_search)
        val searchView = MenuItemCompat.getActionView(menuItem) as SearchView
        searchView.queryHint = "Search"

        searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextSubmit(query: String): Boolean {
                return false
            }

            override fun onQueryTextChange(newText: String): Boolean {
                // Filters on every keystroke; the filter is created on first use from the
                // adapter's current list.
                adapter.requireFilter().filter(newText)
                return false
            }
        })

        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.action_page_only -> {
                // Switching mode clears the checked row, since row indexes from the old list no
                // longer apply; the mode is then saved, the header relabelled and the list
                // reloaded.
                pageSeq = 0
                val editor = getSharedPreferences("MyPref", Context.MODE_PRIVATE).edit()
                filerType = 0
                editor.putInt(kAppPrefPageFilterType, 0)
                editor.apply()
                setupView()
                loadData()
            }

            R.id.action_page_and_group -> {
                pageSeq = 0
                val editor = getSharedPreferences("MyPref", Context.MODE_PRIVATE).edit()
                filerType = 1
                editor.putInt(kAppPrefPageFilterType, 1)
                editor.apply()
                setupView()
                loadData()
            }
            R.id.action_page_reset -> {
                // Returns empty "pageId" and "page" values with the current mode as "type", then
                // closes.
                val intent = Intent()
                intent.putExtra("pageId", "")
                intent.putExtra("page", "")
                intent.putExtra("type", filerType)
                setResult(Activity.RESULT_OK, intent)
                finish()
            }
            else -> {
            }
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onBackPressed() {
        super.onBackPressed()
        finish()
    }

    override fun onDestroy() {
        loadJob?.cancel()
        // Cancelling keeps the coroutine from updating the adapter after destruction, and
        // dismissing keeps the dialog from outliving its window.
        loadDialog?.dismiss()
        super.onDestroy()
    }

    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

    //---------------------------------------------------------------------------------------------
    //Adapter
    inner class PageAdapter : RecyclerView.Adapter<PageViewHolder>() {

        /**
         * Rows currently shown; replaced by setTempList and may be a filtered subset of
         * stkPageList.
         */
        private var pageList: ArrayList<StockPageGroup>
        /**
         * Created lazily by requireFilter; null until the first search.
         */
        var filter: PageFilter? = null

        init {
            pageList = arrayListOf()
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PageViewHolder {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.list_page_row, parent, false)
            return PageViewHolder(view)
        }

        override fun getItemCount(): Int {
            return pageList.size
        }

        override fun onBindViewHolder(holder: PageViewHolder, position: Int) {
            val page = pageList[position]
            // Numbers rows by shown position: position 2 with name "Shirts" reads "3. Shirts".
            val name = "${position + 1}. ${page.name}"

            holder.nameTxtView.text = name
            if (filerType == 0) {
                holder.descTxtView.text = page.description
            } else {
                // Any non-zero mode prefixes the group, e.g. group "Tops" and description "Cotton"
                // give "(Tops) Cotton".
                holder.descTxtView.text = String.format("(%s) %s", page.stock_group, page.description)
            }

            // Cleared first because holders are reused; otherwise a recycled row could keep an old
            // check mark.
            holder.nameTxtView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0)
            if (position == pageSeq) {
                holder.nameTxtView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_check_24dp, 0)
            }

            val msg = "You choose ${page.stock_group}"
            holder.vm.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    // The row's position in the full list is sent back under "pageSeq", the same
                    // key initData reads.
                    pageSeq = stkPageList.indexOf(page)
                    Toast.makeText(v.context, msg, Toast.LENGTH_SHORT).show()

                    // The caller receives the mode, id, name, group and full-list index of the
                    // tapped page.
                    val intent = Intent()
                    intent.putExtra("pageType", filerType)
                    intent.putExtra("pageId", page.id)
                    intent.putExtra("page", page.name)
                    intent.putExtra("pageGroup", page.stock_group)
                    intent.putExtra("pageSeq", pageSeq)
                    setResult(Activity.RESULT_OK, intent)
                    finish()
                }
            })
        }

        fun requireFilter(): Filter {
            // Built once, so later lists reach it only through setFilterList.
            if (filter == null) {
                filter = PageFilter(pageList, this)
            }
            return filter!!
        }

        fun setTempList(tempList: ArrayList<StockPageGroup>) {
            pageList = tempList
            notifyDataSetChanged()
        }

        fun setFilterList(tempList: ArrayList<StockPageGroup>) {
            // Does nothing while filter is null; requireFilter then builds it from whatever
            // pageList holds at that time.
            filter?.updateList(tempList)
        }
    }

    /**
     * Nested, not inner, so a holder keeps no reference to the activity; both text views are
     * looked up once per inflated row.
     */
    class PageViewHolder(vm: View) : RecyclerView.ViewHolder(vm) {
        var vm: View = vm
        var nameTxtView: TextView = vm.findViewById<View>(R.id.pageNameTxtView) as TextView
        var descTxtView: TextView = this.vm.findViewById<View>(R.id.pageDescTxtView) as TextView
    }
}
