/*
 * Lists stock price tags, each as a title with quantity and unit, a currency-formatted reference
 * price and optional discount text. Tapping a row either hands that tag's price to the hosting
 * PriceInfoActivity or shows a refusal toast. compInfo sets the decimal places when a row is
 * bound, and isChangePriceFromPriceInfo sets what a tap does, so callers should set both before
 * the list is shown.
 */
package com.galletix.thundersales.views.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.Toast
import androidx.recyclerview.widget.RecyclerView
import com.galletix.thundersales.R
import com.galletix.thundersales.models.CompanyInfo
import com.galletix.thundersales.models.StockPriceTag
import com.galletix.thundersales.utils.TransManager
import com.galletix.thundersales.utils.extension.currency
import com.galletix.thundersales.utils.extension.toStringAsFixed
import com.galletix.thundersales.views.tab.order.addtocart.priceinfo.PriceInfoActivity

class PriceTagAdapter(private val ctx: Context, private val priceTagList: ArrayList<StockPriceTag>): RecyclerView.Adapter<PriceTagViewHolder>() {

    lateinit var transManager: TransManager
    var compInfo = CompanyInfo()
    /**
     * Defaults to true, so taps change the price unless a caller turns this off.
     */
    var isChangePriceFromPriceInfo: Boolean = true

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PriceTagViewHolder {
        return PriceTagViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.list_pricetag_row, parent, false))
    }

    override fun onBindViewHolder(holder: PriceTagViewHolder, position: Int) {
        val priceTag = priceTagList[position]
        holder.priceTitleTxtView.text = "Price Tag (${toStringAsFixed(priceTag.quantity, compInfo.stock_decimal)} ${priceTag.uom}) : "
        holder.priceDtlTxtView.text = toStringAsFixed(priceTag.ref_price, compInfo.price_decimal).currency()
        // Holders are recycled, so the text is cleared first. Without this, a row with no discount
        // would keep the previous row's discount text.
        holder.discPatternTxtView.text = ""
        if(priceTag.discount.isNotEmpty()){
            holder.discPatternTxtView.text = priceTag.discount
        }

        holder.vm.setOnClickListener {
            if(isChangePriceFromPriceInfo){
                val msg = "You choose ${holder.priceDtlTxtView.text}"
                Toast.makeText(ctx, msg, Toast.LENGTH_SHORT).show()
                (ctx as PriceInfoActivity).updatePrice(priceTag.ref_price, 1, priceTag, "")
            }else{
                Toast.makeText(ctx, "You're not allowed to change price", Toast.LENGTH_SHORT).show()
            }
        }
    }

    override fun getItemCount(): Int {
       return priceTagList.size
    }
}
