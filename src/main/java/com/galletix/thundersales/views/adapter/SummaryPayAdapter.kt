/*
 * Lists the payments of the current transaction from transM.mPayList. Each row shows its number,
 * transaction number, method, date, two-decimal amounts with the mCurrency prefix, and a cancelled
 * label. A tap shows the payment details in a dialog. A long press may start cancellation through
 * the hosting CartListingActivity.
 */
package com.galletix.thundersales.views.adapter

import android.app.AlertDialog
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.galletix.thundersales.R
import com.galletix.thundersales.utils.MyUtils
import com.galletix.thundersales.utils.TransManager
import com.galletix.thundersales.views.components.holder.SummaryPayViewHolder
import com.galletix.thundersales.views.tab.mCurrency
import com.galletix.thundersales.views.tab.order.summary.CartListingActivity

class SummaryPayAdapter(private val context : Context) : RecyclerView.Adapter<SummaryPayViewHolder>() {
    /**
     * Must be assigned before the RecyclerView asks for items, because getItemCount and
     * onBindViewHolder read it and an unassigned lateinit throws.
     */
    lateinit var transM: TransManager

    override fun onCreateViewHolder(viewGroup: ViewGroup, i: Int): SummaryPayViewHolder {
        val view: View = LayoutInflater.from(viewGroup.context)
            .inflate(R.layout.fragment_summary_pay_row, viewGroup, false)
        return SummaryPayViewHolder(view as ViewGroup)

    }

    override fun onBindViewHolder(holder: SummaryPayViewHolder, position: Int) {
        val pay = transM.mPayList[position]

        holder.payNoTxtView.text = "${position + 1}. ${pay.trans_no} (${pay.payment_method})"
        holder.transDateTxtView.text = pay.created_at
        // For example, with mCurrency "$" and total_amt 12.5 this shows "$ 12.50", using the
        // default locale's decimal format.
        holder.transPayAmtTxtView.text = "%s %.2f".format(mCurrency, pay.total_amt)
        holder.unappAmtTxtView.text = "%s %.2f".format(mCurrency, pay.unapplied_amt)
        // Cleared first so a recycled holder does not keep "Cancelled" from an earlier row.
        holder.cancelStatusTxtView.text = ""
        if (pay.is_cancelled == 1)
            holder.cancelStatusTxtView.text = "Cancelled"
        holder.itemView.setOnClickListener {
            MyUtils.showDialog(context, "Payment Details", pay.getPayDetails())
        }
        holder.itemView.setOnLongClickListener {
            // For trans_type 4 the press is not consumed and nothing else happens. Confirmed
            // payments only show a notice, and payments already cancelled are consumed without
            // action.
            if (transM.mTrans!!.trans_type == 4)
                return@setOnLongClickListener false
            if (pay.is_confirm == 1) {
                val alertDialogBuilder = AlertDialog.Builder(context)

                alertDialogBuilder.setTitle("Payment Confirmed")
                alertDialogBuilder.setMessage("You are not allow to cancel if the payment is confirmed or printed").setCancelable(false).setPositiveButton(
                    "Ok"
                ) { _, _ ->
                }
                val alertDialog = alertDialogBuilder.create()
                alertDialog.show()
                return@setOnLongClickListener true
            }
            // The context must be a CartListingActivity, or this cast throws.
            if (pay.is_cancelled == 0) {
                (context as CartListingActivity).cancelPayment(pay, position)
            }
            return@setOnLongClickListener true
        }

    }

    override fun getItemCount(): Int {
        return transM.mPayList.size
    }

    fun reload() {
        notifyDataSetChanged()
    }
}
