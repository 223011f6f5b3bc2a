/*
 * Shows a payment form for one transaction and records payments against what is still owed on it.
 * The host activity must assign trans, payList, dbManager and payAdapter before onActivityCreated
 * runs, because that method reads all of them while building the view. After the user confirms,
 * addNewPayment writes a Payment row and one PaymentDtl row, then hands the payment back to the
 * activity. The activity calls reloadDataInView to clear the form. The outstanding amount is
 * always recomputed from trans.total_amt and payList, never stored, so the screen reflects
 * whatever list the fragment holds at that moment.
 */
package com.galletix.thundersales.views.tab.order

import android.app.AlertDialog
import android.app.DatePickerDialog
import android.content.Context
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.galletix.thundersales.R
import com.galletix.thundersales.database.DatabaseManager
import com.galletix.thundersales.models.Payment
import com.galletix.thundersales.models.PaymentDtl
import com.galletix.thundersales.models.PaymentMethod
import com.galletix.thundersales.models.Trans
import com.galletix.thundersales.utils.TransManager
import com.galletix.thundersales.views.adapter.SummaryPayAdapter

import java.text.SimpleDateFormat
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.Calendar
import java.util.Date
import java.util.Locale

class SummaryPayFragment : Fragment() {

    /**
     * Assigned from outside the fragment; it must be set before onActivityCreated, since initData
     * queries it there.
     */
    lateinit var dbManager: DatabaseManager
    lateinit var transManager: TransManager

    private lateinit var payAmtEditTxt: EditText

    /**
     * Assigned from outside the fragment; setRecyclerView attaches it to the list during
     * onActivityCreated.
     */
    lateinit var payAdapter: SummaryPayAdapter

    private lateinit var payMethodSpinner : Spinner
    private lateinit var payRecView: RecyclerView

    private lateinit var outAmtTxtView: TextView
    private lateinit var unappAmtTxtView: TextView
    private lateinit var recordTxtView: TextView

    private lateinit var payBtn: Button

    private lateinit var refNoEditTxt: EditText
    private lateinit var refDateEditTxt: EditText
    private lateinit var descEditTxt: EditText
    private lateinit var remarkEditTxt: EditText

    private var payMethodSelected = ""
    private var payJournalSelected = ""

    /**
     * Kept across picks so the date picker reopens on the last chosen day; it starts at the
     * current date.
     */
    private var cal: Calendar = Calendar.getInstance()

    var payMethodList: ArrayList<PaymentMethod> = arrayListOf()
    var payMethodStrList: ArrayList<String> = arrayListOf()

    /**
     * Payments already made against trans. Must be non-null before setupView,
     * calculateOutstandingAmount or reloadDataInView run, because each of them uses !! on it.
     */
    var payList: ArrayList<Payment>? = null

