package com.galletix.thundersales.views.tab.order.summary

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.app.ProgressDialog
import android.content.ContentValues
import android.content.Context
import android.view.MotionEvent
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import com.galletix.thundersales.R
import com.galletix.thundersales.database.DatabaseManager
import com.galletix.thundersales.models.NewCustomer
import com.galletix.thundersales.utils.APIManager
import com.galletix.thundersales.utils.SettingManager
import com.galletix.thundersales.utils.TransManager
import com.galletix.thundersales.utils.extension.currency
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class CartListingActivity : AppCompatActivity(), SummaryPayFragment.OnFragmentInteractionListener {

    lateinit var db: DatabaseManager
    lateinit var transM : TransManager
    lateinit var apiM: APIManager
    private lateinit var setM: SettingManager

    private var summaryPay : SummaryPayFragment? = null
    private var summaryCust : SummaryCustFragment? = null
    private lateinit var pagerAdapter : ViewPagerAdapter

    //widget
    private lateinit var totalAmtBtn: Button
    private lateinit var addMoreBtn: Button

    private var isShowPackageHdr = true
    private var isShowPackageDtl = false

    fun callSummaryPayFragment(){

        //// check and update payment
        if(transM.mTrans!!.trans_type == 3 || transM.mTrans!!.trans_type == 4){
            if(pagerAdapter.count>0){
                summaryPay!!.resetPaymentData()
                summaryPay!!.reloadAdapter()

                pagerAdapter.updatePayTitle("Payment (${transM.mPayList.size})")
            }

        }

    }

    /**
     * Automatically hide keyboard when movements outside
     * **/
    override fun dispatchTouchEvent(ev: MotionEvent?): Boolean {
        // Hides the keyboard on any touch while a view has focus; the event is still passed on
        // below.
        if (currentFocus != null) {
            val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.hideSoftInputFromWindow(this.currentFocus!!.windowToken, 0)
        }
        return super.dispatchTouchEvent(ev)
    }

    private fun updateBottomTitle(){
        // Two decimals before currency formatting, e.g. 12.5 becomes "12.50".
        totalAmtBtn.text = String.format("%.2f",transM.mTrans!!.total_amt).currency()

        if(summaryPay != null){
            //// update payment amount for view if any
            if(transM.mTrans!!.isInvoice()){
                summaryPay!!.calculatePaymentAmtView()
            }
        }
    }

    private fun getCartCount():Int{
        when {
            // Header only counts rows whose is_parent() is not "F"; detail only counts rows that
            // are not "T"; neither counts rows whose type is not 4; both counts every row.
            isShowPackageHdr && !isShowPackageDtl -> {
                val list  = transM.mTransDtlList.filter { it.is_parent()!="F" }
                return list.size
            }
            !isShowPackageHdr && isShowPackageDtl -> {
                val list  = transM.mTransDtlList.filter { it.is_parent()!="T" }
                return list.size
            }
            !isShowPackageHdr && !isShowPackageDtl -> {
                val list  = transM.mTransDtlList.filter { it.type!=4 }
                return list.size
            }
            else -> {
                return transM.mTransDtlList.size
            }
        }
    }


    private fun performSendOrder(){

        var isOrderSent = false
        var isCustPosted = false

        var pivotId= 0
        val userCompanyList = db.getAllUserHasCompany()
        // Keeps the id of the last row returned, or 0 when the user has no company rows.
        for (item in userCompanyList){
            pivotId = item.id
        }

        val transNoCondition = "WHERE trans_type_id = ${transM.mTrans!!.trans_type} AND pivot_id = $pivotId"
        val transNoList = db.getTransNumber(transNoCondition)
        var nextNo = 0
        // Only the first matching row's next_number is used; with no rows the number stays 0.
        for(trans in transNoList){
            nextNo = trans.next_number
            break
        }

        //get new cust list
        val custWhereClause = "AND cust_code = ? AND sync_status = 0"
        val newCustList = db.getAllNewCust("", custWhereClause, arrayOf(transM.mTrans!!.cust_code))

        // Non-cancellable so the user cannot leave or touch the screen while the order is being
        // sent.
        val pb = ProgressDialog(this)
        pb.setCancelable(false)
        pb.setCanceledOnTouchOutside(false)
        pb.setMessage(getString(R.string.order_str_sending_data) + "...1/1")
        pb.show()

        //send order
        GlobalScope.launch(Dispatchers.Main) {
            // The two flags start false and are passed by value. The progress dialog is also
            // passed in, because it cannot be cancelled and can only be closed by the coroutine.
            performSendOrderCoroutine(newCustList,this@CartListingActivity,nextNo,pivotId,isCustPosted,isOrderSent,pb)
        }
    }

    private fun performPostCustData(newCust : NewCustomer){
        apiM.postNewCustDataAPI(newCust) { _, _, _ -> }
    }

    private fun generateTransNo(){
        //// generate and update payment transaction number
        if(transM.mTrans!!.trans_no.isEmpty()){
            transM.mTrans!!.generateTransNo(this)
            transM.checkAndUpdatePayTranNo()
            summaryCust!!.updateTransInfo()
        }
    }


    private fun cancelTransactionOrDiscard(){

        /// Check is confirm transaction
        if(transM.mTrans!!.trans_no.isNotEmpty()&&transM.mTrans!!.is_confirm() == 1){
            val builder = AlertDialog.Builder(this)
            builder.setTitle("Confirmed Transaction")
            builder.setMessage("You can't cancel transaction due to this transaction has been confirmed.")
                    .setCancelable(false)
                    .setPositiveButton(getString(R.string.txt_ok)) { dialog, _ ->
                        dialog.dismiss()
                    }
            builder.create().show()
        }else if(transM.mTrans!!.isIVOrCSOrDO() && transM.mTrans!!.trans_no.isNotEmpty()){
            val builder = android.app.AlertDialog.Builder(this)
            builder.setTitle("Cancel Transaction")
            builder.setMessage("Are you sure you want to cancel transaction?")
                    .setCancelable(false)
                    .setPositiveButton(getString(R.string.txt_ok)) { _, _ ->

                        // deduct out of stock quantity
                        if(setM.userSetting.isVanSalesModule()){
                            if(setM.userSetting.isDeductQty()){
                                if(transM.checkVSIsDeduct()){
                                    deductSoldQty(transM.mTransDtlList)
                                }
                            }
                        }

                        if(transM.mTrans!!.trans_type==4){
                            //// cancel payment in
                            for (payment in transM.mPayList) {
                                //data
                                payment.set_cancelled(1)
                                //db
                                val cv = ContentValues()
                                cv.put("is_cancelled", 1)
                                db.updateTableRow("temp_payment", cv,"id = ?", payment.id.toString())
                                break
                            }
                        }
                        //data
                        transM.mTrans!!.set_cancelled(1)
                        //db
                        val cv = ContentValues()
                        cv.put("is_cancelled", 1)
                        db.updateTableRow("temp_trans", cv,"id = ?", transM.mTrans!!.id.toString())

                        Toast.makeText(this@CartListingActivity,"The transaction has been cancelled successful", Toast.LENGTH_SHORT).show()
                        addMoreBtn.visibility = View.INVISIBLE

                        //back to summary
                        backToFirstActivity()
                    }
                    .setNegativeButton("Cancel") { dialog, _ ->
                        dialog.dismiss()
                    }
            builder.create().show()

        }else{
            val builder = AlertDialog.Builder(this)
            builder.setTitle("Discard Transaction")
            builder.setMessage("Are you sure you want to discard transaction?")
                .setCancelable(false)
                .setPositiveButton("Discard") { _, _ ->
                    // remove temp data telah added
                    db.deleteTempData(
                        transID = transM.mTrans!!.id,
                        executeUpgrade = applicationContext.resources.getBoolean(R.bool.is_execute_vs_upgrade)
                    )
                    Toast.makeText(this@CartListingActivity,"The transaction has been discarded successful", Toast.LENGTH_SHORT).show()
                    //exit
                    backToFirstActivity()
                }
                .setNegativeButton("Cancel") { dialog, _ ->
                    dialog.dismiss()
                }
            builder.create().show()

        }


    }


    /**
     * ViewPagerAdapter for TabLayout and ViewPager
     * **/
    class ViewPagerAdapter(fm: FragmentManager) : FragmentPagerAdapter(fm) {

        private val mFragments = ArrayList<Fragment>()
        private val mFragmentTitles = ArrayList<String>()

        override fun getCount(): Int {
            return mFragments.count()
        }

        override fun getItem(position: Int): Fragment {
            return mFragments[position]
        }

        override fun getPageTitle(position: Int): CharSequence? {
            return mFragmentTitles[position]
        }

        fun addFragment(fragment: Fragment, title: String) {
            mFragments.add(fragment)
            mFragmentTitles.add(title)
        }

        @SuppressLint("NotifyDataSetChanged")
        fun updatePayTitle(title : String){
            // Assumes the payment page is the second tab: the title at index 1 is replaced in
            // place, so the adapter must hold at least two titles or removeAt throws.
            mFragmentTitles.removeAt(1)
            mFragmentTitles.add(1,title)
            notifyDataSetChanged()
        }
    }
}
