/*
 * Shows locally stored transactions, payments and check-ins in a tabbed list, and lets the user
 * start a new record or send the whole current list to the server. Tabs are built from transaction
 * types with their counts. Selecting a tab sets transTypeID, stores it in the "MyPref" preferences
 * and loads the matching list: 6 loads payments, 9 loads check-ins, and any other id loads
 * transactions of that type. The adapter reads transTypeID at bind time to choose which list it
 * shows, so the id and its list must be updated together before reloadOrderListAdapter runs.
 * Long-press dialogs delete or cancel payment rows and then refresh the tabs and the list, and
 * image uploads run one at a time, each waiting on a latch.
 */
package com.galletix.thundersales.views.tab.order

import android.app.AlertDialog
import android.app.ProgressDialog
import android.content.ContentValues
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.os.Environment
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.galletix.thundersales.R
import com.galletix.thundersales.database.DatabaseManager
import com.galletix.thundersales.models.CheckIn
import com.galletix.thundersales.models.Payment
import com.galletix.thundersales.models.Trans
import com.galletix.thundersales.models.TransType
import com.galletix.thundersales.utils.APIManager
import com.galletix.thundersales.utils.NetworkManager
import com.galletix.thundersales.utils.TransManager
import com.galletix.thundersales.views.modules.payment.PaymentCustActivity
import com.galletix.thundersales.views.modules.payment.PaymentSummaryActivity
import com.galletix.thundersales.views.tab.MainActivity
import com.galletix.thundersales.views.tab.order.customer.CustomerActivity
import com.google.android.material.tabs.TabLayout
import java.io.File
import java.io.IOException
import java.net.MalformedURLException
import java.net.URL
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlin.jvm.JvmStatic
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response

class OrderFragment : Fragment() {

    /**
     * On tap, a payment with doc_trans_id 0 opens PaymentSummaryActivity to edit it. A payment
     * linked to a document only shows a message naming that document's number.
     */
    private inner class PaymentClickListener(private val adapter: OrderAdapter, private val payment: Payment) : View.OnClickListener {

        override fun onClick(v: View) {

            if (payment.doc_trans_id == 0L)
            {
                // The current type id is written under the same "transTypeID" key that tab
                // selection and the new-order menu write, before the next screen starts.
                val edit = activity!!.getSharedPreferences("MyPref", Context.MODE_PRIVATE).edit()

                edit.putInt("transTypeID", transTypeID)
                edit.apply()

                val newIntent = Intent(activity, PaymentSummaryActivity::class.java)
                // SINGLE_TOP reuses the activity if it is already at the top of the task instead
                // of stacking a second copy.
                newIntent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP

                // putExtra only accepts Payment here because it is Serializable or Parcelable, so
                // that must stay true of the model.
                newIntent.putExtra("payHdr", payment)
                newIntent.putExtra("isNew", false)
                // Started on the host activity rather than the fragment, so the result goes to the
                // activity's onActivityResult with request code 10013.
                activity!!.startActivityForResult(newIntent, 10013)

                activity!!.overridePendingTransition(R.anim.anim_slide_in_left, R.anim.anim_slide_in_right)
            }
            else
            {
                val builder = AlertDialog.Builder(activity!!)

                builder.setTitle("Invoice Payment")
                builder.setMessage("Please go to Invoice " + payment.doc_trans_no + " to edit this payment")
                    .setCancelable(false)
                    .setPositiveButton("Ok", InvoiceOkListener())

                val alert = builder.create()
                alert.show()
            }
        }

        /**
         * Empty on purpose: an AlertDialog button dismisses its dialog by itself, so "Ok" only
         * closes the message.
         */
        private inner class InvoiceOkListener : DialogInterface.OnClickListener {
            override fun onClick(dialog: DialogInterface?, which: Int) {

            }
        }
    }