    /**
     * The transaction being paid. It is saved and restored under the key "trans" so it survives
     * recreation of the fragment.
     */
    var trans: Trans? = null
    private var listener: OnFragmentInteractionListener? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        if (savedInstanceState != null){
            // Restores only the transaction; payList, dbManager and payAdapter are not kept in the
            // bundle and must be supplied again.
            trans = savedInstanceState.getSerializable("trans") as Trans
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // The order matters: views must be looked up before setupView and the listeners touch
        // them, and setupView needs payList and trans already in place.
        initObject()
        initData()
        initView()
        setupView()
        setupOnClickListener()
        setRecyclerView()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        outState.putSerializable("trans", trans)
        super.onSaveInstanceState(outState)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_summary_pay, container, false)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The host must implement the listener; any other host makes attachment fail with a
        // RuntimeException.
        if (context is OnFragmentInteractionListener) {
            listener = context
        } else {
            throw RuntimeException("$context must implement OnFragmentInteractionListener")
        }
    }

    override fun onDetach() {
        super.onDetach()
        listener = null
    }

    private fun initObject() {

    }

    @Suppress("UNCHECKED_CAST")
    private fun initData(){
        // Replaces the method list with the database result. The string list is then rebuilt in
        // the same order, so index i in both lists refers to the same method.
        payMethodList = dbManager.getPaymentMethod()

        payMethodStrList.clear()
        for (payMethod in payMethodList){
            payMethodStrList.add(payMethod.payment_method)
        }
    }

    private fun initView() {
        // Views are found through the activity's hierarchy rather than this fragment's own view,
        // so these ids must be unique across the whole activity.
        payRecView = activity!!.findViewById(R.id.payRecView)

        payAmtEditTxt = activity!!.findViewById(R.id.payAmtEditTxt)

        outAmtTxtView = activity!!.findViewById(R.id.outAmtTxtView)
        unappAmtTxtView = activity!!.findViewById(R.id.unappAmtTxtView)
        recordTxtView = activity!!.findViewById(R.id.recordTxtView)

        refNoEditTxt = activity!!.findViewById(R.id.refNoEditTxt)
        refDateEditTxt = activity!!.findViewById(R.id.refDateEditTxt)
        descEditTxt = activity!!.findViewById(R.id.descEditTxt)
        remarkEditTxt = activity!!.findViewById(R.id.remarkEditTxt)

        payMethodSpinner = activity!!.findViewById(R.id.payMethodSpinner)

        payBtn = activity!!.findViewById(R.id.payBtn)
    }

    private fun setupView(){
        // Set Total Amount
        val outTotalAmt = calculateOutstandingAmount()
        outAmtTxtView.text = String.format("%.2f",outTotalAmt)

        // Set Pay Amount
        payAmtEditTxt.setText("")
        // The pay field is prefilled with the full outstanding amount only when something is owed;
        // otherwise it stays blank.
        if (outTotalAmt > 0){
            payAmtEditTxt.setText(String.format("%.2f", outTotalAmt))
        }

        // Set Unapplied Amount
        unappAmtTxtView.text = String.format("%.2f",0.0)

        // Set Total Records
        recordTxtView.text = "${payList!!.size} Payment(s)"
    }

    private fun setupOnClickListener(){
        payBtn.setOnClickListener {
            checkViewIsFocused()

            // Text that is not a number, including empty text, gives null, and the click then does
            // nothing.
            val payAmt = payAmtEditTxt.text.toString().toDoubleOrNull()
            if (payAmt != null) {
                // For example, typing 0, or having 0 outstanding, shows the warning dialog instead
                // of the confirmation.
                if (payAmt > 0 && calculateOutstandingAmount() > 0){
                    val builder = AlertDialog.Builder(activity!!)
                    builder.setTitle("Payment Confirmation")
                    builder.setMessage("Are you sure you want to pay this amount for the invoice?")
                        .setCancelable(false)
                        .setPositiveButton("Ok") { _, _ ->
                            if (trans!!.trans_no.isEmpty()){
                                (activity as CartListingActivity).generateTransNo(trans!!.trans_type, false)
                                trans = (activity as CartListingActivity).retrieveTrans()
                            }

                            addNewPayment()
                        }
                        .setNegativeButton("Cancel") { dialog, _ ->
                            dialog.cancel()
                        }
                    builder.create().show()
                }else{
                    val t = AlertDialog.Builder(activity!!)
                    t.setTitle("Outstanding Amount")
                    t.setMessage("You can't pay anymore when outstanding amount is zero")
                        .setCancelable(false)
                        .setPositiveButton("Ok") { _, _ ->

                        }
                    t.create().show()
                }
            }
        }

        payAmtEditTxt.setOnKeyListener(View.OnKeyListener { v, keyCode, event ->
            if (keyCode == KeyEvent.KEYCODE_ENTER){
                // Only the key release is consumed. The key press returns false and passes
                // through.
                if (event.action == KeyEvent.ACTION_UP) {
                    payAmtEditTxt.clearFocus()
                    hideKeyboard(payAmtEditTxt)
                    return@OnKeyListener true
                }
            }

            return@OnKeyListener false
        })

        val dateSetListener = DatePickerDialog.OnDateSetListener { view, year, monthOfYear, dayOfMonth ->
            hideKeyboard(view)

            cal.set(Calendar.YEAR, year)
            // Both DatePicker and Calendar count months from 0, so the value is passed through
            // unchanged.
            cal.set(Calendar.MONTH, monthOfYear)
            cal.set(Calendar.DAY_OF_MONTH, dayOfMonth)
            updateDateInView()
        }

        refDateEditTxt.setOnClickListener {
            hideKeyboard(it)
            DatePickerDialog(
                activity!!,
                dateSetListener,
                cal.get(Calendar.YEAR),
                cal.get(Calendar.MONTH),
                cal.get(Calendar.DAY_OF_MONTH)
            ).show()
        }
    }

    private fun setRecyclerView() {
        payRecView.adapter = payAdapter
        payRecView.layoutManager = LinearLayoutManager(activity)
        payRecView.itemAnimator = DefaultItemAnimator()
        // Add divider line
        payRecView.addItemDecoration(
            DividerItemDecoration(
                activity,
                DividerItemDecoration.VERTICAL
            )
        )
    }

    /**
     * Takes pivotID from the last user-company row, or 0 if there are none, and uses only the
     * first matching trans-number row. If that row produces a non-empty number, the row is updated
     * and the number is checked against temp_payment. When the number already exists there, the
     * method calls itself again, overwriting pay.trans_no until the number is unused.
     */
    private fun generatePaymentNo(typeID: Int, pay: Payment): String {
        var pivotID = 0
        for (userHasCompany in dbManager.allUserHasCompany){
            pivotID = userHasCompany.id
        }

        val where = "WHERE trans_type_id = '$typeID' " +
                "AND pivot_id = '$pivotID' "

        val transNumberList = dbManager.getTransNumber(where)
        for (transNumber in transNumberList){
            pay.trans_no = transNumber.generateNumber(transNumber)
            break
        }

        if (pay.trans_no.isNotEmpty()){
            // Update transNumber
            for (transNumber in transNumberList){
                dbManager.updateTransNumber(transNumber)
                break
            }

            // Checking transNo existed
            val transWhere = "WHERE trans_no = '${pay.trans_no}'"
            val transNoCount = dbManager.getIntFromTable("COUNT(id)",
                    "temp_payment", transWhere)
            // If existed generate new transNo
            if (transNoCount > 0){
                generatePaymentNo(pay.trans_type, pay)
            }
        }

        return pay.trans_no
    }

    internal fun addNewPayment(){
        // Both branches produce the same yyyy-MM-dd HH:mm:ss text; java.time is used only on API
        // 26 and above.
        val createdAt = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val current = LocalDateTime.now()
            val formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")
            current.format(formatter)
        }else{
            val c = Date()
            val df = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
            df.format(c)
        }

        var pay = Payment()
        pay.id = 0
        pay.company_name = trans!!.company_name
        pay.company_id = trans!!.company_id
        pay.cust_code = trans!!.cust_code
        pay.cust_name = trans!!.cust_name
        pay.area = trans!!.area
        pay.agent = trans!!.agent
        // Payments use transaction type 6. It is set before the next line because
        // generatePaymentNo reads it when it recurses.
        pay.trans_type = 6
        pay.trans_no = generatePaymentNo(pay.trans_type, pay)
        pay.trans_status_id = 1
        pay.currency_code = ""
        pay.currency_rate = "1.0"
        pay.remark2 = ""
        pay.project = ""
        pay.location = ""
        // Must run before the insert so that total_amt and unapplied_amt are stored with the row.
        pay = calculatePayAmount(pay)
        pay.latitude = ""
        pay.longitude = ""
        pay.created_at = createdAt
        pay.created_by = trans!!.created_by
        pay.updated_at = createdAt
        pay.updated_by = trans!!.created_by
        pay.sent_at = ""
        pay.set_cancelled(0)
        pay.set_deleted(0)
        pay.deleted_at = ""
        pay.app_version = "1.8.9"
        pay.print_count = 0
        pay.doc_trans_no = trans!!.trans_no
        pay.doc_trans_id = trans!!.id
        pay.cheque_number = refNoEditTxt.text.toString()
        pay.cheque_date = refDateEditTxt.text.toString()
        pay.description = descEditTxt.text.toString()
        pay.remark1 = remarkEditTxt.text.toString()
        // Add to db
        pay.id = dbManager.insertIntoPayment(pay)
        // The detail is built while payList still lacks the new payment, because the activity is
        // only told about it on the next line. Its outstanding figure is therefore measured
        // against the amount owed before this payment.
        addNewPaymentDtl(pay)
        // Reload Data
        (activity as CartListingActivity).addPaymentToListAndReload(pay)
    }

    /**
     * Links the payment to the transaction it settles and stores the settled amount alongside the
     * transaction's total, term and date.
     */
    private fun addNewPaymentDtl(pay: Payment){
        val payDtl = PaymentDtl()
        payDtl.trans_id = pay.id
        payDtl.ko_trans_no = trans!!.trans_no
        payDtl.ko_created_at = pay.created_at
        payDtl.ko_trans_type = trans!!.trans_type
        payDtl.ko_total_amt = trans!!.total_amt
        calculatePayDtlAmount(payDtl)
        payDtl.doc_term = trans!!.term
        payDtl.doc_trans_date = trans!!.created_at
        // Add to db
        payDtl.id = dbManager.insertIntoPaymentDtl(payDtl)
    }

    fun reloadDataInView(){
        val totalOutAmt = calculateOutstandingAmount()
        outAmtTxtView.text = String.format("%.2f",totalOutAmt)

        payAmtEditTxt.setText("")
        if(totalOutAmt > 0.0){
            payAmtEditTxt.setText(String.format("%.2f", totalOutAmt))
        }

        unappAmtTxtView.text = String.format("%.2f",0.0)

        // Clears the selections and the reference, date, description and remark fields, so the
        // next payment starts from an empty form.
        payMethodSelected = ""
        payJournalSelected = ""

        refNoEditTxt.setText("")
        refDateEditTxt.setText("")
        descEditTxt.setText("")
        remarkEditTxt.setText("")

        recordTxtView.text = "${payList!!.size} Payment(s)"
    }

    private fun updateDateInView() {
        val myFormat = "dd/MM/yyyy"
        // Produces day/month/year with two-digit day and month. Locale.US keeps the digits Western
        // whatever the device locale is.
        val sdf = SimpleDateFormat(myFormat, Locale.US)
        refDateEditTxt.setText(sdf.format(cal.time))
    }

    /**
     * Caps the recorded amount at what is owed and puts any excess in unapplied_amt. With 100
     * outstanding, typing 150 stores total 100 and unapplied 50; typing 40 stores 40 and 0.
     * Unparsable input leaves pay unchanged.
     */
    private fun calculatePayAmount(pay: Payment): Payment{
        val payAmt = payAmtEditTxt.text.toString().toDoubleOrNull()
        if (payAmt != null){
            val totalOutAmt = calculateOutstandingAmount()
            if (totalOutAmt >= payAmt){
                pay.total_amt = payAmt
                pay.unapplied_amt = 0.0
            } else{
                pay.total_amt = totalOutAmt
                pay.unapplied_amt = payAmt - totalOutAmt
            }
        }

        return pay
    }

    /**
     * Mirrors calculatePayAmount for the detail row. With 100 outstanding, typing 40 gives a pay
     * of 40 and leaves 60 outstanding; typing 150 gives a pay of 100 and leaves 0.
     */
    private fun calculatePayDtlAmount(payDtl: PaymentDtl): PaymentDtl{
        val payAmt = payAmtEditTxt.text.toString().toDoubleOrNull()
        if (payAmt != null){
            val totalOutAmt = calculateOutstandingAmount()
            if (totalOutAmt >= payAmt){
                payDtl.ko_pay_amt = payAmt
                payDtl.ko_outstanding_amt = totalOutAmt - payDtl.ko_pay_amt
            } else{
                payDtl.ko_pay_amt = totalOutAmt
                payDtl.ko_outstanding_amt = 0.0
            }
        }

        return payDtl
    }

    /**
     * Subtracts every payment not marked cancelled from the transaction total. For example, a
     * total of 250 with an active payment of 100 and a cancelled payment of 50 gives 150.
     */
    internal fun calculateOutstandingAmount(): Double{
        var totalAmt = trans!!.total_amt

        for (pay in payList!!){
            if (pay.is_cancelled() == 0){
                totalAmt -= pay.total_amt
            }
        }

        return totalAmt
    }

    /**
     * Hides the keyboard for the first of the four reference and description fields that has
     * focus; the pay amount field is not checked here.
     */
    internal fun checkViewIsFocused() {
        if (refNoEditTxt.isFocused) {
            hideKeyboard(refNoEditTxt)
        } else if (refDateEditTxt.isFocused) {
            hideKeyboard(refDateEditTxt)
        } else if (descEditTxt.isFocused) {
            hideKeyboard(descEditTxt)
        } else if (remarkEditTxt.isFocused) {
            hideKeyboard(remarkEditTxt)
        }
    }

    private fun hideKeyboard(view: View) {
        val imm = activity!!.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        // The window token of any view in the window is enough to dismiss the soft keyboard.
        imm.hideSoftInputFromWindow(view.windowToken, 0)
    }

    fun onButtonPressed(uri: Uri) {
        listener?.onFragmentInteraction(uri)
    }

    interface OnFragmentInteractionListener {
        fun onFragmentInteraction(uri: Uri)

        fun updateActivityUI(uri: Uri)
    }

    companion object {
        @JvmStatic
        fun newInstance(): SummaryPayFragment {
            val fragment = SummaryPayFragment()
            return fragment
        }
    }
}
