/*
 * Runs the screen where a customer payment is entered and applied against the customer's
 * outstanding documents. onCreate sets up, in order: the database and settings, the views, the
 * payment header, the labels, the listeners, and then an asynchronous load of the documents. A new
 * payment's header is inserted into the database as soon as the screen opens; an edited one
 * arrives in the intent. Tapping or long-pressing a row adds, changes or removes a PaymentDtl row,
 * and that row is written to the database straight away. The unapplied-amount label is itself the
 * running balance: each change reads its text, adjusts it and writes it back. Leaving the screen
 * saves the totals and either opens the summary screen or returns the header to the caller.
 */
package com.galletix.thundersales.views.modules.payment

import android.app.Activity
import android.app.AlertDialog
import android.app.ProgressDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.galletix.thundersales.R
import com.galletix.thundersales.database.DatabaseManager
import com.galletix.thundersales.models.Company
import com.galletix.thundersales.models.CustPaymentKnockOff
import com.galletix.thundersales.models.Payment
import com.galletix.thundersales.models.PaymentDtl
import com.galletix.thundersales.models.UserHasCompany
import com.galletix.thundersales.models.UserInfo
import com.galletix.thundersales.utils.MyUtils
import com.galletix.thundersales.utils.SettingManager
import com.galletix.thundersales.utils.extension.toTwoDigits
import com.galletix.thundersales.views.tab.END_PAY_REQUEST
import com.galletix.thundersales.views.tab.mCurrency
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import com.galletix.thundersales.views.tab.report.aging.AgingReportActivity

/**
 * The activity owns all of the state shared with its inner adapter: the header, the detail list,
 * the document list and the two amount views.
 */
class PaymentActivity : AppCompatActivity() {

    private lateinit var db : DatabaseManager
    private lateinit var settM : SettingManager
    private lateinit var custInfoBtn : Button
    private lateinit var payTitleTxtView : TextView
    private lateinit var unpTitleTxtView : TextView
    private lateinit var payAmtEditTxt : EditText
    private lateinit var unappAmtTxtView : TextView
    private lateinit var recordTxtView : TextView
    private lateinit var nextBtn : Button
    private lateinit var adapter : PaymentAdapter

    /**
     * Starts empty. The header only gets its database id from addNewPaymentHeader or from the
     * extras, and that id keys every later detail insert, document query and update.
     */
    private var payHdr : Payment = Payment()
    /**
     * Each row's PaymentViewHolder.idxDtl is a position in this list, so any removal shifts the
     * positions of every row after it.
     */
    private var payDtlList = ArrayList<PaymentDtl>()
    /**
     * The adapter's data source. It is replaced as a whole when the background load finishes, and
     * stays empty until then.
     */
    private var knockOffList = ArrayList<CustPaymentKnockOff>()

    /**
     * Chooses between discard-on-back and save-on-back, and between opening the summary and
     * returning a result.
     */
    private var isNew : Boolean = true
    /**
     * Set by checkAmountBeforeExit so that the onStop save does not overwrite what the exit path
     * has just stored.
     */
    private var isSave : Boolean = false
    /**
     * The load job and its dialog are kept so onDestroy can cancel the one and dismiss the other.
     */
    private var loadJob : Job? = null
    private var loadDialog : ProgressDialog? = null

