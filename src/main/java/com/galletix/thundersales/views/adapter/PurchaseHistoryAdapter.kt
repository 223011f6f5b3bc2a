/*
 * Binds each SalesInvHistDtl in the list to a purchase history row, showing the transaction number
 * with its creation time, the quantity and unit price line, and the discount pattern.
 */
package com.galletix.thundersales.views.adapter

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.galletix.thundersales.R
import com.galletix.thundersales.models.SalesInvHistDtl

class PurchaseHistoryAdapter(private var historyList:ArrayList<SalesInvHistDtl>):
    RecyclerView.Adapter<PurchaseHistoryViewHolder>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PurchaseHistoryViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.list_purchasehistory_row,parent,false)
        return PurchaseHistoryViewHolder(view)
    }

    override fun onBindViewHolder(holder: PurchaseHistoryViewHolder, position: Int) {
        var info = historyList[position].trans_no + " ( " + historyList[position].created_at + " ) "
        holder.infoTxtView.text = info
        // Quantity is rounded to no decimals and unit price to two, using the default locale;
        // quantity 3.0, uom PCS and price 12.5 give "3 PCS x 12.50".
        info = String.format("%.0f",historyList[position].quantity) + " " + historyList[position].uom + " x " + String.format("%.2f",historyList[position].unit_price)
        holder.historyPriceTxtView.text = info
        // The empty case is set explicitly so a recycled row does not keep another entry's
        // discount.
        if (historyList[position].disc_pattern.isNotEmpty()) {
            holder.discountTxtView.text = historyList[position].disc_pattern
        } else {
            holder.discountTxtView.text = ""
        }
    }

    override fun getItemCount(): Int {
        return historyList.count()
    }
}
