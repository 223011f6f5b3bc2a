/*
 * Shows a numbered list of payments in a RecyclerView, one row per entry in payList, and opens a
 * dialog with a payment's details when its row is tapped. Callers fill or replace payList directly
 * and then call reload so the rows are redrawn.
 */
package com.galletix.thundersales.views.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.galletix.thundersales.R
import com.galletix.thundersales.models.Payment
import com.galletix.thundersales.utils.MyUtils
import com.galletix.thundersales.views.components.holder.SummaryPayViewHolder
import com.galletix.thundersales.views.tab.mCurrency

import java.util.ArrayList

class PaymentHistoryAdapter(private val context: Context) : RecyclerView.Adapter<SummaryPayViewHolder>() {

    var payList: ArrayList<Payment> = ArrayList()

    override fun onCreateViewHolder(viewGroup: ViewGroup, i: Int): SummaryPayViewHolder {
        val view = LayoutInflater.from(viewGroup.context)
            .inflate(R.layout.fragment_summary_pay_row, viewGroup, false) as ViewGroup
        return SummaryPayViewHolder(view)
    }

    override fun onBindViewHolder(holder: SummaryPayViewHolder, i: Int) {

        val payment = payList[i]
        // Row numbers start at 1, so position 0 shows as "1. " followed by the transaction number
        // and the payment method in parentheses.
        holder.payNoTxtView.text = (i + 1).toString() + ". " + payment.trans_no + " (" + payment.payment_method + ")"
        holder.transDateTxtView.text = payment.created_at
        // Amounts follow the currency text with two decimals, so 12.5 shows as 12.50.
        holder.transPayAmtTxtView.text = String.format("%s %.2f", mCurrency, payment.total_amt)
        holder.unappAmtTxtView.text = String.format("%s %.2f", mCurrency, payment.unapplied_amt)

        // Cleared first because holders are recycled, so a row reused from a cancelled payment
        // would otherwise keep showing "Cancelled".
        holder.cancelStatusTxtView.text=""
        if(payment.is_cancelled==1){
            holder.cancelStatusTxtView.text = "Cancelled"
        }

        holder.itemView.setOnClickListener {
            MyUtils.showDialog(context,"Payment Details",payment.getPayDetails())
        }
    }

    override fun getItemCount(): Int {
        return payList.size
    }

    fun reload() {
        notifyDataSetChanged()
    }
}