    /**
     * Builds a two-entry menu. Entry 0 is "Cancel Payment" when the payment has a trans_no and
     * "Delete" when it has none; entry 1 is always "Cancel".
     */
    private inner class PaymentLongClickListener(private val adapter: OrderAdapter, private val payment: Payment) : View.OnLongClickListener {

        override fun onLongClick(v: View?): Boolean {
            val paymentOption : ArrayList<String> = ArrayList()

            if (payment.trans_no.isNotEmpty())
                paymentOption.add("Cancel Payment")
            else
                paymentOption.add("Delete")

            paymentOption.add("Cancel")

            val options: Array<out String> = paymentOption.toTypedArray()
            val titleDialog = AlertDialog.Builder(activity!!)

            titleDialog.setTitle("Payment Option")
            titleDialog.setItems(options, PaymentOptionListener(this))

            val alert = titleDialog.create()
            alert.show()

            // Returning true consumes the long press, so a click is not also delivered for the
            // same touch.
            return true
        }

        /**
         * which is the index into the options array, so only 0 acts and "Cancel" falls into the
         * else branch.
         */
        private inner class PaymentOptionListener(private val longClick: PaymentLongClickListener) : DialogInterface.OnClickListener {

            override fun onClick(dialog: DialogInterface, which: Int) {
                when (which)
                {
                    0 -> {
                        // Repeats the trans_no test used to build the label, so the action taken
                        // always matches the text shown at index 0.
                        if (longClick.payment.trans_no.isNotEmpty()) {
                            // A confirmed payment (is_confirm 1) cannot be cancelled. The user is
                            // told why, and nothing is changed.
                            if (longClick.payment.is_confirm == 1) {
                                val builder = AlertDialog.Builder(activity!!)

                                builder.setTitle("Payment Confirmed")
                                builder.setMessage("You are not allow to cancel if the payment is confirmed or printed")
                                    .setCancelable(false)
                                    .setPositiveButton("Ok", ConfirmedOkListener())

                                val alert = builder.create()
                                alert.show()

                                // Returning here stops the cancel confirmation from opening on top
                                // of the refusal message.
                                return
                            }

                            val builder = AlertDialog.Builder(activity!!)

                            builder.setTitle("Cancel Payment")
                            builder.setMessage("Are you sure you want to cancel this?")
                                .setCancelable(false)
                                .setNegativeButton("Cancel", KeepPaymentListener(dialog))
                                .setPositiveButton("Ok", CancelPaymentListener(this))

                            val alert = builder.create()
                            alert.show()
                        }
                        else
                        {
                            val builder = AlertDialog.Builder(activity!!)

                            builder.setTitle("Delete Payment")
                            builder.setMessage("Are you sure you want to delete this?")
                                .setCancelable(false)
                                .setNegativeButton("Cancel", KeepRecordListener(dialog))
                                .setPositiveButton("Ok", DeletePaymentListener(this))

                            val alert = builder.create()
                            alert.show()
                        }
                    }

                    else -> {
                        //Do Nothing
                    }
                }
            }

            private inner class ConfirmedOkListener : DialogInterface.OnClickListener {
                override fun onClick(dialog: DialogInterface?, which: Int) {

                }
            }

            /**
             * Cancels the dialog captured when it was built (the options list); the confirmation
             * dialog whose button was pressed closes on its own.
             */
            private inner class KeepRecordListener(private val dialog: DialogInterface) : DialogInterface.OnClickListener {
                override fun onClick(dialog: DialogInterface?, which: Int) {
                    this.dialog.cancel()
                }
            }

            /**
             * Hard delete for a payment without a trans_no: removes the header row, then its
             * detail rows, then refreshes tab counts, the payment list, the home fragment and the
             * bottom bar counts.
             */
            private inner class DeletePaymentListener(private val option: PaymentOptionListener) : DialogInterface.OnClickListener {
                override fun onClick(dialog: DialogInterface?, which: Int) {
                    // Detail rows point at the header through trans_id, so both deletes use the
                    // same payment id; deleting only the header would leave detail rows with no
                    // parent.
                    val paySelection = "WHERE id = " + option.longClick.payment.id
                    db.deleteDataFromTable("temp_payment", paySelection)

                    val paySelectionDtl = "WHERE trans_id = " + option.longClick.payment.id
                    db.deleteDataFromTable("temp_payment_dtl", paySelectionDtl)

                    val message = "Payment no. " + option.longClick.payment.trans_no + " has been deleted from the list"
                    Toast.makeText(activity, message, Toast.LENGTH_SHORT).show()

                    // Tab counts are reloaded before the list so the payment tab label reflects
                    // the row just removed.
                    option.longClick.adapter.orderFrag.reloadOrderTab()
                    option.longClick.adapter.orderFrag.getPayList()
                    (activity as MainActivity).callHomeFragment(1)
                    (activity as MainActivity).reloadBottomBarCount()
                }
            }

            private inner class KeepPaymentListener(private val dialog: DialogInterface) : DialogInterface.OnClickListener {
                override fun onClick(dialog: DialogInterface?, which: Int) {
                    this.dialog.cancel()
                }
            }

            /**
             * Soft cancel for a payment that has a trans_no: the row stays in temp_payment with
             * is_cancelled set to 1, and the adapter then shows it as "Cancelled" in red. Only the
             * payment list is reloaded, not the tab counts.
             */
            private inner class CancelPaymentListener(private val option: PaymentOptionListener) : DialogInterface.OnClickListener {
                override fun onClick(dialog: DialogInterface?, which: Int) {

                    val cancelPayContentValue = ContentValues()
                    cancelPayContentValue.put("is_cancelled", 1)

                    // The id goes in as a selection argument bound to the "?" placeholder.
                    db.updateTableRow("temp_payment", cancelPayContentValue, "id = ?", option.longClick.payment.id.toString())

                    val message = "Payment no. " + option.longClick.payment.trans_no + " has been cancelled"
                    Toast.makeText(activity, message, Toast.LENGTH_SHORT).show()

                    option.longClick.adapter.orderFrag.getPayList()
                }
            }
        }
    }

