/*
 * Shows stock batches from the local database, either all batches or only those of the passed
 * stock code, and a search box narrows the rows through BatchFilter. The filter choice is read
 * from the "MyPref" preferences at start and written to the preferences named by myPrefKey when
 * changed. When isFromStkDetail is false, tapping a row or the reset menu item returns batchCode
 * and batchDesc with RESULT_OK and closes the screen; otherwise the rows are display-only and the
 * reset item is hidden. The inner adapter reads stkBatchList directly, and that list is replaced
 * by loadData on an IO thread or by setList.
 */
package com.galletix.thundersales.views.modules.stock

import android.annotation.SuppressLint
import android.app.Activity
import android.app.AlertDialog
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
import android.widget.Button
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
import com.galletix.thundersales.models.CompanyInfo
import com.galletix.thundersales.models.Stock
import com.galletix.thundersales.models.StockBatch
import com.galletix.thundersales.utils.extension.toStringAsFixed
import com.galletix.thundersales.views.adapter.BatchFilter
import com.galletix.thundersales.views.tab.setting.configuration.myPrefKey

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Key for the saved filter choice; the reads and writes below spell the same text as a literal.
 */
const val kAppPrefBatchFilterType = "appPrefBatchFilterType"

class StockBatchActivity : AppCompatActivity() {

    lateinit var dbManager: DatabaseManager
    lateinit var stk: Stock
    private lateinit var stkDescTxt: TextView
    private lateinit var filterTypeBtn: Button
    private lateinit var myPref: SharedPreferences
    var filerType = 0  // 0 -> all batches ; 1 -> batches of this stock code
    /**
     * Defaults to true, so without the extra the rows have no click action and the reset item is
     * hidden.
     */
    private var isFromStkDetail = true
    private var compInfo = CompanyInfo()
    private lateinit var adapter: BatchAdapter
    /**
     * Replaced as a whole by each load and by setList; the adapter always reads this field, not a
     * copy.
     */
    var stkBatchList = ArrayList<StockBatch>()
    private var loadJob: Job? = null
    private var progressDialog: ProgressDialog? = null

