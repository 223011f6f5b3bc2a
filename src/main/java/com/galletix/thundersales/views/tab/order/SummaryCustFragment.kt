/*
 * Shows one transaction's header and customer details, and lets the user change the transaction
 * date, location, driver and delivery fields. onCreate reads the edit flags and the Trans from the
 * fragment arguments and gets the DatabaseManager. onViewCreated binds the views, fills them from
 * trans and attaches the listeners. Each edit updates trans in memory and writes the changed
 * columns to the "temp_trans" row whose id is trans.id; date, location, driver and
 * delivery-address edits also pass trans to the host CartListingActivity through updateObject.
 * Location, driver and delivery address are edited in other activities, and onActivityResult tells
 * their results apart by request codes 10024, 10028 and 10017.
 */
package com.galletix.thundersales.views.tab.order

import android.app.Activity
import android.app.DatePickerDialog
import android.content.ContentValues
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView

import androidx.fragment.app.Fragment

import com.galletix.thundersales.R
import com.galletix.thundersales.database.DatabaseManager
import com.galletix.thundersales.models.Trans
import com.galletix.thundersales.utils.extension.toDate
import com.galletix.thundersales.views.tab.order.deliveryAddress.DeliveryAddressActivity
import com.galletix.thundersales.views.tab.order.driver.DriverActivity
import com.galletix.thundersales.views.tab.order.location.LocationActivity

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

class SummaryCustFragment : Fragment() {

    /**
     * The lateinit views are assigned only in setupView, so showOrHideButton, updateTransInfo and
     * onActivityResult must not run before onViewCreated.
     */
    private lateinit var transTypeTxt: TextView
    private lateinit var transNoTxt: TextView
    internal lateinit var transDateTxt: TextView
    private lateinit var transLocTxt: TextView
    private lateinit var transDeliverByTxt: TextView
    private lateinit var editTransDateBtn: Button
    private lateinit var editLocBtn: Button
    private lateinit var editDriverBtn: Button
    /**
     * Kept so updateDeliveryInfo can find the delivery EditTexts again later; it stays null until
     * onCreateView runs.
     */
    private var summaryCustView: View? = null

    /**
     * Both flags come from the arguments and only decide whether showOrHideButton may reveal the
     * location and date buttons.
     */
    var isEditLocation = false
    var isEditTransDate = false
    /**
     * Working copy of the transaction. Its id picks the "temp_trans" row for every database write
     * here, and the default Trans() stays in place only when the fragment has no arguments.
     */
    var trans = Trans()

    internal lateinit var dbManager:DatabaseManager

