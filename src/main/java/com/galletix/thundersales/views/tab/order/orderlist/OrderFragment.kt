/*
 * Keeps the locally stored, not yet sent records in one list per transaction-type tab and lets the
 * user open, select, cancel, delete, copy and send them. onCreateView sets up the managers, views
 * and settings, then builds the tabs from per-type counts read over temp_trans, temp_payment and
 * temp_checkin, and loads the list for the current type. transTypeID decides which list the inner
 * OrderAdapter counts and binds: 6 uses payList, 9 uses checkinList, and any other value uses
 * transList filtered by trans_type. Sending runs in order: a confirmation dialog, then a
 * background send on Dispatchers.IO that fills sendMessage, then a status dialog, a local
 * notification and a full UI reload. Multi-select state is split between selectedList (row ids as
 * strings) and MainActivity's select-multiple flag. That flag picks the menu and decides whether a
 * row tap opens the record or toggles it.
 */
package com.galletix.thundersales.views.tab.order.orderlist

import android.app.AlertDialog
import android.app.ProgressDialog
import android.content.ContentValues
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.galletix.thundersales.views.modules.checkin.CheckInActivity
import com.galletix.thundersales.views.modules.payment.PaymentCustActivity
import com.galletix.thundersales.views.modules.payment.PaymentSummaryActivity
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.tabs.TabLayout
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.galletix.thundersales.R
import com.galletix.thundersales.database.DatabaseManager
import com.galletix.thundersales.models.CheckIn
import com.galletix.thundersales.models.NewCustomer
import com.galletix.thundersales.models.Payment
import com.galletix.thundersales.models.Stock
import com.galletix.thundersales.models.Trans
import com.galletix.thundersales.models.TransDtl
import com.galletix.thundersales.models.TransType
import com.galletix.thundersales.utils.APIManager
import com.galletix.thundersales.utils.MyUtils
import com.galletix.thundersales.utils.NetworkManager
import com.galletix.thundersales.utils.SettingManager
import com.galletix.thundersales.utils.TransManager
import com.galletix.thundersales.utils.extension.currency
import com.galletix.thundersales.views.tab.END_EDIT_PAY_REQUEST
import com.galletix.thundersales.views.tab.END_PAY_REQUEST
import com.galletix.thundersales.views.tab.END_TRANS_REQUEST
import com.galletix.thundersales.views.tab.MainActivity
import com.galletix.thundersales.views.tab.setting.configuration.showNotifCustInfokey
import com.galletix.thundersales.views.tab.setting.configuration.showTransRemarkKey
import java.lang.reflect.Type
import java.util.ArrayList
import java.util.concurrent.CountDownLatch
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject
import com.galletix.thundersales.views.tab.setting.transhistory.TransHistoryActivity
import com.galletix.thundersales.views.tab.order.summary.CartListingActivity
import com.galletix.thundersales.views.tab.order.customer.CustomerActivity

/**
 * Fragment that holds the pending-records screen. It must be hosted by MainActivity, because many
 * paths cast requireContext() or activity to it.
 */
class OrderFragment : Fragment() {
    /**
     * The factory takes no arguments. Everything the fragment shows is read from the database and
     * the MyPref preferences when its view is created.
     */
    companion object {
        @JvmStatic
        fun newInstance() =
            OrderFragment()
    }

    /**
     * These are set in onCreateView through initView. They are lateinit, so any method that
     * touches them before the view exists throws.
     */
    private lateinit var orderView : View
    private lateinit var orderListAdapter : OrderAdapter
    private lateinit var recView : RecyclerView
    private lateinit var historyFloatBtn: FloatingActionButton

    private lateinit var tabLayout: TabLayout
    /**
     * initObject calls getUserSettingList before initData reads userSetting.isVanSalesModule from
     * it.
     */
    private lateinit var setM: SettingManager

    lateinit var db : DatabaseManager
    /**
     * Besides the per-transaction helpers called here, transM holds the transaction being edited.
     * onTransClick calls destroy and then sets mTrans before it opens the cart screen.
     */
    lateinit var transM : TransManager
    /**
     * This is the current tab's type id. It stays 0 until setupOrderTab adopts the first listed
     * type. Throughout this class, 6 selects the payment list and 9 the check-in list, and every
     * other value filters temp transactions by trans_type.
     */
    var transTypeID : Int = 0

    /**
     * This is the index of the selected tab in transTypeList. It is kept in step by the tab
     * listener and by reloadOrderTab.
     */
    private var selectedTab : Int = 0
    /**
     * It is read from company_info only when the van sales module is on, and otherwise stays 0.
     * The sold_qty rollback in the cancel and delete handlers therefore needs both the module flag
     * and a value of 1.
     */
    private var is_deduct_qty : Int = 0
    /**
     * This guards the tab listener. reloadOrderTab sets it to false while it rebuilds and
     * reselects tabs, so those programmatic selections don't reload lists, clear the selection or
     * overwrite the saved default type.
     */
    private var isRefreshTab : Boolean = true
    /**
     * When true, each line checkStatus or checkPaymentStatus adds to sendMessage is followed by
     * the customer code and name and a blank line.
     */
    var isShowNotifCustInfo : Boolean = false
    /**
     * reloadOrderListAdapter reads this again before every redraw, so a change made on the
     * settings screen shows on the next refresh.
     */
    private var isShowRemark : Boolean = false
    /**
     * sendDataToServer clears it after its result dialog and reload.
     */
    var transHasPayment : Boolean = false    // set true when a sent invoice or cash sale returns payment data
    /**
     * This is the photo count returned by api.uploadImage for the payment being processed. It is
     * reset to 0 on every successful payment, so a payment without images reports 0.
     */
    var imgCount : Int = 0

    /**
     * These three lists are the row sources for the adapter. Each loader replaces its list as a
     * whole, and only the list that matches transTypeID is shown.
     */
    var transList = ArrayList<Trans>()
    var payList = ArrayList<Payment>()
    /**
     * The tabs are created in this list's order, so tab.position indexes it directly.
     * reloadOrderTab reads it again before the tabs are rebuilt.
     */
    private var transTypeList = ArrayList<TransType>()
    var checkinList = ArrayList<CheckIn>()
    /**
     * Holds the ids, as strings, of the rows picked in multi-select mode for whichever list is
     * showing. It is cleared when the tab changes and when the mode ends.
     */
    var selectedList = arrayListOf<String>()

