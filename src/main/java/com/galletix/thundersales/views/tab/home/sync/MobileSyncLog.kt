/*
 * Shows the sync log entries in a list and opens a detail screen for the tapped entry. onCreate
 * gets the database, builds the RecyclerView, starts a background load and registers a reload
 * broadcast. The load deletes rows from before today, reads the rest into syncLogList and
 * refreshes the adapter. The adapter reads syncLogList directly, so each reload replaces that list
 * and notifies the adapter. The reload broadcast triggers the same re-read.
 */
package com.galletix.thundersales.views.tab.home.sync

import android.app.ProgressDialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.galletix.thundersales.R
import com.galletix.thundersales.database.DatabaseManager
import com.galletix.thundersales.models.SyncLogDtl
import com.galletix.thundersales.utils.MyUtils
import com.galletix.thundersales.utils.listener.AppLifecycleListener
import java.io.Serializable
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MobileSyncLog : AppCompatActivity() {
    private lateinit var syncLogRecView: RecyclerView
    private lateinit var syncLogAdapter: SyncLogAdapter
    /**
     * Shared with the adapter. initData and reloadData assign a new list instead of mutating this
     * one, and the adapter always reads the current reference.
     */
    var syncLogList: ArrayList<SyncLogDtl> = arrayListOf()

    lateinit var db: DatabaseManager
    private var lifecycleListener: AppLifecycleListener? = null
    private var loadJob: Job? = null
    private var loadDialog: ProgressDialog? = null

    /**
     * Registered in configureReceiver and unregistered in onDestroy. It only receives broadcasts
     * while the activity exists.
     */
    private val receiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            when (intent.action) {
                "com.thundersales.ReloadSyncLog" -> {
                    syncLogAdapter.reloadData()
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_mobile_sync_log)
        title = "Sync Log"
        // initView must run before initData and configureReceiver, because both the load and the
        // receiver call syncLogAdapter. That property is lateinit, so using it before assignment
        // would throw.
        initObject()
        initView()
        initData()
        configureReceiver()
    }

    private fun initObject() {
        db = DatabaseManager.getInstance(this)
    }

    private fun initData() {
        val dialog = MyUtils.showLoading(this@MobileSyncLog, "Loading....")
        loadDialog = dialog

        // The coroutine runs on Main so reloadData and dismiss touch views on the UI thread; only
        // the delete and query move to IO. The Job is kept so onDestroy can cancel it.
        loadJob = GlobalScope.launch(Dispatchers.Main) {
            delay(200)

            withContext(Dispatchers.IO) {
                // Drop log entries older than today before loading
                db.deleteDataFromTable("mobile_sync_log_dtl", "WHERE Date(sync_time) < '" + MyUtils.getTodayWithFormat("yyyy-MM-dd") + "'")
                syncLogList = db.getMobileSyncLogDtl()
            }

            // reloadData queries the table again on the main thread and calls
            // notifyDataSetChanged. Without this call, the list read on IO would never be shown.
            syncLogAdapter.reloadData()

            dialog.dismiss()
        }
    }

    private fun initView() {
        syncLogRecView = findViewById(R.id.syncLogRecView)
        initRecView()
    }

    private fun initRecView() {
        syncLogAdapter = SyncLogAdapter()
        syncLogRecView.layoutManager = LinearLayoutManager(this)
        syncLogRecView.itemAnimator = DefaultItemAnimator()
        syncLogRecView.adapter = syncLogAdapter
    }

    private fun configureReceiver() {
        val filter = IntentFilter()
        filter.addAction("com.thundersales.ReloadSyncLog")
        registerReceiver(receiver, filter)
        // The listener observes the whole process lifecycle, not this activity, so onDestroy must
        // remove it explicitly.
        lifecycleListener = AppLifecycleListener(this).also { ProcessLifecycleOwner.get().lifecycle.addObserver(it) }
    }

    override fun onDestroy() {
        unregisterReceiver(receiver)
        lifecycleListener?.let { ProcessLifecycleOwner.get().lifecycle.removeObserver(it) }
        lifecycleListener = null
        // Cancelling stops a pending load from calling the adapter after destroy. The dialog is
        // dismissed here in case the load never reached its own dismiss.
        loadJob?.cancel()
        loadDialog?.dismiss()
        super.onDestroy()
    }

    inner class SyncLogAdapter : RecyclerView.Adapter<SyncLogViewHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SyncLogViewHolder {
            val vm = LayoutInflater.from(parent.context).inflate(R.layout.list_sync_log_row, parent, false)
            return SyncLogViewHolder(vm)
        }

        override fun onBindViewHolder(holder: SyncLogViewHolder, position: Int) {
            val syncLogDtl: SyncLogDtl = syncLogList.get(position)
            holder.title.text = syncLogDtl.title
            holder.date.text = syncLogDtl.sync_time

            // "End"/"Start" rows open the neighbouring "Stock" entry; other rows open themselves
            holder.vm.setOnClickListener {
                // With rows [End, Stock, Start] at positions 0–2, tapping 0 or 2 opens row 1, and
                // tapping 1 opens itself. A title containing both "End" and "Start" follows the
                // End branch.
                if (syncLogDtl.title.contains("End")) {
                    // When the next row is not a "Stock" entry, or there is none, the click does nothing.
                    if (syncLogList.getOrNull(position + 1)?.title?.contains("Stock") == true) {
                        val mobileSyncLogDtl = Intent(this@MobileSyncLog, MobileSyncLogDtl::class.java)
                        // The entry travels as a Serializable extra under "syncLogDtl", the key
                        // MobileSyncLogDtl reads.
                        mobileSyncLogDtl.putExtra("syncLogDtl", syncLogList.get(position + 1) as Serializable)
                        startActivity(mobileSyncLogDtl)
                    }
                } else if (syncLogDtl.title.contains("Start")) {
                    if (syncLogList.getOrNull(position - 1)?.title?.contains("Stock") == true) {
                        val mobileSyncLogDtl = Intent(this@MobileSyncLog, MobileSyncLogDtl::class.java)
                        mobileSyncLogDtl.putExtra("syncLogDtl", syncLogList.get(position - 1) as Serializable)
                        startActivity(mobileSyncLogDtl)
                    }
                } else {
                    val mobileSyncLogDtl = Intent(this@MobileSyncLog, MobileSyncLogDtl::class.java)
                    mobileSyncLogDtl.putExtra("syncLogDtl", syncLogDtl as Serializable)
                    startActivity(mobileSyncLogDtl)
                }
            }
        }

        override fun getItemCount(): Int {
            return syncLogList.size
        }

        /**
         * Re-reads the entire table and redraws every row; no per-item change is computed.
         */
        fun reloadData() {
            syncLogList = db.getMobileSyncLogDtl()
            notifyDataSetChanged()
        }
    }

    /**
     * Each row's views are looked up once here and reused on every bind.
     */
    class SyncLogViewHolder(vm: View) : RecyclerView.ViewHolder(vm) {
        var vm: View = vm
        var title: TextView = vm.findViewById(R.id.syncLogTitleTxtView)
        var date: TextView = vm.findViewById(R.id.dateTxtView)
    }

    override fun onBackPressed() {
        finish()
        // Supplies the slide animation for closing this screen.
        overridePendingTransition(R.anim.slide_enter, R.anim.slide_exit)
        super.onBackPressed()
    }

    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }
}