    inner class OrderAdapter(val orderFrag: OrderFragment)

    /**
     * Shows a progress dialog that cannot be dismissed, waits, reads check-ins on the IO
     * dispatcher, then notifies the adapter and closes the dialog.
     */
    private fun getCheckInList() {
        GlobalScope.launch(Dispatchers.Main) {
            val mProgressDialog = ProgressDialog(activity)
            mProgressDialog.setCancelable(false)
            mProgressDialog.setCanceledOnTouchOutside(false)
            mProgressDialog.setMessage("Loading....")
            mProgressDialog.show()

            // delay suspends without blocking the main thread, so the dialog stays visible for at
            // least 300 ms.
            delay(300)

            withContext(Dispatchers.IO) {
                checkinList = db.getAllCheckin("temp_checkin", "", 0, "ORDER BY ID", null)
            }

            // withContext has already returned to Dispatchers.Main here, which the adapter
            // notification needs, because RecyclerView must be updated on the UI thread.
            reloadOrderListAdapter()

            mProgressDialog.dismiss()
        }
    }

    /**
     * Fills payList with payments whose trans_type is not 4.
     */
    fun getPayList() {
        GlobalScope.launch(Dispatchers.Main) {
            // Payments are read off the main thread
            withContext(Dispatchers.IO) {
                // payList is replaced with a new list rather than changed in place, so the adapter
                // sees it only on its next bind or notify.
                payList = db.getAllPayment("", "AND trans_type <> 4", "ORDER BY ID ASC")
            }
        }
    }

    /**
     * A simple [Fragment] subclass.
     */
    private lateinit var orderView: View
    /**
     * The lateinit fields are assigned in initObject and initView, which must run before any
     * loader, tab or menu code touches them.
     */
    private lateinit var db: DatabaseManager
    private lateinit var recView: RecyclerView
    private lateinit var orderListAdapter: OrderAdapter
    private lateinit var tabLayout: TabLayout
    private lateinit var transMgr: TransManager
    private lateinit var apiManager: APIManager
    /**
     * Created fresh in uploadImage and counted down once after every image in performUploadImg has
     * finished; it must exist before performUploadImg reaches its last line.
     */
    private lateinit var sendPhotoLatch: CountDownLatch

    /**
     * 0 until setupOrderTab picks the first type. The value 6 selects payments, 9 selects
     * check-ins, and any other value filters transactions by that id.
     */
    private var transTypeID: Int = 0
    /**
     * Tab position that matches transTypeID. It indexes transTypeList, and resetTabBar sets it
     * back to 0.
     */
    private var selectedTab = 0
    private var imgCount: Int = 0
    /**
     * Set to false while reloadOrderTab selects a tab in code, so onTabSelected does not start a
     * second load.
     */
    private var isRefreshTab = true

    /**
     * Each loader assigns a whole new list to one of these fields; the adapter reads the one
     * chosen by transTypeID.
     */
    private var transList = ArrayList<Trans>()
    private var payList = ArrayList<Payment>()
    private var transTypeList = ArrayList<TransType>()
    private var checkinList = ArrayList<CheckIn>()