    lateinit var api : APIManager
    /**
     * Collects the send report, one numbered line per record. It is reset in sendOrderConfirmation
     * and by the result dialog's close button. The same text is shown in that dialog and in the
     * local notification.
     */
    var sendMessage = ""

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        orderView = inflater.inflate(R.layout.fragment_order, container, false)
        // initObject must run first: initView attaches orderListAdapter, and initData reads setM
        // and db.
        initObject()
        initView()
        initData()
        // While transTypeID is still 0, setupOrderTab adopts the first listed type, so the load
        // below already uses a real type.
        setupOrderTab()
        // The initial load uses the same type dispatch as onTabSelected: payments, check-ins, or
        // transactions of the current type.
        when (transTypeID) {
            6 -> {
                getPayList()
            }
            9 -> {
                getCheckInList()
            }
            else -> {
                getTransList(transTypeID)
            }
        }
        return orderView
    }

    private fun initObject(){
        db = DatabaseManager.getInstance(requireContext())
        transM = TransManager.getInstance(requireContext())
        api = APIManager(requireContext())
        // The adapter is created here, before initView assigns it to the RecyclerView.
        orderListAdapter = OrderAdapter()
        setM = SettingManager.getInstance(requireContext())
        setM.getUserSettingList()
    }

    private fun initData(){
        // Reads the type list with a pending count per type, taken from the three temp tables.
        // setupOrderTab appends trans_count to the tab titles.
        transTypeList = db.getAllTransTypeAndCount("temp_trans", "temp_payment", "temp_checkin")

        // MyPref is opened in private mode (0). It holds the display toggles read here and the
        // default tab saved by the listeners.
        val pref = requireActivity().getSharedPreferences("MyPref", 0)
        isShowRemark = pref.getBoolean(showTransRemarkKey, false)
        isShowNotifCustInfo = pref.getBoolean(showNotifCustInfokey, false)

        if (setM.userSetting.isVanSalesModule){
            // Example: with compID 5, the value is read from is_deduct_qty in company_info WHERE
            // company_id = 5.
            val whrSql = "WHERE company_id = ${db.compID}"
            is_deduct_qty = db.getIntFromTable("is_deduct_qty", "company_info", whrSql)
        }
    }

    private fun initView(){
        setHasOptionsMenu(true)    //Register menu inside fragment
        recView = orderView.findViewById(R.id.order_r_view)
        recView.layoutManager = LinearLayoutManager(context)
        recView.itemAnimator = DefaultItemAnimator()
        recView.adapter = orderListAdapter
        historyFloatBtn = orderView.findViewById(R.id.historyFloatBtn)
        tabLayout = orderView.findViewById(R.id.transTabLayout)

        // The click handler uses historyFloatBtn, so it is set up only after the findViewById
        // calls above.
        setupOnClick()
    }

    private fun setupOnClick(){
        historyFloatBtn.setOnClickListener {
            val intent = Intent(requireContext(), TransHistoryActivity::class.java)
            // Passes the current tab's type so the history screen starts on the same type.
            // SINGLE_TOP reuses the screen if it is already at the top of the stack.
            intent.putExtra("transTypeID", transTypeID)
            intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
            startActivity(intent)
            requireActivity().overridePendingTransition(R.anim.anim_slide_in_left, R.anim.anim_slide_in_right)
        }
    }

    private fun setupOrderTab(){
        // Tabs are built only when the layout is empty. reloadOrderTab and resetTabBar empty it
        // first so that this runs again. Each tab is added in transTypeList order, so position i
        // maps to transTypeList[i].
        if (tabLayout.tabCount == 0) {
            for (transType in transTypeList) {
                // The first type in the list becomes the current type only when none is set yet.
                if (transTypeID == 0)
                    transTypeID = transType.id

                // Type 10 gets a fixed GRN label and other types use their own name. Example: a
                // type named X with trans_count 3 gives "X (3)"; with a count of 0 it gives just
                // "X".
                var tabTitle: String? = if (transType.id == 10) "GRN" else transType.trans_type
                if (transType.trans_count > 0)
                    tabTitle += " (${transType.trans_count})"

                // A type with no matching case below keeps icon null and gets a text-only tab.
                var icon: Int? = null
                when (transType.id) {
                    1 -> icon = R.drawable.trans_qt
                    2 -> icon = R.drawable.trans_so
                    3 -> icon = R.drawable.trans_iv
                    4 -> icon = R.drawable.trans_cs
                    5 -> icon = R.drawable.trans_cn
                    6 -> icon = R.drawable.trans_or
                    9 -> icon = R.drawable.check_in
                    10 -> icon = R.drawable.trans_grn
                    11 -> icon = R.drawable.trans_do
                }

                val tab = tabLayout.newTab().setText(tabTitle)
                if (icon != null){
                    tab.setIcon(icon)
                }

                tabLayout.addTab(tab)
            }
            // The listener is added only after all tabs exist. TabLayout selects the first tab
            // added to an empty layout, and that first selection happens before the listener is
            // attached, so it triggers no load. onCreateView does the first load instead.
            tabLayout.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
                override fun onTabSelected(tab: TabLayout.Tab) {
                    if (isRefreshTab) {
                        // Switching tabs drops the current selection, because selectedList holds
                        // ids from the list that was showing. The count and title are reset with
                        // it.
                        if (getSelMultiMode()){
                            selectedList.clear()
                            (requireContext() as MainActivity).setSelectedItem(selectedList.size)
                            setTitle()
                        }

                        // get selected tab
                        val transType = transTypeList[tab.position]
                        transTypeID = transType.id
                        selectedTab = tab.position
                        // set default tab
                        val pref = activity!!.getSharedPreferences("MyPref", 0)
                        // Saves the chosen type under the transTypeID key, the same key the
                        // new-order and row-click paths write.
                        with(pref.edit()) {
                            putInt("transTypeID", transType.id)
                            apply()
                        }
                        when (transTypeID) {
                            6 -> {
                                getPayList()
                            }
                            9 -> {
                                getCheckInList()
                            }
                            else -> {
                                getTransList(transTypeID)
                            }
                        }
                    }
                }

                // Reselecting only brings transTypeID and selectedTab back in step; it does not
                // reload the list.
                override fun onTabReselected(tab: TabLayout.Tab) {
                    if (isRefreshTab) {
                        // get selected tab
                        val transType = transTypeList[tab.position]
                        transTypeID = transType.id
                        selectedTab = tab.position
                    }
                }

                override fun onTabUnselected(tab: TabLayout.Tab) {
                }
            })
        }
    }

    /**
     * Rebuilds the tabs with fresh counts and reselects the tab whose id equals transTypeID. If
     * that type is no longer listed, no tab is explicitly selected and selectedTab keeps its old
     * value.
     */
    fun reloadOrderTab(){
        transTypeList = db.getAllTransTypeAndCount("temp_trans", "temp_payment", "temp_checkin")

        // Turns off the listener's work during the rebuild. The listeners are also removed, so
        // setupOrderTab attaches exactly one new listener.
        isRefreshTab = false
        // Emptying the tabs makes setupOrderTab's tabCount == 0 check pass.
        tabLayout.removeAllTabs()
        tabLayout.clearOnTabSelectedListeners()
        setupOrderTab()
        // Example: types [1, 2, 6] with transTypeID 6 stop at i = 2 and select the third tab.
        // Because isRefreshTab is false, that selection loads nothing.
        var i = 0
        for (transType in transTypeList) {
            if (transType.id == transTypeID) {
                selectedTab = i
                // The !! holds because i is a position in transTypeList, which setupOrderTab has
                // just turned into the same number of tabs.
                tabLayout.getTabAt(selectedTab)!!.select()
                break
            }
            i += 1
        }
        isRefreshTab = true
    }

    private fun setTitle() {
        // Example: three picked rows set the activity title to "3 Selected".
        requireActivity().title = selectedList.size.toString() + " Selected"
    }

    /**
     * Shows a non-cancelable progress dialog and pauses for 150 ms on the main thread. It then
     * reads the rows on IO, and back on the main thread redraws the adapter and dismisses the
     * dialog. transList is replaced by one assignment before notifyDataSetChanged, so the redraw
     * sees the complete new list.
     */
    fun getTransList(transType: Int) {
        // Example: type 3 gives the filter " AND trans_type = 3"; the ordering argument below
        // sorts by ID ascending.
        val whrSql =  " AND trans_type = $transType"

        val pg = ProgressDialog(activity)
        pg.setCancelable(false)
        pg.setCanceledOnTouchOutside(false)
        pg.setMessage("Loading....")
        pg.show()

        GlobalScope.launch(Dispatchers.Main) {
            // delay suspends the coroutine without blocking the main thread, so the progress
            // dialog can draw before the query starts.
            delay(150)

            withContext(Dispatchers.IO){
                transList = db.getAllTrans("", whrSql, " ORDER BY ID ASC")
            }

            reloadOrderListAdapter()
            pg.dismiss()
        }
    }

    /**
     * Follows the same flow as getTransList, with a 300 ms pause and empty filter arguments. The
     * payment rows come back ordered by ID ascending.
     */
    private fun getPayList(){
        val pg = ProgressDialog(activity)
        pg.setCancelable(false)
        pg.setCanceledOnTouchOutside(false)
        pg.setMessage("Loading....")
        pg.show()

        GlobalScope.launch(Dispatchers.Main) {
            delay(300)

            withContext(Dispatchers.IO){
                payList = db.getAllPayment("", "", " ORDER BY ID ASC")
            }

            reloadOrderListAdapter()
            pg.dismiss()
        }
    }

    /**
     * Follows the same flow with a 300 ms pause. It reads from temp_checkin, passing 0 and null
     * for the remaining arguments, ordered by ID.
     */
    private fun getCheckInList(){
        val pg = ProgressDialog(activity)
        pg.setCancelable(false)
        pg.setCanceledOnTouchOutside(false)
        pg.setMessage("Loading....")
        pg.show()

        GlobalScope.launch(Dispatchers.Main) {
            delay(300)

            withContext(Dispatchers.IO){
                checkinList = db.getAllCheckin("temp_checkin", "", 0, " ORDER BY ID", null)
            }

            reloadOrderListAdapter()
            pg.dismiss()
        }
    }

    /**
     * The synchronous counterpart of the three loaders. It rebuilds the tabs, reads the current
     * type's list on the calling thread without a progress dialog, and redraws. It reads the
     * customer-info toggle first, so send reports built after this use the current setting.
     */
    fun reloadPaymentOrTransList(){
        val pref = requireActivity().getSharedPreferences("MyPref", 0)
        isShowNotifCustInfo = pref.getBoolean(showNotifCustInfokey, false)
        // The tab counts are refreshed before the list. reloadOrderTab leaves transTypeID
        // unchanged, so the dispatch below uses the same type as before.
        reloadOrderTab()
        when (transTypeID) {
            6 -> {
                val order = " ORDER BY ID ASC"
                payList = db.getAllPayment("", "", order)

            }
            9 -> {
                val order = " ORDER BY ID"
                checkinList = db.getAllCheckin("temp_checkin", "", 0, order, null)

            }
            else -> {
                val whrSql = " AND trans_type = $transTypeID"
                val order = " ORDER BY ID ASC"
                transList = db.getAllTrans("", whrSql, order)
            }
        }

        reloadOrderListAdapter()
    }

    /**
     * Only sets the field. The tabs and the list follow only after a reload, such as
     * reloadPaymentOrTransList.
     */
    fun updateTransID(transID : Int){
        this.transTypeID = transID
    }

    /**
     * Empties the tab bar and resets the index, so the next setupOrderTab call rebuilds the tabs.
     * transTypeID is left as it is.
     */
    fun resetTabBar(){
        selectedTab = 0
        tabLayout.removeAllTabs()
    }

    /**
     * Reads the mode from the hosting MainActivity. The cast throws if any other activity hosts
     * the fragment.
     */
    fun getSelMultiMode(): Boolean {
        return (requireContext() as MainActivity).isSelectMultiple()
    }

    /**
     * Reads the remark toggle again so a settings change shows, then redraws every row from the
     * current list.
     */
    private fun reloadOrderListAdapter(){
        val pref = requireActivity().getSharedPreferences("MyPref", 0)
        isShowRemark = pref.getBoolean(showTransRemarkKey, false)
        orderListAdapter.notifyDataSetChanged()
    }

    /**
     * Leaves multi-select mode. It clears the flag and the selection, invalidates the menu so
     * onCreateOptionsMenu inflates the normal menu again, restores the title and redraws the rows
     * without their marks.
     */
    private fun reloadTabAfterSelectMultiple() {
        (requireContext() as MainActivity).setSelectMultiple(false)
        requireActivity().invalidateOptionsMenu()
        selectedList.clear()
        requireActivity().title = "Transaction"
        reloadOrderListAdapter()
    }

    /**
     * Refreshes this fragment's tabs and list. It then asks MainActivity to refresh its home and
     * notification screens and the bottom bar counts, and rebuilds the menu.
     */
    fun reloadAllUI() {
        reloadPaymentOrTransList()
        (activity as MainActivity).callHomeFragment(1)
        (activity as MainActivity).callNotificationFragment()
        (activity as MainActivity).reloadBottomBarCount()
        requireActivity().invalidateOptionsMenu()
        // findViewById returns the first view with id selected_icon in the fragment's hierarchy,
        // so this hides that one view. The other rows take their state from the next bind.
        requireView().findViewById<ImageView>(R.id.selected_icon).visibility = View.GONE
    }

    /**
     * Sends the transaction lists. It first reads the company link id and a setting value, then
     * runs the worker overload on IO. Afterwards, on the main thread, it shows the collected
     * sendMessage, leaves multi-select mode, posts a local notification and reloads the whole UI.
     */
    private fun sendDataToServer() {
        // Each pass overwrites the id, so the last row's id is kept. With no rows it stays 0.
        var userHasCompID = 0
        for (userHasCompany in db.getAllUserHasCompany())
            userHasCompID = userHasCompany.id

        // Example: with compID 5, the value column is read for setting_id 28 of company 5. The
        // result is passed to the worker as is.
        val whrSql = "WHERE company_id = ${db.compID} AND setting_id = 28"
        val staffAndSP = db.getIntFromTable("value", "user_has_setting", whrSql)

        val pg = ProgressDialog(activity)
        pg.setCancelable(false)
        pg.setCanceledOnTouchOutside(false)
        pg.setMessage(getString(R.string.order_str_start_send)+"...")
        pg.show()

        GlobalScope.launch(Dispatchers.Main) {
            withContext(Dispatchers.IO){
                // withContext suspends until this block returns, so the dialog below is built only
                // after the worker has finished adding to sendMessage.
                sendDataToServer(userHasCompID, staffAndSP, pg)
            }

            // The status dialog is created after the send, so its message holds the line for every
            // record processed.
            val builder = AlertDialog.Builder(activity)
            builder.setTitle(getString(R.string.order_str_send_status))
                .setMessage(sendMessage)
                .setCancelable(false)
            // Close clears sendMessage for the next send. The notify button passes the same text
            // to MyUtils instead and leaves it in place.
            builder.setPositiveButton(getString(R.string.order_str_close)) { _, _ ->
                sendMessage = ""
            }
            builder.setNegativeButton(getString(R.string.order_str_notify_admin)) { _, _ ->
                MyUtils.sendWhatsappMsg(requireContext(), sendMessage)
            }
            builder.create().show()

            // Multi-select is ended before reloadAllUI, so the selection is empty when the tabs
            // and the list are rebuilt.
            reloadTabAfterSelectMultiple()
            MyUtils.triggerLocalNotification(requireContext(),"Send Status", sendMessage)
            reloadAllUI()
            // Reset after the reload so the next send starts with the flag false.
            transHasPayment = false
            pg.dismiss()
        }
    }

    /**
     * Records one transaction's send result in sendMessage and updates the local data. On success,
     * payments returned for an invoice (3) or cash sale (4) are linked to history and reported,
     * over-qty flags are reset, and the server id is stored. An so_qty failure that carries data
     * sets the status back to 1 and flags the detail lines the server named. Every failure adds a
     * Failed line.
     */
    fun checkStatus(status: Boolean, transID: Long, jsonResult: JSONObject, count : Int,
                            trans : Trans, pg: ProgressDialog) {
        // Example: with the toggle on, cust_code C01 and name Shop A give "(C01) Shop A" followed
        // by a blank line; with it off, nothing is appended.
        val custMsgType = if (isShowNotifCustInfo) "(${trans.cust_code}) ${trans.cust_name}\n\n" else ""

        // Success needs both a true status and a positive id. A true status with id 0 skips the
        // so_qty branch, which needs status false, and is reported as Failed by the last branch.
        if (status && transID > 0) {
            sendMessage += "${count}. ${trans.trans_no} - Sent successful\n" + custMsgType
            if ((trans.trans_type == 3 || trans.trans_type == 4) && jsonResult.has(
                    "payment")) {
                val payment = jsonResult.getJSONArray("payment")
                if (payment != null){
                    // transHasPayment is set only when at least one payment came back. An empty
                    // array leaves it unchanged.
                    if (payment.length() > 0){
                        transHasPayment = true
                    }
                    for (i in 0 until payment.length()) {
                        val paymentObject: JSONObject = payment.getJSONObject(i)
                        // Missing fields fall back to an empty string and 0. Those defaults are
                        // still passed to updatePaymentToHistory.
                        val trans_no = paymentObject.optString("trans_no", "")
                        val payment_id = paymentObject.optLong("payment_id", 0)

                        // Each returned payment is tied to this transaction's server id, using the
                        // payment number and id taken from the response.
                        trans.updatePaymentToHistory(requireActivity(), transID, trans_no, payment_id)

                        if (trans.trans_type == 3) {
                            // Example: count 2 and payment number P-1 add "2. P-1 - Sent
                            // successful" under the transaction's own line, with the same number.
                            // A notification is saved for each payment.
                            sendMessage += "${count}. $trans_no - Sent successful \n"
                            api.saveNotification("Invoice Payment Sent", "$trans_no - Sent successful", 1)
                        } else if (trans.trans_type == 4) {
                            sendMessage += "${count}. $trans_no - Sent successful \n"
                            api.saveNotification("Cash Sales Payment Sent", "$trans_no - Sent successful", 1)
                        }
                    }
                }
            }
            // Over-qty flags are cleared on every successful send, whether or not payments were
            // returned.
            transM.resetTransIsOverQty(requireActivity(), trans.id)

            // Stores the server's transID on the local transaction; this is the last step of the
            // success path.
            trans.updateTransactionInfo(requireActivity(), transID)

        } else if (!status && jsonResult.has("type") && jsonResult.has("data")) {
            // On an so_qty failure the transaction goes back to status 1, and the server's data
            // array names the stock lines involved. Any other type with data only produces the
            // Failed line below.
            if (jsonResult.optString("type", "") == "so_qty") {
                trans.updateTransStatus(requireActivity(), 1)

                // The flags are cleared first, so only the lines named in this response end up
                // flagged.
                transM.resetTransIsOverQty(requireActivity(), trans.id)

                // Get over qty array
                val stockList = ArrayList<Stock>()
                val data = jsonResult.getJSONArray("data")
                data?.let { _data ->
                    for (i in 0 until _data.length()) {
                        // Only stock_code, uom and location are read. Together they form the key
                        // that is matched against the detail lines below.
                        val myStock = Stock()
                        val obj = _data.getJSONObject(i)
                        obj?.let { o ->
                            myStock.stock_code = o.optString("stock_code", "")
                            myStock.uom = o.optString("uom", "")
                            myStock.location = o.optString("location", "")

                            stockList.add(myStock)
                        }
                    }
                }

                // Set over qty that affected
                if (stockList.isNotEmpty()) {
                    val sqlOrder = "ORDER BY id ASC"
                    // The detail lines are loaded once and scanned for each returned stock. One
                    // stock can flag several lines that share the same key.
                    val transDtlList = db.getAllTransDtl("", trans, "", sqlOrder)

                    stockList.forEach { stock ->
                        transDtlList.forEach { transDtl ->
                            if (transDtl.stock_code == stock.stock_code && transDtl.uom == stock.uom && transDtl.location == stock.location) {
                                // Sets the flag on the in-memory line, then passes the line's id
                                // to updateTransSOQty.
                                transDtl.is_over_qty = 1
                                transM.updateTransSOQty(requireActivity(), transDtl.id)
                            }
                        }
                    }
                }
            }
            // This branch reports Failed even after the so_qty flags have been applied.
            sendMessage += "${count}. ${trans.trans_no} - Failed \n" + custMsgType
        } else {
            sendMessage += "${count}. ${trans.trans_no} - Failed \n" + custMsgType
        }
    }

    /**
     * The payment version of sendDataToServer. It has no setting lookup and does not touch
     * transHasPayment. sendPaymentDataToServerBody runs on IO, then the same result dialog,
     * notification and reload follow.
     */
    private fun sendPaymentDataToServer() {
        var userHasCompID = 0
        for (userHasCompany in db.getAllUserHasCompany())
            userHasCompID = userHasCompany.id

        val pg = ProgressDialog(activity)
        pg.setCancelable(false)
        pg.setCanceledOnTouchOutside(false)
        pg.setMessage(getString(R.string.order_str_start_send)+"...")
        pg.show()

        GlobalScope.launch(Dispatchers.Main) {
            withContext(Dispatchers.IO){
                sendPaymentDataToServerBody(userHasCompID, pg)
            }

            val builder = AlertDialog.Builder(activity)
            builder.setTitle(getString(R.string.order_str_send_status))
                .setMessage(sendMessage)
                .setCancelable(false)
            builder.setPositiveButton(getString(R.string.order_str_close)) { _, _ ->
                sendMessage = ""
            }
            builder.setNegativeButton(getString(R.string.order_str_notify_admin)) { _, _ ->
                MyUtils.sendWhatsappMsg(requireContext(), sendMessage)
            }
            builder.create().show()


            reloadTabAfterSelectMultiple()
            MyUtils.triggerLocalNotification(requireContext(),"Send Status", sendMessage)
            reloadAllUI()
            pg.dismiss()
        }
    }

    /**
     * Records one payment's result. On success with a positive id, it uploads any attached images
     * and blocks the calling thread until sendPhotoLatch reaches zero. It then reports the photo
     * count and stores the server id. The await means it must not be called on the main thread.
     */
    fun checkPaymentStatus(status: Boolean, transID: Long, pay: Payment, count: Int, pg: ProgressDialog) {
        val custMsgType = if (isShowNotifCustInfo) "(${pay.cust_code}) ${pay.cust_name}\n\n" else ""

        if (status && transID > 0) {
            imgCount = 0
            if (!pay.payment_img.isNullOrEmpty()) {
                // payment_img is parsed as a JSON object whose img array Gson turns into a list of
                // strings. Malformed JSON, or a missing img key, throws here.
                val images_obj = JSONObject(pay.payment_img)
                val images_array = images_obj.getJSONArray("img").toString()
                val listType: Type = object : TypeToken<ArrayList<String>>() {}.type
                val myBase64Array: ArrayList<String>? = Gson().fromJson(images_array, listType)
                if (!myBase64Array.isNullOrEmpty()){
                    // The progress text is changed through runOnUiThread because this method runs
                    // off the main thread.
                    requireActivity().runOnUiThread(Runnable {
                        MyUtils.setProgressDialogMsg(pg, "Sending>>>>1")
                    })
                    // A fresh latch with count 1 is assigned before uploadImage starts, so the
                    // upload counts down this latch and not one that has already reached zero. An
                    // old zero latch would let the await return at once.
                    api.sendPhotoLatch = CountDownLatch(1)
                    imgCount = api.uploadImage(myBase64Array, "Payment")
                    api.sendPhotoLatch.await()     // wait until countdown latch hit zero, i.e., all the files are uploaded (Image)
                }
            }

            // Example: count 1, number P-7 and two photos give "1. P-7 - Sent successful", then "
            // - 2 Photo sent ", then the optional customer text.
            sendMessage += "${count}. ${pay.trans_no} - Sent successful\n" +
                    " - $imgCount Photo sent \n" + custMsgType
            // The server id is stored only after the uploads finish, or right away when there are
            // no images.
            pay.updatePaymentInfo(requireActivity(), transID)
        } else {
            sendMessage += "${count}. ${pay.trans_no} - Failed \n" + custMsgType
        }
    }

    /**
     * The check-in version: no company lookup, sendCheckInData runs on IO with the dialog, then
     * the same result dialog, notification and reload follow.
     */
    private fun sendCheckInDataToServer() {
        val pg = ProgressDialog(activity)
        pg.setCancelable(false)
        pg.setCanceledOnTouchOutside(false)
        pg.setMessage(getString(R.string.order_str_start_send)+"...")
        pg.show()

        GlobalScope.launch(Dispatchers.Main) {
            withContext(Dispatchers.IO){
                sendCheckInData(pg)
            }

            val builder = AlertDialog.Builder(activity)
            builder.setTitle(getString(R.string.order_str_send_status))
                .setMessage(sendMessage)
                .setCancelable(false)
            builder.setPositiveButton(getString(R.string.order_str_close)) { _, _ ->
                sendMessage = ""
            }
            builder.setNegativeButton(getString(R.string.order_str_notify_admin)) { _, _ ->
                MyUtils.sendWhatsappMsg(requireContext(), sendMessage)
            }
            builder.create().show()


            reloadTabAfterSelectMultiple()
            MyUtils.triggerLocalNotification(requireContext(),"Send Status", sendMessage)
            reloadAllUI()
            pg.dismiss()
        }
    }

    /**
     * Entry point for the send menu action. It checks connectivity and resets sendMessage. For the
     * current type it then refuses an empty list, or an empty selection in multi-select mode,
     * before asking for confirmation. OK starts the send that matches the type.
     */
    private fun sendOrderConfirmation() {
        // The offline check returns before sendMessage is reset, so an earlier report text stays
        // until the next attempt made while online.
        if (!NetworkManager.isOnline(requireContext())) {
            Toast.makeText(context, "No internet connection", Toast.LENGTH_SHORT).show()
            return
        }

        val sentSelectedMsg = "${getString(R.string.order_str_sent_selected_confirm_msg)}?"
        val sentAllMsg = "${getString(R.string.order_str_sent_all_confirm_msg)}?"
        // The wording depends on the mode: "selected" in multi-select mode, "all" otherwise.
        val showMsg = if (getSelMultiMode())
            sentSelectedMsg
        else
            sentAllMsg
        sendMessage = "" //reset

        when (transTypeID) {
            6 -> {
                // Example: with multi-select on and nothing picked, the no-transaction toast shows
                // even if payList has rows.
                if (payList.size == 0 || (getSelMultiMode() && selectedList.size == 0)) {
                    Toast.makeText(context, getString(R.string.order_str_no_trans_found), Toast.LENGTH_SHORT)
                        .show()
                    return
                }
                val builder = AlertDialog.Builder(activity)
                builder.setTitle(getString(R.string.order_str_sent_trans))
                builder.setMessage(showMsg)
                    .setCancelable(false)
                    .setPositiveButton(getString(R.string.txt_ok)) { _, _ ->
                        sendPaymentDataToServer()
                    }
                    .setNegativeButton(getString(R.string.home_str_cancel)) { dialog, _ ->
                        dialog.cancel()
                    }
                builder.create().show()
            }
            9 -> {
                if (checkinList.size == 0 || (getSelMultiMode() && selectedList.size == 0)) {
                    Toast.makeText(context, getString(R.string.order_str_no_trans_found), Toast.LENGTH_SHORT)
                        .show()
                    return
                }
                val builder = AlertDialog.Builder(activity)
                builder.setTitle(getString(R.string.order_str_sent_trans))
                builder.setMessage(showMsg)
                    .setCancelable(false)
                    .setPositiveButton(getString(R.string.txt_ok)) { _, _ ->
                        sendCheckInDataToServer()
                    }
                    .setNegativeButton(getString(R.string.home_str_cancel)) { dialog, _ ->
                        dialog.cancel()
                    }
                builder.create().show()
            }
            else -> {
                if (transList.size == 0 || (getSelMultiMode() && selectedList.size == 0)) {
                    Toast.makeText(context, getString(R.string.order_str_no_trans_found), Toast.LENGTH_SHORT)
                        .show()
                    return
                }
                val builder = AlertDialog.Builder(activity)
                builder.setTitle(getString(R.string.order_str_sent_trans))
                builder.setMessage(showMsg)
                    .setCancelable(false)
                    .setPositiveButton(getString(R.string.txt_ok)) { _, _ ->
                        sendDataToServer()
                    }
                    .setNegativeButton(getString(R.string.home_str_cancel)) { dialog, _ ->
                        dialog.cancel()
                    }
                builder.create().show()
            }
        }
    }

    /**
     * The callback ignores all three of its results, so this call reports nothing back to the
     * fragment.
     */
    fun postNewCustData(newCust: NewCustomer) {
        api.postNewCustDataAPI(newCust) { _, _, _ -> }
    }

    /**
     * For each detail line, subtracts the line's quantity from sold_qty in stock_location_qty for
     * that stock, company, location and uom, reading and then writing line by line. Example:
     * sold_qty 10 and a line of 3 leave 7. Two lines of 2 on the same key at 10 run one after the
     * other and leave 6.
     */
    private fun deductSoldQty(transDtlList: ArrayList<TransDtl>) {
        transDtlList.forEach { transDtl ->
            val whrSql = "WHERE stock_code = ? AND company_id = ? AND location = ? AND uom = ?"
            // The read and the update below both use each line's own location.
            var params = arrayOf(transDtl.stock_code, db.compID.toString(), transDtl.location, transDtl.uom)
            // The read binds its placeholders in the order stock, company, location, uom.
            var soldQty = db.getDoubleFromTable("sold_qty", "stock_location_qty", whrSql, true, params)

            soldQty -= transDtl.quantity

            val values = ContentValues()
            values.put("sold_qty", soldQty)

            // Update row
            params = arrayOf(db.compID.toString(), transDtl.stock_code, transDtl.location, transDtl.uom)
            db.updateTableRow("stock_location_qty", values, "company_id = ? AND stock_code = ? AND location = ? AND uom = ?", params)
        }
    }

    /*
     *  Create the actionbar menu for every transaction type tab
     */
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        // The menu follows MainActivity's mode. The Select options and
        // reloadTabAfterSelectMultiple call invalidateOptionsMenu, so this runs again when the
        // mode changes.
        if (!getSelMultiMode()) {
            inflater.inflate(R.menu.orderfragment_menu, menu)
        } else {
            inflater.inflate(R.menu.orderfragment_menu2, menu)
        }
        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Handle item selection
        when (item.itemId) {
            // Creates a new entry. It saves the current type, then opens the customer picker for
            // every type except payments (6), which open the payment customer screen instead.
            // Check-ins (9) also pass isCheckIn. The activity starts these for result, so the
            // result codes arrive at the activity.
            R.id.action_new_order -> {
                val pref = requireContext().getSharedPreferences("MyPref", 0)
                with(pref.edit()) {
                    putInt("transTypeID", transTypeID)
                    apply()
                }
                if (transTypeID != 6) {
                    val intent = Intent(activity, CustomerActivity::class.java)
                    intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
                    intent.putExtra("isFromHome", false)
                    intent.putExtra("isFromModule", false)
                    intent.putExtra("transTypeID", transTypeID)
                    if (transTypeID == 9) {
                        intent.putExtra("isCheckIn", true)
                    }
                    requireActivity().startActivityForResult(intent, END_TRANS_REQUEST)
                    requireActivity().overridePendingTransition(R.anim.anim_slide_in_left, R.anim.anim_slide_in_right)
                } else {
                    val intent = Intent(activity, PaymentCustActivity::class.java)
                    intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
                    requireActivity().startActivityForResult(intent, END_PAY_REQUEST)
                    requireActivity().overridePendingTransition(R.anim.anim_slide_in_left, R.anim.anim_slide_in_right)
                }
            }
            R.id.action_send_order -> {
                sendOrderConfirmation()
            }
            R.id.action_close -> {
                //Clear the selected Item array and change layout when after selection
                reloadTabAfterSelectMultiple()
            }
            else -> return super.onOptionsItemSelected(item)
        }
        // Handled items return true. Any other id goes to super before reaching this line.
        return true
    }

    /**
     * An inner class, so it reads the fragment's lists, transTypeID and selectedList directly.
     * Every count and bind switches on transTypeID, so a type change must be followed by
     * notifyDataSetChanged before the rows match the new list.
     */
    inner class OrderAdapter : RecyclerView.Adapter<OrderViewHolder>() {
        /**
         * An explicit handle on the fragment, used to reach the three row lists.
         */
        val orderFrag = this@OrderFragment

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): OrderViewHolder {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.list_order_row, parent, false)
            return OrderViewHolder(view)
        }

        /**
         * The count follows the list chosen by transTypeID: payList for 6, checkinList for 9,
         * transList otherwise.
         */
        override fun getItemCount(): Int {
            return when (transTypeID) {
                6 -> orderFrag.payList.size
                9 -> orderFrag.checkinList.size
                else -> orderFrag.transList.size
            }
        }

        /**
         * Rows are recycled, so each branch first resets the icon and background, then applies the
         * selection from selectedList, the status colour and the texts. Row numbers start at 1:
         * position 0 shows "1. ...".
         */
        override fun onBindViewHolder(holder: OrderViewHolder, position: Int) {
            when (transTypeID) {
                6 -> {
                    val pHdr = orderFrag.payList[position]
                    val newPos = position + 1

                    holder.vm.findViewById<ImageView>(R.id.selected_icon).visibility = View.GONE
                    holder.vm.setBackgroundColor(Color.WHITE)
                    // Marks the row if its id is in selectedList. return@forEach only skips to the
                    // next item; it doesn't stop the loop, and a duplicate id just applies the
                    // same state again.
                    selectedList.forEach { item ->
                        if (item == pHdr.id.toString()) {
                            holder.vm.findViewById<ImageView>(R.id.selected_icon).visibility = View.VISIBLE
                            holder.vm.setBackgroundColor(Color.parseColor("#ABEBC6"))
                            return@forEach
                        }
                    }

                    pHdr.let { p ->
                        if (p.trans_status_id == 2) {
                            holder.vm.setBackgroundColor(Color.parseColor("#FFE633"))    // yellow
                        }

                        /* Transaction No */
                        if (p.trans_no.isNotEmpty()){
                            holder.transNoTxt.text = "$newPos. ${p.trans_no}"
                        }else{
                            holder.transNoTxt.text = "$newPos. -"
                        }

                        /* Customer Info */
                        holder.custInfoTxt.text = "(${p.cust_code}) ${p.cust_name}"

                        /* Total amount */
                        holder.totalAmtTxt.setTextColor(Color.GRAY)
                        // Resets the text to normal weight, because a recycled view may still be
                        // bold from a cancelled or confirmed row.
                        holder.totalAmtTxt.typeface = Typeface.create(holder.totalAmtTxt.typeface, Typeface.NORMAL)
                        // Cancelled wins over confirmed. Only rows that are neither show the
                        // total, e.g. 12.5 as "Total : 12.50".
                        when {
                            p.is_cancelled == 1 -> {
                                holder.totalAmtTxt.text = "Cancelled"
                                holder.totalAmtTxt.setTextColor(Color.RED)
                                holder.totalAmtTxt.setTypeface(holder.totalAmtTxt.typeface, Typeface.BOLD)
                            }
                            p.is_confirm == 1 -> {
                                holder.totalAmtTxt.text = "Confirmed"
                                // Context.getColor(int) needs API 23 (M); older versions use the
                                // deprecated Resources call.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
                                    holder.totalAmtTxt.setTextColor(requireActivity().getColor(R.color.colorOrange))
                                }else{
                                    @Suppress("DEPRECATION")
                                    holder.totalAmtTxt.setTextColor(requireActivity().resources.getColor(R.color.colorOrange))
                                }
                                holder.totalAmtTxt.setTypeface(holder.totalAmtTxt.typeface, Typeface.BOLD)
                            }
                            else -> {
                                val formatted = "%.2f".format(p.total_amt)
                                holder.totalAmtTxt.text = "Total : $formatted"
                            }
                        }

                        /* Created At */
                        holder.createdAtTxt.text = p.created_at

                        // Payment rows always hide the remark line, including recycled views that
                        // showed it before.
                        holder.vm.findViewById<TextView>(R.id.transRemarkTxt).visibility = View.GONE

                        /* Click actions */
                        holder.vm.setOnClickListener { onPaymentClick(pHdr, holder) }
                        // The long click returns its handler's result. A false result leaves the
                        // event unconsumed, so no menu is shown.
                        holder.vm.setOnLongClickListener { onPaymentLongClick(pHdr, holder) }
                    }
                }
                9 -> {
                    // Check-in rows skip the status-2 colour and the cancelled and confirmed
                    // states.
                    val checkinHdr = orderFrag.checkinList[position]
                    val newPos = position + 1

                    holder.vm.findViewById<ImageView>(R.id.selected_icon).visibility = View.GONE
                    holder.vm.setBackgroundColor(Color.WHITE)
                    selectedList.forEach { item ->
                        if (item == checkinHdr.id.toString()) {
                            holder.vm.findViewById<ImageView>(R.id.selected_icon).visibility = View.VISIBLE
                            holder.vm.setBackgroundColor(Color.parseColor("#ABEBC6"))
                            return@forEach
                        }
                    }

                    checkinHdr.let { c ->
                        /* Transaction No */
                        if (c.trans_no.isNotEmpty()){
                            holder.transNoTxt.text = "$newPos. ${c.trans_no}"
                        }else{
                            holder.transNoTxt.text = "$newPos. -"
                        }

                        /* Customer Info */
                        holder.custInfoTxt.text = "(${c.cust_code}) ${c.cust_name}"

                        /* Total amount */
                        holder.totalAmtTxt.setTextColor(Color.GRAY)
                        holder.totalAmtTxt.typeface = Typeface.create(holder.totalAmtTxt.typeface, Typeface.NORMAL)
                        when {
                            // An empty checkout date shows the check-in's type. Any other value
                            // shows the combined label.
                            c.checkout_date.isEmpty() -> {
                                holder.totalAmtTxt.text = c.type
                            }
                            else -> {
                                holder.totalAmtTxt.text = "Check In & Check Out"
                            }
                        }

                        /* Created At */
                        holder.createdAtTxt.text = c.checkin_date

                        holder.vm.findViewById<TextView>(R.id.transRemarkTxt).visibility = View.GONE

                        /* Click actions */
                        holder.vm.setOnClickListener { onCheckInClick(checkinHdr, holder) }
                        holder.vm.setOnLongClickListener { onCheckInLongClick(checkinHdr, holder) }
                    }
                }
                else -> {
                    val trans = orderFrag.transList[position]
                    val newPos = position + 1

                    holder.vm.findViewById<ImageView>(R.id.selected_icon).visibility = View.GONE
                    holder.vm.setBackgroundColor(Color.WHITE)
                    selectedList.forEach { item ->
                        if (item == trans.id.toString()) {
                            holder.vm.findViewById<ImageView>(R.id.selected_icon).visibility = View.VISIBLE
                            // Transaction rows mark the selection with the colorGreen resource.
                            holder.vm.setBackgroundColor(resources.getColor(R.color.colorGreen))
                            return@forEach
                        }
                    }

                    trans.let { t ->
                        if (t.trans_status_id == 2) {
                            holder.vm.setBackgroundColor(Color.parseColor("#FFE633"))    // yellow
                        }

                        /* Transaction No */
                        if (t.trans_no.isNotEmpty()){
                            holder.transNoTxt.text = "$newPos. ${t.trans_no}"
                        }else{
                            holder.transNoTxt.text = "$newPos. -"
                        }

                        /* Customer Info */
                        holder.custInfoTxt.text = "(${t.cust_code}) ${t.cust_name}"

                        /* Total amount */
                        holder.totalAmtTxt.setTextColor(Color.GRAY)
                        holder.totalAmtTxt.typeface = Typeface.create(holder.totalAmtTxt.typeface, Typeface.NORMAL)
                        when {
                            t.is_cancelled == 1 -> {
                                holder.totalAmtTxt.text = "Cancelled"
                                holder.totalAmtTxt.setTextColor(Color.RED)
                                holder.totalAmtTxt.setTypeface(holder.totalAmtTxt.typeface, Typeface.BOLD)
                            }
                            t.is_confirm == 1 -> {
                                holder.totalAmtTxt.text = "Confirmed"
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
                                    holder.totalAmtTxt.setTextColor(requireActivity().getColor(R.color.colorOrange))
                                }else{
                                    @Suppress("DEPRECATION")
                                    holder.totalAmtTxt.setTextColor(requireActivity().resources.getColor(R.color.colorOrange))
                                }
                                holder.totalAmtTxt.setTypeface(holder.totalAmtTxt.typeface, Typeface.BOLD)
                            }
                            // The coin amount is added only when it is positive, and both paths go
                            // through currency(). Example: total 20 with coin 3 formats "20.00
                            // Coin : 3" before currency() is applied.
                            t.coin > 0 -> {
                                val totalAmt = String.format("%.2f  Coin : %d", t.total_amt, t.coin).currency()
                                holder.totalAmtTxt.text = totalAmt
                            }
                            else -> {
                                val totalAmt = String.format("%.2f", t.total_amt).currency()
                                holder.totalAmtTxt.text = totalAmt
                            }
                        }

                        /* Created At */
                        holder.createdAtTxt.text = t.created_at

                        /* Click actions */
                        holder.vm.setOnClickListener { onTransClick(trans, holder) }
                        // The bound position is captured so the copy task knows which row it
                        // started from.
                        holder.vm.setOnLongClickListener { onTransLongClick(trans, holder, position) }

                        /* Remark */
                        holder.vm.findViewById<TextView>(R.id.transRemarkTxt).visibility = View.GONE
                        if (isShowRemark && t.remark1.isNotEmpty()) {
                            holder.vm.findViewById<TextView>(R.id.transRemarkTxt).visibility = View.VISIBLE
                        }
                        holder.vm.findViewById<TextView>(R.id.transRemarkTxt).text = "Remark : " + t.remark1
                    }
                }
            }
        }

        /**
         * Rows with status 2 (shown yellow) query the server for their status when online.
         * Otherwise, normal mode opens the summary screen only for payments with doc_trans_id 0,
         * and multi-select mode toggles the row.
         */
        private fun onPaymentClick(pHdr: Payment, holder: OrderViewHolder) {
            // Check if already sent payment
            if (pHdr.trans_status_id == 2) {
                if (!NetworkManager.isOnline(requireContext())) {
                    Toast.makeText(context, "No internet connection", Toast.LENGTH_SHORT).show()
                    return
                }
                postToCheckPayStatus(pHdr)
                return
            }

            // Allow to view Payment
            if (!getSelMultiMode()) {
                // A payment with a non-zero doc_trans_id isn't opened here. The dialog instead
                // sends the user to the document named by doc_trans_no.
                if (pHdr.doc_trans_id == 0L) {
                    val pref = requireActivity().getSharedPreferences("MyPref", 0)
                    with(pref.edit()) {
                        putInt("transTypeID", transTypeID)
                        apply()
                    }

                    val intent = Intent(activity, PaymentSummaryActivity::class.java)
                    intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
                    intent.putExtra("payHdr", pHdr)
                    intent.putExtra("isNew", false)
                    requireActivity().startActivityForResult(intent, END_EDIT_PAY_REQUEST)
                    requireActivity().overridePendingTransition(R.anim.anim_slide_in_left, R.anim.anim_slide_in_right)
                } else {
                    val builder = AlertDialog.Builder(requireActivity())
                    builder.setTitle("Invoice Payment")
                    builder.setMessage("Please go to Invoice (${pHdr.doc_trans_no}) to edit this payment")
                        .setCancelable(false)
                        .setPositiveButton("Ok") { _, _ ->

                        }
                    builder.create().show()
                }
            } else {
                // The icon's visibility serves as the selection state, so it has to match
                // selectedList. onBindViewHolder keeps the two in step on every bind.
                if (holder.vm.findViewById<ImageView>(R.id.selected_icon).visibility == View.VISIBLE) {
                    holder.vm.findViewById<ImageView>(R.id.selected_icon).visibility = View.GONE
                    holder.vm.setBackgroundColor(Color.WHITE)
                    selectedList.remove(pHdr.id.toString())
                } else {
                    holder.vm.findViewById<ImageView>(R.id.selected_icon).visibility = View.VISIBLE
                    holder.vm.setBackgroundColor(resources.getColor(R.color.colorGreen))
                    selectedList.add(pHdr.id.toString())
                }
                (requireContext() as MainActivity).setSelectedItem(selectedList.size)
                setTitle()
            }
        }

        /**
         * Returns false in multi-select mode or for status 2, so no menu is shown. Otherwise the
         * menu is Select, then Cancel Payment when the payment has a number or Delete when it
         * doesn't, then Cancel, at indices 0, 1 and 2.
         */
        private fun onPaymentLongClick(pHdr: Payment, holder: OrderViewHolder): Boolean {
            if (getSelMultiMode())  //if multi select mode, long click won't take effect
                return false

            // Sent payment already
            if (pHdr.trans_status_id == 2)
                return false

            val itemList = ArrayList<String>()
            itemList.add("Select")
            if (pHdr.trans_no.isNotEmpty()) {
                itemList.add("Cancel Payment")
            } else {
                itemList.add("Delete")
            }
            itemList.add("Cancel")
            val itemsArray = itemList.toTypedArray<CharSequence>()

            val builder = AlertDialog.Builder(requireActivity())
            builder.setTitle("Payment Option")
            builder.setItems(itemsArray) { dialog, item ->
                when (item) {
                    // Enters multi-select mode with this row as the first pick, and rebuilds the
                    // menu for the new mode.
                    0 -> {
                        (requireContext() as MainActivity).setSelectMultiple(true)
                        requireActivity().invalidateOptionsMenu()

                        holder.vm.findViewById<ImageView>(R.id.selected_icon).visibility = View.VISIBLE
                        holder.vm.setBackgroundColor(resources.getColor(R.color.colorGreen))
                        selectedList.add(pHdr.id.toString())

                        (requireContext() as MainActivity).setSelectedItem(selectedList.size)
                        setTitle()
                    }
                    1 -> {  //Delete or cancel transaction
                        if (pHdr.trans_no.isNotEmpty()) {
                            // A confirmed payment gets an explanatory dialog and is not cancelled.
                            if (pHdr.is_confirm == 1){
                                val myBld = AlertDialog.Builder(requireActivity())
                                myBld.setTitle("Payment Confirmed")
                                myBld.setMessage("You are not allow to cancel if the payment is confirmed or printed")
                                    .setCancelable(false)
                                    .setPositiveButton("Ok") { _, _ ->

                                    }
                                myBld.create().show()
                                return@setItems
                            }

                            val myBld = AlertDialog.Builder(requireActivity())
                            myBld.setTitle("Cancel Payment")
                            myBld.setMessage("Are you sure you want to cancel this?")
                                .setCancelable(false)
                                .setNegativeButton("Cancel") { _, _ ->
                                    // Dismiss the dialog
                                    dialog.cancel()
                                }
                                .setPositiveButton("Ok") { _, _ ->
                                    val values = ContentValues()
                                    // Cancelling keeps the row and sets is_cancelled to 1, so
                                    // after the reload the row shows "Cancelled".
                                    values.put("is_cancelled", 1)

                                    val params = arrayOf(pHdr.id.toString())
                                    db.updateTableRow("temp_payment", values, "id = ?", params)

                                    val msg = "Payment no. ${pHdr.trans_no} has been cancelled"
                                    Toast.makeText(requireActivity(), msg, Toast.LENGTH_SHORT).show()

                                    // Only the list is reloaded, because the cancelled row still
                                    // exists and the tab counts are unchanged.
                                    getPayList()
                                }
                            myBld.create().show()
                        } else {
                            val myBld = AlertDialog.Builder(requireActivity())
                            myBld.setTitle("Delete Payment")
                            myBld.setMessage("Are you sure you want to delete this?")
                                .setCancelable(false)
                                .setNegativeButton("Cancel") { _, _ ->
                                    // Dismiss the dialog
                                    dialog.cancel()
                                }
                                .setPositiveButton("Ok") { _, _ ->
                                    var whrSql = "WHERE id = ${pHdr.id}"
                                    // Removes the header and then its detail rows, matched by
                                    // trans_id equal to the header id. The tabs, the list and
                                    // MainActivity's counts are refreshed afterwards.
                                    db.deleteDataFromTable("temp_payment", whrSql)

                                    whrSql = "WHERE trans_id = ${pHdr.id}"  // Delete item in the cart
                                    db.deleteDataFromTable("temp_payment_dtl", whrSql)

                                    val msg = "Payment no. ${pHdr.trans_no} has been deleted from the list"
                                    Toast.makeText(requireActivity(), msg, Toast.LENGTH_SHORT).show()

                                    reloadOrderTab()
                                    getPayList()
                                    (requireActivity() as MainActivity).callHomeFragment(1)
                                    (requireActivity() as MainActivity).reloadBottomBarCount()
                                }
                            myBld.create().show()
                        }
                    }
                    2 -> {
                        /* Do nothing (for Cancel) */
                    }
                }
            }
            builder.create().show()
            return true
        }

        /**
         * In normal mode, opens CheckInActivity in edit mode with request code 10013; in
         * multi-select mode, toggles the row. Unlike payments and transactions, check-ins have no
         * sent-status check.
         */
        private fun onCheckInClick(checkHdr: CheckIn, holder: OrderViewHolder) {
            if (!getSelMultiMode()) {
                val pref = requireActivity().getSharedPreferences("MyPref", 0)
                with(pref.edit()) {
                    putInt("transTypeID", transTypeID)
                    apply()
                }

                val intent = Intent(activity, CheckInActivity::class.java)
                intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
                intent.putExtra("isFromHome", false)
                intent.putExtra("checkin", checkHdr)
                intent.putExtra("isEditMode", true)
                requireActivity().startActivityForResult(intent, 10013)
                requireActivity().overridePendingTransition(R.anim.anim_slide_in_left, R.anim.anim_slide_in_right)
            } else {
                if (holder.vm.findViewById<ImageView>(R.id.selected_icon).visibility == View.VISIBLE) {
                    holder.vm.findViewById<ImageView>(R.id.selected_icon).visibility = View.GONE
                    holder.vm.setBackgroundColor(Color.WHITE)
                    selectedList.remove(checkHdr.id.toString())
                } else {
                    holder.vm.findViewById<ImageView>(R.id.selected_icon).visibility = View.VISIBLE
                    holder.vm.setBackgroundColor(Color.parseColor("#ABEBC6"))
                    selectedList.add(checkHdr.id.toString())
                }
                (requireContext() as MainActivity).setSelectedItem(selectedList.size)
                setTitle()
            }
        }

        /**
         * Returns false in multi-select mode. The menu is Select, Delete, Cancel at indices 0, 1
         * and 2, and Delete removes only the temp_checkin row.
         */
        private fun onCheckInLongClick(checkinHdr: CheckIn, holder: OrderViewHolder): Boolean {
            if (getSelMultiMode())  //if multi select mode, long click won't take effect
                return false

            val itemList = ArrayList<String>()
            itemList.add("Select")
            itemList.add("Delete")
            itemList.add("Cancel")
            val itemsArray = itemList.toTypedArray<CharSequence>()

            val builder = AlertDialog.Builder(requireActivity())
            builder.setTitle("Check In Option")
            builder.setItems(itemsArray) { dialog, item ->
                when (item) {
                    0 -> {
                        (requireContext() as MainActivity).setSelectMultiple(true)
                        requireActivity().invalidateOptionsMenu()

                        holder.vm.findViewById<ImageView>(R.id.selected_icon).visibility = View.VISIBLE
                        holder.vm.setBackgroundColor(resources.getColor(R.color.colorGreen))
                        selectedList.add(checkinHdr.id.toString())

                        (requireContext() as MainActivity).setSelectedItem(selectedList.size)
                        setTitle()
                    }
                    1 -> {  //Delete
                        val myBld = AlertDialog.Builder(requireActivity())
                        myBld.setTitle("Delete Check-in")
                        myBld.setMessage("Are you sure you want to delete this?")
                            .setCancelable(false)
                            .setNegativeButton("Cancel") { _, _ ->
                                // Dismiss the dialog
                                dialog.cancel()
                            }
                            .setPositiveButton("Ok") { _, _ ->
                                val whrSql = "WHERE id = ${checkinHdr.id}"
                                db.deleteDataFromTable("temp_checkin", whrSql)

                                val msg = "Check in no. ${checkinHdr.trans_no} has been deleted from the list"
                                Toast.makeText(requireActivity(), msg, Toast.LENGTH_SHORT).show()

                                reloadOrderTab()
                                getCheckInList()
                                (requireActivity() as MainActivity).callHomeFragment(1)
                                (requireActivity() as MainActivity).reloadBottomBarCount()
                            }
                        myBld.create().show()
                    }
                    2 -> {
                        /* Do nothing (for Cancel) */
                    }
                }
            }
            builder.create().show()
            return true
        }

        /**
         * The same three paths as for payments: status 2 checks the server status, normal mode
         * loads the row into transM and opens the cart in edit mode, and multi-select mode toggles
         * the row.
         */
        private fun onTransClick(trans: Trans, holder: OrderViewHolder) {
            // Check if already sent transaction
            if (trans.trans_status_id == 2) {
                if (!NetworkManager.isOnline(requireContext())) {
                    Toast.makeText(context, "No internet connection", Toast.LENGTH_SHORT).show()
                    return
                }
                postToCheckTransStatus(trans)
                return
            }
            
            if (!getSelMultiMode()) {
                // Set the trans type
                val pref = requireActivity().getSharedPreferences("MyPref", 0)
                with(pref.edit()) {
                    putInt("transTypeID", transTypeID)
                    apply()
                }

                // set up Trans
                transM.destroy()
                transM.mTrans = trans

                val intent = Intent(activity, CartListingActivity::class.java)
                intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
                intent.putExtra("trans", trans)
                intent.putExtra("isEditMode", true)
                requireActivity().startActivityForResult(intent, END_TRANS_REQUEST)
                requireActivity().overridePendingTransition(R.anim.anim_slide_in_left, R.anim.anim_slide_in_right)
            } else {
                if (holder.vm.findViewById<ImageView>(R.id.selected_icon).visibility == View.VISIBLE) {
                    holder.vm.findViewById<ImageView>(R.id.selected_icon).visibility = View.GONE
                    holder.vm.setBackgroundColor(Color.WHITE)
                    selectedList.remove(trans.id.toString())
                } else {
                    holder.vm.findViewById<ImageView>(R.id.selected_icon).visibility = View.VISIBLE
                    holder.vm.setBackgroundColor(resources.getColor(R.color.colorGreen))
                    selectedList.add(trans.id.toString())
                }
                (requireContext() as MainActivity).setSelectedItem(selectedList.size)
                setTitle()
            }
        }

        /**
         * The menu order Copy To, Select, Cancel Transaction or Delete, Cancel matches indices 0
         * to 3 below. Cancel Transaction is offered only for numbered rows where isIVOrCSOrDO is
         * true.
         */
        private fun onTransLongClick(trans: Trans, holder: OrderViewHolder, position: Int) : Boolean {
            if (getSelMultiMode())  //if multi select mode, long click won't take effect
                return false

            // Sent transaction already
            if (trans.trans_status_id == 2)
                return false

            val customTitleView = View.inflate(requireContext(), R.layout.dialog_custom_title, null)

            val itemList = ArrayList<String>()
            itemList.add("Copy To")
            itemList.add("Select")
            if (trans.isIVOrCSOrDO() && trans.trans_no.isNotEmpty()){
                itemList.add("Cancel Transaction")
            }else{
                itemList.add("Delete")
            }
            itemList.add("Cancel")
            val itemsArray = itemList.toTypedArray<CharSequence>()

            val builder = AlertDialog.Builder(requireActivity())
            customTitleView.findViewById<TextView>(R.id.dialogMessageTxtView).text = "The chosen transaction no. is ${trans.trans_no}"
            builder.setCustomTitle(customTitleView)
            builder.setItems(itemsArray) { dialog, item ->
                when (item) {
                    0 -> {
                        val customTitleView2 = View.inflate(requireContext(), R.layout.dialog_custom_title, null)

                        // Copy targets leave out payments (6) and check-ins (9), and a Cancel
                        // entry is appended. Picks are looked up in transTypeList2 by index, so it
                        // has to stay parallel to the label list.
                        val transTypeFilterlist = ArrayList<String>()
                        val transTypeList2 = ArrayList<TransType>()
                        transTypeList.forEach { type ->
                            if (type.id != 6 && type.id != 9) {
                                transTypeFilterlist.add(type.trans_type)
                                transTypeList2.add(type)
                            }
                        }
                        val cancelItem = TransType()
                        cancelItem.trans_type = "Cancel"
                        transTypeList2.add(cancelItem)
                        transTypeFilterlist.add(cancelItem.trans_type)

                        customTitleView2.findViewById<TextView>(R.id.dialogTitleTxtView).text = "Transaction Type"
                        customTitleView2.findViewById<TextView>(R.id.dialogTitleTxtView).text = "Please select a type to copy"
                        customTitleView2.findViewById<TextView>(R.id.dialogMessageTxtView).text = "The chosen transaction no. is ${trans.trans_no}"

                        val myBld = AlertDialog.Builder(requireActivity())
                        myBld.setCustomTitle(customTitleView2)
                        myBld.setItems(transTypeFilterlist.toTypedArray<CharSequence>()) { _, type ->
                            val typeName = transTypeList2[type]
                            // A copy starts only for a type with a non-zero id.
                            if (typeName.id != 0) {
                                val myDialog = MyUtils.showLoading(requireContext(), "Copying...")

                                GlobalScope.launch(Dispatchers.Main) {
                                    // The copy runs in a main-thread coroutine and is given the
                                    // loading dialog, the source row's position and the chosen
                                    // type.
                                    CopyTransactionTask(this@OrderFragment, this@OrderAdapter, myDialog, position, typeName).run()
                                }
                            }
                        }
                        myBld.create().show()
                    }
                    1 -> {
                        (requireContext() as MainActivity).setSelectMultiple(true)
                        requireActivity().invalidateOptionsMenu()

                        holder.vm.findViewById<ImageView>(R.id.selected_icon).visibility = View.VISIBLE
                        holder.vm.setBackgroundColor(resources.getColor(R.color.colorGreen))
                        selectedList.add(trans.id.toString())

                        (requireContext() as MainActivity).setSelectedItem(selectedList.size)
                        setTitle()
                    }
                    2 -> {  //Delete or cancel transaction
                        // Numbered confirmed transactions are refused first. Next, numbered
                        // IV/CS/DO transactions are cancelled, and anything else is deleted.
                        if (trans.trans_no.isNotEmpty() && trans.is_confirm == 1) {
                            val myBld = AlertDialog.Builder(requireActivity())
                            myBld.setTitle("Confirmed Transaction")
                            myBld.setMessage("You can't delete or cancel confirmed transaction.")
                                .setCancelable(false)
                                .setPositiveButton("Ok") { _, _ ->

                                }
                            myBld.create().show()
                        } else if (trans.isIVOrCSOrDO() && trans.trans_no.isNotEmpty()) {
                            val myBld = AlertDialog.Builder(requireActivity())
                            myBld.setTitle("Cancel Transaction")
                            myBld.setMessage("Are you sure you want to cancel this?")
                                .setCancelable(false)
                                .setNegativeButton("Cancel") { _, _ ->
                                    // Dismiss the dialog
                                    dialog.cancel()
                                }
                                .setPositiveButton("Ok") { _, _ ->
                                    //deduct sold_qty if we have enabled the van sales mode then cancel
                                    if (setM.userSetting.isVanSalesModule && (trans.isInvoice() || trans.isCashSales())) {
                                        if (trans.is_cancelled == 0 && is_deduct_qty == 1){
                                            deductSoldQty(db.getAllTransDtl("", trans, "", "ORDER BY id ASC"))
                                        }
                                    }

                                    // A cash sale (4) has a linked payment, found through
                                    // doc_trans_id; it is marked cancelled together with the
                                    // transaction.
                                    if (trans.trans_type == 4) {    // found payment and cancel payment too
                                        val whrSql = "WHERE doc_trans_id = ${trans.id}"
                                        val transID = db.getLongFromTable("id", "temp_payment", whrSql)
                                        val values = ContentValues()
                                        values.put("is_cancelled", 1)

                                        val params = arrayOf(transID.toString())
                                        db.updateTableRow("temp_payment", values, "id = ?", params)
                                    }

                                    val values = ContentValues()
                                    values.put("is_cancelled", 1)

                                    val params = arrayOf(trans.id.toString())
                                    db.updateTableRow("temp_trans", values, "id = ?", params)

                                    val msg = "Transaction no. ${trans.trans_no} has been cancelled"
                                    Toast.makeText(requireActivity(), msg, Toast.LENGTH_SHORT).show()

                                    // The row remains and is flagged, so only the list is reloaded
                                    // and the tab counts are left as they are.
                                    getTransList(transTypeID)
                                }
                            myBld.create().show()
                        } else {
                            val myBld = AlertDialog.Builder(requireActivity())
                            myBld.setTitle("Delete Transaction")
                            myBld.setMessage("Are you sure you want to delete this?")
                                .setCancelable(false)
                                .setNegativeButton("Cancel") { _, _ ->
                                    // Dismiss the dialog
                                    dialog.cancel()
                                }
                                .setPositiveButton("Ok") { _, _ ->
                                    //deduct sold_qty
                                    if (setM.userSetting.isVanSalesModule && (trans.isInvoice() || trans.isCashSales())) {    //if we enabled the van sales mode then cancel doc_no
                                        if (trans.is_cancelled == 0 && is_deduct_qty == 1){
                                            deductSoldQty(db.getAllTransDtl("", trans, "", "ORDER BY id ASC"))
                                        }
                                    }

                                    // The delete path removes the cash sale's linked payment and
                                    // its details before the transaction itself.
                                    if (trans.trans_type == 4) {    // found payment and delete payment too
                                        val whrSql = "WHERE doc_trans_id = ${trans.id}"
                                        val transID = db.getLongFromTable("id", "temp_payment", whrSql)
                                        var whereStatement = "WHERE id = $transID"
                                        db.deleteDataFromTable("temp_payment", whereStatement)

                                        // delete from payment detail
                                        whereStatement = "WHERE trans_id = $transID"
                                        db.deleteDataFromTable("temp_payment_dtl", whereStatement)
                                    }

                                    val whrSql = "WHERE id = ${trans.id}"
                                    // Deletes the header first, then its detail rows, matched by
                                    // trans_id equal to the header id.
                                    db.deleteDataFromTable("temp_trans", whrSql)

                                    val whereStatement = "WHERE trans_id = ${trans.id}"  // Delete item in the cart
                                    db.deleteDataFromTable("temp_trans_dtl", whereStatement)

                                    transM.destroy()

                                    val msg = "Transaction no. ${trans.trans_no} has been deleted from the list"
                                    Toast.makeText(requireActivity(), msg, Toast.LENGTH_SHORT).show()
                                    // The row is gone, so the tab counts are rebuilt along with
                                    // the list and MainActivity's counts.
                                    reloadOrderTab()
                                    getTransList(transTypeID)
                                    (requireActivity() as MainActivity).callHomeFragment(1)
                                    (requireActivity() as MainActivity).reloadBottomBarCount()
                                }
                            myBld.create().show()
                        }
                    }
                    3 -> {
                        /* Do nothing (for Cancel) */
                    }
                }
            }
            builder.create().show()
            return true
        }

        /**
         * Shows a non-cancelable dialog and hands it, with the transaction, to the fragment-level
         * overload, which runs in a main-thread coroutine.
         */
        private fun postToCheckTransStatus(trans: Trans) {
            val pg = ProgressDialog(activity)
            pg.setCancelable(false)
            pg.setCanceledOnTouchOutside(false)
            pg.setMessage("Loading...")
            pg.show()

            GlobalScope.launch(Dispatchers.Main) {
                this@OrderFragment.postToCheckTransStatus(pg, trans)
            }
        }

        /**
         * Shows a non-cancelable dialog and runs PostToCheckPayStatusTask with the fragment, the
         * dialog and the payment in a main-thread coroutine.
         */
        private fun postToCheckPayStatus(pHdr: Payment) {
            val pg = ProgressDialog(activity)
            pg.setCancelable(false)
            pg.setCanceledOnTouchOutside(false)
            pg.setMessage("Loading...")
            pg.show()

            GlobalScope.launch(Dispatchers.Main) {
                PostToCheckPayStatusTask(this@OrderFragment, pg, pHdr).run()
            }
        }
    }

    /**
     * Looks up the row's text views once per holder. The casts throw if list_order_row lacks one
     * of these ids. The bind code still calls findViewById on vm for selected_icon and
     * transRemarkTxt.
     */
    class OrderViewHolder(vm: View) : RecyclerView.ViewHolder(vm) {
        var vm: View = vm
        var transNoTxt = vm.findViewById<View>(R.id.transNoTxt) as TextView
        var custInfoTxt = vm.findViewById<View>(R.id.custInfoTxt) as TextView
        var totalAmtTxt = vm.findViewById<View>(R.id.totalAmtTxt) as TextView
        var createdAtTxt = vm.findViewById<View>(R.id.createdAtTxt) as TextView
        var transRemarkTxt = vm.findViewById<View>(R.id.transRemarkTxt) as TextView
    }
}
