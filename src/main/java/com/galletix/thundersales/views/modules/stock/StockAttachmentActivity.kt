/*
 * Lists the attachments of one stock item and opens a tapped attachment in StockWebViewActivity,
 * passing its name and url. The stock comes from the "stock" intent extra. Its extra info is read
 * from the local database on an IO thread, and the result is stored in stkAddtInfo. The inner
 * adapter reads that field directly, so every load replaces the field and then calls
 * reloadTableData. The refresh menu item first calls the API and then rereads the database. The
 * latest load job and its dialog are kept so that onDestroy can cancel and dismiss them.
 */
package com.galletix.thundersales.views.modules.stock

import android.app.ProgressDialog
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.galletix.thundersales.R
import com.galletix.thundersales.database.DatabaseManager
import com.galletix.thundersales.models.Stock
import com.galletix.thundersales.models.StockAddtInfo
import com.galletix.thundersales.utils.APIManager
import com.galletix.thundersales.utils.MyUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

class StockAttachmentActivity : AppCompatActivity() {

    private lateinit var adapter: StockAttachmentAdapter
    var stk : Stock?=null
    /**
     * Starts as a default instance so the adapter has an object to read before the first load
     * replaces it.
     */
    var stkAddtInfo = StockAddtInfo()
    lateinit var db: DatabaseManager
    lateinit var api: APIManager
    /**
     * Each load overwrites this job and loadDialog, so onDestroy cancels and dismisses only the
     * most recent pair.
     */
    private var loadJob: Job? = null
    private var loadDialog: ProgressDialog? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_stock_attachment)
        // Order matters: initView hands the adapter to the RecyclerView, so initObject must
        // already have set the lateinit adapter, or an uninitialized property error is thrown.
        initObject()
        initView()
        initData()
    }

    private fun initObject()
    {
        db = DatabaseManager.getInstance(this)
        api = APIManager(this)
        adapter = StockAttachmentAdapter()
    }

    private fun initData()
    {
        // The "stock" extra is required: a missing extras bundle fails at the !! and a missing or
        // differently typed value fails the cast.
        stk = intent.extras!!.get("stock") as Stock
        title = stk!!.stock_code
        val pDialog = MyUtils.showLoading(this, "Loading....")
        loadDialog = pDialog
        // The coroutine runs on the main thread, so the adapter reload and dialog dismissal happen
        // on the UI thread, while only the database read is moved to IO after a 300 ms wait.
        loadJob = GlobalScope.launch(Dispatchers.Main) {
            delay(300)
            withContext(Dispatchers.IO) {
                // A null database result becomes a fresh default object, so the list is rebuilt
                // from that instead of failing.
                stkAddtInfo = db.getStockAddtInfo(stk!!.stock_code) ?: StockAddtInfo()
            }
            adapter.reloadTableData()
            pDialog.dismiss()
        }
    }

    private fun initView()
    {
        val recyclerView = findViewById<RecyclerView>(R.id.stkAttachmentRecView)
        val mLayoutManager: RecyclerView.LayoutManager = LinearLayoutManager(this)
        recyclerView.layoutManager = mLayoutManager
        recyclerView.itemAnimator = DefaultItemAnimator()
        recyclerView.adapter = adapter
        recyclerView.addItemDecoration(DividerItemDecoration(this, DividerItemDecoration.VERTICAL))
    }

    private fun refreshData()
    {
        // Same flow as initData, except that the IO block first calls getStockAddtInfoFromAPI and
        // then rereads this stock code's row; each refresh starts a new job.
        val pDialog = MyUtils.showLoading(this, "Loading....")
        loadDialog = pDialog
        loadJob = GlobalScope.launch(Dispatchers.Main) {
            delay(300)
            withContext(Dispatchers.IO) {
                api.getStockAddtInfoFromAPI()
                stkAddtInfo = db.getStockAddtInfo(stk!!.stock_code) ?: StockAddtInfo()
            }
            adapter.reloadTableData()
            pDialog.dismiss()
        }
    }

    //MARK: Menu Event
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.stock_attachment_menu, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.action_refresh-> {
                refreshData()
            }
        }

        return super.onOptionsItemSelected(item)
    }

    override fun onDestroy() {
        loadJob?.cancel()
        loadDialog?.dismiss()
        super.onDestroy()
    }

    override fun onBackPressed() {
        // finish and overridePendingTransition set the slide-out animation, then the superclass
        // back handling runs on the already finishing activity.
        finish()
        overridePendingTransition(R.anim.slide_enter, R.anim.slide_exit)
        super.onBackPressed()
    }

    override fun onSupportNavigateUp(): Boolean {
        // Up navigation reuses the back path, so it closes with the same animation.
        onBackPressed()
        return true
    }

    //MARK: Adapter
    class StockAttachmentViewHolder(var vm: View) : RecyclerView.ViewHolder(vm) {
        var titleTxtView : TextView = vm.findViewById(R.id.titleTxtView)
    }

    /**
     * Inner so it can read the activity's stkAddtInfo; its rows are exactly attachmentList, in
     * order.
     */
    inner class StockAttachmentAdapter :  RecyclerView.Adapter<StockAttachmentViewHolder>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): StockAttachmentViewHolder {
            val itemView = LayoutInflater.from(parent.context)
                    .inflate(R.layout.list_stock_attachment_row, parent, false)
            return StockAttachmentViewHolder(itemView)
        }

        override fun onBindViewHolder(holder: StockAttachmentViewHolder, position: Int) {
            // Each entry is cast to JSONObject, so any other entry type throws; a missing "name"
            // key shows an empty title.
            val obj = stkAddtInfo.attachmentList[position] as JSONObject
            holder.titleTxtView.text = obj.optString("name", "")

            // The listener is set on every bind, replacing the previous one, so a recycled row
            // always opens the attachment at its current position.
            holder.vm.setOnClickListener {
                val intent = Intent(this@StockAttachmentActivity, StockWebViewActivity::class.java).apply {
                    // With SINGLE_TOP, a StockWebViewActivity already at the top of the task
                    // receives the intent instead of a new instance being created.
                    flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
                    putExtra("name", obj.optString("name", ""))
                    // A missing "attachment" key passes an empty url.
                    putExtra("url", obj.optString("attachment", ""));
                }
                startActivity(intent)
                overridePendingTransition(R.anim.anim_slide_in_left, R.anim.anim_slide_in_right)
            }
        }

        override fun getItemCount(): Int {
            return stkAddtInfo.attachmentList.size
        }

        /**
         * The whole list is redrawn because each load replaces stkAddtInfo outright.
         */
        fun reloadTableData() {
            notifyDataSetChanged()
        }
    }
}
