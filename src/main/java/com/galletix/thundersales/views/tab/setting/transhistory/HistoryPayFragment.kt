/*
 * Shows the payment history of one transaction: the outstanding balance, a count of payments and
 * the payments themselves. The caller must set trans and payList after newInstance and before the
 * host activity is created. onActivityCreated computes the balance from them once. It then looks
 * up the views in the activity's layout, fills the two texts and hands payList to a
 * PaymentHistoryAdapter. Later, reloadData only redraws the list rows.
 */
package com.galletix.thundersales.views.tab.setting.transhistory

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.galletix.thundersales.R
import com.galletix.thundersales.models.Payment
import com.galletix.thundersales.models.Trans
import com.galletix.thundersales.views.adapter.PaymentHistoryAdapter
import com.galletix.thundersales.views.tab.mCurrency

class HistoryPayFragment : Fragment() {

    var trans: Trans = Trans()
    var payList: ArrayList<Payment> = ArrayList()
    private var outstandingAmt: Double = 0.0

    private var outsAmtTxt: TextView? = null
    private var payRecordTxtView: TextView? = null
    private var recyclerView: RecyclerView? = null

    private var payAdapter: PaymentHistoryAdapter? = null


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_history_pay, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        initData()
        initView()
    }


    private fun initData() {
        calculateOutstandingAmt()
    }

    private fun initView() {
        // The views are found through the activity, not through this fragment's own view, so these
        // ids must exist in the activity's hierarchy by the time onActivityCreated runs.
        outsAmtTxt = requireActivity().findViewById(R.id.outsAmtTxt) as TextView
        payRecordTxtView = requireActivity().findViewById(R.id.payRecordTxtView) as TextView

        outsAmtTxt!!.text = String.format("%s %.2f", mCurrency, outstandingAmt)
        payRecordTxtView!!.text = String.format("%d Payment(s)", payList.size)

        initRecyclerView()
    }

    private fun initRecyclerView() {
        payAdapter = PaymentHistoryAdapter(requireActivity())
        payAdapter!!.payList = payList

        recyclerView = requireActivity().findViewById(R.id.payRecView) as RecyclerView
        recyclerView!!.adapter = payAdapter
        recyclerView!!.setHasFixedSize(true)
        recyclerView!!.layoutManager = LinearLayoutManager(activity)
    }

    /**
     * The balance is total_amt minus every payment whose is_cancelled is 0, floored at zero. For
     * example, a total of 100 with active payments of 30 and 80 and a cancelled 50 gives -10,
     * which is shown as 0.00.
     */
    private fun calculateOutstandingAmt() {
        outstandingAmt = 0.0
        outstandingAmt = trans.total_amt
        for (payment in payList) {
            if(payment.is_cancelled == 0) outstandingAmt -= payment.total_amt
        }
        outstandingAmt = if(outstandingAmt > 0.0) outstandingAmt else 0.0
    }

    /**
     * This redraws the rows only, and the balance and count texts keep their first values. It
     * needs initRecyclerView to have run first, or payAdapter is still null.
     */
    fun reloadData() {
        payAdapter!!.notifyDataSetChanged()
    }

    companion object {
        @JvmStatic
        fun newInstance() : HistoryPayFragment {
            return HistoryPayFragment()
        }
    }

}
