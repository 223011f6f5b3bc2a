/*
 * Lists one transaction type's pending or sent records, either sales transactions or payments,
 * choosing the query from three intent extras. onCreate runs its setup in a fixed order: database
 * handle, data load, views, click handler, then title. initData must finish before initView
 * because the adapter reads salesList or collectionList directly. The isSales flag decides which
 * of the two lists the inner adapter binds and counts. For sent payments of type 6, a button opens
 * a printer screen with today's payments.
 */
package com.galletix.thundersales.views.tab.home.salesCollection

import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.galletix.thundersales.R
import com.galletix.thundersales.database.DatabaseManager
import com.galletix.thundersales.models.Payment
import com.galletix.thundersales.models.Trans
import com.galletix.thundersales.utils.MyUtils
import com.galletix.thundersales.views.tab.order.summary.printer.view.PrinterThreeActivity
import com.galletix.thundersales.views.tab.order.summary.printer.view.printer4.PrinterFourActivity

class SalesCollectionActivity : AppCompatActivity() {

    /**
     * Set in initObject, which must run before initData issues any query.
     */
    private lateinit var db: DatabaseManager
    /**
     * Each of these three keeps its default here when the intent lacks the matching extra.
     */
    private var transType: Int = 0
    private var isPending = true
    private var isSales = true
    /**
     * Filled by initData only when isSales is true; otherwise it stays empty and the adapter never
     * reads it.
     */
    private var salesList = arrayListOf<Trans>()
    /**
     * Filled by initData only when isSales is false, and shown in ID order.
     */
    private var collectionList = arrayListOf<Payment>()

