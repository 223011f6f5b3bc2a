/*
 * Shows one sync log entry's time and description, taken from the "syncLogDtl" extra. initData
 * must run before initView, because initView reads syncLogList. Without the extra, the
 * default-constructed SyncLogDtl is displayed.
 */
package com.galletix.thundersales.views.tab.home.sync

import android.os.Bundle
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.galletix.thundersales.R
import com.galletix.thundersales.models.SyncLogDtl

class MobileSyncLogDtl : AppCompatActivity() {
    private lateinit var syncDtlDateTxtView: TextView
    private lateinit var syncDtl: TextView

    private var syncLogList: SyncLogDtl = SyncLogDtl()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_mobile_sync_log_dtl)
        title = "Sync Log Detail"

        initData()
        initView()
    }

    private fun initData() {
        if (intent.hasExtra("syncLogDtl")) {
            val bd = intent.extras
            // Casts back to SyncLogDtl, the type MobileSyncLog stores under this key.
            syncLogList = bd!!.get("syncLogDtl") as SyncLogDtl
        }
    }

    private fun initView() {
        syncDtlDateTxtView = findViewById(R.id.syncDtlDateTxtView)
        syncDtlDateTxtView.text = "Date : " + syncLogList.sync_time

        syncDtl = findViewById<TextView>(R.id.syncDtlTxtView)
        // The description is shown as stored, with no prefix, unlike the date line above.
        syncDtl.text = syncLogList.desc
    }

    override fun onBackPressed() {
        finish()
        super.onBackPressed()
    }

    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }
}