    /**
     * If arguments exist, the cast expects a Trans under "trans". newInstance and setTransData
     * both put one there.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            isEditLocation = it.getBoolean("isEditLocation")
            isEditTransDate = it.getBoolean("isEditTransDate")
            trans = it.getSerializable("trans") as Trans
        }
        // Called in onCreate, when the fragment is attached, which the activity!! inside
        // initObject relies on.
        initObject()
    }

    override fun onCreateView(inflater: LayoutInflater,
                              container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        summaryCustView = inflater.inflate(R.layout.fragment_summary_cust, container, false)
        return summaryCustView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupView(view)
    }

    private fun initObject() {
        dbManager = DatabaseManager.getInstance(activity!!)
    }

    private fun setupView(view: View) {
        transTypeTxt = view.findViewById(R.id.transTypeTxt)
        transNoTxt = view.findViewById(R.id.transNoTxt)
        transDateTxt = view.findViewById(R.id.transDateTxt)
        transLocTxt = view.findViewById(R.id.transLocTxt)
        transDeliverByTxt = view.findViewById(R.id.transDeliverByTxt)
        editTransDateBtn = view.findViewById(R.id.editTransDateBtn)
        editLocBtn = view.findViewById(R.id.editLocBtn)
        editDriverBtn = view.findViewById(R.id.editDriverBtn)

        // Runs after all eight lateinit fields are bound, because both methods read them.
        updateTransInfo()
        showOrHideButton()

        editTransDateBtn.setOnClickListener(object: View.OnClickListener {
            override fun onClick(v: View?) {
                // The picker opens on the year, month and day read from created_at.
                val date = trans.created_at.toDate("yyyy-MM-dd")

                val calendar = Calendar.getInstance()
                calendar.time = date
                DatePickerDialog(activity!!, DatePickerDialog.OnDateSetListener { view, year, month, day ->
                    val c = Calendar.getInstance()
                    // Starting from the current time and then setting only year, month and day
                    // keeps the time of day of the moment the user picks. For example, picking a
                    // day at 14:05:09 stores that day with "14:05:09". The dialog and Calendar
                    // both count months from 0, so month passes through unchanged.
                    c.timeInMillis = System.currentTimeMillis()
                    c.set(year, month, day)
                    // Updates the model, the database row, the label and the host, in that order,
                    // so all four show the same string.
                    trans.created_at = changeDateFormat(c)

                    val values = ContentValues().apply {
                        put("created_at", trans.created_at)
                    }
                    dbManager.updateTableRow("temp_trans", values, "id = ?", trans.id.toString())

                    transDateTxt.text = trans.created_at

                    // The nullable cast lets a detached fragment skip the update. A host of any
                    // other type fails the cast.
                    val activity = activity as CartListingActivity?
                    activity?.updateObject(trans)
                }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)).show()
            }
        })

        editLocBtn.setOnClickListener(object:View.OnClickListener{
            override fun onClick(v: View?) {
                // Request code 10024 is the one onActivityResult matches for a location result.
                // FLAG_ACTIVITY_SINGLE_TOP reuses an instance already on top instead of stacking a
                // new one.
                val intent = Intent(context, LocationActivity::class.java)
                intent.putExtra("trans", trans)
                intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
                startActivityForResult(intent, 10024)
            }
        })

        editDriverBtn.setOnClickListener(object:View.OnClickListener{
            override fun onClick(v: View?) {
                // Request code 10028 is matched in onActivityResult; the driver activity returns a
                // "name" extra.
                val intent = Intent(context, DriverActivity::class.java)
                intent.putExtra("trans", trans)
                intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
                startActivityForResult(intent, 10028)
            }
        })

        // The customer fields are filled once and get no listeners, so changes typed into them are
        // neither written to trans nor to the database here.
        view.findViewById<EditText>(R.id.custCodeEditTxt).setText(trans.cust_code)
        view.findViewById<EditText>(R.id.custNameEditTxt).setText(trans.cust_name)
        view.findViewById<EditText>(R.id.custAgentEditTxt).setText(trans.agent)
        view.findViewById<EditText>(R.id.custTermsEditTxt).setText(trans.term)
        view.findViewById<EditText>(R.id.custAddress1EditTxt).setText(trans.address1)
        view.findViewById<EditText>(R.id.custAddress2EditTxt).setText(trans.address2)
        view.findViewById<EditText>(R.id.custAddress3EditTxt).setText(trans.address3)
        view.findViewById<EditText>(R.id.custAddress4EditTxt).setText(trans.address4)
        view.findViewById<EditText>(R.id.custPhoneEditTxt).setText(trans.phone)
        view.findViewById<EditText>(R.id.custFaxEditTxt).setText(trans.fax)
        view.findViewById<EditText>(R.id.custEmailEditTxt).setText(trans.email)
        view.findViewById<EditText>(R.id.custAttentionEditTxt).setText(trans.attention)

        // Request code 10017 returns a whole Trans, which replaces trans in onActivityResult.
        view.findViewById<Button>(R.id.btnEditDAddress).setOnClickListener(object: View.OnClickListener{
            override fun onClick(v: View?) {
                val intent = Intent(context, DeliveryAddressActivity::class.java)
                intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
                intent.putExtra("trans", trans)
                startActivityForResult(intent, 10017)
            }
        })

        // setText runs before the watcher is attached, so filling the field at start does not
        // write to the database.
        val daddress1 = view.findViewById<EditText>(R.id.custDAddress1EditTxt)
        daddress1.setText(trans.d_address1)
        daddress1.addTextChangedListener(object:TextWatcher{
            override fun afterTextChanged(s: Editable) {
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
            }

            // Fires on every change and writes the full current text. Typing "AB" gives two
            // updates, first "A" and then "AB". Delivery edits are not passed to the host
            // activity.
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                trans.d_address1 = s.toString()

                val values = ContentValues().apply {
                    put("d_address1", trans.d_address1)
                }
                dbManager.updateTableRow("temp_trans", values, "id = ?", trans.id.toString())
            }
        })
        // Same pattern as d_address1: each change is stored in trans.d_address2 and written to its
        // column.
        val daddress2 = view.findViewById<EditText>(R.id.custDAddress2EditTxt)
        daddress2.setText(trans.d_address2)
        daddress2.addTextChangedListener(object:TextWatcher{
            override fun afterTextChanged(s: Editable) {
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                trans.d_address2 = s.toString()

                val values = ContentValues().apply {
                    put("d_address2", trans.d_address2)
                }
                dbManager.updateTableRow("temp_trans", values, "id = ?", trans.id.toString())
            }
        })
        val daddress3 = view.findViewById<EditText>(R.id.custDAddress3EditTxt)
        daddress3.setText(trans.d_address3)
        daddress3.addTextChangedListener(object:TextWatcher{
            override fun afterTextChanged(s: Editable) {
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                trans.d_address3 = s.toString()

                val values = ContentValues().apply {
                    put("d_address3", trans.d_address3)
                }
                dbManager.updateTableRow("temp_trans", values, "id = ?", trans.id.toString())
            }
        })
        // Same pattern for d_address4.
        val daddress4 = view.findViewById<EditText>(R.id.custDAddress4EditTxt)
        daddress4.setText(trans.d_address4)
        daddress4.addTextChangedListener(object:TextWatcher{
            override fun afterTextChanged(s: Editable) {
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                trans.d_address4 = s.toString()

                val values = ContentValues().apply {
                    put("d_address4", trans.d_address4)
                }
                dbManager.updateTableRow("temp_trans", values, "id = ?", trans.id.toString())
            }
        })
        // The phone, fax, email and attention fields follow the same per-keystroke write pattern,
        // each into its own column.
        val dPhone = view.findViewById<EditText>(R.id.custDPhoneEditTxt)
        dPhone.setText(trans.d_phone)
        dPhone.addTextChangedListener(object:TextWatcher{
            override fun afterTextChanged(s: Editable) {
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                trans.d_phone = s.toString()

                val values = ContentValues().apply {
                    put("d_phone", trans.d_phone)
                }
                dbManager.updateTableRow("temp_trans", values, "id = ?", trans.id.toString())
            }
        })
        val dFax = view.findViewById<EditText>(R.id.custDFaxEditTxt)
        dFax.setText(trans.d_fax)
        dFax.addTextChangedListener(object:TextWatcher{
            override fun afterTextChanged(s: Editable) {
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                trans.d_fax = s.toString()

                val values = ContentValues().apply {
                    put("d_fax", trans.d_fax)
                }
                dbManager.updateTableRow("temp_trans", values, "id = ?", trans.id.toString())
            }
        })
        val dEmail = view.findViewById<EditText>(R.id.custDEmailEditTxt)
        dEmail.setText(trans.d_email)
        dEmail.addTextChangedListener(object:TextWatcher{
            override fun afterTextChanged(s: Editable) {
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                trans.d_email = s.toString()

                val values = ContentValues().apply {
                    put("d_email", trans.d_email)
                }
                dbManager.updateTableRow("temp_trans", values, "id = ?", trans.id.toString())
            }
        })
        // Last delivery field; its watcher writes d_attention.
        val dAttention = view.findViewById<EditText>(R.id.custDAttentionEditTxt)
        dAttention.setText(trans.d_attention)
        dAttention.addTextChangedListener(object:TextWatcher{
            override fun afterTextChanged(s: Editable) {
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                trans.d_attention = s.toString()

                val values = ContentValues().apply {
                    put("d_attention", trans.d_attention)
                }
                dbManager.updateTableRow("temp_trans", values, "id = ?", trans.id.toString())
            }
        })

    }

    /**
     * Hides the location and date buttons first, so a flag that is false leaves its button hidden.
     * A cancelled or confirmed transaction (value 1) hides all three buttons. Otherwise the driver
     * button is shown regardless of the flags. For example, is_cancelled 0, is_confirm 0,
     * isEditLocation true and isEditTransDate false shows the location and driver buttons only.
     */
    fun showOrHideButton() {
        editLocBtn.visibility = View.INVISIBLE
        editTransDateBtn.visibility = View.INVISIBLE
        if(trans.is_cancelled == 1 || trans.is_confirm == 1) {
            editTransDateBtn.visibility = View.INVISIBLE
            editLocBtn.visibility = View.INVISIBLE
            editDriverBtn.visibility = View.INVISIBLE
        } else {
            if(isEditTransDate) {
                editTransDateBtn.visibility = View.VISIBLE
            }
            if(isEditLocation) {
                editLocBtn.visibility = View.VISIBLE
            }
            editDriverBtn.visibility = View.VISIBLE
        }
    }