    companion object {
        @JvmStatic fun newInstance(): OrderFragment {
            return OrderFragment()
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Order matters: the adapter is created before the RecyclerView uses it, types are loaded
        // before tabs are built from them, and the tabs choose the default transTypeID before the
        // first list is loaded.
        orderView = inflater.inflate(R.layout.fragment_order, container, false)
        initObject()
        initView()
        initData()
        setupOrderTab()

        // For example, if the first type listed has id 1, transTypeID becomes 1 and
        // getTransList(1) runs.
        when(transTypeID) {
            6 -> getPayList()
            9 -> getCheckInList()
            else -> getTransList(transTypeID)
        }

        return this.orderView
    }

    private fun initObject() {
        // context!! requires the fragment to be attached, which holds during onCreateView.
        db = DatabaseManager.getInstance(context!!)
        transMgr = TransManager.getInstance(context!!)
        apiManager = APIManager(context!!)
        orderListAdapter = OrderAdapter()
    }

    private fun initData() {
        // Returns each transaction type with a count taken from the three temp tables; the counts
        // become the "(n)" in tab labels.
        transTypeList = db.getAllTransTypeAndCount("temp_trans", "temp_payment", "temp_checkin")
    }

    private fun initView() {
        // Without this call the fragment's onCreateOptionsMenu and onOptionsItemSelected are not
        // called.
        setHasOptionsMenu(true)

        recView = orderView.findViewById<View>(R.id.order_r_view) as RecyclerView
        recView.layoutManager = LinearLayoutManager(context)
        recView.itemAnimator = DefaultItemAnimator()
        recView.adapter = orderListAdapter

        tabLayout = this.orderView.findViewById(R.id.transTabLayout)
    }

    private fun setupOrderTab() {
        // Tabs are added only when the layout has none, so calls from reloadOrderTab leave
        // existing tabs alone. After resetTabBar clears them, the next call rebuilds them.
        if (tabLayout.tabCount == 0) {
            for (type in transTypeList) {
                // The first type in the list becomes the default when no type has been chosen yet.
                if (transTypeID == 0) {
                    transTypeID = type.id
                }

                var trans_type = type.trans_type
                // A type named "Order" with trans_count 3 gets the label "Order (3)"; with a count
                // of 0 the label is just "Order".
                if (type.trans_count > 0) {
                    trans_type += " (" + type.trans_count.toString() + ")"
                }

                // The type id chooses the icon. Id 10 is always labelled "GRN" with no count, and
                // ids not listed get text only.
                when (type.id) {
                    1 -> tabLayout.addTab(tabLayout.newTab().setText(trans_type).setIcon(R.drawable.trans_qt))
                    2 -> tabLayout.addTab(tabLayout.newTab().setText(trans_type).setIcon(R.drawable.trans_so))
                    3 -> tabLayout.addTab(tabLayout.newTab().setText(trans_type).setIcon(R.drawable.trans_iv))
                    4 -> tabLayout.addTab(tabLayout.newTab().setText(trans_type).setIcon(R.drawable.trans_cs))
                    5 -> tabLayout.addTab(tabLayout.newTab().setText(trans_type).setIcon(R.drawable.trans_cn))
                    6 -> tabLayout.addTab(tabLayout.newTab().setText(trans_type).setIcon(R.drawable.trans_or))
                    9 -> tabLayout.addTab(tabLayout.newTab().setText(trans_type).setIcon(R.drawable.check_in))
                    10 -> tabLayout.addTab(tabLayout.newTab().setText("GRN").setIcon(R.drawable.trans_grn))
                    11 -> tabLayout.addTab(tabLayout.newTab().setText(trans_type).setIcon(R.drawable.trans_do))
                    else -> tabLayout.addTab(tabLayout.newTab().setText(trans_type))
                }
            }

            tabLayout.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener{
                override fun onTabSelected(tab: TabLayout.Tab) {
                    // tab.position can index transTypeList because one tab was added per type, in
                    // list order.
                    val type = transTypeList[tab.position]
                    transTypeID = type.id
                    selectedTab = tab.position

                    activity!!.getSharedPreferences("MyPref", Context.MODE_PRIVATE)
                        .edit().also {
                            it.putInt("transTypeID", type.id)
                        }.apply()

                    // Programmatic selection from reloadOrderTab runs with isRefreshTab false, so
                    // only a user selection reloads data here.
                    if(isRefreshTab) {
                        when(transTypeID) {
                            6 -> getPayList()
                            9 -> getCheckInList()
                            else -> getTransList(transTypeID)
                        }
                    }
                }

                // Tapping the current tab again updates the id and position but does not reload
                // the list.
                override fun onTabReselected(tab: TabLayout.Tab) {
                    val type = transTypeList[tab.position]
                    transTypeID = type.id
                    selectedTab = tab.position
                }

                override fun onTabUnselected(tab: TabLayout.Tab) {}
            })
        }
    }

    /*-- Reload All Transaction Types  --*/
    internal fun reloadOrderTab() {
        // Reloads the types with fresh counts. setupOrderTab adds tabs only if none exist, so the
        // loop below updates labels in place.
        transTypeList = db.getAllTransTypeAndCount("temp_trans", "temp_payment", "temp_checkin")

        var position = 0
        isRefreshTab = false
        setupOrderTab()

        // Finds the position of the current transTypeID, which relies on the tabs still being in
        // transTypeList order, then rewrites that tab's label and selects it.
        for (type in transTypeList) {
            if(type.id == transTypeID) {
                selectedTab = position
                // !! assumes a tab exists at that position, which holds only while the tab count
                // matches transTypeList.
                val tab = tabLayout.getTabAt(selectedTab)!!

                tab.text = type.trans_type
                if (type.trans_count > 0) {
                    tab.text = type.trans_type + " (" + type.trans_count.toString() + ")"
                }
                // select() raises onTabSelected only when the tab is not already selected; in
                // either case isRefreshTab is false, so no load starts from here.
                tab.select()

                break
            }

            position++
        }

        // Turned back on so later user tab changes load their lists again.
        isRefreshTab = true
    }

