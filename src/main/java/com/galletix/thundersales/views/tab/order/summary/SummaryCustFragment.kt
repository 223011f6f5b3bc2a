/*
 * Shows and edits the header of the current trans, which is read from the TransManager.
 * onViewCreated wires the four edit buttons to picker screens started for a result, then draws the
 * info. onActivityResult takes each picker's answer. It either replaces mTrans with the returned
 * trans, or sets one field on it and writes that column to temp_trans, and then redraws. The edit
 * buttons and UDF rows act only while the trans is editable.
 */
package com.galletix.thundersales.views.tab.order.summary

import android.app.Activity
import android.content.ContentValues
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.galletix.thundersales.R
import com.galletix.thundersales.database.DatabaseManager
import com.galletix.thundersales.models.Trans
import com.galletix.thundersales.utils.TransManager
import com.galletix.thundersales.views.tab.END_DELIVERY_ADDRESS_REQUEST
import com.galletix.thundersales.views.tab.END_DRIVER_REQUEST
import com.galletix.thundersales.views.tab.order.summary.deliveryAddress.DeliveryAddressActivity
import com.galletix.thundersales.views.tab.order.summary.driver.DriverActivity
import com.galletix.thundersales.views.tab.order.summary.project.ProjectListActivity
import com.galletix.thundersales.views.tab.order.summary.udf.UdfActivity
import com.galletix.thundersales.views.tab.order.summary.udf.UdfInputActivity

/**
 * The More tab of the cart: header info of the TransManager's trans, its billing and delivery
 * address, driver, project and the trans UDFs, each with its picker.
 */
class SummaryCustFragment : Fragment() {

    /**
     * Obtained through getInstance on the activity; its mTrans is the trans that every method here
     * reads and changes.
     */
    private lateinit var transM: TransManager
    private lateinit var db: DatabaseManager
    /**
     * Set in onViewCreated. showOrHideButton checks it, so a call before the view exists does
     * nothing.
     */
    private lateinit var editButtons: List<Button>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        transM = TransManager.getInstance(requireActivity())
        db = DatabaseManager.getInstance(requireActivity())
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_summary_cust, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val billBtn = view.findViewById<Button>(R.id.editBillAddrBtn)
        val deliveryBtn = view.findViewById<Button>(R.id.editDAddressBtn)
        val driverBtn = view.findViewById<Button>(R.id.editDriverBtn)
        val projectBtn = view.findViewById<Button>(R.id.editProjectBtn)
        editButtons = listOf(billBtn, deliveryBtn, driverBtn, projectBtn)

        // The address screen tells billing from delivery by the title it is given
        billBtn.setOnClickListener { openAddress("Select Billing Address") }
        deliveryBtn.setOnClickListener { openAddress("Select Delivery Address") }
        driverBtn.setOnClickListener {
            startActivityForResult(Intent(context, DriverActivity::class.java), END_DRIVER_REQUEST)
        }
        projectBtn.setOnClickListener {
            // 10029 is the project request; onActivityResult reads the chosen code from the "code"
            // extra.
            startActivityForResult(Intent(context, ProjectListActivity::class.java), 10029)
        }

