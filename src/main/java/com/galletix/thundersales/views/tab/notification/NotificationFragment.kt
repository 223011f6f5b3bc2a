/*
 * Shows locally stored notifications as one sectioned list: a system section with at most five
 * rows, followed by a transaction-update section with every row. getNotification reads both tables
 * through dbManager and rebuilds listSectionArrayList, a flat list of headers and children.
 * Loading, pull-to-refresh, marking as read, clearing and deleting each end by calling it,
 * directly or through loadNotification, and then notifyDataSetChanged. NotifyAdapter reads that
 * shared list by position and picks a header or row layout from each entry's isHeader flag.
 * Refresh fetches from the server on an IO thread, then rebuilds on Main.
 */
package com.galletix.thundersales.views.tab.notification

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.app.AlertDialog
import android.app.ProgressDialog
import android.content.ContentValues
import android.content.Intent
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.galletix.thundersales.R
import com.galletix.thundersales.database.DatabaseManager
import com.galletix.thundersales.models.AppNotification
import com.galletix.thundersales.models.ListOfSection
import com.galletix.thundersales.models.SectionChild
import com.galletix.thundersales.models.SectionHeader
import com.galletix.thundersales.utils.APIManager
import com.galletix.thundersales.utils.NetworkManager
import com.galletix.thundersales.views.tab.MainActivity

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class NotificationFragment : Fragment() {

    companion object {
        @JvmStatic
        fun newInstance() = NotificationFragment()

        /**
         * View-type ids for the adapter. getItemViewType returns the literals 0 and 1, so those
         * literals must stay equal to these values.
         */
        private const val LAYOUT_HEADER = 0
        private const val LAYOUT_ROW = 1
    }

    lateinit var api: APIManager
    private lateinit var notifyView: View
    private lateinit var notifyAdapter: NotifyAdapter
    private lateinit var notifyRecView: RecyclerView
    private lateinit var spinner: ProgressBar
    private lateinit var dbManager: DatabaseManager
    private lateinit var swipeRefresh: SwipeRefreshLayout
    /**
     * Transaction-update notifications. getNotification replaces this list with a fresh one, so
     * code must read the property again rather than keep an old reference.
     */
    var notificationList = ArrayList<AppNotification>()
    /**
     * System notifications, read from the notifications table. Unlike the list section, this holds
     * every row; "see all" passes the whole list on.
     */
    var systemNotificationList = ArrayList<AppNotification>()
    /**
     * Flat adapter model. It holds a header, up to five system children, a second header, then
     * every app child. For example, 7 system and 3 app rows give 1+5+1+3 = 10 items: the headers
     * sit at 0 and 6.
     */
    private val listSectionArrayList: ArrayList<ListOfSection> = ArrayList()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        notifyView = inflater.inflate(R.layout.fragment_notification, container, false)
        // Order matters: initObject creates dbManager before initData reads from it, and initView
        // builds notifyAdapter before loadNotification's coroutine calls notifyDataSetChanged on
        // it.
        initObject()
        initView()
        initListener()
        initData()
        return notifyView
    }

    private fun initObject() {
        api = APIManager(this.requireContext())
        dbManager = DatabaseManager.getInstance(this.requireContext())
    }

    private fun initData() {
        loadNotification()
    }

    private fun initView() {
        notifyRecView = notifyView.findViewById(R.id.notifyRecView) as RecyclerView
        spinner = notifyView.findViewById(R.id.progressBar) as ProgressBar
        swipeRefresh = notifyView.findViewById(R.id.swipeRefresh) as SwipeRefreshLayout
        swipeRefresh.setColorSchemeColors(resources.getColor(R.color.colorPrimary))
        // Without this call, onCreateOptionsMenu and onOptionsItemSelected are never invoked for
        // this fragment.
        setHasOptionsMenu(true)
        initRecView()
    }

    /**
     * Initialize RecyclerView
     */
    private fun initRecView() {
        notifyAdapter = NotifyAdapter(this)
        notifyRecView.layoutManager = LinearLayoutManager(context)
        notifyRecView.itemAnimator = DefaultItemAnimator()
        notifyRecView.adapter = notifyAdapter
        notifyRecView.addItemDecoration(DividerItemDecoration(activity, DividerItemDecoration.VERTICAL))
    }

    private fun initListener() {
        swipeRefresh.setOnRefreshListener {
            refreshData()
        }
    }

    /**
     * Shows the progress UI and hides the list.
     */
    private fun showProgress(show: Boolean) {
        // From API 13 the list and spinner fade over the platform short animation time; older
        // versions only switch visibility.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            val shortAnimTime = resources.getInteger(android.R.integer.config_shortAnimTime).toLong()

            // Visibility is set at once, and alpha is then animated from its current value toward
            // 0 or 1.
            notifyRecView.visibility = if (show) View.GONE else View.VISIBLE
            notifyRecView.animate()
                .setDuration(shortAnimTime)
                .alpha((if (show) 0 else 1).toFloat())
                .setListener(object : AnimatorListenerAdapter() {
                    override fun onAnimationEnd(animation: Animator) {
                        notifyRecView.visibility = if (show) View.GONE else View.VISIBLE
                    }
                })

            spinner.visibility = if (show) View.VISIBLE else View.GONE
            spinner.animate()
                .setDuration(shortAnimTime)
                .alpha((if (show) 1 else 0).toFloat())
                .setListener(object : AnimatorListenerAdapter() {
                    override fun onAnimationEnd(animation: Animator) {
                        spinner.visibility = View.VISIBLE
                    }
                })
        } else {
            spinner.visibility = if (show) View.VISIBLE else View.GONE
            notifyRecView.visibility = if (show) View.GONE else View.VISIBLE
        }
    }

    private fun loadNotification() {

        // A modal, non-cancelable dialog covers the load. The user cannot touch the list while it
        // is rebuilt.
        val dialog = ProgressDialog(activity)
        dialog.setCancelable(false)
        dialog.setCanceledOnTouchOutside(false)
        dialog.setMessage(getString(R.string.txt_loading)+"...")
        dialog.show()

        GlobalScope.launch(Dispatchers.Main) {
            // The short delay lets the dialog draw before the database reads run on Main.
            delay(200)
            // The fragment can detach during the delay, and getNotification's requireContext would
            // then throw.
            if (!isAdded) return@launch
            // The list is rebuilt on Main, where the adapter reads it. notifyDataSetChanged and
            // dismiss run only after the rebuild has finished.
            getNotification()
            notifyAdapter.notifyDataSetChanged()
            dialog.dismiss()
        }
    }

    /**
     * Both lists are re-read and the section list is rebuilt from scratch. Callers must then call
     * notifyDataSetChanged, because this method does not touch the adapter.
     */
    internal fun getNotification() {
        systemNotificationList = dbManager.getAllNotification()
        notificationList = dbManager.getAllAppNotification()

        // Clearing first keeps repeated calls from appending duplicate sections.
        listSectionArrayList.clear()

        val header = SectionHeader()
        val str = requireContext().getString(R.string.txt_system)
        header.setHeader(str)
        // The header is added even when the list is empty, so an empty section still shows its
        // title and its "see all" control.
        listSectionArrayList.add(header)
        if (systemNotificationList.size > 0) {
            var ctr = 0
            for (obj in systemNotificationList) {
                // ctr counts the rows added, so only the first five system entries (ctr 0 through
                // 4) are listed. The loop still walks the rest without adding them.
                if (ctr <= 4) {
                    val row = SectionChild()
                    // The last argument is the sectionId: 2 marks a system row, and the other
                    // methods use it to pick the notifications table.
                    row.setNotifChild(
                        obj.id,
                        obj.title,
                        obj.description,
                        obj.created_at,
                        obj.type,
                        obj.is_read,
                        2
                    )

                    listSectionArrayList.add(row)
                    ctr++
                }
            }
        }

        val header2 = SectionHeader()
        val str2 = requireContext().getString(R.string.txt_trans_update)
        header2.setHeader(str2)
        listSectionArrayList.add(header2)
        if (notificationList.size > 0) {
            for (obj in notificationList) {
                val row = SectionChild()
                // sectionId 1 marks a row from app_notification.
                row.setNotifChild(
                    obj.id,
                    obj.title,
                    obj.description,
                    obj.created_at,
                    obj.type,
                    obj.is_read,
                    1
                )

                listSectionArrayList.add(row)
            }
        }
    }

    /**
     * System rows (sectionId 2) set is_seen in notifications, and every other row sets is_read in
     * app_notification. Afterwards the list is rebuilt, so the row's background changes, and
     * MainActivity's badge count is updated.
     */
    private fun updateAppNotification(app: AppNotification, child: SectionChild) {
        val values = ContentValues()
        if (child.sectionId == 2) {
            values.put("is_seen", 1)
            dbManager.updateTableRow("notifications", values, "id = ?", app.id.toString())
        } else {
            values.put("is_read", 1)
            dbManager.updateTableRow("app_notification", values, "id = ?", app.id.toString())
        }

        getNotification()
        notifyAdapter.notifyDataSetChanged()
        (activity as MainActivity).setNotificationCount()
    }

    private fun notificationDtl(child: SectionChild) {

        // If no match is found by id and type, a default AppNotification is marked and sent to the
        // detail screen.
        var app = AppNotification()
        if (child.sectionId == 1) {
            // Matching needs both id and type, not id alone.
            val obj = notificationList.find { it.id == child.id && it.type == child.type }
            if (obj != null) {
                app = obj
            }
        } else if (child.sectionId == 2) {
            val obj = systemNotificationList.find { it.id == child.id && it.type == child.type }
            if (obj != null) {
                app = obj
            }
        }

        // The in-memory object is flagged before it is put in the intent, so the detail screen
        // receives it already marked as read.
        app.is_read = 1
        updateAppNotification(app, child)

        val intent = Intent(requireActivity(), NotificationDtlActivity::class.java)
        // SINGLE_TOP reuses the detail activity if it is already on top, instead of stacking a
        // second copy.
        intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
        intent.putExtra("appNotification", app)
        requireActivity().startActivity(intent)
        requireActivity().overridePendingTransition(R.anim.anim_slide_in_left, R.anim.anim_slide_in_right)
    }

    private fun refreshData() {
        // Offline, no request is made; the refresh spinner, which SwipeRefreshLayout started
        // itself, is stopped by hand.
        val hasInternet = NetworkManager.isOnline(requireContext())
        if (!hasInternet) {
            Toast.makeText(context, "No internet connection", Toast.LENGTH_SHORT).show()
            swipeRefresh.isRefreshing = false
        } else {
            GlobalScope.launch(Dispatchers.Main) {
                // The network call runs on IO. The coroutine then resumes on Main, where the list
                // and the adapter are updated.
                withContext(Dispatchers.IO) {
                    api.getAppNotification()
                }
                // The fragment may have detached while the request was running; requireContext and
                // activity would then fail.
                if (!isAdded) return@launch
                getNotification()
                (activity as MainActivity).setNotificationCount()
                notifyAdapter.notifyDataSetChanged()
                // The spinner is only cleared on the attached path.
                swipeRefresh.isRefreshing = false
            }
        }
    }

    /**
     * Rebuilds from the database only, with no network call and no progress dialog.
     */
    fun reloadNotification() {
        getNotification()
        notifyAdapter.notifyDataSetChanged()
    }

    /**
     * Delegates to refreshData, so it also does nothing but show a toast when offline.
     */
    fun getNewNotification() {
        refreshData()
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.notification_menu, menu)
        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.action_read -> {
                // The confirmation only appears when something is unread in either list. Otherwise
                // the item does nothing, but it still returns true.
                val readNotification = notificationList.any { it.is_read == 0 }
                if (readNotification || systemNotificationList.any { it.is_read == 0 }) {
                    val builder = AlertDialog.Builder(activity)
                    builder.setTitle(getString(R.string.notification_str_read_title))
                    builder.setMessage(getString(R.string.notification_str_read_msg)).setCancelable(false)
                        .setPositiveButton(getString(R.string.txt_ok)) { _, _ ->
                            dbManager.runAnySQLQuery("UPDATE app_notification SET is_read = 1")
                            // Both tables are marked in bulk. The list here is not rebuilt
                            // directly; this handler sends a broadcast instead.
                            dbManager.runAnySQLQuery("UPDATE notifications SET is_seen = 1")

                            val intent = Intent()
                            intent.action = "com.thundersales.ReloadNotification"
                            // FLAG_INCLUDE_STOPPED_PACKAGES lets the broadcast reach applications
                            // that are in the stopped state.
                            intent.flags = Intent.FLAG_INCLUDE_STOPPED_PACKAGES
                            requireContext().sendBroadcast(intent)
                        }
                        .setNegativeButton(getString(R.string.home_str_cancel)) { dialog, _ ->
                            dialog.cancel()
                        }
                    val alert = builder.create()
                    alert.show()
                }
            }
            else -> return super.onOptionsItemSelected(item)
        }
        return true
    }

    /**
     * An inner class, so it reads the fragment's lists and dbManager directly; frag refers to the
     * same fragment.
     */
    inner class NotifyAdapter(frag: NotificationFragment) :
        RecyclerView.Adapter<RecyclerView.ViewHolder>() {

        private val frag: NotificationFragment

        init {
            this.frag = frag
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            // create a new view
            return when (viewType) {
                LAYOUT_HEADER -> {
                    val itemView = LayoutInflater.from(parent.context)
                        .inflate(R.layout.report_section_header, parent, false)
                    NotifyViewHolderHeader(itemView)
                }
                else -> {
                    val itemView = LayoutInflater.from(parent.context)
                        .inflate(R.layout.list_notification_row, parent, false)
                    NotifyViewHolderChild(itemView)
                }
            }
        }

        // Replace the contents of a view (invoked by the layout manager)
        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {

            if (holder.itemViewType == LAYOUT_HEADER) {
                val vHeader = holder as NotifyViewHolderHeader
                // Holders are recycled, so tvMore is made visible again on every bind.
                vHeader.tvMore.visibility = View.VISIBLE

                //Get element
                val sectionHeader = listSectionArrayList[position] as SectionHeader
                vHeader.tvHeader.text = sectionHeader.name
                // The section is told apart by comparing its title with the txt_system string. The
                // system header gets "see all" and the other header gets "clear".
                if (sectionHeader.name == requireContext().getString(R.string.txt_system)) {
                    vHeader.tvMore.text = getString(R.string.setting_str_see_all)
                } else {
                    vHeader.tvMore.text = getString(R.string.notification_str_clear)
                }
                vHeader.tvMore.setOnClickListener {
                    if (sectionHeader.name == requireContext().getString(R.string.txt_system)) {
                        // With no system notifications there is nothing to list, so the tap is
                        // ignored.
                        if (systemNotificationList.size == 0) {
                            return@setOnClickListener
                        }

                        val intent = Intent(requireActivity(), NotificationListActivity::class.java)
                        intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
                        // The full, uncapped system list is passed, not just the five rows shown
                        // here.
                        intent.putExtra("notificationList", systemNotificationList)
                        requireActivity().startActivity(intent)
                        requireActivity().overridePendingTransition(
                            R.anim.anim_slide_in_left,
                            R.anim.anim_slide_in_right
                        )
                    } else {
                        // Clear only asks for confirmation when transaction notifications exist.
                        // On OK the whole app_notification table is deleted and the section is
                        // rebuilt empty.
                        if (notificationList.size > 0) {
                            val builder = AlertDialog.Builder(activity)
                            builder.setTitle(getString(R.string.notification_str_clear_title))
                            builder.setMessage(getString(R.string.notification_str_clear_msg))
                                .setCancelable(false)
                                .setPositiveButton(getString(R.string.txt_ok)) { _, _ ->
                                    dbManager.deleteTable("app_notification")
                                    // getNotification reassigns this list from the database right
                                    // after, so the section ends up empty only because the table
                                    // was just deleted.
                                    notificationList.clear()
                                    getNotification()
                                    notifyAdapter.notifyDataSetChanged()
                                    (activity as MainActivity).setNotificationCount()
                                }
                                .setNegativeButton(getString(R.string.home_str_cancel)) { dialog, _ ->
                                    dialog.cancel()
                                }
                            val alert = builder.create()
                            alert.show()
                        }
                    }
                }
            } else {
                val vItem = holder as NotifyViewHolderChild

                //Get element
                val object2 = listSectionArrayList[position] as SectionChild

                // The icon is reset first because a recycled holder keeps its previous image. The
                // checks below override it, and type 2 is applied last, so it wins over the system
                // bell.
                vItem.logo.setImageResource(R.drawable.notification_bell)

                if (object2.sectionId == 2) {
                    vItem.logo.setImageResource(R.drawable.notification_bell1)
                }
                if (object2.type == 2) {
                    vItem.logo.setImageResource(R.drawable.sync)
                }


                // The background is likewise reset on every bind: unread rows are grey and read
                // rows white.
                vItem.itemView.setBackgroundColor(Color.parseColor("#EFEFF4"))
                if(object2.is_read == 1){
                    vItem.itemView.setBackgroundColor(Color.WHITE)
                }

                vItem.title.text = object2.name
                vItem.content.text = object2.description
                vItem.date.text = object2.created_at

                // The click captures this bind's SectionChild, so it opens the row that was bound
                // here even after a later rebuild.
                vItem.itemView.setOnClickListener{
                    notificationDtl(object2)
                }

                vItem.itemView.setOnLongClickListener {

                    // Type 3 rows cannot be deleted; returning true consumes the long press
                    // without a dialog.
                    if(object2.type == 3){
                        return@setOnLongClickListener true
                    }

                    val builder = AlertDialog.Builder(activity)
                    builder.setTitle("Delete Notification")
                    builder.setMessage("Are you sure you want to delete this?").setCancelable(false)
                        .setPositiveButton("Ok") { _, _ ->
                            val where = "WHERE id = ${object2.id}"
                            // System rows (section 2) live in notifications, as in updateAppNotification.
                            frag.dbManager.deleteDataFromTable(if (object2.sectionId == 2) "notifications" else "app_notification", where)
                            Toast.makeText(activity, "1 notification has been deleted from the list" , Toast.LENGTH_SHORT).show()
                            // Reloads with the progress dialog and a fresh rebuild, rather than
                            // removing a single adapter item.
                            frag.loadNotification()
                            (activity as MainActivity).setNotificationCount()
                        }
                        .setNegativeButton("Cancel") { dialog, _ ->
                            dialog.cancel()
                        }
                    val alert = builder.create()
                    alert.show()

                    true
                }
            }
        }

        /**
         * Reads the same list that getNotification rebuilds, so the count is only correct after
         * notifyDataSetChanged follows each rebuild.
         */
        override fun getItemCount(): Int {
            return frag.listSectionArrayList.size
        }

        override fun getItemViewType(position: Int): Int {
            // Returns 1 for rows and 0 for headers, matching LAYOUT_ROW and LAYOUT_HEADER in
            // onCreateViewHolder and onBindViewHolder.
            return if (!listSectionArrayList[position].isHeader) 1 else 0
        }

        /**
         * Holds the section title and the "see all" or "clear" action view.
         */
        inner class NotifyViewHolderHeader(itemView: View) : RecyclerView.ViewHolder(itemView) {

            var tvHeader: TextView = itemView.findViewById(R.id.tvHeader) as TextView
            var tvMore: TextView = itemView.findViewById(R.id.tvMore) as TextView

        }

        /**
         * Holds the icon, title, description and date views for one notification row.
         */
        inner class NotifyViewHolderChild(itemView: View) : RecyclerView.ViewHolder(itemView) {

            var logo: ImageView = itemView.findViewById(R.id.imgView) as ImageView
            var title: TextView = itemView.findViewById(R.id.titleTxtView) as TextView
            var content: TextView = itemView.findViewById(R.id.contentTxtView) as TextView
            var date: TextView = itemView.findViewById(R.id.dateTxtView) as TextView

        }
    }
}
