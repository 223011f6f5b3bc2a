/*
 * Lists four fixed price rows for one stock item (last purchase, reference, minimum and maximum
 * price) and lets the user pick one. setStockPrice supplies the stock and the history price and
 * redraws; until it is called, the rows show a default Stock and 0.0. Tapping a row shows a toast
 * with the chosen value. When fromAddCart is true it only closes the price panel in
 * AddToCartActivity; otherwise it passes the chosen price to CartDetailActivity.changePrice and
 * then closes the panel there.
 */
package com.galletix.thundersales.views.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.Toast

import androidx.recyclerview.widget.RecyclerView

import com.galletix.thundersales.R
import com.galletix.thundersales.models.Stock
import com.galletix.thundersales.views.tab.order.addtocart.AddToCartActivity
import com.galletix.thundersales.views.tab.order.addtocart.CartDetailActivity

class PriceInfoAdapter(
    private val ctx: Context,
    private var fromAddCart: Boolean
): RecyclerView.Adapter<PriceInfoViewHolder>() {

    private var stkPrice = Stock()
    private var historyPrice: Double=0.0

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PriceInfoViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        val view = inflater.inflate(R.layout.list_priceinfo_row, parent, false)
        return PriceInfoViewHolder(view)
    }

    override fun onBindViewHolder(holder: PriceInfoViewHolder, position: Int) {
        val row = stkPrice

        // The position picks the price shown, and the click handler below switches on the same
        // index, so both must keep the same row order.
        when (position) {
            0 -> {
                holder.titleTxtView.text = "Last Purchase Price"
                holder.dtlTxtView.text = String.format("%.2f", historyPrice)
            }
            1 -> {
                holder.titleTxtView.text = "Reference Price"
                holder.dtlTxtView.text = String.format("%.2f", row.ref_price)
            }
            2 -> {
                holder.titleTxtView.text = "Minimum Price"
                holder.dtlTxtView.text = String.format("%.2f", row.min_sales_price)
            }
            3 -> {
                holder.titleTxtView.text = "Maximum Price"
                holder.dtlTxtView.text = String.format("%.2f", row.max_sales_price)
            }
        }

        // Built from the formatted text, so the toast shows the two-decimal value, e.g. 3.456
        // reads "You choose 3.46".
        val mssg = "You choose " + holder.dtlTxtView.text
        holder.vm.setOnClickListener { view ->
            Toast.makeText(view.context, mssg, Toast.LENGTH_SHORT).show()
            if(fromAddCart){
                (ctx as AddToCartActivity).dismissPriceInfo()
            }else{
                when(position){
                    0->{
                        (ctx as CartDetailActivity).changePrice(historyPrice,"")
                    }
                    1->{
                        (ctx as CartDetailActivity).changePrice(row.ref_price,"")
                    }
                    2->{
                        (ctx as CartDetailActivity).changePrice(row.min_sales_price,"")
                    }
                    3->{
                        (ctx as CartDetailActivity).changePrice(row.max_sales_price,"")
                    }
                }

                (ctx as CartDetailActivity).dismissPriceInfo()
            }
        }

    }

    override fun getItemCount(): Int {
        // Always four rows, matching the four cases handled in onBindViewHolder.
        return 4
    }

    fun setStockPrice(stkOnly: Stock, hPrice: Double) {
        stkPrice = stkOnly
        historyPrice = hPrice
        notifyDataSetChanged()
    }

}