    /*-- Get Transaction List By Filter  --*/
    internal fun getTransList(transTypeID: Int) {
        // transTypeID is an Int, so the filter becomes, for example, " AND trans_type = 2".
        val whereStr = " AND trans_type = $transTypeID"

        //Create Loading Dialog
        val mDialog = ProgressDialog(activity)
        mDialog.setCancelable(false)
        mDialog.setCanceledOnTouchOutside(false)
        mDialog.setMessage("Loading....")
        mDialog.show()

        GlobalScope.launch(Dispatchers.Main) {
            // async inherits Dispatchers.Main from the launch, so getAllTrans runs on the main
            // thread and its result is awaited there before the adapter is notified.
            transList = async { db.getAllTrans("", whereStr, " ORDER BY ID ASC") }.await()
            reloadOrderListAdapter()
            mDialog.dismiss()
        }
    }

    /**
     * Loads every payment with no type filter and then notifies the adapter.
     */
    internal fun getPayList() {
        GlobalScope.launch(Dispatchers.Main) {
            payList = async { db.getAllPayment("", "", " ORDER BY ID ASC") }.await()
            reloadOrderListAdapter()
        }
    }

    /**
     * Loads all rows of temp_checkin in id order and then notifies the adapter.
     */
    internal fun getCheckInList() {
        GlobalScope.launch(Dispatchers.Main) {
            checkinList = async { db.getAllCheckin("temp_checkin", "", 0, " ORDER BY ID", null) }.await()
            reloadOrderListAdapter()
        }
    }

    /*-- Reload Transactions --*/
    fun reloadPaymentOrTransList() {
        // Runs synchronously on the calling thread: tab labels are refreshed first, then the list
        // for the current transTypeID is re-read, then the adapter is notified.
        reloadOrderTab()

        when(transTypeID) {
            6 -> {
                payList = db.getAllPayment("", "", " ORDER BY ID ASC")
            }

            9 -> {
                checkinList = db.getAllCheckin("temp_checkin", "", 0, " ORDER BY ID", null)
            }

            else -> {
                val whereStr = " AND trans_type = $transTypeID"
                transList = db.getAllTrans("", whereStr, " ORDER BY ID ASC")
            }
        }

        reloadOrderListAdapter()
    }

    /**
     * Only sets the id. No tab is selected and no list is loaded until another call, such as
     * reloadPaymentOrTransList, does it.
     */
    fun updateTransID(transID: Int) {
        transTypeID = transID
    }

    /**
     * Clears the tabs so the next setupOrderTab call rebuilds them; transTypeID keeps its value.
     */
    fun resetTabBar() {
        selectedTab = 0
        tabLayout.removeAllTabs()
    }

    /*/-- Reload Transaction List  --*/
    internal fun reloadOrderListAdapter() {
        // Full refresh: getItemCount and onBindViewHolder are evaluated again against whichever
        // list transTypeID now selects.
        orderListAdapter.notifyDataSetChanged()
    }

    //Send Transaction To Server
    private fun sendDataToServer() {
        //Get Company ID
        var companyID = 0
        // companyID ends up as the id of the last entry in allUserHasCompany, or stays 0 if there
        // are none.
        for (user in db.allUserHasCompany) {
            companyID = user.id
        }

        // orderNo is passed through the chain: each sendTransaction call gets the value returned
        // by the call before it, starting from "".
        var orderNo = ""

        //Create Loading Dialog
        val mDialog = ProgressDialog(activity)
        mDialog.setCancelable(false)
        mDialog.setCanceledOnTouchOutside(false)
        mDialog.setMessage("Start Sending...")
        mDialog.show()

        // The progress dialog closes only after every transaction in transList has been passed to
        // sendTransaction.
        GlobalScope.launch(Dispatchers.Main) {
            async {
                // Sends the list currently loaded for the selected tab, in list order.
                transList.forEach { trans ->
                    orderNo = transMgr.sendTransaction(trans, trans.id, companyID, orderNo, true)
                }
            }.await()

            mDialog.dismiss()
        }
    }

