/*
 * Shows a sectioned list of filter choices and hands the chosen one back to the calling screen.
 * Intent extras supply the flags and the current selection. A fixed set of "General" options is
 * built, and entries from the database can be added. The entries are loaded on a background
 * coroutine, then headers and children are merged into one flat list that the inner adapter draws.
 * Tapping a child row returns its section id and id through setResult and closes the screen.
 * onDestroy cancels the load job and dismisses the dialog.
 */
package com.galletix.thundersales.views.tab.order.filter

import android.annotation.SuppressLint
import android.app.ProgressDialog
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.galletix.thundersales.R
import com.galletix.thundersales.database.DatabaseManager
import com.galletix.thundersales.models.ListOfSection
import com.galletix.thundersales.models.ParentInfo
import com.galletix.thundersales.models.SectionChild
import com.galletix.thundersales.models.SectionHeader
import com.galletix.thundersales.models.StockSorting

import java.util.ArrayList

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class FilterActivity : AppCompatActivity() {

    /**
     * When true, parent entries are read from the database and a second "Catalog" section is
     * appended after the General options.
     */
    private var isViewCatalog: Boolean = false
    /**
     * The header view type 0 must differ from layoutRow 1, because getItemViewType and
     * onBindViewHolder tell rows apart only by comparing these two values.
     */
    private var layoutHeader: Int = 0

    private var filterList: ArrayList<StockSorting> = ArrayList()
    private val layoutRow = 1

    /**
     * Together with filterType, this identifies the currently selected row, which is the one that
     * gets a check mark when both values match a child.
     */
    private var filterTypeSec: Int = 1                // 1 = General,2=Catalog

    private var filterType = 1
    private var parentList: ArrayList<ParentInfo> = ArrayList()

    private lateinit var adapter: FilteringAdapter

    /**
     * Flat backing list for the adapter, with headers and children interleaved in display order;
     * generateSectionList clears and rebuilds it.
     */
    private var listSectionArrayList: ArrayList<ListOfSection> = ArrayList()

    private var isStockList = false
    private lateinit var dbManager: DatabaseManager
    /**
     * Kept so onDestroy can cancel the load coroutine if the screen closes before loading
     * finishes.
     */
    private var loadJob: Job? = null
    private var progressDialog: ProgressDialog? = null

    /**
     * dbManager must be set before the load runs, and the adapter must exist before
     * reloadDataInRecView, so this call order matters.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_filter)
        this.title = "List By"
        initObject()
        initView()
        initData()
        loadDefaultData()
    }

    private fun initObject() {
        dbManager = DatabaseManager.getInstance(this)
    }

    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

    @SuppressLint("WrongConstant")
    private fun initView() {
        adapter = FilteringAdapter()

        findViewById<RecyclerView>(R.id.filteringRecView).apply {
            layoutManager = LinearLayoutManager(this@FilterActivity)
            itemAnimator = DefaultItemAnimator()
            adapter = this@FilterActivity.adapter
            val itemDecorator =
                DividerItemDecoration(this@FilterActivity, DividerItemDecoration.VERTICAL)
            addItemDecoration(itemDecorator)
        }
    }

    @Suppress("UNCHECKED_CAST")
    private fun initData() {

        var bundle = intent
        // Without extras, the defaults stay: General section, id 1, not a stock list, no catalog.
        if (bundle.extras != null) {

            filterTypeSec = bundle.getIntExtra("filterTypeSec", 1)
            filterType = bundle.getIntExtra("filterType", 1)

            isStockList = bundle.getBooleanExtra("isStockList", false)
            isViewCatalog = bundle.getBooleanExtra("isViewCatalog", false)

        }

        // "All Items" is always offered; the ids after it are not in display order (2, 4, 3, 5)
        // and are what gets returned to the caller.
        var sort = StockSorting()
        sort.id = 1
        sort.title = "All Items"
        filterList.add(sort)

        // A stock list keeps only "All Items"; otherwise five General options are shown.
        if (!isStockList) {

            var sort = StockSorting()
            sort.id = 2
            sort.title = "History Items"
            filterList.add(sort)

            var sort2 = StockSorting()
            sort2.id = 4
            sort2.title = "Package Items"
            filterList.add(sort2)

            var sort3 = StockSorting()
            sort3.id = 3
            sort3.title = "Promotion Group"
            filterList.add(sort3)


            var sort4 = StockSorting()
            sort4.id = 5
            sort4.title = "Promotion Items"
            filterList.add(sort4)
        }
    }


    /**
     * The dialog cannot be dismissed by the user and closes only after the list is built or in
     * onDestroy. The coroutine waits 300 ms, reads the database on the IO dispatcher, and then
     * builds the rows and refreshes them back on the main thread.
     */
    private fun loadDefaultData() {
        val pg = ProgressDialog(this)
        pg.setCancelable(false)
        pg.setCanceledOnTouchOutside(false)
        pg.setMessage("Loading....")
        pg.show()
        progressDialog = pg

        loadJob = GlobalScope.launch(Dispatchers.Main) {
            delay(300)
            withContext(Dispatchers.IO) {
                getListFromDB()
            }
            generateSectionList()
            reloadDataInRecView()
            pg.dismiss()
        }
    }


    /**
     * Runs on the IO dispatcher; when catalog view is off, parentList stays empty.
     */
    internal fun getListFromDB() {
        if (isViewCatalog) {
            parentList= dbManager.allParentInfo
        }
    }


    /**
     * Example: with isStockList false and isViewCatalog false, this produces 1 header plus 5
     * children, so 6 rows; adding the catalog with 3 parents gives 6 + 1 + 3 = 10.
     */
    internal fun generateSectionList() {
        listSectionArrayList.clear()
        var headerStock = SectionHeader()
        headerStock.id = 1
        headerStock.header = "General"
        listSectionArrayList.add(headerStock)

        for (list in filterList) {
            var item = SectionChild()
            // Each child stores its header's id as its section id, which is used both for the
            // check mark and for the returned result.
            item.setChildWithType(list.title, list.id, headerStock.id)
            listSectionArrayList.add(item)
        }

        if (isViewCatalog) {

            var headerCatalog = SectionHeader()
            headerCatalog.id = 2
            headerCatalog.header = "Catalog"
            listSectionArrayList.add(headerCatalog)

            for (list in parentList) {
                var item = SectionChild()
                item.setChildWithType(list.name, list.id, headerCatalog.id)
                listSectionArrayList.add(item)
            }
        }


    }

    internal fun reloadDataInRecView() {
        // This is called from the main-dispatcher coroutine, so runOnUiThread runs the block right
        // away instead of posting it.
        runOnUiThread {
            adapter.notifyDataSetChanged()
        }
    }

    inner class FilteringAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

        private val inflater = LayoutInflater.from(this@FilterActivity)

        override fun getItemCount(): Int = listSectionArrayList.size

        override fun getItemViewType(position: Int): Int {
            return if (listSectionArrayList[position].isHeader) layoutHeader else layoutRow
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
            if (viewType == layoutHeader) {
                val view = inflater.inflate(R.layout.section_header, parent, false)
                MyViewHolderHeader(view)
            } else {
                val view = inflater.inflate(R.layout.section_child, parent, false)
                MyViewHolderChild(view)
            }

        @SuppressLint("WrongConstant")
        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {

            // The casts assume header-type positions hold SectionHeader entries and all others
            // hold SectionChild, which is how generateSectionList fills the list.
            if (holder.itemViewType == layoutHeader) {
                val vhheader = holder as MyViewHolderHeader
                val header = listSectionArrayList[position] as SectionHeader
                vhheader.tvHeader.text = header.getName()
            } else {
                val vhChild = holder as MyViewHolderChild
                val child = listSectionArrayList[position] as SectionChild
                vhChild.titleTxtView.text = child.getName()

                // The drawable is cleared before the check is tested because row views are
                // recycled; without the reset, a check mark from an earlier row could show up
                // here.
                vhChild.imgView.visibility = View.GONE

                vhChild.titleTxtView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0)

                // Example: if the extras had filterTypeSec 2 and filterType 7, only the Catalog
                // child with id 7 is checked.
                if (filterTypeSec == child.sectionId && filterType == child.id) {
                    vhChild.titleTxtView.setCompoundDrawablesWithIntrinsicBounds(
                        0,
                        0,
                        R.drawable.ic_check_24dp,
                        0
                    )
                }

                val title = child.getName()
                vhChild.itemView.setOnClickListener { v ->
                    Toast.makeText(v.context, title, Toast.LENGTH_SHORT).show()

                    // The result uses the same keys that initData reads, so the caller can pass
                    // them straight back to mark the selection next time.
                    val intent = Intent()
                    intent.putExtra("filterTypeSec", child.sectionId)
                    intent.putExtra("filterType", child.id)
                    setResult(RESULT_OK, intent)
                    finish()
                }
            }
        }

        inner class MyViewHolderHeader(itemView: View) : RecyclerView.ViewHolder(itemView) {
            var tvHeader: TextView = itemView.findViewById<View>(R.id.tvHeader) as TextView
        }

        inner class MyViewHolderChild(itemView: View) : RecyclerView.ViewHolder(itemView) {
            var titleTxtView: TextView = itemView.findViewById<View>(R.id.titleTxtView) as TextView
            var imgView: ImageView = itemView.findViewById<View>(R.id.imgView) as ImageView
        }

    }


    /**
     * The job is cancelled before the dialog is dismissed, so a load still in progress cannot
     * touch the closing screen.
     */
    override fun onDestroy() {
        loadJob?.cancel()
        progressDialog?.dismiss()
        progressDialog = null
        super.onDestroy()
    }

    /**
     * No result is set on this path, so the caller gets RESULT_CANCELED; the Up button takes this
     * path too.
     */
    override fun onBackPressed() {
        super.onBackPressed()
        finish()
    }
}
