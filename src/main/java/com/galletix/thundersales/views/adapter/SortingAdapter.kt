/*
 * Fills a list of four price rows for a stock: last purchase price, reference price, minimum price
 * and maximum price, each shown to two decimals. Rows are inflated from list_sorting_row into
 * SortingViewHolder and filled by position from stkPrice, and tapping a row shows a short toast
 * with the value bound to it.
 */
package com.galletix.thundersales.views.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast

import androidx.recyclerview.widget.RecyclerView

import com.galletix.thundersales.R
import com.galletix.thundersales.models.Stock

class SortingAdapter(private val ctx:Context) : RecyclerView.Adapter<SortingViewHolder>(){

    private var stkPrice: Stock= Stock()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SortingViewHolder {
        var view= LayoutInflater.from(parent.context).inflate(R.layout.list_sorting_row,parent,
            false)
        return SortingViewHolder(view)
    }

    override fun getItemCount(): Int {
        // Fixed at four so that it matches positions 0 to 3 in onBindViewHolder.
        return 4
    }

    override fun onBindViewHolder(holder: SortingViewHolder, position: Int) {
        var position:Int=position
        var st:Stock=stkPrice
        when (position) {
            0 -> {
                holder.titleTxtView.text = "Last Purchase Price"
                holder.dtlTxtView.text = "0.00"
            }
            1 -> {
                holder.titleTxtView.text = "Reference Price"
                // "%.2f" pads or rounds to two decimals, so 7.5 shows as "7.50".
                holder.dtlTxtView.text = String.format("%.2f",st.ref_price)
            }
            2 -> {
                holder.titleTxtView.text = "Minimum Price"
                holder.dtlTxtView.text = String.format("%.2f",st.min_sales_price)
            }
            3 -> {
                holder.titleTxtView.text = "Maximum Price"
                holder.dtlTxtView.text = String.format("%.2f",st.max_sales_price)
            }
        }

        // Built after the when so it holds the text just bound; the listener is set again on every
        // bind, so a recycled holder shows the message for its current row.
        var msgTxt:String="You choose "+holder.dtlTxtView.text
        holder.vm.setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View) {
                Toast.makeText(v.context,msgTxt,Toast.LENGTH_SHORT).show()
            }

        })
    }

}
