package com.galletix.thundersales.views.tab.order.summary

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.viewpager.widget.ViewPager
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.galletix.thundersales.R
import com.galletix.thundersales.database.DatabaseManager
import com.galletix.thundersales.models.TransNumber
import com.galletix.thundersales.utils.MyUtils
import com.galletix.thundersales.utils.TransManager
import com.galletix.thundersales.utils.extension.currency
import com.galletix.thundersales.views.tab.order.addtocart.AddToCartActivity
import com.galletix.thundersales.views.tab.order.summary.remark.RemarkListActivity
import com.galletix.thundersales.views.tab.order.summary.total.CartTotalActivity
import java.io.Serializable
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class CartListingActivity : AppCompatActivity(), SummaryPayFragment.OnFragmentInteractionListener {

    lateinit var db:DatabaseManager
    lateinit var transM: TransManager

    private lateinit var pagerAdapter: ViewPagerAdapter
    private var summaryPay: SummaryPayFragment? = null
    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
        }
    }

    private var isEditMode: Boolean = false
    private lateinit var viewPager: ViewPager

    private lateinit var totalAmtBtn: Button
    private lateinit var addMoreBtn: Button
    private lateinit var remarkBtn: Button
    private lateinit var previewBtn: Button
    private lateinit var saveFloatBtn: FloatingActionButton

    private lateinit var remarkBarLL: LinearLayout
    private lateinit var transRemark1Txt: TextView

    private var cartItemLimit: Int = 0

    var isFromHome = false
    private var isPriceRule = false

    private fun setupPayFragment(isNew: Boolean) {
        // The payment tab exists only for trans_type 3 or 4. mTrans must be set before this runs,
        // since every access uses !!.
        if(transM.mTrans!!.trans_type == 3 || transM.mTrans!!.trans_type == 4) {
            var transNumList = ArrayList<TransNumber>()
            val list = db.getAllUserHasCompany()
            // Only the first company is looked up
            for (company in list) {
                val criteria: String = "WHERE trans_type_id = " + transM.mTrans!!.trans_type + " AND pivot_id = " + company.id
                transNumList = db.getTransNumber(criteria)
                break
            }

            // If the user has no company, or no transaction number row matches, the list stays
            // empty and no payment tab is added.
            if(transNumList.size > 0) {
                val whereClause1 = "AND doc_trans_id = " + transM.mTrans!!.id
                transM.mPayList = db.getAllPayment("temp_payment",whereClause1,"ORDER BY ID ASC")

                checkPaymentListStatus()

                hideViewBasedOnPayStatus()

                // When isNew is false, summaryPay must already hold a fragment from an earlier
                // call, or the !! below throws.
                if(isNew)
                    summaryPay = SummaryPayFragment.newInstance()

                summaryPay!!.db = db
                summaryPay!!.transM = transM

                summaryPay!!.transType = transM.mTrans!!.trans_type
                // The tab title carries the payment count, so three payments give "Payment (3)".
                pagerAdapter.addFrag(summaryPay!! as Fragment, "Payment (" + transM.mPayList.size + ")", 2)
                // ViewPager keeps this many pages on each side of the current one alive instead of
                // recreating them.
                viewPager.setOffscreenPageLimit(3)
            }
        }
    }

    private fun setupView() {
        // Adding items is allowed only in edit mode and only while the transaction is neither
        // cancelled nor confirmed.
        if(!isEditMode || ((transM.mTrans!!.is_cancelled == 1 || transM.mTrans!!.is_confirm == 1))) {
            addMoreBtn.visibility = View.INVISIBLE
        }

        // The bar is reset first, so an emptied remark hides it when the view is set up again.
        remarkBarLL.visibility = View.GONE
        transRemark1Txt.text = ""
        if(transM.mTrans!!.remark1.isNotEmpty()) {
            remarkBarLL.visibility = View.VISIBLE
            transRemark1Txt.text = String.format("Remark 1 : %s",transM.mTrans!!.remark1)
        }

        // Two decimals are fixed before currency() runs, so 12.5 becomes "12.50".
        totalAmtBtn.text = String.format("%.2f",transM.mTrans!!.total_amt).currency()
    }

    private fun setupSetting() {
        isPriceRule = checkSettingOnly(8,"T")

        // Setting 27 holds the cart item limit
        val value = getSettingValue(27)
        // A missing or non-numeric value leaves cartItemLimit at 0.
        if(value.isNotEmpty()) {
            if(value.toIntOrNull() != null)
                cartItemLimit = value.toInt()
        }
    }


    private fun setupOnClickListener() {
        addMoreBtn.setOnClickListener {
            val intent = Intent(this, AddToCartActivity::class.java)
            intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
            intent.putExtra("trans",transM.mTrans as Serializable?)
            intent.putExtra("payList",transM.mPayList as Serializable)
            intent.putExtra("isFromHome",isFromHome)
            intent.putExtra("isEditMode",isEditMode)
            // Each screen gets its own request code so its result can be told apart on return.
            startActivityForResult(intent,10003)
            overridePendingTransition(R.anim.anim_slide_in_left, R.anim.anim_slide_in_right)
        }
        remarkBtn.setOnClickListener {
            val intent =
                Intent(this, RemarkListActivity::class.java)

            intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
            intent.putExtra("trans",transM.mTrans as Serializable?)
            startActivityForResult(intent,10006)
            overridePendingTransition(R.anim.anim_slide_in_left, R.anim.anim_slide_in_right)
        }
        previewBtn.setOnClickListener {
            goToPrintActivity()
        }
        totalAmtBtn.setOnClickListener {
            val intent =
                Intent(this, CartTotalActivity::class.java)

            intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
            startActivityForResult(intent,10036)
            overridePendingTransition(R.anim.anim_slide_in_left, R.anim.anim_slide_in_right)
        }
        saveFloatBtn.setOnClickListener {
            generateTransNo()
            Toast.makeText(this,"The transaction has been saved as draft",Toast.LENGTH_SHORT).show()
            backToFirstActivity()
        }
    }

    private fun configureReceiver() {
        val filter = IntentFilter()
        filter.addAction("com.thundersales.ReloadTransObject")
        registerReceiver(receiver, filter)
    }

    private fun loadDefaultData() {
        val dialog = MyUtils.showLoading(this,"Loading....")
        GlobalScope.launch(Dispatchers.Main) {
            // delay suspends without blocking the main thread, so the loading dialog can draw
            // before the setup below runs on it.
            delay(200)
            withContext(Dispatchers.IO) {
            }
            setupSetting()
            passDataToFragment()
            dialog.dismiss()
        }
    }

}
