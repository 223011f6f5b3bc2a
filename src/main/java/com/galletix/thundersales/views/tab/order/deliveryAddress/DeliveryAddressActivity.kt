/*
 * Lets the user pick a delivery address for an order transaction. The Trans arrives in the "trans"
 * intent extra, and its customer's address rows are loaded once in initData into dAddressArr,
 * which the inner adapter reads directly. Tapping a row copies that row's address and contact
 * fields onto the Trans, writes them to the matching temp_trans row, and returns the updated Trans
 * to the caller with RESULT_OK.
 */
package com.galletix.thundersales.views.tab.order.deliveryAddress

import android.content.ContentValues
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.galletix.thundersales.R
import com.galletix.thundersales.database.DatabaseManager
import com.galletix.thundersales.models.CustomerInfo
import com.galletix.thundersales.models.Trans

class DeliveryAddressActivity : AppCompatActivity() {
    private lateinit var dbManager: DatabaseManager
    private lateinit var rv: RecyclerView
    private lateinit var adapter: DeliveryAddressAdapter
    private var trans : Trans = Trans()
    private var dAddressArr : ArrayList<CustomerInfo> = ArrayList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_delivery_address)
        title = "Select Delivery Address"
        // initData runs before initView so dAddressArr is already filled when the adapter is
        // attached, and the first layout shows every row without a change notification.
        initObject()
        initData()
        initView()
    }

    private fun initObject() {
        dbManager = DatabaseManager.getInstance(this)
    }

    private fun initData() {
        //retrieve the trans passed in with the intent
        val intent = intent
        val extras: Bundle? = intent.extras
        // Both the non-null assertion and the cast throw if the starting intent has no Trans under
        // "trans".
        trans = extras!!["trans"] as Trans

        //retrieve the delivery addresses of the trans customer
        val custCode = trans.cust_code.toString().replace("\"", "\"\"")
        val condition = "WHERE company_id = ${trans.company_id} AND cust_code = \"$custCode\""
        dAddressArr = dbManager.getCustomerInfo(condition, "ORDER BY Seq ASC")
    }

    private fun initView() {
        adapter = DeliveryAddressAdapter()
        rv = findViewById(R.id.deliveryAddrRecView)
        rv.layoutManager = LinearLayoutManager(this)
        rv.itemAnimator = DefaultItemAnimator()
        rv.adapter = adapter
    }

    class DeliveryAddressViewHolder(var vm: View) : RecyclerView.ViewHolder(vm) {
        var branchNameTxtView: TextView = vm.findViewById(R.id.branchNameTxtView)
        var dAddrTxtView: TextView = vm.findViewById(R.id.dAddrTxtView)
    }

    /**
     * An inner class, so it can read dAddressArr and trans and call setResult and finish on the
     * activity.
     */
    inner class DeliveryAddressAdapter : RecyclerView.Adapter<DeliveryAddressViewHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DeliveryAddressViewHolder {
            val inflater = LayoutInflater.from(parent.context).inflate(R.layout.list_delivery_address, parent, false)
            return DeliveryAddressViewHolder(inflater)
        }

        override fun onBindViewHolder(holder: DeliveryAddressViewHolder, position: Int) {
            val data :CustomerInfo = dAddressArr[position]
            holder.branchNameTxtView.text = data.branch_name
            // The four address parts are joined with single spaces, so an empty part leaves a
            // double space in the displayed line.
            holder.dAddrTxtView.text = String.format("%s %s %s %s", data.address1, data.address2, data.address3, data.address4)
            // The listener is set again on every bind, so a recycled row view always captures the
            // data of the position it now shows.
            holder.vm.setOnClickListener{
                trans.d_address1 = data.address1
                trans.d_address2 = data.address2
                trans.d_address3 = data.address3
                trans.d_address4 = data.address4
                trans.d_phone = data.phone1
                trans.d_fax = data.fax1
                trans.d_email = data.email
                trans.d_attention = data.attention

                //update to database "temp_trans"
                val cv = ContentValues().apply {
                    put("d_address1", trans.d_address1)
                    put("d_address2", trans.d_address2)
                    put("d_address3", trans.d_address3)
                    put("d_address4", trans.d_address4)
                    put("d_phone", trans.d_phone)
                    put("d_fax", trans.d_fax)
                    put("d_email", trans.d_email)
                    put("d_attention", trans.d_attention)
                }

                // The database row and the in-memory Trans get the same values, so the returned
                // Trans matches what is stored under its id.
                dbManager.updateTableRow("temp_trans", cv, "id = ?", trans.id.toString())

                val i = Intent().apply {
                     putExtra("trans", trans)
                }
                setResult(RESULT_OK, i)
                finish()

            }
        }

        override fun getItemCount(): Int {
            return dAddressArr.size
        }
    }

    /**
     * Going back sets no result, so the caller receives RESULT_CANCELED and its Trans stays
     * unchanged.
     */
    override fun onBackPressed() {
        super.onBackPressed()
        finish()
    }

    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }
}