        updateTransInfo()
        showOrHideButton()
    }

    /**
     * Billing and delivery share one screen and one request code. Both return the whole trans,
     * which onActivityResult handles the same way.
     */
    private fun openAddress(title: String) {
        val intent = Intent(context, DeliveryAddressActivity::class.java)
        intent.putExtra("isFromSummary", true)
        intent.putExtra("trans", transM.mTrans)
        intent.putExtra("title", title)
        startActivityForResult(intent, END_DELIVERY_ADDRESS_REQUEST)
    }

    fun updateTransInfo() {
        // Returns quietly when there is no view or no trans, so it can be called from outside at
        // any time.
        val view = view ?: return
        val trans = transM.mTrans ?: return
        view.findViewById<TextView>(R.id.transTypeTxt).text = trans.getTransTypeFull()
        view.findViewById<TextView>(R.id.transNoTxt).text = trans.trans_no
        view.findViewById<TextView>(R.id.transDateTxt).text = trans.created_at
        view.findViewById<TextView>(R.id.transDeliveryDateTxt).text = trans.delivery_date
        view.findViewById<TextView>(R.id.transDeliverByTxt).text = trans.deliver_by
        view.findViewById<TextView>(R.id.transProjectTxt).text = trans.project
        // Blank parts are dropped: branch "A", address1 "B" and address2 "" give two lines, "A"
        // and "B".
        view.findViewById<TextView>(R.id.billAddrTxt).text =
            listOf(trans.branch_name, trans.address1, trans.address2, trans.address3, trans.address4).filter { it.isNotEmpty() }.joinToString("\n")
        view.findViewById<TextView>(R.id.dAddrTxt).text =
            listOf(trans.d_branch_name, trans.d_address1, trans.d_address2, trans.d_address3, trans.d_address4).filter { it.isNotEmpty() }.joinToString("\n")
        loadUdf(view.findViewById(R.id.udfLinearLayout), trans)
    }

    // One row per UDF: a UDF with detail codes opens the code list, the others a text input
    private fun loadUdf(udfLayout: LinearLayout, trans: Trans) {
        // Cleared first so that each redraw does not add to the rows already shown.
        udfLayout.removeAllViews()
        val values = listOf(trans.udf1, trans.udf2, trans.udf3, trans.udf4, trans.udf5)
        for (udf in db.getDefaultTransUdf()) {
            // seq picks udf1 to udf5 through values[seq - 1], so seq 3 shows udf3. A seq outside
            // 1..5 would index past the list, so that UDF is skipped.
            if (udf.seq !in 1..5) continue
            val row = TextView(requireContext())
            row.setPadding(0, 16, 0, 16)
            row.text = "%s : %s".format(udf.caption, values[udf.seq - 1])
            row.setOnClickListener {
                // Whether the UDF has detail codes is checked on each click, not when the row is
                // drawn.
                val intent = if (db.getDefaultTransUdfDtlList("WHERE udf_id = ${udf.id}").isNotEmpty()) {
                    Intent(context, UdfActivity::class.java).apply {
                        putExtra("udf_id", udf.id)
                        putExtra("seq", udf.seq)
                        putExtra("viewTitle", udf.caption)
                    }
                } else {
                    Intent(context, UdfInputActivity::class.java).apply {
                        putExtra("dUdf", udf)
                        putExtra("position", udf.seq - 1)
                    }
                }
                intent.putExtra("trans", transM.mTrans)
                // When the trans is not editable, a tap on the row does nothing.
                if (transM.mTrans!!.isTransEditable()) startActivityForResult(intent, 10030)
            }
            udfLayout.addView(row)
        }
    }

    fun showOrHideButton() {
        if (!::editButtons.isInitialized) return
        // INVISIBLE rather than GONE keeps the layout in place while editing is off.
        val visibility = if (transM.mTrans?.isTransEditable() == true) View.VISIBLE else View.INVISIBLE
        editButtons.forEach { it.visibility = visibility }
    }

    private fun updateColumn(column: String, value: String) {
        val values = ContentValues()
        values.put(column, value)
        // Writes one column of the temp_trans row whose id is mTrans's id. The callers set the
        // same field on the in-memory trans first.
        db.updateTableRow("temp_trans", values, "id = ?", transM.mTrans!!.id.toString())
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Cancelled pickers and results without data change nothing and skip the redraw.
        if (resultCode != Activity.RESULT_OK || data == null) return
        when (requestCode) {
            // address and UDF screens write temp_trans themselves and return the trans
            END_DELIVERY_ADDRESS_REQUEST, 10030 -> transM.mTrans = data.getSerializableExtra("trans") as Trans
            // The driver picker returns only a name, which is stored as deliver_by both in memory
            // and in temp_trans.
            END_DRIVER_REQUEST -> {
                transM.mTrans!!.deliver_by = data.getStringExtra("name").orEmpty()
                updateColumn("deliver_by", transM.mTrans!!.deliver_by)
            }
            10029 -> {
                transM.mTrans!!.project = data.getStringExtra("code").orEmpty()
                updateColumn("project", transM.mTrans!!.project)
            }
        }
        // Redraws after every accepted result so that the screen matches mTrans.
        updateTransInfo()
    }

    /**
     * The fragment takes no arguments; it reads the trans from TransManager.
     */
    companion object {
        @JvmStatic
        fun newInstance() = SummaryCustFragment()
    }
}