    /**
     * These views already have watchers, so each setText here also writes that column of the
     * returned Trans to "temp_trans". It needs the view to exist because of summaryCustView!!.
     */
    private fun updateDeliveryInfo() {
        summaryCustView!!.findViewById<EditText>(R.id.custDAddress1EditTxt).setText(trans.d_address1)
        summaryCustView!!.findViewById<EditText>(R.id.custDAddress2EditTxt).setText(trans.d_address2)
        summaryCustView!!.findViewById<EditText>(R.id.custDAddress3EditTxt).setText(trans.d_address3)
        summaryCustView!!.findViewById<EditText>(R.id.custDAddress4EditTxt).setText(trans.d_address4)
        summaryCustView!!.findViewById<EditText>(R.id.custDPhoneEditTxt).setText(trans.d_phone)
        summaryCustView!!.findViewById<EditText>(R.id.custDFaxEditTxt).setText(trans.d_fax)
        summaryCustView!!.findViewById<EditText>(R.id.custDEmailEditTxt).setText(trans.d_email)
        summaryCustView!!.findViewById<EditText>(R.id.custDAttentionEditTxt).setText(trans.d_attention)
    }

    /**
     * Refreshes only the five header labels. It touches neither the customer and delivery fields
     * nor the button visibility.
     */
    private fun updateTransInfo() {
        transTypeTxt.text = trans.transTypeFull
        transNoTxt.text = trans.trans_no
        transDateTxt.text = trans.created_at
        transLocTxt.text = trans.location
        transDeliverByTxt.text = trans.deliver_by
    }

