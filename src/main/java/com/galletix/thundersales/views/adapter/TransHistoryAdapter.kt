/*
 * A RecyclerView adapter that shows one of three history lists in the same row layout: payments
 * when transTypeID is 6, check-ins when it is 9, and transactions for any other value.
 * onBindViewHolder picks the list by transTypeID, fills the row and attaches click handlers that
 * open a detail screen in the hosting TransHistoryActivity through startActivityForResult.
 * Transaction rows also get a long-press menu that copies the transaction into another type. The
 * setX methods replace a list and pass it to the filter if one exists, while the filterX methods
 * replace only the displayed list.
 */
package com.galletix.thundersales.views.adapter

import android.app.AlertDialog
import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.os.Build
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Filter
import android.widget.TextView
import android.widget.Toast
import androidx.recyclerview.widget.RecyclerView
import com.galletix.thundersales.R
import com.galletix.thundersales.database.DatabaseManager
import com.galletix.thundersales.models.CheckIn
import com.galletix.thundersales.models.Payment
import com.galletix.thundersales.models.Trans
import com.galletix.thundersales.models.TransType
import com.galletix.thundersales.utils.MyUtils
import com.galletix.thundersales.utils.extension.currency
import com.galletix.thundersales.views.modules.checkin.CheckInActivity
import com.galletix.thundersales.views.tab.END_CHECKIN_REQUEST
import com.galletix.thundersales.views.tab.END_TRANS_REQUEST
import com.galletix.thundersales.views.tab.setting.transhistory.HistoryPaySummaryActivity
import com.galletix.thundersales.views.tab.setting.transhistory.TransHistoryActivity
import com.galletix.thundersales.views.tab.setting.transhistory.TransSummaryActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class TransHistoryAdapter(private val ctx: Context) :
    RecyclerView.Adapter<TransHistoryViewHolder>() {

    /**
     * Selects the data source for getItemCount and onBindViewHolder (6 payments, 9 check-ins, else
     * transactions) and is handed to the filter in getFilterAdapter. After changing it, the list
     * must be refreshed, because the adapter does not notify itself.
     */
    var transTypeID: Int = 0
    private var transList: ArrayList<Trans> = ArrayList()
    private var transTypeList: ArrayList<TransType> = ArrayList()
    private var payList: ArrayList<Payment> = ArrayList()
    private var checkinList: ArrayList<CheckIn> = ArrayList()
    /**
     * Stays null until getFilterAdapter is first called, so setX calls made before then do not
     * reach any filter.
     */
    var filter: TransHistoryFilter? = null
    /**
     * Only read for transaction rows. A remark line appears only when this is true and remark1 is
     * non-empty.
     */
    var isShowRemark: Boolean = false
    /**
     * Assigned only inside the transaction long-click handler, so it must not be read before a
     * long press has happened.
     */
    private lateinit var db: DatabaseManager
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TransHistoryViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.list_trans_history, parent, false)
        return TransHistoryViewHolder(view)
    }

    /**
     * The count must come from the same list that onBindViewHolder indexes for the current
     * transTypeID, or binding would read past the end of a shorter list.
     */
    override fun getItemCount(): Int {
        return when (transTypeID) {
            6 -> payList.size
            9 -> checkinList.size
            else -> {
                transList.size
            }
        }
    }

    override fun onBindViewHolder(holder: TransHistoryViewHolder, position: Int) {
        when (transTypeID) {
            6 -> {
                //payment
                val pay: Payment = payList[position]
                // Row numbers are 1-based: position 0 shows "1. <trans_no>", or "1. -" when
                // trans_no is empty.
                val posInc = position.plus(1)
                if (pay.trans_no.isNotEmpty()) {
                    holder.transNoTxt.setText("$posInc. ${pay.trans_no}")
                } else {
                    holder.transNoTxt.setText("$posInc. -")
                }
                holder.custInfoTxt.setText("(${pay.cust_code}) ${pay.cust_name}")
                holder.totalAmtTxt.setText(String.format("%.2f", pay.total_amt).currency())
                holder.totalAmtTxt.setTextColor(Color.GRAY)
                // Holders are recycled, so the status is reset to hidden, grey, empty and normal
                // weight before the flags are checked. Otherwise a reused row could keep an
                // earlier row's Cancelled or Confirmed look.
                holder.statusTxt.visibility = View.GONE
                holder.statusTxt.setTextColor(Color.GRAY)
                holder.statusTxt.setText("")
                holder.statusTxt.setTypeface(holder.totalAmtTxt.getTypeface(), Typeface.NORMAL)
                //set status
                if (pay.is_cancelled == 1) {
                    holder.statusTxt.visibility = View.VISIBLE
                    holder.statusTxt.setText("Cancelled")
                    holder.statusTxt.setTextColor(Color.RED)
                } else if (pay.is_confirm == 1) {
                    holder.statusTxt.visibility = View.VISIBLE
                    holder.statusTxt.setText("Confirmed")
                    // Context.getColor(int) exists from API 23 (M); older devices use the
                    // deprecated Resources.getColor with the same colour resource.
                    if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.M) {
                        holder.statusTxt.setTextColor(ctx.getColor(R.color.colorOrange))
                    } else {
                        holder.statusTxt.setTextColor(ctx.resources.getColor(R.color.colorOrange))
                    }
                    holder.statusTxt.setTypeface(holder.totalAmtTxt.getTypeface(), Typeface.BOLD)
                }
                holder.transRemarkTxt.visibility = View.GONE
                holder.createdAtTxt.setText(pay.created_at)

                //Sent At
                holder.sentAtTxt.visibility = View.VISIBLE
                // Payment rows always show the sent-at line, undoing the hidden state a recycled
                // check-in row may have left.
                holder.sentAtTxt.text = pay.sent_at

                holder.vm.setOnClickListener {
                    // A payment with doc_trans_id 0 has no linked invoice and opens its own
                    // summary with request code 10013. Any other value only shows a dialog
                    // pointing to the invoice number. The cast requires the row to live inside a
                    // TransHistoryActivity, or it throws ClassCastException.
                    if (pay.doc_trans_id == 0L) {
                        val mContext: TransHistoryActivity = it.context as TransHistoryActivity
                        val intent = Intent(mContext, HistoryPaySummaryActivity::class.java)
                        intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
                        intent.putExtra("payHdr", pay)
                        mContext.startActivityForResult(intent, 10013)
                        //transfer to summary page
                        mContext.overridePendingTransition(
                            R.anim.anim_slide_in_left,
                            R.anim.anim_slide_in_right
                        )
                    } else {
                        val mActivity: TransHistoryActivity = it.context as TransHistoryActivity
                        val builder = android.app.AlertDialog.Builder(mActivity)
                        builder.setTitle("Invoice Payment")
                        builder.setMessage("Please go to Invoice (${pay.doc_trans_no}) to view this payment")
                            .setCancelable(false)
                            .setPositiveButton("Ok") { _, _ ->
                            }
                        builder.create().show()
                    }

                }
                // Clears any long-press menu a recycled transaction row attached, so payments have
                // no long-press action.
                holder.vm.setOnLongClickListener(null)
            }

            9 -> {
                //checkin
                val checkin: CheckIn = checkinList[position]
                val posInc = position.plus(1)
                if (checkin.trans_no.isNotEmpty()) {
                    holder.transNoTxt.setText("$posInc. ${checkin.trans_no}")
                } else {
                    holder.transNoTxt.setText("$posInc. -")
                }

                holder.custInfoTxt.setText("(${checkin.cust_code}) ${checkin.cust_name}")
                holder.totalAmtTxt.setTextColor(Color.GRAY)
                // For check-ins the amount slot shows the check-in type text instead of a number.
                holder.totalAmtTxt.setText(checkin.type)

                //Created At
                holder.createdAtTxt.setText(checkin.checkin_date)
                // Sent-at and status start hidden and empty. They are shown only when a checkout
                // date exists, using the sent-at slot for that date.
                holder.sentAtTxt.visibility = View.GONE
                holder.statusTxt.visibility = View.GONE

                holder.sentAtTxt.setText("")
                holder.statusTxt.setText("")

                //check status
                if(checkin.checkout_date.isNotEmpty()){
                    // Font weight and colour are reset here because a recycled row may carry the
                    // bold orange Confirmed style from a payment or transaction.
                    holder.statusTxt.setTypeface(holder.totalAmtTxt.getTypeface(),Typeface.NORMAL)
                    holder.statusTxt.setTextColor(Color.GRAY)
                    holder.sentAtTxt.setTextColor(Color.GRAY)
                    holder.sentAtTxt.visibility=View.VISIBLE
                    holder.statusTxt.visibility = View.VISIBLE
                    holder.statusTxt.setText("Check Out")
                    holder.sentAtTxt.setText(checkin.checkout_date)
                }

                // Check-in rows never show a remark, whatever isShowRemark says.
                holder.transRemarkTxt.visibility = View.GONE

                holder.vm.setOnClickListener {
                    val mContext: TransHistoryActivity = it.context as TransHistoryActivity
                    val intent = Intent(mContext, CheckInActivity::class.java)
                    intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
                    intent.putExtra("isFromHome", false)
                    intent.putExtra("checkin", checkin)
                    intent.putExtra("isEditMode", true)
                    intent.putExtra("isFromHistory", true)
                    // Opens the check-in screen in edit mode from history. The result comes back
                    // to TransHistoryActivity under END_CHECKIN_REQUEST.
                    mContext.startActivityForResult(intent, END_CHECKIN_REQUEST)
                    //transfer to check in page
                    mContext.overridePendingTransition(
                        R.anim.anim_slide_in_left,
                        R.anim.anim_slide_in_right
                    )
                }
                // Removes a long-press handler left by a recycled transaction row.
                holder.vm.setOnLongClickListener(null)
            }

            else -> {
                //trans
                val trans: Trans = transList[position]
                val posInc = position.plus(1)
                if (trans.trans_no.isNotEmpty()) {
                    holder.transNoTxt.setText("$posInc. ${trans.trans_no}")
                } else {
                    holder.transNoTxt.setText("$posInc. -")
                }
                holder.custInfoTxt.setText("(${trans.cust_code}) ${trans.cust_name}")
                holder.totalAmtTxt.setTextColor(Color.GRAY)
                // Coin info is appended only when coin_amt is above zero, but the printed count is
                // trans.coin. For example, total_amt 1500.5 and coin 3 give "1500.50  Coin : 3"
                // before currency() is applied.
                if (trans.coin_amt > 0) {
                    holder.totalAmtTxt.setText(
                        String.format(
                            "%.2f  Coin : %d",
                            trans.total_amt,
                            trans.coin
                        ).currency()
                    )
                } else {
                    holder.totalAmtTxt.setText(String.format("%.2f", trans.total_amt).currency())
                }
                holder.statusTxt.visibility = View.GONE
                holder.statusTxt.setTextColor(Color.GRAY)
                holder.statusTxt.setText("")
                holder.statusTxt.setTypeface(holder.totalAmtTxt.getTypeface(), Typeface.NORMAL)
                //set status
                if (trans.is_cancelled == 1) {
                    holder.statusTxt.visibility = View.VISIBLE
                    holder.statusTxt.setText("Cancelled")
                    holder.statusTxt.setTextColor(Color.RED)
                } else if (trans.is_confirm == 1) {
                    holder.statusTxt.visibility = View.VISIBLE
                    holder.statusTxt.setText("Confirmed")
                    if (Build.VERSION.SDK_INT>= Build.VERSION_CODES.M) {
                        holder.statusTxt.setTextColor(ctx.getColor(R.color.colorOrange))
                    } else {
                        holder.statusTxt.setTextColor(ctx.resources.getColor(R.color.colorOrange))
                    }
                    holder.statusTxt.setTypeface(holder.totalAmtTxt.getTypeface(), Typeface.BOLD)
                }

                //Created At
                holder.createdAtTxt.setText(trans.created_at)

                //Sent At
                holder.sentAtTxt.visibility = View.VISIBLE
                holder.sentAtTxt.text = trans.sent_at


                //change when remark not null
                holder.transRemarkTxt.visibility = View.GONE
                // Visibility is reset to GONE first, so a recycled row shows the remark only if
                // this transaction has one and remarks are switched on.
                if (isShowRemark) {
                    if (trans.remark1.isNotEmpty()) {
                        holder.transRemarkTxt.visibility = View.VISIBLE
                    }
                }
                // The text is set even when the line stays hidden, so turning isShowRemark on
                // later needs only a rebind.
                holder.transRemarkTxt.setText("Remark : ${trans.remark1}")
                holder.vm.setOnClickListener {
                    val mContext: TransHistoryActivity = it.context as TransHistoryActivity
                    val intent = Intent(mContext, TransSummaryActivity::class.java)
                    intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
                    intent.putExtra("trans", trans)
                    intent.putExtra("isEditMode", true)
                    // Opens the transaction summary in edit mode. The result returns under
                    // END_TRANS_REQUEST.
                    mContext.startActivityForResult(intent, END_TRANS_REQUEST)
                    //transfer to summary page
                    mContext.overridePendingTransition(
                        R.anim.anim_slide_in_left,
                        R.anim.anim_slide_in_right
                    )
                }

                // Long press exists only for transaction rows. Each press reloads the transaction
                // types from the database, using the three table names given here.
                holder.vm.setOnLongClickListener {
                    val mContext: TransHistoryActivity = it.context as TransHistoryActivity
                    db = DatabaseManager.getInstance(mContext)
                    transTypeList = db.getAllTransTypeAndCount("temp_trans", "temp_payment", "temp_checkin")
                    val trans: Trans = transList.get(position)

                    val builderTitle = View.inflate(mContext, R.layout.dialog_custom_title, null)

                    // Index 0 is Copy To. Picking Cancel at index 1 matches no branch, so the
                    // dialog just closes.
                    var options: ArrayList<String?> = ArrayList()   //[Copy to,Cancel]
                    options.add("Copy To")
                    options.add("Cancel")
                    val optionsArr = options.toTypedArray()

                    val builder = android.app.AlertDialog.Builder(mContext)
                    builderTitle.findViewById<TextView>(R.id.dialogTitleTxtView).setText("History Option")
                    builderTitle.findViewById<TextView>(R.id.dialogMessageTxtView)
                        .setText("The chosen transaction no. is ${trans.trans_no}")

                    builder.setCustomTitle(builderTitle)
                    builder.setItems(optionsArr) { _, which ->
                        if (which == 0) {
                            //copy
                            val builderTitle2 =
                                View.inflate(mContext, R.layout.dialog_custom_title, null)

                            var types: ArrayList<String?> = ArrayList()
                            var newtypes: ArrayList<TransType> = ArrayList()

                            // payment and check in types cannot be copied into
                            for (i in transTypeList) {
                                // Payment (6) and check-in (9) are left out as copy targets. types
                                // and newtypes get the same entries in the same order, so the
                                // dialog index pos2 picks the matching TransType.
                                if (i.id != 6 && i.id != 9) {
                                    types.add(i.trans_type)
                                    newtypes.add(i)
                                }
                            }

                            // The extra Cancel entry is added last to both lists, keeping their
                            // indexes aligned. Choosing it reaches the id check below.
                            var transTypes = TransType()
                            transTypes.trans_type = "Cancel"
                            newtypes.add(transTypes)

                            types.add(transTypes.trans_type)
                            val typesArr = types.toTypedArray()

                            builderTitle2.findViewById<TextView>(R.id.dialogTitleTxtView)
                                .setText("Transaction Type")
                            builderTitle2.findViewById<TextView>(R.id.dialogTitleTxtView)
                                .setText("Please select a type to copy")
                            builderTitle2.findViewById<TextView>(R.id.dialogMessageTxtView)
                                .setText("The chosen transaction no. is ${trans.trans_no}")


                            val builder2 = AlertDialog.Builder(mContext)
                            builder2.setCustomTitle(builderTitle2)

                            builder2.setItems(typesArr) { _, pos2 ->
                                val chosenType = newtypes[pos2]

                                // Only an entry with a nonzero id starts a copy. Any other choice
                                // closes the dialog without doing anything.
                                if (chosenType.id != 0) {
                                    val dialog: ProgressDialog = MyUtils.showLoading(mContext, "Copying...")
                                    // The copy runs on the main thread. The 150 ms suspend lets
                                    // the loading dialog draw before copyTrans occupies the
                                    // thread.
                                    GlobalScope.launch(Dispatchers.Main) {
                                        delay(150L)
                                        val copySource = trans
                                        copySource.copyTrans(mContext, chosenType.id, true)
                                        Toast.makeText(
                                            mContext,
                                            "Copy Transaction Successful.",
                                            Toast.LENGTH_SHORT
                                        ).show()

                                        // The success toast and the broadcast come before the
                                        // loading dialog is dismissed, all inside the same
                                        // coroutine after copyTrans returns.
                                        mContext.broadcastIntentForOrders()
                                        dialog.dismiss()
                                    }
                                }

                            }
                            builder2.create().show()

                        }
                    }
                    builder.create().show()
                    // Returning true consumes the long press, so the row's click handler does not
                    // also open the summary.
                    true
                }
            }
        }
    }

    /**
     * The first call builds the filter from the current three lists and transTypeID. Later calls
     * only update its type ID, so any list changes reach it through the setX methods.
     */
    fun getFilterAdapter(): Filter {
        if (filter == null) {
            filter = TransHistoryFilter(transList, payList, checkinList, transTypeID, this)
        } else {
            filter!!.setTypeID(transTypeID)
        }
        return filter!!
    }

    /**
     * Replaces the full transaction list, passes it to an existing filter as its source, then
     * redraws every row.
     */
    fun setTransList(trans: ArrayList<Trans>) {
        transList = trans
        filter?.setFilterTransList(transList)
        notifyDataSetChanged()
    }

    /**
     * Same as setTransList, but for payments: the filter's payment source is updated before the
     * redraw.
     */
    fun setPayList(pay: ArrayList<Payment>) {
        payList = pay
        filter?.setFilterPaymentList(payList)
        notifyDataSetChanged()
    }

    /**
     * Same as setTransList, but for check-ins: the filter's check-in source is updated before the
     * redraw.
     */
    fun setCheckinList(checkin: ArrayList<CheckIn>) {
        checkinList = checkin
        filter?.setFilterCheckInList(checkinList)
        notifyDataSetChanged()
    }

    /**
     * Replaces only the displayed transactions and does not forward them to the filter, so the
     * filter keeps the list last given by setTransList.
     */
    fun filterTransList(trans: ArrayList<Trans>) {
        transList = trans
        notifyDataSetChanged()
    }

    /**
     * Replaces only the displayed payments. The filter's payment list stays as last set by
     * setPayList.
     */
    fun filterPaymentList(pay: ArrayList<Payment>) {
        payList = pay
        notifyDataSetChanged()
    }

    /**
     * Replaces only the displayed check-ins. The filter's check-in list stays as last set by
     * setCheckinList.
     */
    fun filterCheckInList(checkin: ArrayList<CheckIn>) {
        checkinList = checkin
        notifyDataSetChanged()
    }

}
