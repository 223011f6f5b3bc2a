/*
 * Shows a screen listing each mobile sync log entry from the database, plus last and next sync
 * times read from the "MyPref" shared preferences. onCreate builds the list view, then gets the
 * database and settings singletons, then loads the log list and preference values. The inner
 * adapter reads the activity's list, settings and a precomputed stock next-sync string when
 * binding each row. Back and up navigation both close the screen with a slide animation.
 */
package com.galletix.thundersales.views.tab.home.sync

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.galletix.thundersales.R
import com.galletix.thundersales.database.DatabaseManager
import com.galletix.thundersales.models.MobileSyncLog
import com.galletix.thundersales.utils.MyUtils
import com.galletix.thundersales.utils.SettingManager

class LastSyncActivity : AppCompatActivity() {


    private lateinit var lastSyncTime: TextView
    private lateinit var nextSyncTime: TextView

    /**
     * Lateinit and read by the adapter, so initData must assign it before the adapter is first
     * asked for its item count.
     */
    private lateinit var syncDataList: ArrayList<MobileSyncLog>

    /**
     * Formatted once in initData and reused for every Stock row, so binding does no date
     * conversion.
     */
    private var stockNextSync = ""

    private lateinit var db: DatabaseManager
    private lateinit var setM: SettingManager
    private lateinit var adapter: LastSyncAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.fragment_last_sync)
        title = getString(R.string.title_last_sync)

        // Order matters: initData needs db from initObject, and the adapter created here reads
        // state that initData fills.
        initView()
        initObject()
        initData()
    }

    private fun initView(){
        lastSyncTime = findViewById(R.id.lastSyncTxtView)
        nextSyncTime = findViewById(R.id.nextSyncTxtView)

        adapter = LastSyncAdapter()
        findViewById<RecyclerView>(R.id.syncRecView).apply {
            layoutManager = LinearLayoutManager(this@LastSyncActivity)
            itemAnimator = DefaultItemAnimator()
            adapter = this@LastSyncActivity.adapter
            addItemDecoration(DividerItemDecoration(this@LastSyncActivity,DividerItemDecoration.VERTICAL))
        }
    }

    private fun initObject(){
        db = DatabaseManager.getInstance(this)
        setM = SettingManager.getInstance(this)
    }

    private fun initData(){
        syncDataList = db.getAllMobileSyncLog()

        val p = getSharedPreferences("MyPref", Context.MODE_PRIVATE)

        // The session expiry value is what appears as the next sync time; it is blank when the key
        // is absent.
        val nextSyncTimeStr = p.getString("sessionExpireTime", "")!!

        nextSyncTime.text = nextSyncTimeStr
        lastSyncTime.text = p.getString("lastSyncDate","-")!!

        // Falls back to 0 when the key is absent, and that 0 still goes through timestampToDate.
        val nextSyncStockInfo = p.getLong("nextSyncStockInfo",0)
        stockNextSync = MyUtils.timestampToDate(nextSyncStockInfo)

    }

    override fun onBackPressed() {
        // The slide transition is applied after finish so it replaces the default exit animation.
        super.onBackPressed()
        finish()
        overridePendingTransition(R.anim.slide_enter, R.anim.slide_exit)
    }

    override fun onSupportNavigateUp(): Boolean {
        // Sends toolbar up navigation through the same close-and-animate path as the back button.
        onBackPressed()
        return true
    }

    /**
     * Finds each row's views once per inflated layout; the casts throw if an ID refers to a view
     * of another type.
     */
    class LastSyncViewHolder(var vm:View):RecyclerView.ViewHolder(vm) {
        var noTxtView = vm.findViewById<View>(R.id.noTxtView) as TextView
        var nameTxtView = vm.findViewById<View>(R.id.nameTxtView) as TextView
        var statusImgView = vm.findViewById<View>(R.id.statusImgView) as ImageView

        var lastSyncTxtView = vm.findViewById<View>(R.id.lastSyncTxtView) as TextView
        var countTxtView = vm.findViewById<View>(R.id.countTxtView) as TextView

        var nextSyncTxtView = vm.findViewById<View>(R.id.nextSyncTxtView) as TextView

    }

    /**
     * Inner so it can read syncDataList, setM and stockNextSync from the activity.
     */
    inner class LastSyncAdapter:RecyclerView.Adapter<LastSyncViewHolder>(){
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): LastSyncViewHolder {
            return LastSyncViewHolder(LayoutInflater.from(parent.context)
                .inflate(R.layout.list_sync_data,parent,false))
        }

        override fun onBindViewHolder(holder: LastSyncViewHolder, position: Int) {
            val data = syncDataList[position]

            // Rows are numbered from one: position 0 shows "1".
            holder.noTxtView.text = (position+1).toString()

            holder.nameTxtView.text = data.name

            // Recycled rows keep their old image, so it is cleared first; a status other than 1 or
            // 0 leaves it empty.
            holder.statusImgView.setImageResource(0)

            if(data.status == 1){
                holder.statusImgView.setImageResource(R.drawable.sync_tick)
            }else if (data.status == 0){
                holder.statusImgView.setImageResource(R.drawable.cross)
            }

            // Cleared for the same recycling reason. For example, a row named "stock uom" shows
            // stockNextSync when syncStockInfoPeriod is 2, but stays blank when the period is 0.
            holder.nextSyncTxtView.text = ""

            if(setM.userSetting.syncStockInfoPeriod > 0){
                // The name match ignores case.
                if(data.name.equals("Stock",true)
                    || data.name.equals("Stock UOM",true)){
                    holder.nextSyncTxtView.text = stockNextSync
                }
            }


            holder.lastSyncTxtView.text = data.last_sync

            holder.countTxtView.text = "Count : ${data.count}"

        }

        override fun getItemCount(): Int {
           return syncDataList.size
        }

    }

}
