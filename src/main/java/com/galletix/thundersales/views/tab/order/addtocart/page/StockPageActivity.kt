/*
 * Shows a searchable list or grid of stock page groups read from the local database, and hands the
 * chosen group back to whoever started this activity. onCreate reads the intent extras, builds the
 * RecyclerView with a column count taken from shared preferences, then loads the rows off the main
 * thread and gives them to the adapter. onClickFunction opens StockGroupActivity for a result, and
 * a RESULT_OK from it is relayed unchanged to this activity's own caller before closing. The "All
 * Page" button and the reset menu item also finish with RESULT_OK, but with different marker
 * extras. The layout toggle is saved under "stkPageLayout" so it survives restarts.
 */
package com.galletix.thundersales.views.tab.order.addtocart.page

import android.app.Activity
import android.app.ProgressDialog
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SearchView
import androidx.core.view.MenuItemCompat
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.galletix.thundersales.R
import com.galletix.thundersales.database.DatabaseManager
import com.galletix.thundersales.models.StockPageGroup
import com.galletix.thundersales.utils.ConfigureManager
import com.galletix.thundersales.utils.MyUtils
import com.galletix.thundersales.views.adapter.StockPageAdapter
import com.galletix.thundersales.views.tab.END_STOCK_GROUP_REQUEST
import com.galletix.thundersales.views.tab.order.addtocart.category.StockGroupActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class StockPageActivity : AppCompatActivity() {

    // View
    private lateinit var showAllPageBtn: Button
    private lateinit var pageTitleTxt: TextView

    lateinit var dbManager: DatabaseManager
    private lateinit var confM: ConfigureManager

    private var pageRecView: RecyclerView? = null
    private var stkPageListLayout: GridLayoutManager? = null
    private var stkPageAdapter: StockPageAdapter? = null
    private lateinit var myPref: SharedPreferences
    /**
     * Column count in use: 1 is the list layout, 2 or 3 a grid; onOptionsItemSelected keeps it
     * equal to stkPageListLayout.spanCount and onCreateOptionsMenu reads it to label the toggle.
     */
    private var layout = 0

    // Data
    private var pageSeq = -1
    private var pageId = -1
    private var pageName = ""
    private var imgUrl = ""
    private var description = ""
    private var isFromLongClickGrp = false
    /**
     * Set to 0 in initData and never changed here; it is passed to the adapter, to
     * getAllStockPageGroup, and back as "pageType" on reset.
     */
    var filterType = 0
    private var selectedStkPageGrp = StockPageGroup()

    var stkPageList = arrayListOf<StockPageGroup>()
    /**
     * Held so onDestroy can stop the load and close its dialog.
     */
    private var loadJob: Job? = null
    private var loadDialog: ProgressDialog? = null

    override fun onDestroy() {
        // The load runs in GlobalScope, which is not tied to this activity, so without cancelling
        // it could reach the adapter after the activity is gone.
        loadJob?.cancel()
        loadDialog?.dismiss()
        super.onDestroy()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_stock_page)


        setTitle("Page")

        // Order matters: initData reads confM from initObject, initRecView passes imgUrl,
        // filterType and pageId from initData to the adapter, and setupView and setupOnClick use
        // views found in initView.
        initObject()
        initData()
        initView()
        setupView()
        setupOnClick()
        loadData()
        // When started from a long click on a group, it goes straight on to StockGroupActivity
        // with the same extras; this activity stays underneath to relay that screen's result.
        if (isFromLongClickGrp) {
            val intent = Intent(this, StockGroupActivity::class.java)
            intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
            intent.putExtra("pageName", pageName)
            intent.putExtra("pageId", pageId)
            intent.putExtra("selectedStkPageGrp", selectedStkPageGrp)
            intent.putExtra("description", description)
            intent.putExtra("isFromLongClickGrp", true)
            startActivityForResult(intent, END_STOCK_GROUP_REQUEST)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only RESULT_OK is relayed; any other result leaves this screen open, and data!! throws
        // if the result carries no intent.
        if (requestCode == END_STOCK_GROUP_REQUEST && resultCode == Activity.RESULT_OK) {
            val stockPageGroup =
                data!!.getSerializableExtra("stockPageGroup") as StockPageGroup
            val intent = Intent()
            intent.putExtra("stockPageGroup", stockPageGroup)
            setResult(Activity.RESULT_OK, intent)
            finish()
            // Called after finish so the slide animation applies to this activity closing.
            overridePendingTransition(R.anim.slide_enter, R.anim.slide_exit)
        }
    }

    private fun initObject() {
        dbManager = DatabaseManager.getInstance(this)
        confM = ConfigureManager(this)
        myPref = this.getSharedPreferences("MyPref", 0)
    }

    private fun initData() {
        filterType = 0
        // Each extra is read only if present, so missing ones keep the field defaults (-1, "",
        // false, an empty StockPageGroup).
        if (intent.hasExtra("pageId"))
            pageId = intent.getIntExtra("pageId", 0)
        if (intent.hasExtra("description"))
            // A null string extra becomes the text "null" through toString.
            description = intent.getStringExtra("description").toString()
        if (intent.hasExtra("selectedStkPageGrp"))
            selectedStkPageGrp = intent.extras!!.get("selectedStkPageGrp") as StockPageGroup
        if (intent.hasExtra("isFromLongClickGrp"))
            isFromLongClickGrp = intent.extras!!.getBoolean("isFromLongClickGrp")
        if (intent.hasExtra("pageName"))
            pageName = intent.getStringExtra("pageName").toString()
        imgUrl = confM.userPref.stkPageImgURL
    }

    private fun initView() {
        pageTitleTxt = findViewById(R.id.pageTitleTxt)
        showAllPageBtn = findViewById(R.id.showAllPageBtn)
        pageRecView = findViewById(R.id.pageRecView)
        initRecView()
    }

    private fun setupOnClick() {
        // "All Page" returns a placeholder group with seq -1 and page_id 0 plus isAllPage = true,
        // so the caller can tell it from a real page.
        showAllPageBtn.setOnClickListener {
            pageSeq = -1
            Toast.makeText(this, "You choose All Page", Toast.LENGTH_SHORT)
                .show()
            val intent = Intent()
            val stockPageGroup = StockPageGroup()
            stockPageGroup.seq = pageSeq
            stockPageGroup.page_id = 0
            stockPageGroup.name = ""
            stockPageGroup.type = 0
            stockPageGroup.stock_group = ""
            intent.putExtra("isAllPage", true)
            intent.putExtra("stockPageGroup", stockPageGroup)
            setResult(Activity.RESULT_OK, intent)
            finish()
        }
    }

    private fun initRecView() {
        // A stored value of 1, or no stored value, gives one column; any other value gives 2
        // columns when MyUtils.checkIsPhoneOrTablet returns true, else 3. For example, a stored 3
        // with the check true opens with 2 columns.
        layout =
            if (myPref.getInt("stkPageLayout", 1) == 1)
                1
            else if (MyUtils.checkIsPhoneOrTablet(
                    this
                )
            ) 2 else 3
        stkPageListLayout = GridLayoutManager(this, layout)
        pageRecView!!.layoutManager = stkPageListLayout
        stkPageAdapter =
            StockPageAdapter(stkPageListLayout, imgUrl, this.filterType, this.pageId)
        pageRecView!!.adapter = stkPageAdapter
    }

    private fun setupView() {
        pageTitleTxt.text = description
    }

    private fun loadData() {
        // Not cancelable, so the user cannot touch the screen until the rows arrive and the
        // coroutine dismisses it.
        val progressDialog = ProgressDialog(this)
        progressDialog.setCancelable(false)
        progressDialog.setCanceledOnTouchOutside(false)
        progressDialog.setMessage("Loading....")
        progressDialog.show()
        loadDialog = progressDialog
        loadJob = GlobalScope.launch(Dispatchers.Main) {
            // Waits 300 ms on the main dispatcher before querying, with the dialog already
            // showing.
            delay(300)
            // The database read runs on the IO dispatcher and replaces stkPageList; execution then
            // returns to Main for the adapter update.
            withContext(Dispatchers.IO) {
                this@StockPageActivity.stkPageList =
                    this@StockPageActivity.dbManager.getAllStockPageGroup(this@StockPageActivity.filterType)
            }
            reloadDataInRecView()
            progressDialog.dismiss()
        }
    }

    private fun reloadDataInRecView() {
        // The adapter receives the same list reference as both its temp list and its filter list,
        // followed by a full refresh.
        this.stkPageAdapter!!.setTempList(this.stkPageList)
        this.stkPageAdapter!!.setFilterList(this.stkPageList)
        this.stkPageAdapter!!.notifyDataSetChanged()
        // Scrolls to the last tapped row only when onClickFunction has set pageSeq to a position
        // of 0 or more.
        if (pageRecView != null && this.pageSeq >= 0) {
            pageRecView!!.smoothScrollToPosition(this.pageSeq)
        }
        // The title shows the row count, e.g. "Page (12)" for twelve groups.
        setTitle("Page (${stkPageList.size})")
    }

    fun onClickFunction(page: StockPageGroup, position: Int) {
        // The tapped position is kept in pageSeq for the scroll in reloadDataInRecView; the group
        // screen receives page.id as "pageId".
        this.pageSeq = position
        val intent = Intent(this, StockGroupActivity::class.java)
        intent.putExtra("description", description)
        intent.putExtra("pageName", page.name)
        intent.putExtra("pageId", page.id)
        intent.putExtra("selectedStkPageGrp", selectedStkPageGrp)
        intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
        startActivityForResult(intent, END_STOCK_GROUP_REQUEST)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.page_menu, menu)
        val item = menu.findItem(R.id.action_page_search)
        val searchView = MenuItemCompat.getActionView(item) as SearchView
        searchView.queryHint = "Search"
        searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextSubmit(query: String): Boolean {
                return false
            }

            override fun onQueryTextChange(newText: String): Boolean {
                // Every text change runs the adapter's filter; returning false leaves the
                // SearchView's default handling in place.
                this@StockPageActivity.stkPageAdapter!!.getFilter().filter(newText)
                return false
            }
        })
        // The label names the layout the toggle switches to, so list mode (1) shows "Grid View".
        if (this.layout == 1) {
            val itemSwitch = menu.findItem(R.id.action_layout)
            itemSwitch.title = "Grid View"
            itemSwitch.setIcon(R.drawable.ic_grid_white_24dp)
        } else {
            val itemSwitch2 = menu.findItem(R.id.action_layout)
            itemSwitch2.title = "List View"
            itemSwitch2.setIcon(R.drawable.ic_list_white_24dp)
        }

        // remove some option in the menu
        val item1 = menu.findItem(R.id.action_page_reset)
        val item2 = menu.findItem(R.id.action_page_only)
        val item3 = menu.findItem(R.id.action_page_and_group)
        // page_menu also defines reset, page-only and page-and-group items; all three are hidden
        // on this screen.
        item1.isVisible = false
        item2.isVisible = false
        item3.isVisible = false
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.action_layout -> {
                // A single column switches to 2 or 3 columns by the same device check as
                // initRecView; any other count switches back to 1.
                if (this.stkPageListLayout!!.spanCount == 1) {
                    this.stkPageListLayout!!.spanCount =
                        if (MyUtils.checkIsPhoneOrTablet(
                                this
                            )
                        ) 2 else 3
                    item.title = "List View"
                    item.setIcon(R.drawable.ic_list_view_black)
                } else {
                    this.stkPageListLayout!!.spanCount = 1
                    item.title = "Grid View"
                    item.setIcon(R.drawable.ic_grid_white_24dp)
                }
                this.layout = this.stkPageListLayout!!.spanCount
                // Saving the new count lets initRecView restore it the next time this screen
                // opens.
                val editor = getSharedPreferences("MyPref", 0).edit()
                editor.putInt("stkPageLayout", this.layout)
                editor.apply()
                if (this.stkPageAdapter != null) {
                    // Rebinds every item so the rows redraw for the new column count.
                    this.stkPageAdapter!!.notifyItemRangeChanged(
                        0,
                        if (this.stkPageAdapter != null) this.stkPageAdapter!!.itemCount else 0
                    )
                }
                return true
            }

            R.id.action_page_reset -> {
                // Reset returns pageSeq -1, empty "pageId" and "page" strings and isReset = true;
                // after finish, control still falls through to super.
                pageSeq = -1
                val intent = Intent()
                intent.putExtra("pageSeq", pageSeq)
                intent.putExtra("pageId", "")
                intent.putExtra("page", "")
                intent.putExtra("pageType", this.filterType)
                intent.putExtra("isReset", true)
                setResult(Activity.RESULT_OK, intent)
                finish()
            }
            else -> {
            }
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onMenuOpened(featureId: Int, menu: Menu): Boolean {
        // Through reflection, calls setOptionalIconsVisible(true) on a menu whose class is named
        // MenuBuilder so overflow items show their icons; any failure is only printed.
        if (menu.javaClass.simpleName.equals("MenuBuilder", ignoreCase = true)) {
            try {
                val m = menu.javaClass.getDeclaredMethod(
                    "setOptionalIconsVisible",
                    java.lang.Boolean.TYPE
                )
                m.isAccessible = true
                m.invoke(menu, true)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        return super.onMenuOpened(featureId, menu)
    }

    override fun onBackPressed() {
        val intent = Intent()
        // No result is set on this path, so the caller receives the default cancelled result.
        super.onBackPressed()
        this.finish()
    }

    override fun onSupportNavigateUp(): Boolean {
        // The Up arrow behaves exactly like the back button.
        onBackPressed()
        return true
    }
}