    private lateinit var collectionBtn: Button
    private lateinit var recView: RecyclerView
    private lateinit var salesCollectionAdapter: SalesCollectionAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_sales_collection)

        // initData reads db, and initView's adapter reads the lists, so this order must be kept.
        initObject()
        initData()
        initView()
        setupOnClick()
        setTitle()
    }

    private fun initObject() {

        db = DatabaseManager.getInstance(this)
    }

    private fun initData() {

        val loIntent = intent
        // The hasExtra check leaves the field default in place rather than relying on the getter's
        // fallback.
        if (loIntent.hasExtra("isPending"))
            isPending = loIntent.getBooleanExtra("isPending", true)
        if (loIntent.hasExtra("isSales"))
            isSales = loIntent.getBooleanExtra("isSales", true)
        if (loIntent.hasExtra("transType"))
            transType = loIntent.getIntExtra("transType", 0)

        // Date-only string compared as text against sent_at, so any sent_at of today with a time
        // part sorts after it and is included.
        val loToday = MyUtils.getTodayWithFormat("yyyy-MM-dd")

        // Begins with AND so it can be appended to a condition built elsewhere; transType 3 gives
        // "AND trans_type = 3".
        val loTransType = "AND trans_type = $transType"

        // Pending rows get only the type filter; sent rows also get today's sent_at bound.
        if (isPending) {
            if (isSales) {
                salesList = db.getAllTrans("", loTransType, "")
            } else {

                collectionList = db.getAllPayment("", loTransType, "ORDER BY ID ASC")
            }
        } else {
            // Sent records are limited to those sent today
            if (isSales) {
                salesList = db.getAllTrans(
                    "trans",
                    "$loTransType AND sent_at >= '$loToday'",
                    ""
                )
            } else {
                collectionList = db.getAllPayment(
                    "payment",
                    "$loTransType AND sent_at >= '$loToday'",
                    "ORDER BY ID ASC"
                )
            }
        }
    }

    private fun initView() {

        collectionBtn = findViewById(R.id.collectionBtn)
        // Hidden by default and shown only when listing sent payments whose transType is 6.
        collectionBtn.visibility = View.GONE
        if(!isPending && !isSales){
            when (transType) {
                6 -> {
                    collectionBtn.visibility = View.VISIBLE
                }
            }
        }

        // Receives no data; as an inner class it reads isSales and the lists from this activity.
        salesCollectionAdapter = SalesCollectionAdapter()
        recView = findViewById(R.id.salesCollectionRecView)
        recView.layoutManager = LinearLayoutManager(this)
        recView.itemAnimator = DefaultItemAnimator()
        recView.adapter = salesCollectionAdapter
    }

    private fun setTitle() {

        // Any type not listed here, including 6 and the default 0, is titled "Payment".
        when (transType) {
            1 -> title = "Quotation"
            2 -> title = "Sales Order"
            3 -> title = "Invoice"
            4 -> title = "Cash Sales"
            11 -> title = "Delivery Order"
            else -> title = "Payment"
        }
    }

    private fun setupOnClick() {

        collectionBtn.setOnClickListener {
            val loToday = MyUtils.getTodayWithFormat("yyyy-MM-dd")
            val loTodayWithTime = MyUtils.getTodayWithFormat("yyyy-MM-dd HH:mm:ss")
            // Unlike initData, this wraps sent_at in Date() and always uses type 6, sorting by
            // trans_no instead of ID.
            val loWhere = " AND trans_type = 6 AND Date(sent_at) >= '$loToday'"
            val arrPaymentList = db.getAllPayment("payment", loWhere, "ORDER BY trans_no ASC")
            val loPref = getSharedPreferences("MyPref", 0)
            // Reads 0 when the preference was never saved, which selects PrinterFourActivity.
            val loType = loPref.getInt("newPrinterType", 0)

            // Printer type 0 uses the newer printer screen
            val loIntent = if (loType == 0)
                Intent(this, PrinterFourActivity::class.java)
            else
                Intent(this, PrinterThreeActivity::class.java)
            // The range runs from today's midnight to the current time.
            loIntent.putExtra("dateFrom", "$loToday 00:00:00")
            loIntent.putExtra("dateTo", loTodayWithTime)
            loIntent.putExtra("transType", 6)
            loIntent.putExtra("payList", arrPaymentList)
            loIntent.putExtra("isCollection", true)
            // SINGLE_TOP reuses the printer screen if it is already at the top of the task.
            loIntent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
            startActivity(loIntent)
        }
    }

    override fun onBackPressed() {
        super.onBackPressed()
        finish()
        // Swaps the default exit transition for the slide animations after finishing.
        overridePendingTransition(R.anim.slide_enter, R.anim.slide_exit)
    }

    override fun onSupportNavigateUp(): Boolean {

        // Makes the toolbar up arrow behave exactly like the back button.
        onBackPressed()
        return true
    }

    /**
     * Both binding and counting follow isSales, so positions always index the list being shown.
     */
    inner class SalesCollectionAdapter() : RecyclerView.Adapter<DataViewHolder>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DataViewHolder {
            val view: View =
                LayoutInflater.from(parent.context).inflate(R.layout.list_order_row, parent, false)
            return DataViewHolder(view)
        }

        override fun onBindViewHolder(holder: DataViewHolder, position: Int) {

            // Each branch first resets the amount text to gray and normal weight, because a
            // recycled holder may still show red or bold from an earlier row.
            if (isSales) {
                val item = salesList[position]
                when {
                    // Numbering is 1-based: position 0 with an empty trans_no shows "1. -".
                    item.trans_no.isNotEmpty() -> {
                        holder.transNoTxt.text = "${(position + 1)}. ${item.trans_no}"
                    }
                    else -> {
                        holder.transNoTxt.text = "${(position + 1)}. -"
                    }
                }
                holder.custInfoTxt.text = "(${item.cust_code}) ${item.cust_name}"
                holder.totalAmtTxt.setTextColor(Color.GRAY)
                holder.totalAmtTxt.typeface = Typeface.create(holder.totalAmtTxt.typeface, Typeface.NORMAL)
                // Cancelled takes priority over confirmed, and both replace the amount text
                // entirely.
                when {
                    item.is_cancelled == 1 -> {
                        holder.totalAmtTxt.text = "Cancelled"
                        holder.totalAmtTxt.setTextColor(Color.RED)
                        holder.totalAmtTxt.setTypeface(holder.totalAmtTxt.typeface, Typeface.BOLD)
                    }
                    item.is_confirm == 1 -> {
                        holder.totalAmtTxt.text = "Confirmed"
                        // Context.getColor exists only from API 23; older versions go through
                        // Resources.getColor.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            holder.totalAmtTxt.setTextColor(getColor(R.color.colorOrange))
                        } else {
                            holder.totalAmtTxt.setTextColor(resources.getColor(R.color.colorOrange))
                        }
                        holder.totalAmtTxt.setTypeface(holder.totalAmtTxt.typeface, Typeface.BOLD)
                    }
                    // With total_amt 12.5 and coin 3 this shows "Total : 12.50  Coin : 3".
                    item.coin > 0 -> {
                        holder.totalAmtTxt.text = String.format(
                            "Total : %.2f  Coin : %d",
                            item.total_amt, item.coin
                        )
                    }
                    else -> {
                        holder.totalAmtTxt.text = String.format("Total : %.2f", item.total_amt)
                    }
                }
                holder.createdAtTxt.text = item.created_at
            } else {
                // Payment rows have no coin case, so an uncancelled, unconfirmed payment always
                // shows only the total.
                val item = collectionList[position]
                when {
                    item.trans_no.isNotEmpty() -> {
                        holder.transNoTxt.text = "${(position + 1)}. ${item.trans_no}"
                    }
                    else -> {
                        holder.transNoTxt.text = "${(position + 1)}. -"
                    }
                }
                holder.custInfoTxt.text = "(${item.cust_code}) ${item.cust_name}"
                holder.totalAmtTxt.setTextColor(Color.GRAY)
                holder.totalAmtTxt.typeface = Typeface.create(holder.totalAmtTxt.typeface, Typeface.NORMAL)
                when {
                    item.is_cancelled == 1 -> {
                        holder.totalAmtTxt.text = "Cancelled"
                        holder.totalAmtTxt.setTextColor(Color.RED)
                        holder.totalAmtTxt.setTypeface(holder.totalAmtTxt.typeface, Typeface.BOLD)
                    }
                    item.is_confirm == 1 -> {
                        holder.totalAmtTxt.text = "Confirmed"
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            holder.totalAmtTxt.setTextColor(getColor(R.color.colorOrange))
                        } else {
                            holder.totalAmtTxt.setTextColor(resources.getColor(R.color.colorOrange))
                        }
                        holder.totalAmtTxt.setTypeface(holder.totalAmtTxt.typeface, Typeface.BOLD)
                    }
                    else -> {
                        holder.totalAmtTxt.text = String.format("Total : %.2f", item.total_amt)
                    }
                }
                holder.createdAtTxt.text = item.created_at
            }
        }

        override fun getItemCount(): Int {

            // Must match the list chosen in onBindViewHolder, or positions could run past the list
            // being read.
            return if (isSales) salesList.size else collectionList.size
        }
    }

    /**
     * Looks up the four row TextViews once when the holder is created, so binding does no further
     * lookups.
     */
    class DataViewHolder(var vm: View) : RecyclerView.ViewHolder(vm) {
        var transNoTxt: TextView = vm.findViewById(R.id.transNoTxt)
        var custInfoTxt: TextView = vm.findViewById(R.id.custInfoTxt)
        var totalAmtTxt: TextView = vm.findViewById(R.id.totalAmtTxt)
        var createdAtTxt: TextView = vm.findViewById(R.id.createdAtTxt)
    }
}
