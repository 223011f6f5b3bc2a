/*
 * Records payments against the transaction held by TransManager and shows how much of it is still
 * outstanding. The outstanding amount is the transaction total minus every non-cancelled entry in
 * mPayList, floored at zero. That figure pre-fills the pay amount and decides how a new payment is
 * split. onCreate loads the payment methods from the database, then onActivityCreated binds the
 * views from the activity, fills them, attaches the list adapter and wires the listeners. A
 * confirmed payment is written as one Payment row and one PaymentDtl row and handed to the host
 * activity. The form and the save button otherwise work on the first stored payment when transType
 * is 4.
 */
package com.galletix.thundersales.views.tab.order.summary

import android.app.AlertDialog
import android.app.DatePickerDialog
import android.content.Context
import android.net.Uri
import android.os.Bundle
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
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
import com.galletix.thundersales.utils.MyUtils
import com.galletix.thundersales.utils.TransManager
import com.galletix.thundersales.utils.extension.toStringAsFixed
import com.galletix.thundersales.views.adapter.SummaryPayAdapter
import com.galletix.thundersales.views.tab.mCurrency
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

/**
 * Implements the spinner callback itself so setupView can register this fragment as the payment
 * method spinner's selection listener.
 */
class SummaryPayFragment : Fragment(), AdapterView.OnItemSelectedListener {

    /**
     * Set in onAttach from the host context and cleared in onDetach; onButtonPressed forwards
     * through it.
     */
    private var listener: OnFragmentInteractionListener? = null
    /**
     * Read by initView and setupView, so it must be assigned before onActivityCreated runs; 3
     * keeps the summary and payment sections, 4 pre-fills the form from a stored payment, and any
     * other value hides summary and payment sections.
     */
    var transType = 0

    // Database
    lateinit var db: DatabaseManager
    /**
     * Both singletons are fetched in onCreate; every later method assumes they are already set.
     */
    lateinit var transM: TransManager

    // Payment Method
    var payMethodList: ArrayList<PaymentMethod> = ArrayList()
    /**
     * Holds the method names in the same order as payMethodList, so a spinner position is also an
     * index into payMethodList.
     */
    var payMethodStrList: ArrayList<String> = ArrayList()
    /**
     * Method name and journal copied into new or saved payments; they start empty, take the first
     * method in setupView, and change on spinner selection or resetPaymentData.
     */
    private var payMethodSelected = ""
    private var payJournalSelected = ""

    /**
     * Keeps the last picked reference date so the picker reopens on it; it starts at the current
     * date.
     */
    private val cal: Calendar = Calendar.getInstance()

    // Adapter
    private var payAdapter: SummaryPayAdapter? = null

    // LinearLayout
    private lateinit var summaryLly: LinearLayout
    private lateinit var paymentLinearLayout: LinearLayout
    private lateinit var saveLinearLayout: LinearLayout

    // TextView
    private lateinit var outTitleTxtView: TextView
    private lateinit var payTitleTxtView: TextView
    private lateinit var unpTitleTxtView: TextView
    private lateinit var outAmtTxtView: TextView
    private lateinit var unappAmtTxtView: TextView
    private lateinit var payAmtTxtView: TextView
    private lateinit var recordTxtView: TextView

    // Spinner
    private lateinit var payMethodSpinner: Spinner
    /**
     * Tapping this row opens the pay amount dialog rather than editing the amount inline.
     */
    private lateinit var payAmtLinearLayout: LinearLayout

    // EditText
    private lateinit var refNoEditTxt: EditText
    private lateinit var refDateEditTxt: EditText
    private lateinit var descEditTxt: EditText
    private lateinit var remarkEditTxt: EditText

    // Button
    private lateinit var payNowBtn: Button
    private lateinit var saveBtn: Button

    // Recycler View
    private lateinit var payRecView: RecyclerView

    /**
     * initObject must run before initData because initData reads payment methods through db.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        initObject()
        initData()
    }

    /**
     * Views are looked up through the activity, so they are bound here once the activity's
     * hierarchy includes this fragment's layout; binding must precede setupView and the listeners,
     * which touch the lateinit views.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        initView()
        setupView()
        setRecyclerView()
        setupOnClickListener()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_summary_pay, container, false)
    }

    private fun initObject() {
        db = DatabaseManager.getInstance(requireActivity())
        transM = TransManager.getInstance(requireActivity())
    }

    /**
     * Clearing first keeps the name list from growing if this runs again; an empty table leaves
     * the spinner empty and the selected method blank.
     */
    private fun initData() {
        payMethodList = db.getPaymentMethod()
        payMethodStrList.clear()
        for (payMethodObj in payMethodList) {
            payMethodStrList.add(payMethodObj.payment_method)
        }
    }

