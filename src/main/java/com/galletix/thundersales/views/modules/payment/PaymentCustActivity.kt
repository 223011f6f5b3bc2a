/*
 * Shows the customers a new payment can be started for, under an "All" tab and an "Outstanding"
 * tab, with a search box that filters the rows. onCreate first sets up the database and settings
 * singletons, then the tabs and the recycler view, and then loads the list for the selected tab.
 * The load reads the database on the IO dispatcher while a progress dialog that cannot be
 * cancelled stays on screen. The inner adapter reads tabSelected, isVanSalesOpen and the settings
 * straight from the activity. Tapping a row checks for a transaction number and the van sales
 * status before it opens PaymentActivity.
 */
package com.galletix.thundersales.views.modules.payment

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.app.ProgressDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Filter
import android.widget.TextView

import androidx.annotation.NonNull
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SearchView
import androidx.core.view.MenuItemCompat
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.tabs.TabLayout
import com.galletix.thundersales.R
import com.galletix.thundersales.database.DatabaseManager
import com.galletix.thundersales.models.CustPaymentKnockOff
import com.galletix.thundersales.utils.MyUtils
import com.galletix.thundersales.utils.SettingManager
import com.galletix.thundersales.utils.extension.currency
import com.galletix.thundersales.utils.extension.toNumberFormat
import com.galletix.thundersales.views.adapter.PaymentCustFilter
import com.galletix.thundersales.views.tab.END_PAY_REQUEST