    private val transTypeID   = 6 // payment

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_payment)

        // The order matters here: initData reads the database opened by initObject, and setupView
        // fills views that initView looked up. setupView also runs before setupOnClickListener, so
        // its setText calls do not fire the amount watcher.
        initObject()
        initView()
        initData(savedInstanceState)
        setupView()
        setupOnClickListener()
        loadDefaultData()
    }

    override fun onStop() {
        super.onStop()
        // The totals are written to the database each time the screen stops, for example when the
        // summary screen covers it, unless the exit path has already saved them.
        checkAmountBeforeDestroy()
    }

    override fun onDestroy() {
        loadJob?.cancel()
        loadDialog?.dismiss()
        super.onDestroy()
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        // The same keys are read here as in initData. knockOffList is not saved; it is queried
        // again by loadDefaultData in onCreate.
        isNew       = savedInstanceState.getBoolean("isNew")
        payHdr      = savedInstanceState.getSerializable("payHdr") as Payment
        payDtlList  = savedInstanceState.getSerializable("payDtlList") as ArrayList<PaymentDtl>
    }

    override fun onSaveInstanceState(outState: Bundle) {
        outState.putBoolean("isNew",isNew)
        outState.putSerializable("payHdr",payHdr)
        outState.putSerializable("payDtlList",payDtlList)

        super.onSaveInstanceState(outState)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The summary screen sends back an updated header. Setting the amount text fires the
        // watcher, which recomputes unapplied from the details, so the next line runs after it to
        // show the header's own unapplied amount instead.
        if (requestCode == END_PAY_REQUEST && resultCode == Activity.RESULT_OK) {
            payHdr       = data!!.getSerializableExtra("payHdr") as Payment
            payAmtEditTxt.setText("%.2f".format(payHdr.total_amt))
            unappAmtTxtView.setText("%.2f".format(payHdr.unapplied_amt))
        }
    }

    private fun initObject() {
        db           = DatabaseManager.getInstance(this)
        settM        = SettingManager.getInstance(this)
        // Runs before queryKnockList reads settM.userSetting on the background thread.
        settM.getUserSettingList()
    }

    /**
     * A restored state takes priority over the intent. Otherwise a new payment builds a header
     * from the "custInfo" extra and inserts it, while an edit takes "payHdr" and "payDtlList" from
     * the extras. Both intent branches require extras to be present.
     */
    private fun initData(savedInstanceState: Bundle?) {
        if(savedInstanceState != null) {
            isNew        = savedInstanceState.getBoolean("isNew")
            payHdr       = savedInstanceState.getSerializable("payHdr") as Payment
            payDtlList   = savedInstanceState.getSerializable("payDtlList") as ArrayList<PaymentDtl>
        } else {
            val intent : Intent= this.intent
            isNew    = intent.getBooleanExtra("isNew",true)
            if(isNew) {
                val extras: Bundle = intent.extras!!
                val custInfo : CustPaymentKnockOff = extras.get("custInfo") as CustPaymentKnockOff
                addNewPaymentHeader(custInfo) // insert into db
            } else {
                val extras: Bundle = intent.extras!!
                payHdr = extras.get("payHdr") as Payment
                val extras2: Bundle = intent.extras!!
                payDtlList = extras2.get("payDtlList") as ArrayList<PaymentDtl>
            }
        }
    }

    private fun initView() {
        payAmtEditTxt      = findViewById(R.id.payAmtEditTxt)
        unappAmtTxtView    = findViewById(R.id.unappAmtTxtView)
        recordTxtView      = findViewById(R.id.recordTxtView)
        payTitleTxtView    = findViewById(R.id.payTitleTxtView)
        unpTitleTxtView    = findViewById(R.id.unpTitleTxtView)
        custInfoBtn        = findViewById(R.id.custInfoBtn)
        nextBtn            = findViewById(R.id.nextBtn)

        // The adapter reads knockOffList directly, so it shows no rows until reloadDataInRecView
        // runs after the load.
        adapter = PaymentAdapter()
        val recyclerView: RecyclerView = findViewById(R.id.knockOffRecView)
        val lineLayoutManager = LinearLayoutManager(this)
        recyclerView.layoutManager = lineLayoutManager
        recyclerView.itemAnimator = DefaultItemAnimator()
        recyclerView.adapter = adapter

        // mCurrency is read when the view is set up, so both titles show the currency that was set
        // at that moment.
        val amtTitle = "Enter Amount ($mCurrency):"
        payTitleTxtView.text = amtTitle
        val ampUnpTitle = "Unapplied Amount ($mCurrency):"
        unpTitleTxtView.text= ampUnpTitle
    }

    private fun loadDefaultData() {
        val progressDialog = ProgressDialog(this)
        progressDialog.setCancelable(false)
        progressDialog.setCanceledOnTouchOutside(false)
        progressDialog.setMessage("Loading....")
        progressDialog.show()
        // Keeping the dialog here lets onDestroy dismiss it if the screen closes before the load
        // finishes.
        loadDialog = progressDialog

        // The query runs on the IO dispatcher, and the adapter is refreshed back on Main. Only
        // after that is the dialog, which cannot be cancelled, dismissed, or earlier if the
        // screen is destroyed.
        loadJob = GlobalScope.launch(Dispatchers.Main) { // using the main thread dispatcher
            val list = withContext(Dispatchers.IO) {
                queryKnockList()
            }
            // The result is assigned on the Main dispatcher, the same thread on which the adapter
            // reads knockOffList.
            knockOffList = list
            reloadDataInRecView()
            progressDialog.dismiss()
        }
    }

    private fun setupView() {
        if(isNew) {
            title = "New Payment"
            // A new header starts with total_amt 0.00, so the field is left blank unless a
            // restored state carried an amount.
            if(payHdr.total_amt > 0.00){
                payAmtEditTxt.setText("%.2f".format(payHdr.total_amt))
                unappAmtTxtView.setText("%.2f".format(payHdr.total_amt))
            } else {
                payAmtEditTxt.setText("")
                unappAmtTxtView.setText("0.00")
            }

            // Restored details reduce the unapplied amount. For example, an amount of 100 with
            // details of 30 and 20 shows 50.00.
            if(payDtlList.size > 0) {
                var totalPayAmt = 0.00
                for (item in payDtlList) {
                    totalPayAmt += item.ko_pay_amt
                }
                var payAmt = payAmtEditTxt.text.toString().toDoubleOrNull()
                if(payAmt == null) payAmt = 0.00

                val unapplied = payAmt - totalPayAmt
                unappAmtTxtView.setText("%.2f".format(unapplied))
            }
        } else {
            // An edited payment shows the unapplied amount stored in its header rather than
            // recomputing it from the details.
            title = "Edit Payment"
            payAmtEditTxt.setText("%.2f".format(payHdr.total_amt))
            unappAmtTxtView.setText("%.2f".format(payHdr.unapplied_amt))
            custInfoBtn.setCompoundDrawablesWithIntrinsicBounds(
                R.drawable.ic_account_circle,
                0, 0, 0
            )
        }

        // The button shows the customer name and code on two lines.
        val custNameCode = payHdr.cust_name + "\n" + payHdr.cust_code
        custInfoBtn.text = custNameCode
    }

    private fun setupOnClickListener() {
        nextBtn.setOnClickListener {
            checkAmountBeforeExit()
        }

        // Each keystroke copies the parsed amount into payHdr.total_amt; text that does not parse
        // counts as 0.00. With no details, the label receives the raw text, so "12." or an empty
        // field is shown as typed and is only parsed later with a 0.00 fallback.
        payAmtEditTxt.addTextChangedListener(object: TextWatcher {
            override fun afterTextChanged(s: Editable) {}
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                val payAmt = payAmtEditTxt.text.toString().toDoubleOrNull() ?:0.00
                payHdr.total_amt = payAmt

                if (payDtlList.size > 0) {
                    var totalPayAmt = 0.0
                    for (item in payDtlList) {
                        totalPayAmt += item.ko_pay_amt
                    }
                    val unapplied = payAmt - totalPayAmt
                    unappAmtTxtView.text = "%.2f".format(unapplied)
                } else {
                    unappAmtTxtView.text = payAmtEditTxt.text.toString()
                }
            }
        })

        // Enter repeats the watcher's calculation after dropping focus and hiding the keyboard.
        // Returning true consumes the key so the field does not receive it.
        payAmtEditTxt.setOnKeyListener(View.OnKeyListener { _, keyCode, event ->
            if (keyCode == KeyEvent.KEYCODE_ENTER && event.action == KeyEvent.ACTION_UP) {
                payAmtEditTxt.clearFocus()
                hideKeyboard(payAmtEditTxt)

                val payAmt = payAmtEditTxt.text.toString().toDoubleOrNull() ?:0.00
                payHdr.total_amt = payAmt

                if (payDtlList.size > 0) {
                    var totalPayAmt = 0.0
                    for (item in payDtlList) {
                        totalPayAmt += item.ko_pay_amt
                    }
                    val unapplied = payAmt - totalPayAmt
                    unappAmtTxtView.text = "%.2f".format(unapplied)
                } else {
                    unappAmtTxtView.text = payAmtEditTxt.text.toString()
                }
                return@OnKeyListener true
            }
            false
        })

        // The customer button runs the discard flow, and deletePaymentData acts only when isNew is
        // true.
        custInfoBtn.setOnClickListener {
           deletePaymentData()
        }
    }

    fun loadKnockList() {
        knockOffList = queryKnockList()
    }

    /**
     * Runs on the IO dispatcher. The first query uses the flag true; the second, with false, is
     * appended only when the user setting isShowCNInPay is on. The payment id is passed along with
     * the customer code.
     */
    private fun queryKnockList(): ArrayList<CustPaymentKnockOff> {
        val list = db.getKnockOffTrans(payHdr.cust_code, payHdr.id, true)

        val userSet = settM.userSetting
        if(userSet.isShowCNInPay) {
            val credList = db.getKnockOffTrans(payHdr.cust_code, payHdr.id, false)
            for(item in credList) {
                list.add(item)
            }
        }
        return list
    }

    /**
     * A full refresh, followed by the row count: for example, 3 documents shows "3 Record(s)".
     */
    private fun reloadDataInRecView() {
        adapter.notifyDataSetChanged()
        recordTxtView.text = "${knockOffList.size} Record(s)"
    }

    /**
     * The user id and pivot id come from the first UserHasCompany row. -1 marks that there is
     * none, which skips the UserInfo query and leaves created_by and updated_by empty.
     */
    private fun addNewPaymentHeader(cust : CustPaymentKnockOff){
        val todayDate                 = MyUtils.getTodayDate()
        val listUHC: ArrayList<UserHasCompany> = db.getAllUserHasCompany()
        var uhcId         = -1
        var userIdString  = ""
        if(listUHC.isNotEmpty()) {
            userIdString  = listUHC[0].user_id.toString()
            uhcId         = listUHC[0].id
        }
        val company   : Company = db.getSingleCompany()
        var listUserHasCompany  : ArrayList<UserInfo> = ArrayList()

        if(uhcId != -1 ) {
            listUserHasCompany = db.getAllUserInfo("WHERE pivot_id = "+ uhcId)
        }

        val listUserHasSetting = db.getUserHasSetting()

        payHdr.company_name          = company.company_name
        payHdr.company_id            = cust.company_id

        payHdr.cust_code             = cust.cust_code
        payHdr.cust_name             = cust.cust_name
        payHdr.description           = ""
        payHdr.area                  = cust.area
        payHdr.agent                 = cust.agent

        payHdr.trans_no              = ""
        payHdr.trans_type            = transTypeID
        payHdr.trans_status_id       = 1
        payHdr.payment_method        = "CASH"
        payHdr.cheque_number         = ""
        payHdr.cheque_date           = ""
        payHdr.journal               = "CASH"
        payHdr.currency_code         = ""
        payHdr.currency_rate         = "1.0"
        payHdr.remark1               = ""
        payHdr.remark2               = ""
        payHdr.project               = ""
        payHdr.location              = ""
        payHdr.total_amt             = 0.00
        payHdr.unapplied_amt         = 0.00
        payHdr.latitude              = ""
        payHdr.longitude             = ""

        payHdr.created_at            = todayDate
        payHdr.created_by            = userIdString
        payHdr.updated_at            = todayDate
        payHdr.updated_by            = userIdString
        payHdr.sent_at               = ""
        payHdr.is_cancelled          = 0
        payHdr.is_deleted            = 0
        payHdr.deleted_at            = ""
        // Each new header records this fixed app_version string.
        payHdr.app_version           = "3.2.7"
        payHdr.print_count           = 0
        payHdr.doc_trans_no          = ""

        val timeStamp = MyUtils.getTimeStamp()
        // ref_id is plain string concatenation: a user id "5", transTypeID 6 and a timestamp T
        // give "56" followed by T.
        payHdr.ref_id                = userIdString+transTypeID+timeStamp

        // a customer agent is replaced by the user's own code only when setting 12 is "own"
        if(payHdr.agent.isNotEmpty()) {
            val sellerOwn = listUserHasSetting.firstOrNull { it.setting_id ==  12 && it.value == "own"}
            if(sellerOwn != null) {
                // If several UserInfo rows have a code, the last non-empty one becomes the agent.
                for (item in listUserHasCompany) {
                    if (item.code.isNotEmpty()) payHdr.agent = item.code
                }
            }
        } else {
            for (item in listUserHasCompany) { if (item.code.isNotEmpty()) payHdr.agent = item.code }
        }
        // A location stored as the text "null" is skipped; the last usable location wins.
        for (item in listUserHasCompany) {
            if (item.location.isNotEmpty() && item.location != "null")
                payHdr.location = item.location
        }

        // The returned row id becomes payHdr.id, which addNewPaymentDetail uses as trans_id and
        // updateSomePayment uses as its key.
        val lastInsertId : Long = db.insertIntoPayment(payHdr)
        payHdr.id             = lastInsertId
    }

    /**
     * The amount is chosen by checkPayAmount, which also updates the unapplied label. The row is
     * then inserted and appended, so it lands at the index equal to the list's old size, which is
     * the idxDtl the caller has just given the holder.
     */
    private fun addNewPaymentDetail(cust : CustPaymentKnockOff, partialPayAmt : Double, isPartial : Boolean) {

        val paymentDtl = PaymentDtl()
        paymentDtl.id                 = 0L // SQLite is auto increment
        paymentDtl.trans_id           = payHdr.id
        paymentDtl.ko_trans_id        = 0
        paymentDtl.ko_trans_no        = cust.trans_no
        paymentDtl.ko_created_at      = cust.created_at
        paymentDtl.ko_trans_type      = cust.trans_type
        paymentDtl.ko_total_amt       = cust.outstanding_amt
        paymentDtl.selected           = true

        paymentDtl.doc_term           = cust.term
        paymentDtl.doc_trans_date     = cust.due_date

        val newPayDtl = checkPayAmount(paymentDtl, cust, partialPayAmt, isPartial)
        val insertId = db.insertIntoPaymentDtl(newPayDtl)
        // The id returned by the insert replaces the 0L placeholder, so later updates and deletes
        // find this row.
        newPayDtl.id  = insertId
        payDtlList.add(newPayDtl)
        adapter.notifyDataSetChanged()
    }

    /**
     * idxDtl is the position in payDtlList and position is the adapter row. Only that one row is
     * redrawn.
     */
    private fun updatePaymentDetail(idxDtl : Int, cust : CustPaymentKnockOff, partialPayAmt : Double, position: Int) {

        var payDetail : PaymentDtl = payDtlList[idxDtl]
        payDtlList[idxDtl] = checkUpdatePartialPayment(payDetail, cust, partialPayAmt)
        payDetail = payDtlList[idxDtl]

        db.updateSomePaymentDtl(payDetail, payDetail.id)
        adapter.notifyItemChanged(position)
    }

    /**
     * The row's pay amount is returned to the unapplied label before the row is deleted from
     * temp_payment_dtl. The full refresh lets loadPaymentDetail recompute idxDtl for every row
     * after the removed index.
     */
    private fun removePaymentDetail(idx : Int) {

        if(payDtlList.size > 0) {
            val payDetail : PaymentDtl = payDtlList[idx]
            removePayAmount(payDetail)

            val whereClause = "WHERE id = ${payDtlList[idx].id}"
            db.deleteDataFromTable("temp_payment_dtl",whereClause)
            payDtlList.removeAt(idx)
            adapter.notifyDataSetChanged()
        }
    }

    /**
     * Links a document row to its detail by trans_no; the first match gives idxDtl and marks the
     * document selected. For example, outstanding 100 with a payment of 40 shows "- mCurrency
     * 40.00" and a balance of 60.00. With no match, idxDtl falls back to 0 and the document is
     * unselected.
     */
    private fun loadPaymentDetail(holder : PaymentViewHolder, cust : CustPaymentKnockOff) {
        var idx = 0
        for(item in payDtlList) {
            if(item.ko_trans_no == cust.trans_no) {
                val payFmt = "- %s %.2f".format(mCurrency, item.ko_pay_amt)
                holder.transPayAmtTxtView.text = payFmt
                val outstd = cust.outstanding_amt - item.ko_pay_amt
                val outstdFmt = "%s %.2f".format(mCurrency, outstd)
                holder.transOutstdBalTxtView.text = outstdFmt
                holder.idxDtl = idx
                cust.selected = true

                holder.transPayAmtTxtView.visibility = View.VISIBLE
                holder.transOutstdBalTxtView.visibility = View.VISIBLE
                return
            }
            idx += 1
        }
        holder.idxDtl = 0
        cust.selected = false
    }

    /**
     * The unapplied amount is read back from the label text, with 0.00 if it does not parse, and
     * the label is rewritten with the new balance.
     */
    private fun checkPayAmount(payDetail : PaymentDtl, cust : CustPaymentKnockOff, partialPayAmt: Double, isPartial: Boolean): PaymentDtl {

        var payDtl = payDetail
        var unapplied = 0.00

        // a payment amount has been entered
        if(payAmtEditTxt.text.isNotEmpty()) {
            var unapplied2 = unappAmtTxtView.text.toString().toDoubleOrNull()
            if(unapplied2 == null) unapplied2 = 0.00

            unapplied = unapplied2

            if(isPartial) {
                payDtl.ko_pay_amt    = partialPayAmt
                payDtl.ko_outstanding_amt = cust.outstanding_amt - payDtl.ko_pay_amt
                unapplied -= payDtl.ko_pay_amt
                unappAmtTxtView.text = "%.2f".format(unapplied)
            }

            else if(unapplied > cust.outstanding_amt) {
                payDtl.ko_pay_amt    = cust.outstanding_amt
                unapplied -= cust.outstanding_amt
                unappAmtTxtView.text = "%.2f".format(unapplied)
            } else {
                payDtl.ko_pay_amt    = unapplied
                payDtl.ko_outstanding_amt = cust.outstanding_amt - payDtl.ko_pay_amt
                unapplied = 0.00
                unappAmtTxtView.text = "0.00"
            }
        } else {
            // With no amount entered, the whole outstanding amount, or the partial amount, is
            // paid, which drives unapplied negative. For example, an outstanding 100 gives
            // -100.00, and checkAmountBeforeExit later offers to raise the payment by 100.
            var unapplied2 = unappAmtTxtView.text.toString().toDoubleOrNull()
            if(unapplied2 == null) unapplied2 = 0.00

            unapplied = unapplied2

            if(isPartial)
                payDtl.ko_pay_amt    = partialPayAmt
            else
                payDtl.ko_pay_amt    = cust.outstanding_amt


            payDtl.ko_outstanding_amt = cust.outstanding_amt - payDtl.ko_pay_amt
            unapplied -= payDtl.ko_pay_amt
            unappAmtTxtView.text = "%.2f".format(unapplied)
        }
        return payDtl
    }

    private fun checkUpdatePartialPayment(payDetail : PaymentDtl, cust : CustPaymentKnockOff, partialPayAmt: Double): PaymentDtl {

        // give the old pay amount back to unapplied, then deduct the new one
        val unapp       = unappAmtTxtView.text.toString().toDoubleOrNull()
        // For example, a label of 20 with an old pay amount of 80 and a new one of 50 gives 20 +
        // 80 - 50 = 50.00.
        var newPayAmt   = unapp ?: 0.00
        newPayAmt += payDetail.ko_pay_amt
        payDetail.ko_pay_amt         = partialPayAmt
        payDetail.ko_outstanding_amt = cust.outstanding_amt - payDetail.ko_pay_amt
        newPayAmt -= payDetail.ko_pay_amt
        unappAmtTxtView.text         = "%.2f".format(newPayAmt)
        return payDetail
    }

    private fun removePayAmount(payDetail : PaymentDtl) {
        // The reverse of a deduction: a label of -100.00 plus a removed payment of 100 gives 0.00.
        var unapp = unappAmtTxtView.text.toString().toDoubleOrNull()
        if(unapp == null) unapp = 0.00
        unapp += payDetail.ko_pay_amt
        unappAmtTxtView.text = "%.2f".format(unapp)
    }

    private fun deletePaymentData(){
        // A new payment that has no trans_no yet is deleted, straight away if it has no details,
        // or after confirmation if it does. One that has a trans_no just closes. An edited payment
        // does nothing here.
        if(isNew) {
            if(payHdr.trans_no.isEmpty()){
                if(payDtlList.size == 0) {
                    payHdr.deletePayment(this)

                    MyUtils.showToast(this,"Your previous payment has been discarded")
                    finish()
                    overridePendingTransition(R.anim.slide_enter, R.anim.slide_exit)
                } else {
                    var mDialog = AlertDialog.Builder(this)
                    mDialog.setTitle("Discard Payment")
                    mDialog.setMessage("Do you want to exit without save payment?")
                        .setCancelable(false)
                        .setPositiveButton("Discard") { dialog, id ->
                            payHdr.deletePayment(this)

                            MyUtils.showToast(this,"Your previous payment has been discarded")
                            finish()
                            overridePendingTransition(R.anim.slide_enter, R.anim.slide_exit)
                        }
                        .setNegativeButton("Cancel") { dialog, id ->
                            dialog.cancel()
                        }
                    mDialog.create().show()
                }
            } else {
                finish()
                overridePendingTransition(R.anim.slide_enter, R.anim.slide_exit)
            }
        }
    }

    private fun hideKeyboard(view: View) {
        val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(view.windowToken, 0)
    }

    /**
     * Inflates the menu that holds the next and report actions handled in onOptionsItemSelected.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.payment_menu, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // The next action takes the same save path as the Next button.
            R.id.action_next -> {
                checkAmountBeforeExit()
            }
            R.id.action_report -> {
                // the aging screens are not in the build yet: the report is started by its name
                val intent = Intent(this, AgingReportActivity::class.java).apply {
                    flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
                    // The report screen receives the current header, including its id and
                    // customer.
                    putExtra("payment", payHdr)
                }
                startActivity(intent)
                overridePendingTransition(R.anim.anim_slide_in_left, R.anim.anim_slide_in_right)
            }
        }
        // The result of super is returned for both handled items as well as for any others.
        return super.onOptionsItemSelected(item)
    }

    override fun onBackPressed() {
        // Back discards a new payment but saves and leaves when editing.
        if(isNew) {
            deletePaymentData()
        } else {
            checkAmountBeforeExit()
        }
    }

    override fun onSupportNavigateUp(): Boolean {
        // The toolbar's up arrow takes the same path as back.
        onBackPressed()
        return true
    }

    // update payment amt & unapplied
    private fun checkAmountBeforeExit() {
        // This is set before any dialog, so the onStop that follows when the summary screen opens
        // skips its own save; Cancel clears it again.
        isSave = true
        val payAmt           = payAmtEditTxt.text.toString().toDoubleOrNull()
        val payAmt2          = payAmt ?: 0.00
        val unappliedAmt     = unappAmtTxtView.text.toString().toDoubleOrNull()
        val unappliedAmt2    = unappliedAmt ?: 0.00

        // A negative unapplied amount means the details exceed the entered payment. For example, a
        // payment of 50 with unapplied -30 offers 80.00 as the new payment, with unapplied 0.00.
        if (unappliedAmt2 < 0.00) {

            val newPayAmt = payAmt2+ unappliedAmt2*-1
            val newPayAmtFmt = "%.2f".format(newPayAmt)

            val message = "Do you want to set unapplied amount as your payment amount ($newPayAmtFmt)?"
            val mDialog = AlertDialog.Builder(this)
            mDialog.setTitle("Payment Amount")
            mDialog.setMessage(message).setCancelable(false)
                .setPositiveButton("Ok") { dialog, id ->

                    payHdr.total_amt     = newPayAmt
                    payHdr.unapplied_amt = 0.00
                    db.updateSomePayment(payHdr, payHdr.id)
                    payAmtEditTxt.setText("%.2f".format(payHdr.total_amt))
                    unappAmtTxtView.setText("%.2f".format(payHdr.unapplied_amt))
                    proceedToSummary()
                }
                .setNegativeButton("Cancel") { dialog, id ->
                    isSave = false
                    dialog.cancel()
                }
            mDialog.create().show()
        } else {
            // Otherwise the label's value is stored as the unapplied amount without being
            // recomputed from the details.
            payHdr.total_amt     = payAmt2
            payHdr.unapplied_amt = unappliedAmt2
            db.updateSomePayment(payHdr, payHdr.id)

            proceedToSummary()
        }
    }

    /**
     * Runs from onStop. A negative balance is folded into the payment as at exit, with no prompt.
     */
    private fun checkAmountBeforeDestroy() {
        // save the amounts unless they were already saved on exit

        if(!isSave) {
            val payAmt           = payAmtEditTxt.text.toString().toDoubleOrNull()
            val payAmt2          = payAmt ?: 0.00
            val unappliedAmt     = unappAmtTxtView.text.toString().toDoubleOrNull()
            val unappliedAmt2    = unappliedAmt ?: 0.00

            if (unappliedAmt2 < 0.00) {
                val newPayAmt = payAmt2+ unappliedAmt2*-1

                payHdr.total_amt     = newPayAmt
                payHdr.unapplied_amt = 0.00
            } else {
                payHdr.total_amt     = payAmt2
                // Unlike the exit path, unapplied is recomputed from the details rather than read
                // from the label.
                payHdr.unapplied_amt = calculateUnappliedAmt(payAmt2)
            }

            db.updateSomePayment(payHdr, payHdr.id)
        }
    }

    /**
     * For example, a payment of 100 with details of 40 and 25 gives 35, passed through
     * toTwoDigits.
     */
    private fun calculateUnappliedAmt(payAmt : Double): Double {
        var totalPayAmount = 0.00
        for(item in payDtlList) {
            totalPayAmount+=item.ko_pay_amt
        }
        return (payAmt - totalPayAmount).toTwoDigits()
    }

    /**
     * A new payment opens the summary for a result that onActivityResult reads. An edited one
     * returns only the header to its caller and closes.
     */
    private fun proceedToSummary() {
        if(isNew) {
            val intent = Intent(this, PaymentSummaryActivity::class.java).apply {
                flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
                putExtra("payHdr", payHdr)
                putExtra("payDtlList", payDtlList)
            }
            startActivityForResult(intent,END_PAY_REQUEST)
            overridePendingTransition(R.anim.anim_slide_in_left, R.anim.anim_slide_in_right)
        } else {

            val returnIntent = Intent()
            returnIntent.putExtra("payHdr", payHdr)
            setResult(Activity.RESULT_OK, returnIntent)
            finish()
            overridePendingTransition(R.anim.slide_enter, R.anim.slide_exit)
        }
    }

    /**
     * As an inner class it reads knockOffList and calls the activity's private helpers through
     * payActivity.
     */
    inner class PaymentAdapter : RecyclerView.Adapter<PaymentViewHolder>() {
        private val payActivity  = this@PaymentActivity

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int)
                : PaymentViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.list_payment_row, parent, false)
            return PaymentViewHolder(view)
        }

        override fun onBindViewHolder(holder: PaymentViewHolder, position: Int) {

            val item = knockOffList[position]

            // trans_no
            val term = item.term
            // For example, the first row with trans_no X and term T reads "1. X (T)".
            val idxItem = "${(position +1)}. ${item.trans_no} ($term)"
            holder.transNoTxtView.text = idxItem
            holder.transDateTxtView.text = item.created_at
            val outstd = "%s %.2f".format(mCurrency, item.outstanding_amt)
            holder.transOutstdTxtView.text = outstd

            // clear values left from a recycled row
            holder.transPayAmtTxtView.text = ""
            holder.transOutstdBalTxtView.text = ""

            if(item.selected) {
               holder.transPayAmtTxtView.visibility = View.VISIBLE
               holder.transOutstdBalTxtView.visibility = View.VISIBLE
            } else {
               holder.transPayAmtTxtView.visibility = View.INVISIBLE
               holder.transOutstdBalTxtView.visibility = View.INVISIBLE
            }

            // This runs after the visibility step and may change item.selected to match
            // payDtlList, so the flag reflects the stored details on every bind.
            payActivity.loadPaymentDetail(holder, item) // set idxDtl of viewholder

            // A tap toggles the document: an unselected one gets a detail paid by checkPayAmount's
            // rules, and a selected one has its detail removed.
            holder.vm.setOnClickListener {
                // to imitate pay amount editText loss of focus
                if (payActivity.payAmtEditTxt.isFocused) {
                    payActivity.payAmtEditTxt.clearFocus()
                    payActivity.hideKeyboard(payActivity.payAmtEditTxt)
                }

                if (!item.selected) {
                    if(payActivity.payAmtEditTxt.text.isNotEmpty()){
                        val payAmt = payActivity.payAmtEditTxt.text.toString().toDoubleOrNull() ?: 0.00
                        // A zero or negative entered amount is cleared, so later checks treat the
                        // payment as not entered.
                        if(payAmt <= 0.00) {
                            payActivity.payAmtEditTxt.setText("")
                        }

                        val unapp           = payActivity.unappAmtTxtView.text.toString().toDoubleOrNull()
                        val unappliedLeft   = unapp ?: 0.00

                        // A positive payment with nothing left unapplied blocks a new selection.
                        // With an empty field this check is skipped.
                        if(payAmt > 0.00 && unappliedLeft <= 0.00) {
                            val mDialog = AlertDialog.Builder(payActivity)
                            mDialog.setTitle("Exceed Payment Amount")
                            mDialog.setMessage("You cannot pay for invoice anymore!")
                                .setCancelable(false)
                                .setPositiveButton("Ok") { dialog, id -> }

                            mDialog.create().show()
                            return@setOnClickListener
                        }
                    }

                    item.selected = true

                    // payment detail list is empty
                    if (payActivity.payDtlList.size == 0) { // must add this item to payment detail
                        holder.idxDtl = 0
                    } else {
                        holder.idxDtl = payActivity.payDtlList.size
                    }
                    payActivity.addNewPaymentDetail(item, 0.0, false)
                } else {
                    // remove from list
                    item.selected = false
                    payActivity.removePaymentDetail(holder.idxDtl)
                }

            }

            // A long press opens a dialog for entering or changing a partial amount for this
            // document.
            holder.vm.setOnLongClickListener {

                // to imitate pay amount editText loss of focus
                if (payActivity.payAmtEditTxt.isFocused) {
                    payActivity.payAmtEditTxt.clearFocus()
                    payActivity.hideKeyboard(payActivity.payAmtEditTxt)
                }

                val view = View.inflate(payActivity, R.layout.dialog_partial_payment, null)
                val payAmtDialogEditTxt : EditText = view.findViewById(R.id.payAmtDialogEditTxt)

                // The default is the full outstanding amount. A selected row shows its current pay
                // amount instead, and an unselected row shows the remaining unapplied amount if
                // that is positive and not above the outstanding amount: for example, outstanding
                // 100 with unapplied 40 gives 40.00.
                payAmtDialogEditTxt.setText("%.2f".format(item.outstanding_amt))

                if (item.selected) {
                    // The size check keeps a stale idxDtl from indexing past the end of the list.
                    if(payActivity.payDtlList.size > holder.idxDtl) {
                        val payDtl = payActivity.payDtlList[holder.idxDtl]
                        payAmtDialogEditTxt.setText("%.2f".format(payDtl.ko_pay_amt))
                    }
                } else {
                    val unapp           = payActivity.unappAmtTxtView.text.toString().toDoubleOrNull()
                    val unappliedLeft   = unapp ?: 0.00

                    if(unappliedLeft > 0.00 && item.outstanding_amt >= unappliedLeft)
                        payAmtDialogEditTxt.setText("%.2f".format(unappliedLeft))
                }

                val mDialog = AlertDialog.Builder(payActivity)
                mDialog.setTitle("Partial Payment")
                mDialog.setView(view)
                    .setPositiveButton("Ok", PaymentAdapterClickListener(this, payAmtDialogEditTxt, item, holder, position))
                    .setNegativeButton("Cancel") { dialog, id ->
                        payAmtDialogEditTxt.clearFocus()
                        val imm = payActivity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                        imm.hideSoftInputFromWindow(payAmtDialogEditTxt.windowToken, 0)
                        dialog.cancel()
                    }

                val alert = mDialog.create()
                alert.show()
                // enable Ok only while an amount is entered
                payAmtDialogEditTxt.addTextChangedListener(object: TextWatcher {
                    override fun afterTextChanged(s: Editable) {}
                    override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
                    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                        val positive = alert.getButton(AlertDialog.BUTTON_POSITIVE)
                        positive.isEnabled = payAmtDialogEditTxt.text.isNotEmpty()
                    }
                })

                // Enter applies the amount and closes the dialog without needing Ok.
                payAmtDialogEditTxt.setOnKeyListener(View.OnKeyListener { _, keyCode, event ->
                    if (keyCode == KeyEvent.KEYCODE_ENTER && event.action == KeyEvent.ACTION_UP) {
                        performPartialPayment(payAmtDialogEditTxt, item, holder, position)
                        alert.cancel()
                        return@OnKeyListener true
                    }
                    false
                })

                // focus the amount field and show the keyboard
                payAmtDialogEditTxt.requestFocus()
                val imm = payActivity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                // SHOW_FORCED makes the keyboard appear for the dialog field without a tap.
                imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0)

                return@setOnLongClickListener true
            }
        }

        override fun getItemCount(): Int {
            return knockOffList.size
        }

        /**
         * The dialog and which arguments are ignored; only the field, row and position are used.
         */
        fun handleDialogClick(text: EditText, off: CustPaymentKnockOff, holder: PaymentViewHolder, position: Int, dialog: DialogInterface, which: Int) {
            performPartialPayment(text, off, holder, position)
        }

        /**
         * Amounts that are empty, not numbers or not above zero change nothing, but the keyboard
         * is still hidden. An amount above the outstanding one shows an alert. Otherwise an
         * unselected row gets a new detail and a selected row updates its own. For example,
         * outstanding 100: 120 is refused, while 60 adds a detail of 60.
         */
        private fun performPartialPayment(payAmtDialogEditTxt: EditText, item: CustPaymentKnockOff, holder: PaymentViewHolder, position: Int) {
            if(payAmtDialogEditTxt.text.isNotEmpty()) {
                var doublePayAmt : Double? = payAmtDialogEditTxt.text.toString().toDoubleOrNull()

                if(doublePayAmt != null && doublePayAmt > 0.00) {
                    if(item.outstanding_amt >= doublePayAmt) {
                        if (!item.selected) { // add rowData
                            item.selected = true
                            // payment detail list is empty
                            if (payActivity.payDtlList.size == 0) { // must add this item to payment detail
                                holder.idxDtl = 0
                            } else {
                                holder.idxDtl = payActivity.payDtlList.size
                            }
                            payActivity.addNewPaymentDetail(item, doublePayAmt, true)
                        } else {
                            if (payActivity.payDtlList.size > holder.idxDtl) {
                                payActivity.updatePaymentDetail(holder.idxDtl, item,doublePayAmt, position)
                            }
                        }
                    } else {
                        val mDialog = AlertDialog.Builder(payActivity)
                        mDialog.setTitle("Pay Amount")
                        mDialog.setMessage("Pay amount cannot more than invoice amount")
                            .setPositiveButton("Ok") { dialog, id -> }

                        mDialog.create().show()
                    }
                }

                payAmtDialogEditTxt.clearFocus()
                val imm2 = payActivity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                imm2.hideSoftInputFromWindow(payAmtDialogEditTxt.windowToken, 0)
            }
        }
    }

    /**
     * Holds one document row's views.
     */
    class PaymentViewHolder(vm: View) : RecyclerView.ViewHolder(vm) {

        /**
         * A position in payActivity.payDtlList, reset by loadPaymentDetail on each bind. It is 0
         * when the row has no detail.
         */
        var idxDtl : Int = 0
        var vm : View = vm
        var transNoTxtView: TextView = vm.findViewById(R.id.transNoTxtView)
        var transDateTxtView: TextView = vm.findViewById(R.id.transDateTxtView)
        var transOutstdTxtView: TextView = vm.findViewById(R.id.transOutstdTxtView)

        var transPayAmtTxtView: TextView = vm.findViewById(R.id.transPayAmtTxtView)
        var transOutstdBalTxtView: TextView = vm.findViewById(R.id.transOutstdBalTxtView)
    }

}