    private fun initView() {
        outTitleTxtView = requireActivity().findViewById(R.id.outTitleTxtView)
        payTitleTxtView = requireActivity().findViewById(R.id.payTitleTxtView)
        unpTitleTxtView = requireActivity().findViewById(R.id.unpTitleTxtView)
        outAmtTxtView = requireActivity().findViewById(R.id.outAmtTxtView)
        unappAmtTxtView = requireActivity().findViewById(R.id.unappAmtTxtView)
        payAmtTxtView = requireActivity().findViewById(R.id.payAmtTxtView)
        payAmtLinearLayout = requireActivity().findViewById(R.id.payAmtLinearLayout)
        payMethodSpinner = requireActivity().findViewById(R.id.payMethodSpinner)
        refNoEditTxt = requireActivity().findViewById(R.id.refNoEditTxt)
        refDateEditTxt = requireActivity().findViewById(R.id.refDateEditTxt)
        descEditTxt = requireActivity().findViewById(R.id.descEditTxt)
        remarkEditTxt = requireActivity().findViewById(R.id.remarkEditTxt)
        paymentLinearLayout = requireActivity().findViewById(R.id.paymentLinearLayout)
        saveLinearLayout = requireActivity().findViewById(R.id.saveLinearLayout)
        summaryLly = requireActivity().findViewById(R.id.summaryLly)
        saveBtn = requireActivity().findViewById(R.id.saveBtn)
        payNowBtn = requireActivity().findViewById(R.id.payNowBtn)
        recordTxtView = requireActivity().findViewById(R.id.recordTxtView)
        payRecView = requireActivity().findViewById(R.id.payRecView)

        // Titles include the currency code from mCurrency, e.g. "Pay Amt (MYR):" when it is MYR.
        outTitleTxtView.text = "Outstanding Amt ($mCurrency):"
        unpTitleTxtView.text = "Unapplied Amt ($mCurrency):"
        payTitleTxtView.text = "Pay Amt ($mCurrency):"

        // Hides the save section for transType 3 and the summary and payment sections for every
        // other type.
        if (transType == 3) {
            saveLinearLayout.visibility = View.GONE
        } else {
            summaryLly.visibility = View.GONE
            paymentLinearLayout.visibility = View.GONE
        }
    }

    private fun setupView() {
        // Fills outstanding, pay and unapplied amounts before the payment count and spinner are
        // set.
        calculatePaymentAmtView()
        recordTxtView.text = "${transM.mPayList.size} Payment(s)"

        val adapterQuotation = ArrayAdapter(requireActivity(), android.R.layout.simple_spinner_item, payMethodStrList)
        adapterQuotation.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line)
        payMethodSpinner.adapter = adapterQuotation
        payMethodSpinner.onItemSelectedListener = this
        // The loop breaks after one pass, making the first method the default to match the
        // spinner's initial position 0; an empty list leaves both values blank.
        for (payMethodObj in payMethodList) {
            payMethodSelected = payMethodObj.payment_method
            payJournalSelected = payMethodObj.journal_type
            break
        }