    /**
     * Replaces trans and rebuilds the arguments with the current flags, so onCreate restores this
     * Trans if the fragment is recreated. The updateTransInfo call needs the views to be bound
     * already.
     */
    fun setTransData(tempTrans: Trans) {
        trans = tempTrans
        val bundle = Bundle().apply {
            putBoolean("isEditLocation", isEditLocation)
            putBoolean("isEditTransDate", isEditTransDate)
            putSerializable("trans", tempTrans)
        }
        arguments = bundle
        arguments!!.putSerializable("trans", tempTrans)
        updateTransInfo()
    }

    companion object {
        /**
         * Packs the three values under the keys that onCreate and setTransData use.
         */
        @JvmStatic
        fun newInstance(isEditLocation: Boolean, isEditTransDate : Boolean, tempTrans: Trans) =
            SummaryCustFragment().apply {
                arguments = Bundle().apply {
                    putBoolean("isEditLocation", isEditLocation)
                    putBoolean("isEditTransDate", isEditTransDate)
                    putSerializable("trans", tempTrans)
                }
            }
    }

    /**
     * Produces a 24-hour "yyyy-MM-dd HH:mm:ss" string. Locale.ENGLISH keeps the digits ASCII
     * whatever the device locale is.
     */
    internal fun changeDateFormat(date: Calendar): String {
        val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH)

        return sdf.format(date.time).toString()
    }

    /**
     * Results other than RESULT_OK are ignored for all three request codes, and any other request
     * code does nothing.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if(requestCode == 10017) {
            if(resultCode == Activity.RESULT_OK) {
                // Replaces the whole object, but only the delivery fields are refreshed on screen,
                // so the header labels keep their earlier text. data!! requires the delivery
                // activity to return an intent.
                trans = data!!.getSerializableExtra("trans") as Trans
                updateDeliveryInfo()

                val activity = activity as CartListingActivity?
                activity?.updateObject(trans)
            }
        } else if(requestCode == 10024) {
            if(resultCode == Activity.RESULT_OK) {
                if(data != null) {
                    // A missing "location" extra becomes an empty string, which is then stored and
                    // shown.
                    val location = data.getStringExtra("location").orEmpty()
                    trans.location = location

                    transLocTxt.text = trans.location

                    val values = ContentValues().apply {
                        put("location", trans.location)
                    }
                    dbManager.updateTableRow("temp_trans", values, "id = ?", trans.id.toString())

                    val activity = activity as CartListingActivity?
                    activity?.updateObject(trans)
                }
            }
        } else if(requestCode == 10028) {
            if(resultCode == Activity.RESULT_OK) {
                if(data != null) {
                    // A missing "name" extra becomes an empty string, which is stored as
                    // deliver_by.
                    val name = data.getStringExtra("name").orEmpty()
                    trans.deliver_by = name

                    val values = ContentValues().apply {
                        put("deliver_by", trans.deliver_by)
                    }
                    dbManager.updateTableRow("temp_trans", values, "id = ?", trans.id.toString())

                    transDeliverByTxt.text = trans.deliver_by

                    val activity = activity as CartListingActivity?
                    activity?.updateObject(trans)
                }
            }
        }
    }
}
