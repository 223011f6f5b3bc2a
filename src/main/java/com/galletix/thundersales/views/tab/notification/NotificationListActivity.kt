/*
 * Lists the notifications passed in through the "notificationList" extra in a RecyclerView. Unread
 * rows are grey, read rows are white, and type 2 rows show a sync icon. Tapping a row sets is_read
 * in memory and is_seen in the database for that id. It then broadcasts a reload action and opens
 * NotificationDtlActivity for that item. The "read" menu action, when anything is unread, asks for
 * confirmation and then marks every database row seen. The list field is read by the adapter at
 * bind time, and dbManager is used from click handlers.
 */
package com.galletix.thundersales.views.tab.notification

import android.app.AlertDialog
import android.content.ContentValues
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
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
import com.galletix.thundersales.models.AppNotification

class NotificationListActivity : AppCompatActivity() {

    private lateinit var dbManager: DatabaseManager
    private lateinit var notificationListAdapter: NotificationListAdapter
    private lateinit var notificationRecView: RecyclerView
    /**
     * Starts empty, so the adapter shows zero rows when no list extra is supplied.
     */
    var notificationList: ArrayList<AppNotification> = arrayListOf()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_notification_list)
        title = "System Notification"
        // initObject runs first so dbManager is set before any row click reaches
        // updateNotification.
        initObject()
        initData()
        initView()
    }

    private fun initObject() {
        dbManager = DatabaseManager.getInstance(this)
    }

    private fun initData() {
        val intent = intent
        if (intent.hasExtra("notificationList")) {
            val bundle = intent.extras!!
            // This replaces the empty default with the passed list, using an unchecked cast.
            notificationList = bundle["notificationList"] as ArrayList<AppNotification>
        }
    }

    private fun initView() {
        notificationRecView = findViewById(R.id.notificationRecView)
        notificationListAdapter = NotificationListAdapter()

        notificationRecView.layoutManager = LinearLayoutManager(this)
        notificationRecView.itemAnimator = DefaultItemAnimator()
        notificationRecView.adapter = notificationListAdapter
        notificationRecView.addItemDecoration(
            DividerItemDecoration(
                this,
                DividerItemDecoration.VERTICAL
            )
        )
    }

    /**
     * Only the row whose id equals app.id is updated, because that id is bound as the single
     * argument of "id = ?".
     */
    private fun updateNotification(app: AppNotification) {
        val contentValues = ContentValues()
        contentValues.put("is_seen", 1)
        dbManager.updateTableRow("notifications", contentValues, "id = ?", app.id.toString())

        // Rebinding all rows repaints the tapped row white, since the click handler already set
        // is_read to 1 in memory.
        notificationListAdapter.notifyDataSetChanged()
        sendBroadcast(Intent().apply {
            action = "com.thundersales.ReloadNotification"
            // With FLAG_INCLUDE_STOPPED_PACKAGES, receivers in stopped packages also get this
            // reload broadcast.
            flags = Intent.FLAG_INCLUDE_STOPPED_PACKAGES
        })
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.notification_menu, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.action_read -> {
                // The dialog appears only if some item in memory has is_read 0. Otherwise the tap
                // does nothing but is still consumed by returning true.
                if (notificationList.any { it.is_read == 0 }) {
                    val builder = AlertDialog.Builder(this@NotificationListActivity)
                    builder.setTitle(getString(R.string.notification_str_read_title))
                    builder.setMessage(getString(R.string.notification_str_read_msg))
                        .setCancelable(false)
                        .setPositiveButton(
                            getString(R.string.txt_ok)
                        ) { _, _ ->
                            dbManager.runAnySQLQuery("UPDATE notifications SET is_seen = 1")
                            sendBroadcast(Intent().apply {
                                action = "com.thundersales.ReloadNotification"
                                flags = Intent.FLAG_INCLUDE_STOPPED_PACKAGES
                            })
                        }
                        .setNegativeButton(
                            getString(R.string.home_str_cancel)
                        ) { dialog, _ -> dialog.cancel() }
                    builder.create().show()
                }
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun onBackPressed() {
        super.onBackPressed()
        finish()
        overridePendingTransition(R.anim.slide_enter, R.anim.slide_exit)
    }

    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

    /**
     * It is an inner class so it can read the activity's notificationList and call
     * updateNotification.
     */
    inner class NotificationListAdapter : RecyclerView.Adapter<NotificationViewHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): NotificationViewHolder {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.list_notification_row, parent, false)
            return NotificationViewHolder(view)
        }

        override fun onBindViewHolder(holder: NotificationViewHolder, position: Int) {
            val notification = notificationList[position]
            // The default icon and background are set on every bind before the conditional
            // overrides. A recycled holder would otherwise keep the previous row's look, such as a
            // sync icon left from a type 2 row.
            holder.logo.setImageResource(R.drawable.notification_bell)
            if(notification.type == 2) holder.logo.setImageResource(R.drawable.sync)
            holder.itemView.setBackgroundColor(Color.parseColor("#EFEFF4"))
            if(notification.is_read == 1) holder.itemView.setBackgroundColor(Color.WHITE)

            holder.title.text = notification.title
            holder.content.text = notification.description
            holder.date.text = notification.created_at
            // The listener covers the whole row view. The captured notification object is the same
            // one held in notificationList, so setting is_read here changes the list item.
            holder.vm.setOnClickListener{
                notification.is_read = 1
                updateNotification(notification)
                val intent = Intent(this@NotificationListActivity, NotificationDtlActivity::class.java)
                // With SINGLE_TOP, an existing detail screen at the top of the stack is reused
                // instead of a new instance being stacked.
                intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
                intent.putExtra("appNotification", notification)
                this@NotificationListActivity.startActivity(intent)
                this@NotificationListActivity.overridePendingTransition(R.anim.anim_slide_in_left, R.anim.anim_slide_in_right)
            }
        }

        /**
         * The count is read from the list on every call, so it follows the list's current size.
         */
        override fun getItemCount() = notificationList.size
    }

    /**
     * The four child views are looked up once when the holder is created, then reused on each
     * bind.
     */
    class NotificationViewHolder(var vm: View) : RecyclerView.ViewHolder(vm) {
        var logo: ImageView = vm.findViewById(R.id.imgView)
        var title: TextView = vm.findViewById(R.id.titleTxtView)
        var content: TextView = vm.findViewById(R.id.contentTxtView)
        var date: TextView = vm.findViewById(R.id.dateTxtView)
    }
}