        // Only the first payment is used because of the break at the end of the loop; empty fields
        // keep the defaults and the cleared inputs.
        if (transType == 4) {
            for (payObj in transM.mPayList) {
                if (payObj.payment_method.isNotEmpty()) {
                    payMethodSelected = payObj.payment_method
                }
                if (payObj.journal.isNotEmpty()) {
                    payJournalSelected = payObj.journal
                }
                if (payObj.cheque_number.isNotEmpty()) {
                    refNoEditTxt.setText(payObj.cheque_number)
                }
                if (payObj.cheque_date.isNotEmpty()) {
                    refDateEditTxt.setText(payObj.cheque_date)
                }
                if (payObj.description.isNotEmpty()) {
                    descEditTxt.setText(payObj.description)
                }
                if (payObj.remark1.isNotEmpty()) {
                    remarkEditTxt.setText(payObj.remark1)
                }

                // Finds the spinner position whose method name equals the stored one; it stays -1
                // when no name matches.
                var payIndex = -1
                for ((index, payMethodObj) in payMethodList.withIndex()) {
                    if (payMethodObj.payment_method == payObj.payment_method) {
                        payIndex = index
                        break
                    }
                }

                // Once the spinner reports a selection, onItemSelected replaces both selected
                // values with that list entry's name and journal_type.
                payMethodSpinner.setSelection(payIndex)

                break
            }
        }
    }

    private fun setupOnClickListener() {
        // Hides the keyboard of whichever text field has focus before opening the amount dialog.
        payAmtLinearLayout.setOnClickListener {
            checkViewIsFocused()
            presentPayAmtView()
        }

        payNowBtn.setOnClickListener {
            checkViewIsFocused()
            // Text that is not a number leaves the tap with no effect.
            val payAmt = payAmtTxtView.text.toString().toDoubleOrNull()
            if (payAmt != null) {
                val outAmt = calculateOutstandingAmount()
                // Confirmation needs both amounts above zero; e.g. outstanding 0 with pay 50 shows
                // the second dialog, while pay 100 against outstanding 70 passes and
                // calculatePayAmount later splits off the extra 30.
                if (payAmt > 0 && outAmt > 0) {
                    val builder = AlertDialog.Builder(requireActivity())
                    builder.setTitle("Confirm Payment")
                    builder.setMessage("Are you confirm you want to make payment?")
                            .setCancelable(false)
                            .setPositiveButton("Confirm") { dialog, id ->
                                addNewPayment()
                            }
                            .setNegativeButton("Cancel") { dialog, id ->
                                dialog.cancel()
                            }
                    val alert = builder.create()
                    alert.show()
                } else {
                    val builder = AlertDialog.Builder(requireActivity())
                    builder.setTitle("Pay Amount")
                    builder.setMessage("Pay Amount cannot more than Outstanding Amount")
                            .setCancelable(false)
                            .setPositiveButton(getString(R.string.txt_ok)) { dialog, id ->
                            }
                    val alert = builder.create()
                    alert.show()
                }
            }
        }

        // The picker returns a zero-based month, the same convention Calendar.MONTH uses, so the
        // values go straight into cal before the text is reformatted.
        val dateOrderListener = DatePickerDialog.OnDateSetListener { view, year, month, day ->
            hideKeyboard(view)
            cal.set(Calendar.YEAR, year)
            cal.set(Calendar.MONTH, month)
            cal.set(Calendar.DAY_OF_MONTH, day)
            updateDateInView()
        }

        refDateEditTxt.setOnClickListener {
            hideKeyboard(it)
            // Opens on the date last stored in cal.
            val datePicker = DatePickerDialog(requireActivity(), dateOrderListener, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH))
            datePicker.show()
        }

        // Writes the form into the first payment only, updates that row by its id, then refreshes
        // the list; with no payments nothing is written but the adapter still reloads.
        saveBtn.setOnClickListener {
            for (payObj in transM.mPayList) {
                payObj.cheque_number = refNoEditTxt.text.toString()
                payObj.cheque_date = refDateEditTxt.text.toString()
                payObj.description = descEditTxt.text.toString()
                payObj.remark1 = remarkEditTxt.text.toString()
                payObj.payment_method = payMethodSelected
                payObj.journal = payJournalSelected
                db.updateSomePayment(payObj, payObj.id)

                break
            }
            reloadAdapter()
        }
    }

    private fun setRecyclerView() {
        // The adapter receives the same TransManager as this fragment; reloadAdapter later
        // refreshes it.
        payAdapter = SummaryPayAdapter(requireContext())
        payAdapter!!.transM = transM
        payRecView.adapter = payAdapter
        payRecView.layoutManager = LinearLayoutManager(activity)
        payRecView.itemAnimator = DefaultItemAnimator()
        payRecView.addItemDecoration(DividerItemDecoration(activity, DividerItemDecoration.VERTICAL))
    }

    /**
     * Starts the dialog from the amount currently shown; Save and the Enter key apply the same
     * parsing rules.
     */
    private fun presentPayAmtView() {
        val promptsView = View.inflate(requireContext(), R.layout.dialog_pay_amt, null)
        val dialogPayAmtEditTxt = promptsView.findViewById<EditText>(R.id.payAmtEditTxt)
        dialogPayAmtEditTxt.setText(payAmtTxtView.text.toString())

        val builder = androidx.appcompat.app.AlertDialog.Builder(requireContext())
        builder.setTitle("Pay Amount")
        builder.setView(promptsView)
        builder.setPositiveButton("Save") { dialog, which ->
            dialogPayAmtEditTxt.clearFocus()
            // Resets to 0.00 first so empty or unparseable input ends as 0.00; "12.5" becomes
            // "12.50", "abc" becomes "0.00".
            payAmtTxtView.text = 0.0.toStringAsFixed(2)
            if (dialogPayAmtEditTxt.text.toString().isNotEmpty()) {
                val newPayAmt = dialogPayAmtEditTxt.text.toString().toDoubleOrNull()
                if (newPayAmt != null) {
                    payAmtTxtView.text = newPayAmt.toStringAsFixed(2)
                }
            }
            // Closes the keyboard using the dialog field's window token before dismissing.
            val imm = requireActivity().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.hideSoftInputFromWindow(dialogPayAmtEditTxt.windowToken, 0)
            dialog.cancel()
        }
        builder.setNegativeButton("Cancel") { dialog, which ->
            val imm = requireActivity().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.hideSoftInputFromWindow(dialogPayAmtEditTxt.windowToken, 0)
            dialog.cancel()
        }
        val alertDialog1 = builder.create()
        alertDialog1.show()

        // Focuses the field and forces the keyboard open so the user can type at once.
        dialogPayAmtEditTxt.requestFocus()
        val imm = requireActivity().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0)
        // Acts on key-up of Enter only, repeating the Save logic and closing the dialog; returning
        // true consumes the key, every other key returns false.
        dialogPayAmtEditTxt.setOnKeyListener { v, keyCode, event ->
            if (event.action == KeyEvent.ACTION_UP) {
                when (keyCode) {
                    KeyEvent.KEYCODE_ENTER -> {
                        dialogPayAmtEditTxt.clearFocus()
                        payAmtTxtView.text = 0.0.toStringAsFixed(2)
                        if (dialogPayAmtEditTxt.text.toString().isNotEmpty()) {
                            val newPayAmt = dialogPayAmtEditTxt.text.toString().toDoubleOrNull()
                            if (newPayAmt != null) {
                                payAmtTxtView.text = newPayAmt.toStringAsFixed(2)
                            }
                        }
                        val imm = requireActivity().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                        imm.hideSoftInputFromWindow(dialogPayAmtEditTxt.windowToken, 0)
                        alertDialog1.cancel()
                        return@setOnKeyListener true
                    }
                }
            }
            return@setOnKeyListener false
        }
    }

    /**
     * Confirms the transaction and builds a payment from its company, customer, area, agent and
     * creator, then stores it with its detail row.
     */
    private fun addNewPayment() {
        transM.mTrans!!.updateTransToConfirm(requireContext())
        // A transaction number is generated only when missing, and checkAndUpdatePayTranNo runs
        // right after; doc_trans_no further down reads trans_no, so this must come first.
        if (transM.mTrans!!.trans_no.isEmpty()) {
            transM.mTrans!!.generateTransNo(requireContext())
            transM.checkAndUpdatePayTranNo()
        }

        val todayDate = MyUtils.getTodayDate()

        var payObj = Payment()
        payObj.id = 0
        payObj.company_name = transM.mTrans!!.company_name
        payObj.company_id = transM.mTrans!!.company_id
        payObj.cust_code = transM.mTrans!!.cust_code
        payObj.cust_name = transM.mTrans!!.cust_name
        payObj.area = transM.mTrans!!.area
        payObj.agent = transM.mTrans!!.agent
        payObj.trans_type = 6
        // Called after trans_type is assigned because the type is passed into the number
        // generation.
        payObj.generatePaymentNo(requireContext(), payObj.trans_type, payObj)
        payObj.trans_status_id = 1
        payObj.currency_code = ""
        payObj.currency_rate = 1.0.toString()
        payObj.remark2 = ""
        payObj.project = ""
        payObj.location = ""

        // Uses the outstanding amount before this payment reaches the host activity, so the new
        // payment is not subtracted from itself.
        payObj = calculatePayAmount(payObj)

        payObj.latitude = ""
        payObj.longitude = ""
        payObj.created_at = todayDate
        payObj.created_by = transM.mTrans!!.created_by
        payObj.updated_at = todayDate
        payObj.updated_by = transM.mTrans!!.created_by
        payObj.sent_at = ""
        payObj.is_cancelled = 0
        payObj.is_deleted = 0
        payObj.deleted_at = ""
        payObj.app_version = "3.2.7"
        payObj.print_count = 0
        // Doc Trans No & Guid
        payObj.doc_trans_no = transM.mTrans!!.trans_no
        payObj.doc_trans_id = transM.mTrans!!.id
        payObj.payment_method = payMethodSelected
        payObj.journal = payJournalSelected
        payObj.checkPaymentMethod()
        payObj.cheque_number = refNoEditTxt.text.toString()
        payObj.cheque_date = refDateEditTxt.text.toString()
        payObj.description = descEditTxt.text.toString()
        payObj.remark1 = remarkEditTxt.text.toString()

        // ref_id joins the creator, the trans type and a timestamp, e.g. creator "A01", type 6 and
        // timestamp T give "A016T".
        val newDocGuid = MyUtils.getTimeStamp()
        payObj.ref_id = "${transM.mTrans!!.created_by}${payObj.trans_type}${newDocGuid}"
        // Replaces the placeholder id 0 with the inserted row's id, which the detail row needs as
        // its trans_id.
        payObj.id = db.insertIntoPayment(payObj)

        // The detail row is written after the payment has its id; the host is then cast to
        // CartListingActivity, so any other host activity throws ClassCastException.
        addNewPaymentDtl(payObj)

        (activity as CartListingActivity).addPaymentToListAndReload(payObj)
    }

    /**
     * Creates one detail row tying the payment id to the transaction number and total; its
     * knock-off amounts come from calculatePayDtlAmount.
     */
    private fun addNewPaymentDtl(pay: Payment) {
        val todayDate = MyUtils.getTodayDate()

        val paymentDtl = PaymentDtl()
        paymentDtl.trans_id = pay.id
        paymentDtl.ko_trans_no = transM.mTrans!!.trans_no
        paymentDtl.ko_created_at = todayDate
        paymentDtl.ko_trans_type = 3
        paymentDtl.ko_total_amt = transM.mTrans!!.total_amt
        paymentDtl.doc_term = ""
        paymentDtl.doc_trans_date = todayDate

        // Fills the detail in place; the returned reference is the same object, so it is not
        // reassigned.
        calculatePayDtlAmount(paymentDtl)

        paymentDtl.id = db.insertIntoPaymentDtl(paymentDtl)

    }

    /**
     * Public so callers can clear the form after a payment; it recomputes the amounts from the
     * current mPayList and updates the count.
     */
    fun resetPaymentData() {
        // Data
        calculatePaymentAmtView()
        payMethodSelected = ""
        payJournalSelected = ""
        // Picks the first method and moves the spinner to position 0; an empty list leaves both
        // selections blank and the spinner untouched.
        for (payMethodObj in payMethodList) {
            payMethodSelected = payMethodObj.payment_method
            payJournalSelected = payMethodObj.journal_type
            payMethodSpinner.setSelection(0)
            break
        }
        refNoEditTxt.setText("")
        refDateEditTxt.setText("")
        descEditTxt.setText("")
        remarkEditTxt.setText("")

        // Add Payment
        recordTxtView.text = "${transM.mPayList.size} Payment(s)"
    }

    private fun updateDateInView() {
        // Formats the date as dd/MM/yyyy with Locale.US, e.g. 5 March 2024 becomes "05/03/2024".
        val sdf = SimpleDateFormat("dd/MM/yyyy", Locale.US)
        refDateEditTxt.setText(sdf.format(cal.time))
    }

    /**
     * Pre-fills the pay amount with the full outstanding; e.g. total 100 with one live payment of
     * 30 shows 70.00 for both, and zero outstanding shows 0.00, while unapplied is reset to 0.00.
     */
    fun calculatePaymentAmtView() {
        val outAmt = calculateOutstandingAmount()
        outAmtTxtView.text = String.format("%.2f", outAmt)
        payAmtTxtView.text = String.format("%.2f", 0.0)
        if (outAmt > 0.0) {
            payAmtTxtView.text = String.format("%.2f", outAmt)
        }
        unappAmtTxtView.text = String.format("%.2f", 0.0)
    }

    /**
     * Caps the applied amount at the outstanding and puts the excess into unapplied; outstanding
     * 70 with pay 100 gives total 70 and unapplied 30, pay 50 gives total 50 and unapplied 0.
     * Unparseable text leaves the payment unchanged.
     */
    private fun calculatePayAmount(pay: Payment): Payment {
        val payAmt = payAmtTxtView.text.toString().toDoubleOrNull()
        if (payAmt != null) {
            val outAmt = calculateOutstandingAmount()
            if (outAmt >= payAmt) {
                pay.total_amt = payAmt
                pay.unapplied_amt = 0.0
            } else {
                pay.total_amt = outAmt
                pay.unapplied_amt = payAmt - outAmt
            }
        }
        return pay
    }

    /**
     * Mirrors calculatePayAmount for the detail row; outstanding 70 with pay 50 gives knock-off 50
     * and remaining 20, while pay 100 gives knock-off 70 and remaining 0.
     */
    private fun calculatePayDtlAmount(payDtl: PaymentDtl): PaymentDtl {
        val payAmt = payAmtTxtView.text.toString().toDoubleOrNull()
        if (payAmt != null) {
            val outAmt = calculateOutstandingAmount()
            if (outAmt >= payAmt) {
                payDtl.ko_pay_amt = payAmt
                payDtl.ko_outstanding_amt = outAmt - payDtl.ko_pay_amt
            } else {
                payDtl.ko_pay_amt = outAmt
                payDtl.ko_outstanding_amt = 0.0
            }
        }
        return payDtl
    }

    /**
     * Requires mTrans to be non-null; payments with is_cancelled other than 0 are ignored, and a
     * negative result is floored, e.g. total 100 with live payments 60 and 60 gives 0.0 rather
     * than -20.
     */
    private fun calculateOutstandingAmount(): Double {
        var outstandingAmt = transM.mTrans!!.total_amt
        for (item in transM.mPayList) {
            if (item.is_cancelled == 0) {
                outstandingAmt -= item.total_amt
            }
        }
        if (outstandingAmt > 0.0) {
            return outstandingAmt
        }
        return 0.0
    }

    /**
     * Requires setRecyclerView to have created the adapter.
     */
    fun reloadAdapter() {
        payAdapter!!.reload()
    }

    /**
     * Checks the fields in order and hides the keyboard for the first focused one only.
     */
    private fun checkViewIsFocused() {
        if (refNoEditTxt.isFocused) {
            hideKeyboard(refNoEditTxt)
        }
        else if (refDateEditTxt.isFocused) {
            hideKeyboard(refDateEditTxt)
        }
        else if (descEditTxt.isFocused) {
            hideKeyboard(descEditTxt)
        }
        else if (remarkEditTxt.isFocused) {
            hideKeyboard(remarkEditTxt)
        }
    }

    /**
     * Hides the soft keyboard using the given view's window token.
     */
    private fun hideKeyboard(view: View) {
        val imm = requireActivity().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(view.windowToken, 0)
    }

    /**
     * Forwards the uri to the host when one is attached; otherwise the call is a no-op.
     */
    fun onButtonPressed(uri: Uri) {
        listener?.onFragmentInteraction(uri)
    }

    /**
     * Throws when the host context does not implement OnFragmentInteractionListener, so the
     * fragment cannot attach to any other host.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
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

    /**
     * Walks payMethodList to the selected position and copies that entry's name and journal_type;
     * a position beyond the list leaves both values unchanged, and other spinner ids are ignored.
     */
    override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        when (parent!!.id) {
            R.id.payMethodSpinner -> {
                var index = 0
                for (payMethodObj in payMethodList) {
                    if (index == position) {
                        payMethodSelected = payMethodObj.payment_method
                        payJournalSelected = payMethodObj.journal_type
                        break
                    }
                    index++
                }
            }
        }
    }

    override fun onNothingSelected(parent: AdapterView<*>?) {
        TODO("Not yet implemented")
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    interface OnFragmentInteractionListener {
        fun onFragmentInteraction(uri: Uri)
        fun updateActivityUI(uri: Uri)
    }

    /**
     * newInstance takes no arguments, so transType has to be set on the returned instance before
     * its activity is created.
     */
    companion object {
        /**
         * Use this factory method to create a new instance of
         * this fragment.
         *
         * @return A new instance of fragment SummaryPayFragment.
         */
        @JvmStatic
        fun newInstance() = SummaryPayFragment()
    }
}