    /* Main */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_stock_batch)
        title = "Batch"
        initObject()
        initView()
        initData()
        // setupData reads stk, so it depends on initData having set it from the intent.
        setupData()
        setupOnClickListener()
        loadData()
    }

    /* Init */
    private fun initObject() {
        dbManager = DatabaseManager.getInstance(this)
        adapter = BatchAdapter()
        myPref = getSharedPreferences("MyPref", Context.MODE_PRIVATE)
    }

    private fun initData() {
        filerType = myPref.getInt("appPrefBatchFilterType", 0)
        val mIntent = intent
        // stk is set only when the extra exists; setupData and filter type 1 read it, so an intent
        // without "stock" fails there with an uninitialized property error.
        if (mIntent.hasExtra("stock")) stk = mIntent.extras!!.get("stock") as Stock
        // Required extra; its stock_decimal sets how many decimals the batch quantities show.
        compInfo = mIntent.extras!!.get("compInfo") as CompanyInfo
        isFromStkDetail = mIntent.extras!!.getBoolean("isFromStkDetail", true)
    }

    private fun initView() {
        stkDescTxt = findViewById(R.id.stkDescTxt)
        filterTypeBtn = findViewById(R.id.filterTypeBtn)
        /* RecView */
        val recView = findViewById<RecyclerView>(R.id.batchRecView)
        val layoutManager = LinearLayoutManager(this)
        recView.layoutManager = layoutManager
        recView.itemAnimator = DefaultItemAnimator()
        recView.adapter = adapter
        recView.addItemDecoration(DividerItemDecoration(this, LinearLayoutManager.VERTICAL))
    }

    private fun setupData() {
        title = stk.stock_code
        stkDescTxt.text = "DESC : ${stk.description}"
        // The button label reflects the current filter: 0 gives "Show All", any other value gives
        // "By Code".
        filterTypeBtn.text = if (filerType == 0) "Show All" else "By Code"
    }


    private fun setupOnClickListener() {
        val sharedPref = getSharedPreferences(myPrefKey, Context.MODE_PRIVATE)
        // One editor is created here and reused for every choice made in the dialog.
        val editor = sharedPref.edit()
        filterTypeBtn.setOnClickListener {
            val types = arrayOf("Show All", "By Code", "Cancel")
            val builder = AlertDialog.Builder(this)
            builder.setTitle("Filter Option")
            // which is the index into types: 0 and 1 each save the new filter, relabel the screen
            // and reload, while 2 ("Cancel") matches no branch, so the dialog just closes.
            builder.setItems(types) { dialog, which ->
                when (which) {
                    0 -> {
                        filerType = 0
                        editor.putInt("appPrefBatchFilterType", filerType)
                        editor.apply()
                        setupData()
                        loadData()
                    }
                    1 -> {
                        filerType = 1
                        editor.putInt("appPrefBatchFilterType", filerType)
                        editor.apply()
                        setupData()
                        loadData()
                    }
                }
            }
            builder.create().show()
        }
    }

    private fun loadData() {
        /* Progress */
        val progress = ProgressDialog(this).apply {
            setCancelable(false)
            setCanceledOnTouchOutside(false)
            setMessage("Loading....")
            show()
        }
        progressDialog = progress

        // Each call overwrites loadJob and progressDialog, so onDestroy cancels and dismisses only
        // the latest pair.
        loadJob = GlobalScope.launch(Dispatchers.Main) {
            delay(300L)
            withContext(Dispatchers.IO) {
                // Filter 0 passes an empty condition and no arguments; any other value passes the
                // extra condition text with this stock's code bound as its single argument.
                stkBatchList = when (filerType) {
                    0 -> dbManager.getAllStockBatch("", arrayOf())
                    else -> dbManager.getAllStockBatch(
                        "AND stock_code = ?",
                        arrayOf(stk.stock_code),
                    )
                }
            }

            /* Reload */
            adapter.filter = null
            // The filter was cleared just before, so the next search makes queryFilter build a new
            // BatchFilter over the list just loaded; a BatchFilter is given the list current when
            // it is built.
            reloadDataInRecView()
            progress.dismiss()
        }
    }

    override fun onDestroy() {
        loadJob?.cancel()
        progressDialog?.dismiss()
        super.onDestroy()
    }

    private fun reloadDataInRecView() {
        adapter.notifyDataSetChanged()
    }

    /* ACTION BAR */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.batch_menu, menu)

        /* Hide reset menu when opened from stock detail */
        val resetMenu = menu.findItem(R.id.action_reset)
        // The reset item is shown only when the screen is used to pick a batch.
        if (isFromStkDetail)
            resetMenu.isVisible = false

        val searchItem = menu.findItem(R.id.action_search)
        // The cast assumes the menu's search action view is the androidx SearchView; any other
        // view type throws here.
        val searchView = MenuItemCompat.getActionView(searchItem) as SearchView
        searchView.queryHint = "Search"

        searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            // Returning false leaves submit handling to the SearchView default.
            override fun onQueryTextSubmit(s: String): Boolean {
                return false
            }

            override fun onQueryTextChange(s: String): Boolean {
                // Every text change runs the filter with the full current query.
                adapter.queryFilter().filter(s)
                return false
            }
        })
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId
        if (id == R.id.action_reset) {
            // Reset returns RESULT_OK with empty batchCode and batchDesc, then closes like the
            // back path.
            val passObj = Intent()
            passObj.putExtra("batchCode", "")
            passObj.putExtra("batchDesc", "")
            setResult(Activity.RESULT_OK, passObj)
            finish()
            overridePendingTransition(R.anim.slide_enter, R.anim.slide_exit)
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onBackPressed() {
        finish()
        overridePendingTransition(R.anim.slide_enter, R.anim.slide_exit)
        return super.onBackPressed()
    }

    override fun onSupportNavigateUp(): Boolean {
        this.onBackPressed()
        return true
    }


    /* RECYCLER VIEW ADAPTER */
    inner class BatchAdapter : RecyclerView.Adapter<BatchViewHolder>() {
        /**
         * Null until the first search after each load, which builds it in queryFilter.
         */
        var filter: BatchFilter? = null
        private val act = this@StockBatchActivity

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
            BatchViewHolder(
            LayoutInflater.from(parent.context)
                .inflate(R.layout.list_batch_row, parent, false)
        )

        @SuppressLint("SetTextI18n")
        override fun onBindViewHolder(holder: BatchViewHolder, position: Int) {
            val batch = act.stkBatchList[position]
            holder.apply {
                // Data
                descTxtView.text = "${position + 1}. ${batch.description}"
                codeTxtView.text = batch.batch_code
                // The balance quantity is formatted with toStringAsFixed, using the company's
                // stock_decimal setting.
                balQtyTxtView.text = "QTY : ${batch.bal_qty.toStringAsFixed(act.compInfo.stock_decimal)}"
                expTxtView.text = "EXP : ${batch.exp_date}"
                mfgTxtView.text = "MFG : ${batch.mfg_date}"
                // Remark
                if (batch.remark1.isNotEmpty()) {
                    remarkTxtView.text = String.format("%s", batch.remark1)
                    remarkTxtView.visibility = View.VISIBLE
                } else {
                    remarkTxtView.text = ""
                    remarkTxtView.visibility = View.GONE
                }

                /* Click */
                if (!act.isFromStkDetail) {
                    val itemClick = "You choose ${batch.batch_code}"
                    // Picking a row shows a toast, returns that batch's code and description with
                    // RESULT_OK, and closes with the slide animation.
                    vm.setOnClickListener {
                        Toast.makeText(it.context, itemClick, Toast.LENGTH_SHORT).show()
                        val passObj = Intent()
                        passObj.putExtra("batchCode", batch.batch_code)
                        passObj.putExtra("batchDesc", batch.description)
                        act.setResult(Activity.RESULT_OK, passObj)
                        act.finish()
                        act.overridePendingTransition(R.anim.slide_enter, R.anim.slide_exit)
                    }
                }
            }
        }

        override fun getItemCount(): Int = act.stkBatchList.size

        /* Filter */
        fun queryFilter(): Filter {
            // The filter is built on the first search after each load and reused afterwards; it is
            // given the list current at that call.
            if (filter == null) filter = BatchFilter(act.stkBatchList, this)
            // Gives BatchFilter this adapter as well as the list.
            return filter as BatchFilter
        }

        /* Function */
        fun setList(tempList: ArrayList<StockBatch>) {
            // Replaces the list the adapter reads and redraws every row.
            act.stkBatchList = tempList
            notifyDataSetChanged()
        }
    }

    /* View Holder */
    class BatchViewHolder(var vm: View) : RecyclerView.ViewHolder(vm) {
        var descTxtView: TextView = vm.findViewById(R.id.descTxtView)
        var codeTxtView: TextView = vm.findViewById(R.id.codeTxtView)
        var balQtyTxtView: TextView = vm.findViewById(R.id.balQtyTxtView)
        var expTxtView: TextView = vm.findViewById(R.id.expTxtView)
        var mfgTxtView: TextView = vm.findViewById(R.id.mfgTxtView)
        var remarkTxtView: TextView = vm.findViewById(R.id.remarkTxtView)
    }

}