import java.io.Serializable

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class PaymentCustActivity : AppCompatActivity() {
    private lateinit var adapter: PaymentCustAdapter
    private var custTabLayout: TabLayout? = null
    lateinit var dbManager: DatabaseManager
    private lateinit var setM: SettingManager
    /**
     * Position of the selected tab, 0 for "All" and 1 for "Outstanding". It is passed unchanged to
     * getCustPaymentKnockOff and is also read by the adapter while binding rows.
     */
    var tabSelected = 0
    /**
     * Each load replaces this list and then hands the same list object to the adapter.
     */
    var custList = arrayListOf<CustPaymentKnockOff>()

    /**
     * Stays true when the preference key is missing, so row taps are not blocked by the van sales
     * check.
     */
    private var isVanSalesOpen = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_payment_cust)
        title = "Payment Customer"
        // This order matters because initData starts a load that uses both dbManager and the
        // adapter, which must exist by then.
        initObject()
        initView()
        initData()
    }

    private fun initObject() {
        dbManager = DatabaseManager.getInstance(this)
        setM = SettingManager.getInstance(this)
        setM.getUserSettingList()
    }

    private fun initData() {
        val pref = this.getSharedPreferences("MyPref", Context.MODE_PRIVATE)
        isVanSalesOpen = pref.getBoolean("isOpenStatus", true)
        loadDefaultData()
    }

    @SuppressLint("CutPasteId")
    private fun initView() {
        custTabLayout = findViewById(R.id.custTabLayout)
        adapter = PaymentCustAdapter()
        val rv = findViewById<RecyclerView>(R.id.paymentCustRecView)
        rv.layoutManager = LinearLayoutManager(this)
        rv.itemAnimator = DefaultItemAnimator()
        rv.adapter = adapter
        setupTab()
    }

    private fun loadDefaultData() {
        // The coroutine runs on Main so the dialog and the adapter are touched on the UI thread.
        // Only the database work moves to IO.
        GlobalScope.launch(Dispatchers.Main) {
            val progress = ProgressDialog(this@PaymentCustActivity)
            progress.setCancelable(false)
            progress.setCanceledOnTouchOutside(false)
            progress.setMessage("Loading....")
            progress.show()
            withContext(Dispatchers.IO) {
                custList = dbManager.getCustPaymentKnockOff(tabSelected)
                if (tabSelected == 0) {
                    // Take the outstanding amounts from the outstanding list for matching customers
                    val outstandingList = dbManager.getCustPaymentKnockOff(1)
                    // Each customer takes the amount from the first outstanding row with the same
                    // cust_code. Customers with no match keep their own amount. For example, if
                    // only customer B is outstanding with 50.0, only B's row changes to 50.0.
                    for (cust in custList) {
                        for (outstanding in outstandingList) {
                            if (cust.cust_code == outstanding.cust_code) {
                                cust.outstanding_amt = outstanding.outstanding_amt
                                break
                            }
                        }
                    }
                }
            }
            // This runs back on Main after withContext returns, so the adapter is updated on the
            // UI thread.
            reloadDataInRecView()
            progress.dismiss()
        }
    }

    private fun setupTab() {
        // Clears any tabs from the layout so only the two added here exist.
        custTabLayout!!.removeAllTabs()
        custTabLayout!!.addTab(custTabLayout!!.newTab().setText("All"))
        custTabLayout!!.addTab(custTabLayout!!.newTab().setText("Outstanding"))
        // The listener is added after the tabs, so selecting the first tab automatically does not
        // fire it. The first load comes from initData instead.
        custTabLayout!!.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab) {
                // Selecting a tab reloads from the database. Reselecting the current tab does
                // nothing.
                onClickTab(tab.position)
            }

            override fun onTabUnselected(tab: TabLayout.Tab) {}
            override fun onTabReselected(tab: TabLayout.Tab) {}
        })
    }

    private fun onClickTab(position: Int) {
        tabSelected = position
        loadDefaultData()
    }

    private fun checkTransNoExistOrNot(): Boolean {
        // Ends holding the id of the last company returned, or 0 when there are none.
        var id = 0
        val company = dbManager.getAllUserHasCompany()
        for (c in company) {
            id = c.id
        }
        val where = "WHERE trans_type_id = 6 AND pivot_id = $id "
        val transNoList = dbManager.getTransNumber(where)
        // True when at least one transaction number row of type 6 exists for that id.
        return transNoList.size != 0
    }

    private fun reloadDataInRecView() {
        adapter.setCustomerList(custList)
        // Dropping the filter makes getFilter build a new one over the list just loaded.
        adapter.filter = null
        // The count is the size of the full loaded list, not of the filtered rows.
        title = "Payment Customer (" + custList.size + ")"
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.payment_cust_menu, menu)
        val searchItem = menu.findItem(R.id.action_cust_search)
        val searchView = MenuItemCompat.getActionView(searchItem) as SearchView
        searchView.queryHint = "Search"
        searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextSubmit(s: String): Boolean {
                return false
            }

            override fun onQueryTextChange(s: String): Boolean {
                // Filters on every keystroke. Submitting adds nothing beyond the SearchView's
                // default handling.
                adapter.getFilter().filter(s)
                return false
            }
        })
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // No menu item is handled here, so every selection goes to the superclass.
        when (item.itemId) {
            else -> {
            }
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onBackPressed() {
        super.onBackPressed()
        finish()
        overridePendingTransition(R.anim.slide_enter, R.anim.slide_exit)
    }

    override fun onSupportNavigateUp(): Boolean {
        // Up navigation acts like back, slide animation included.
        onBackPressed()
        return true
    }

    inner class PaymentCustAdapter : RecyclerView.Adapter<PaymentCustViewHolder>() {

        /**
         * The adapter's own reference. After setCustomerList it points to the same list the
         * activity loaded.
         */
        private var custList = arrayListOf<CustPaymentKnockOff>()

        /**
         * Public so the activity can reset it to null after each reload.
         */
        var filter: PaymentCustFilter? = null

        @NonNull
        override fun onCreateViewHolder(@NonNull parent: ViewGroup, viewType: Int): PaymentCustViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.list_payment_cust_row, parent, false)
            return PaymentCustViewHolder(view)
        }

        @SuppressLint("SetTextI18n")
        override fun onBindViewHolder(@NonNull holder: PaymentCustViewHolder, position: Int) {
            val item = custList[position]
            // Rows are numbered from 1 by adapter position.
            holder.custNameTxtView.text = "${position + 1}. ${item.cust_name}"
            holder.custCodeTxtView.text = item.cust_code
            // Visibility and colour are set on every bind because holders are recycled. Otherwise
            // a gray colour from an earlier row would carry over.
            holder.custAmtTxtView.visibility = View.VISIBLE

            // Context.getColor(int) needs API 23, so older devices use Resources.getColor.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                holder.custAmtTxtView.setTextColor(getColor(R.color.colorBalQtyNegative))
            } else {
                holder.custAmtTxtView.setTextColor(resources.getColor(R.color.colorBalQtyNegative))
            }

            // On the "All" tab, an amount of zero or less shows as "0.00" in gray, while a
            // positive amount uses the negative colour. The "Outstanding" tab always formats the
            // stored amount in the negative colour.
            if (tabSelected == 0) {
                if (item.outstanding_amt > 0.00) {
                    holder.custAmtTxtView.text = String.format("%s", toNumberFormat(item.outstanding_amt).currency())
                } else {
                    holder.custAmtTxtView.text = String.format("%s", "0.00").currency()

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        holder.custAmtTxtView.setTextColor(getColor(R.color.colorGray))
                    } else {
                        holder.custAmtTxtView.setTextColor(resources.getColor(R.color.colorGray))
                    }
                }
            } else {
                holder.custAmtTxtView.text = String.format("%s", toNumberFormat(item.outstanding_amt).currency())
            }

            holder.vm.setOnClickListener {
                // Every tap queries the database for a transaction number before doing anything
                // else.
                if (!checkTransNoExistOrNot()) {
                    MyUtils.showToast(this@PaymentCustActivity, "No transaction number")
                } else {
                    // A tap is blocked only when the van sales module is enabled and the stored
                    // status is closed.
                    if (setM.userSetting.isVanSalesModule && !isVanSalesOpen) {
                        val builder = AlertDialog.Builder(this@PaymentCustActivity)
                        builder.setTitle("Create New Payment Fail")
                        builder.setMessage("Vansales status is closed").setCancelable(false).setNegativeButton("Cancel",
                            object : DialogInterface.OnClickListener {
                                override fun onClick(dialog: DialogInterface, id: Int) {
                                    dialog.cancel()
                                }
                            })
                        val alert = builder.create()
                        alert.show()
                    } else {
                        val nIntent = Intent(this@PaymentCustActivity, PaymentActivity::class.java)
                        // The row is sent as a Serializable extra under "custInfo" with "isNew"
                        // set to true. END_PAY_REQUEST is the request code for the result.
                        nIntent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
                        nIntent.putExtra("isNew", true)
                        nIntent.putExtra("custInfo", item as Serializable)
                        startActivityForResult(nIntent, END_PAY_REQUEST)
                        overridePendingTransition(R.anim.anim_slide_in_left, R.anim.anim_slide_in_right)
                    }
                }
            }
        }

        override fun getItemCount(): Int {
            return custList.size
        }

        fun setCustomerList(tempList: ArrayList<CustPaymentKnockOff>) {
            // Stores the reference it is given without copying it.
            custList = tempList
            notifyDataSetChanged()
        }

        fun getFilter(): Filter {
            // The filter is built from the list held at the first call after each reload, and
            // reused until the next reload.
            if (filter == null) {
                filter = PaymentCustFilter(custList, this)
            }
            return filter!!
        }
    }

    /**
     * Finds its three text views once, when the holder is created.
     */
    class PaymentCustViewHolder(var vm: View) : RecyclerView.ViewHolder(vm) {
        var custNameTxtView: TextView = vm.findViewById(R.id.custNameTxtView)
        var custCodeTxtView: TextView = vm.findViewById(R.id.custCodeTxtView)
        var custAmtTxtView: TextView = vm.findViewById(R.id.custAmtTxtView)
    }
}
