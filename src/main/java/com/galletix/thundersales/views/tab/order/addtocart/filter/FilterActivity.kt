/*
 * Shows a "List By" picker that lists filter choices in sections, marks the current choice with a
 * check and returns the chosen section and item id to the caller through setResult. onCreate reads
 * the launching extras and fills filterList with fixed entries. loadDefaultData then loads catalog
 * parents on the IO dispatcher when isViewCatalog is set, builds listSectionArrayList and
 * refreshes the adapter. The adapter reads listSectionArrayList and the two filter fields
 * directly, so the list must be rebuilt before notifyDataSetChanged. A page-group result under
 * END_STOCK_PAGE_GROUP_REQUEST is passed on as this screen's result.
 */
package com.galletix.thundersales.views.tab.order.addtocart.filter

import android.app.ProgressDialog
import android.content.Context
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
import com.galletix.thundersales.models.StockPageGroup
import com.galletix.thundersales.models.StockSorting
import com.galletix.thundersales.views.tab.END_STOCK_PAGE_GROUP_REQUEST
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class FilterActivity : AppCompatActivity() {

    /**
     * Created in initView. As an inner class it reads the activity's list and filter fields
     * instead of holding its own copy.
     */
    private lateinit var adapter: FilteringAdapter
    private lateinit var dbManager: DatabaseManager
    /**
     * When true, filterList holds only the "All Items" entry.
     */
    private var isStockList = false
    /**
     * Kept so onDestroy can cancel the GlobalScope coroutine, which is not tied to this activity's
     * lifecycle.
     */
    private var loadJob: Job? = null
    private var progressDialog: ProgressDialog? = null

    private var filterList: ArrayList<StockSorting> = ArrayList()
    /**
     * View type ids: header rows use 0 and child rows use 1. getItemViewType and
     * onCreateViewHolder compare against these, so the two values must differ.
     */
    private var layoutHeader = 0
    private val layoutRow = 1

    /**
     * Flat list of headers and children in display order. The adapter position indexes straight
     * into it.
     */
    private var listSectionArrayList: ArrayList<ListOfSection> = ArrayList()
    /**
     * filterTypeSec is the section id of the current choice (1 General, 2 Catalog), and filterType
     * is the item id within it. Together they decide which row shows the check; the defaults 1/1
     * check "All Items".
     */
    private var filterTypeSec = 1
    private var filterType = 1
    private var isViewCatalog = false
    private var parentList: ArrayList<ParentInfo> = ArrayList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_filter)
        title = "List By"

        initObject()
        initView()
        initData()
        loadDefaultData()
    }

    private fun initObject() {
        dbManager = DatabaseManager.getInstance(this)
    }

    private fun initView() {
        adapter = FilteringAdapter()
        val filteringRecView = findViewById<RecyclerView>(R.id.filteringRecView)
        filteringRecView.layoutManager = LinearLayoutManager(this)
        filteringRecView.itemAnimator = DefaultItemAnimator()
        filteringRecView.adapter = adapter
        filteringRecView.addItemDecoration(
            DividerItemDecoration(
                this,
                DividerItemDecoration.VERTICAL
            )
        )
    }

    private fun initData() {
        //get data from the launching intent
        val intent = intent
        val extras = intent.extras
        // With no extras the defaults above stay. A missing single key also falls back to its
        // default.
        if (extras != null) {
            filterTypeSec = intent.getIntExtra("filterTypeSec", 1)
            filterType = intent.getIntExtra("filterType", 1)
            isStockList = intent.getBooleanExtra("isStockList", false)
            isViewCatalog = intent.getBooleanExtra("isViewCatalog", false)
        }

        //add data to list
        var filtering = StockSorting()
        // Ids are what gets returned, while the on-screen numbering follows insertion order.
        // Package Items (id 4) is added before Promotion Group (id 3).
        filtering.id = 1
        filtering.title = "All Items"
        filterList.add(filtering)

        if (!isStockList) {
            var item = StockSorting()
            item.id = 2
            item.title = "History Items"
            filterList.add(item)


            item = StockSorting()
            item.id = 4
            item.title = "Package Items"
            filterList.add(item)

            item = StockSorting()
            item.id = 3
            item.title = "Promotion Group"
            filterList.add(item)

            item = StockSorting()
            item.id = 5
            item.title = "Promotion Items"
            filterList.add(item)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == END_STOCK_PAGE_GROUP_REQUEST && resultCode == RESULT_OK) {
            // data!! throws if the page-group screen returns RESULT_OK without an intent.
            val isAllPage = data!!.getBooleanExtra("isAllPage", false);
            val pageName: StockPageGroup =
                data!!.getSerializableExtra("selectedStockPageGroup") as StockPageGroup
            val pageSeq = data!!.getIntExtra("selectedGrpSeq", 0);
            val pageType = data!!.getIntExtra("pageType", 0);
            val pageName2 = data!!.getStringExtra("pageName");
            val pageId = data!!.getIntExtra("pageId", 0);
            val returnIntent = Intent()


            returnIntent.putExtra("filterTypeSec", filterTypeSec)
            // For "all pages" the caller gets back the original filterType with isFilterbyPage
            // false. Otherwise it gets the chosen group, its sequence and pageType as filterType.
            if (isAllPage) {
                returnIntent.putExtra("filterType", filterType)
                returnIntent.putExtra("isFilterbyPage", false)
                returnIntent.putExtra("isAllPage", true)
            } else {
                returnIntent.putExtra("selectedStockPageGroup", pageName)
                returnIntent.putExtra("selectedGrpSeq", pageSeq)
                returnIntent.putExtra("filterType", pageType)
            }
            setResult(RESULT_OK, returnIntent);
            finish()

            // Called after finish so the closing uses the slide animations.
            overridePendingTransition(R.anim.slide_enter, R.anim.slide_exit)
        }
    }

    private fun loadDefaultData() {
        // Non-cancelable dialog blocks input until the list is ready. It is stored in
        // progressDialog so onDestroy can dismiss it.
        val dialog = ProgressDialog(this)
        dialog.setCancelable(false)
        dialog.setCanceledOnTouchOutside(false)
        dialog.setMessage("Loading....")
        dialog.show()
        progressDialog = dialog
        // Launched on Main so list building and the adapter refresh run on the UI thread. Only the
        // database read moves to IO.
        loadJob = GlobalScope.launch(Dispatchers.Main) {
            //Delay for 300 ms
            delay(300)

            withContext(Dispatchers.IO) {
                getListFromDB()
            }

            // After Data loaded
            generateSectionList()
            reloadDataInRecView()
            dialog.dismiss()
        }
    }

    /**
     * Runs on the IO dispatcher. parentList is replaced only for catalog viewing; otherwise it
     * stays empty and no Catalog section is built.
     */
    fun getListFromDB() {
        if (isViewCatalog) {
            parentList = dbManager.getAllParentInfo("")
        }
    }

    /**
     * Clears first, so a repeated call does not duplicate rows. With isStockList false it yields:
     * header General (id 1), then "1. All Items" (1), "2. History Items" (2), "3. Package Items"
     * (4), "4. Promotion Group" (3) and "5. Promotion Items" (5), each tagged with section 1.
     */
    private fun generateSectionList() {
        listSectionArrayList.clear()
        var headerItem = SectionHeader()
        headerItem.id = 1
        headerItem.setHeader("General")
        listSectionArrayList.add(headerItem)
        var i = 1
        for (item in filterList) {
            var subItem = SectionChild()
            val stringj2 = String.format("%d. %s", i, item.title);
            subItem.setChildWithType(stringj2, item.id, headerItem.id)
            listSectionArrayList.add(subItem)
            i++
        }

        if (isViewCatalog) {
            // The Catalog section uses header id 2 and restarts numbering at 1. Each row carries
            // its parent's id, which the click handler returns as filterType.
            headerItem = SectionHeader()
            headerItem.id = 2
            headerItem.setHeader("Catalog")
            listSectionArrayList.add(headerItem)
            i = 1
            for (item1 in parentList) {
                val subItem = SectionChild()
                val stringj2 = String.format("%d. %s", i, item1.name);
                subItem.setChildWithType(stringj2, item1.id, headerItem.id)
                listSectionArrayList.add(subItem)
                i++
            }
        }
    }


    private fun reloadDataInRecView() {
        // Called from the Main-dispatcher coroutine, so the block runs right away on the UI
        // thread.
        runOnUiThread {
            adapter.notifyDataSetChanged()
        }
    }

    inner class FilteringAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

        private val inflater: LayoutInflater = LayoutInflater.from(this@FilterActivity)

        override fun getItemViewType(position: Int): Int {
            val item = listSectionArrayList[position]
            return if (item.isHeader) {
                layoutHeader
            } else {
                layoutRow
            }
        }

        override fun getItemCount(): Int {
            return listSectionArrayList.size
        }

        override fun onCreateViewHolder(
            parent: ViewGroup,
            viewType: Int
        ): RecyclerView.ViewHolder {
            val holder: RecyclerView.ViewHolder
            if (viewType == layoutHeader) {
                val view = inflater.inflate(R.layout.section_header, parent, false)
                holder = MyViewHolderHeader(view)
            } else {
                val view = inflater.inflate(R.layout.section_child, parent, false)
                holder = MyViewHolderChild(view)
            }

            return holder
        }

        override fun onBindViewHolder(viewHolder: RecyclerView.ViewHolder, position: Int) {
            // Relies on getItemViewType: header positions must hold a SectionHeader and others a
            // SectionChild, or the casts throw.
            if (viewHolder.itemViewType == layoutHeader) {
                val item = listSectionArrayList[position] as SectionHeader
                val vh = viewHolder as MyViewHolderHeader
                vh.tvHeader.text = item.name
            } else {
                val item = listSectionArrayList[position] as SectionChild
                val vh = viewHolder as MyViewHolderChild
                vh.titleTxtView.text = item.name
                // Holders are recycled, so icons and any earlier check drawable are reset before
                // deciding whether this row gets one.
                vh.imgView.visibility = View.GONE
                vh.nextView.visibility = View.GONE
                vh.titleTxtView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0)
                // The check needs both the section and the id to match. For example, filterTypeSec
                // 2 with filterType 7 checks only the catalog row whose parent id is 7, not a
                // General row with id 7.
                if (filterTypeSec == item.sectionId && filterType == item.id) {
                    vh.titleTxtView.setCompoundDrawablesWithIntrinsicBounds(
                        0,
                        0,
                        R.drawable.ic_check_24dp,
                        0
                    )
                }

                val title = item.name
                // A General row returns isFilterbyPage false and a Catalog row returns true. Both
                // return the row's section and id and close the screen. Rows with any other
                // section id ignore the click.
                viewHolder.itemView.setOnClickListener { v: View ->
                    if (item!!.sectionId == 1) {
                        Toast.makeText(v.context, title, Toast.LENGTH_SHORT)
                            .show()
                        val returnIntent = Intent()
                        returnIntent.putExtra("isFilterbyPage", false)
                        returnIntent.putExtra("filterTypeSec", item.sectionId)
                        returnIntent.putExtra("filterType", item.id)
                        setResult(RESULT_OK, returnIntent);
                        finish()
                    } else if (item!!.sectionId == 2) {
                        Toast.makeText(v.context, title, Toast.LENGTH_SHORT)
                            .show()
                        val returnIntent = Intent()
                        returnIntent.putExtra("isFilterbyPage", true)
                        returnIntent.putExtra("filterTypeSec", item.sectionId)
                        returnIntent.putExtra("filterType", item.id)
                        setResult(RESULT_OK, returnIntent);
                        finish()
                    }

                }
            }
        }

        /**
         * Holds the header title view, so binding does not repeat the view lookup.
         */
        inner class MyViewHolderHeader(itemView: View) : RecyclerView.ViewHolder(itemView) {
            var tvHeader: TextView = itemView.findViewById(R.id.tvHeader)
        }

        /**
         * Child rows reuse one layout whose two image views are always hidden in onBindViewHolder.
         */
        inner class MyViewHolderChild(itemView: View) : RecyclerView.ViewHolder(itemView) {
            var titleTxtView: TextView = itemView.findViewById(R.id.titleTxtView)
            var imgView: ImageView = itemView.findViewById(R.id.imgView)
            var nextView: ImageView = itemView.findViewById(R.id.nextView)
        }
    }


    /**
     * Sets the manager's catalogID to the selected item id only when the choice is in the Catalog
     * section, otherwise to 0.
     */
    private fun setParentInfo() {
        if (filterTypeSec == 2) {
            dbManager.catalogID = filterType
        } else {
            dbManager.catalogID = 0
        }
    }

    /**
     * Stores the current section and id pair under the "MyPref" preferences. apply writes
     * asynchronously.
     */
    private fun savePref() {
        val sharedPreferences = getSharedPreferences("MyPref", Context.MODE_PRIVATE)
        val editor = sharedPreferences.edit()
        editor.putInt("filterType", filterType)
        editor.putInt("filterTypeSec", filterTypeSec)
        editor.apply()
    }

    override fun onDestroy() {
        // Cancelling stops the coroutine at its next suspension point, so a later adapter update
        // or dismiss does not run on a destroyed activity. The dialog is dismissed here so its
        // window is not leaked.
        loadJob?.cancel()
        progressDialog?.dismiss()
        progressDialog = null
        super.onDestroy()
    }

    /**
     * Leaving without setResult gives the caller RESULT_CANCELED, so the previous filter stays in
     * effect.
     */
    override fun onBackPressed() {
        super.onBackPressed()

        finish()

    }

    /**
     * Makes the toolbar Up button behave like Back.
     */
    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }
}