    //Send Payment To Server
    private fun sendPaymentDataToServer() {
        //Get Company ID
        var companyID = 0
        for (user in db.allUserHasCompany) {
            companyID = user.id
        }

        var orderNo = ""

        // Same chaining of orderNo as transactions, but with no progress dialog and nothing
        // refreshed afterwards.
        GlobalScope.launch(Dispatchers.Main) {
            async {
                payList.forEach { pay ->
                    orderNo = transMgr.sendPayment(pay, pay.id, companyID, orderNo, true)
                }
            }.await()
        }
    }

    //Send CheckIn To Server
    private fun sendCheckInDataToServer() {
        var orderNo = ""

        // Check-ins are sent without a company id, still chaining orderNo from one call to the
        // next.
        GlobalScope.launch(Dispatchers.Main) {
            async {
                checkinList.forEach { checkIn ->
                    orderNo = transMgr.sendCheckIn(checkIn, orderNo)
                }
            }.await()
        }
    }

    /*-- Upload Selfie & Customer Img --*/
    internal fun uploadImage(imgList: ArrayList<HashMap<String, String>>) {
        // Creates the shared latch, then runs performUploadImg on the IO dispatcher and suspends
        // until it returns.
        GlobalScope.launch(Dispatchers.Main) {
            // Creating the latch before starting the upload guarantees it exists when
            // performUploadImg counts it down.
            sendPhotoLatch = CountDownLatch(1)
            async(Dispatchers.IO) { performUploadImg(imgList) }.await()
        }
    }

    @Throws(InterruptedException::class, MalformedURLException::class)
    internal fun performUploadImg(imgList: ArrayList<HashMap<String, String>>) {
        // Image files are read by name from the app-specific external Pictures directory.
        val file_path = activity!!.getExternalFilesDir(Environment.DIRECTORY_PICTURES)

        for (img in imgList) {
            val img_name = img["img_name"]
            // Each map must contain an "img_name" key, or the !! throws and the remaining images
            // are skipped.
            val file = File(file_path, img_name!!)

            // Each file is sent as a JPEG form part named "checkin_img", with its file name as the
            // part's file name.
            val imgUploadBody = MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart( "checkin_img", img_name, RequestBody.create(MediaType.parse("image/jpeg"), file) )
                .build()

            val request = Request.Builder().url(URL("https://uploads.example/api/upload/image"))
                .header("Content-Encoding", "gzip")
                .header("Accept", "application/json;charset=UTF8")
                .header("Content-Type", "application/x-www-form-urlencoded")
                .header("Authorization", "Bearer " + apiManager.accessToken)
                .post(imgUploadBody)
                .build()

            // A new client is built for each image: 40 s connect timeout, 20 s read and write
            // timeouts, and no retry after a connection failure.
            val client = OkHttpClient().newBuilder()
                .connectTimeout(40, TimeUnit.SECONDS)
                .writeTimeout(20, TimeUnit.SECONDS)
                .readTimeout(20, TimeUnit.SECONDS)
                .retryOnConnectionFailure(false)
                .build()

            // The per-request latch makes the loop wait for this call's failure or response before
            // starting the next image. Either outcome counts down, so success and failure are
            // treated alike.
            val countDownLatch = CountDownLatch(1)

            client.newCall(request).enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    countDownLatch.countDown()
                }

                override fun onResponse(call: Call, response: Response) {
                    countDownLatch.countDown()
                }
            })

            // Blocks the IO thread and has no timeout of its own; it returns only once one of the
            // two callbacks has run.
            countDownLatch.await()
        }

        // Reached only after every image in imgList has received a failure or a response.
        sendPhotoLatch.countDown()
    }
    /* End Upload Selfie & Customer Img */

    /*-- Set Option Menu --*/
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        // Inflated because setHasOptionsMenu(true) was called in initView.
        inflater.inflate(R.menu.orderfragment_menu, menu)
        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Handle item selection
        return when (item.itemId) {
            // Saves the current type id, then type 6 opens PaymentCustActivity (request 10012) and
            // every other type opens CustomerActivity (request 10001). Type 9 also sets isCheckIn.
            R.id.action_new_order -> {
                activity!!.getSharedPreferences("MyPref", Context.MODE_PRIVATE)
                    .edit().also { pref ->
                        pref.putInt("transTypeID", transTypeID)
                    }.apply()

                if(transTypeID != 6) {
                    val intent = Intent(activity, CustomerActivity::class.java)
                    intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
                    intent.putExtra("isFromHome", false) //Not Opened From Home Tab
                    intent.putExtra("isFromModule", false) //Not Opened From Module
                    intent.putExtra("transTypeID", transTypeID) //Pass TransTypeID To Customer Activity

                    if(transTypeID == 9) {
                        intent.putExtra("isCheckIn", true) //Mark As Check-In
                    }

                    activity!!.startActivityForResult(intent, 10001) //--- Set Request Code To 10001 ----//
                    activity!!.overridePendingTransition(R.anim.anim_slide_in_left, R.anim.anim_slide_in_right)
                } else {
                    val intent = Intent(activity, PaymentCustActivity::class.java)
                    intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP

                    activity!!.startActivityForResult(intent, 10012) //--- Set Request Code To 10012 ----//
                    activity!!.overridePendingTransition(R.anim.anim_slide_in_left, R.anim.anim_slide_in_right)
                }

                true
            }

            R.id.action_send_order -> {
                // The connectivity check comes first, so no confirmation dialog appears while
                // offline.
                if(!NetworkManager.isOnline(context!!)){
                    Toast.makeText(context, "No internet connection", Toast.LENGTH_SHORT).show()
                    return true
                }

                // The list checked for emptiness and the sender called both follow transTypeID, in
                // the same 6, 9 or other split as the adapter.
                when (transTypeID) {
                    6 -> {
                        // An empty list shows a toast and returns true, so the menu event still
                        // counts as handled.
                        if(payList.size == 0) {
                            Toast.makeText(context, "No transaction found", Toast.LENGTH_SHORT).show()
                            return true
                        }

                        val dialog = AlertDialog.Builder(activity).also {
                            it.setTitle("Send Transaction")
                            it.setMessage("Do you want to send all transactions?")
                                .setCancelable(false)
                                .setPositiveButton("Ok", object : DialogInterface.OnClickListener {
                                    override fun onClick(di: DialogInterface?, i: Int) {
                                        sendPaymentDataToServer()
                                    }
                                })
                                .setNegativeButton("Cancel", DialogInterface.OnClickListener { di, _ -> di.dismiss() })
                        }

                        dialog.create().show()
                    }

                    9 -> {
                        if (checkinList.size == 0) {
                            Toast.makeText(context, "No transaction found", Toast.LENGTH_SHORT).show()
                            return true
                        }

                        val dialog = AlertDialog.Builder(activity).also {
                            it.setTitle("Send Transaction")
                            it.setMessage("Do you want to send all transactions?")
                                .setCancelable(false)
                                .setPositiveButton("Ok", object : DialogInterface.OnClickListener {
                                    override fun onClick(di: DialogInterface?, i: Int) {
                                        sendCheckInDataToServer()
                                    }
                                })
                                .setNegativeButton("Cancel", DialogInterface.OnClickListener { di, _ -> di.dismiss() })
                        }

                        dialog.create().show()
                    }

                    else -> {
                        if (transList.size == 0) {
                            Toast.makeText(context, "No transaction found", Toast.LENGTH_SHORT).show()
                            return true
                        }

                        val dialog = AlertDialog.Builder(activity).also {
                            it.setTitle("Send Transaction")
                            it.setMessage("Do you want to send all transactions?")
                                .setCancelable(false)
                                .setPositiveButton("Ok", object : DialogInterface.OnClickListener {
                                    override fun onClick(di: DialogInterface?, i: Int) {
                                        sendDataToServer()
                                    }
                                })
                                .setNegativeButton("Cancel", DialogInterface.OnClickListener { di, _ -> di.dismiss() })
                        }

                        dialog.create().show()
                    }
                }

                true
            }

            else -> {
                super.onOptionsItemSelected(item)
            }
        }
    }

    /*-- Order List Adapter --*/
    inner class OrderAdapter : RecyclerView.Adapter<OrderViewHolder>() {
        /**
         * Reference to the outer fragment; the lists are read through it while transTypeID is read
         * directly from the fragment.
         */
        private val orderFrag = this@OrderFragment

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): OrderViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.list_order_row, parent, false)

            return OrderViewHolder(
                view
            )
        }

        /**
         * Must choose the same list as onBindViewHolder, so both switch on the same transTypeID;
         * otherwise a position could fall outside the list being indexed.
         */
        override fun getItemCount(): Int {
            return when (transTypeID) {
                6 -> orderFrag.payList.size
                9 -> orderFrag.checkinList.size
                else -> orderFrag.transList.size
            }
        }

        override fun onBindViewHolder(holder: OrderViewHolder, position: Int) {
            // Rows are numbered from 1: position 0 with an empty trans_no shows "1. -".
            val num = position + 1

            when(transTypeID) {
                6 -> {
                    val pay = orderFrag.payList[position]

                    //-- Transaction No --//
                    if(pay.trans_no.isNotEmpty()) {
                        holder.transNoTxt.text = "${num.toString()}. ${pay.trans_no}"
                    } else {
                        holder.transNoTxt.text = "${num.toString()}. -"
                    }

                    //-- Customer Info --//
                    holder.custInfoTxt.text = "(${pay.cust_code}) ${pay.cust_name}"

                    //-- Total Amount || Canceled --//
                    holder.totalAmtTxt.setTextColor(Color.GRAY)
                    // Cancelled takes priority over confirmed, and only a row that is neither
                    // shows its amount; the text colour is reset to gray first so a recycled row
                    // does not keep red or orange.
                    if (pay.is_cancelled() == 1) {
                        holder.totalAmtTxt.text = "Cancelled"
                        holder.totalAmtTxt.setTextColor(Color.RED)
                    } else if(pay.is_confirm() == 1) {
                        holder.totalAmtTxt.text = "Confirmed"
                        // Orange is rgb(255,165,0).
                        holder.totalAmtTxt.setTextColor(Color.rgb(255,165,0))
                    } else {
                        var amt = pay.total_amt.toString()
                        // The amount is formatted to two decimals, so 12.5 shows as "Total :
                        // 12.50"; String.format uses the default locale, so the decimal separator
                        // can be a comma.
                        amt = String.format("%.2f", amt.toDouble())
                        holder.totalAmtTxt.text = "Total : $amt"
                    }

                    //-- View Created --//
                    holder.createdAtTxt.text = pay.created_at

                    //-- Set Event To View Row --//
                    holder.vm.setOnClickListener { }
                    // The click does nothing and the long press is consumed. Setting both on every
                    // bind replaces any listeners left on a recycled row.
                    holder.vm.setOnLongClickListener { true }
                }

                9 -> {
                    val checkIn = orderFrag.checkinList[position]

                    //-- Transaction No --//
                    if(checkIn.trans_no.isNotEmpty()) {
                        holder.transNoTxt.text = "${num.toString()}. ${checkIn.trans_no}"
                    } else {
                        holder.transNoTxt.text = "${num.toString()}. -"
                    }

                    //-- Customer Info --//
                    holder.custInfoTxt.text = "(${checkIn.cust_code}) ${checkIn.cust_name}"

                    //-- Type --//
                    holder.totalAmtTxt.setTextColor(Color.GRAY)
                    // For check-ins the amount column shows the check-in type in gray, since there
                    // is no amount to show.
                    holder.totalAmtTxt.text = checkIn.type

                    //-- View Created --//
                    holder.createdAtTxt.text = checkIn.checkin_date

                    //-- Set Event To View Row --//
                    holder.vm.setOnClickListener { }
                    holder.vm.setOnLongClickListener { true }
                }

                else -> {
                    val trans = orderFrag.transList[position]

                    //-- Transaction No --//
                    if(trans.trans_no.isNotEmpty()) {
                        holder.transNoTxt.text = "${num.toString()}. ${trans.trans_no}"
                    } else {
                        holder.transNoTxt.text = "${num.toString()}. -"
                    }

                    //-- Customer Info --//
                    holder.custInfoTxt.text = "(${trans.cust_code}) ${trans.cust_name}"

                    //-- Total Amount || Canceled --//
                    holder.totalAmtTxt.setTextColor(Color.GRAY)
                    if (trans.is_cancelled() == 1) {
                        holder.totalAmtTxt.text = "Cancelled"
                        holder.totalAmtTxt.setTextColor(Color.RED)
                    } else if(trans.is_confirm() == 1) {
                        holder.totalAmtTxt.text = "Confirmed"
                        holder.totalAmtTxt.setTextColor(Color.rgb(255,165,0))
                    } else {
                        var amt = trans.total_amt.toString()
                        amt = String.format("%.2f", amt.toDouble())
                        holder.totalAmtTxt.text = "Total : $amt"
                    }

                    //-- View Created --//
                    holder.createdAtTxt.text = trans.created_at

                    //-- Set Event To View Row --//
                    holder.vm.setOnClickListener { }
                    holder.vm.setOnLongClickListener { true }
                }
            }
        }
    }

    /**
     * Looks up the four TextViews once for each inflated row so binding does not search the layout
     * again; vm is the row's root view, where the row listeners are set.
     */
    class OrderViewHolder(vm: View) : RecyclerView.ViewHolder(vm) {
        var vm = vm
        var transNoTxt = vm.findViewById<View>(R.id.transNoTxt) as TextView
        var custInfoTxt = vm.findViewById<View>(R.id.custInfoTxt) as TextView
        var totalAmtTxt = vm.findViewById<View>(R.id.totalAmtTxt) as TextView
        var createdAtTxt = vm.findViewById<View>(R.id.createdAtTxt) as TextView
    }
}
