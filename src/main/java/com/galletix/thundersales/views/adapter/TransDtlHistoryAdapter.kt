/*
 * Fills one list row per transaction detail line with its description, stock code, quantity and
 * price, subtotal, image and a colored badge showing the line or transaction kind. The caller
 * fills transDtlList and sets trans and compInfo before the list binds, since every bind reads
 * them. Tapping a row opens HistoryItemDtlActivity with the parent transaction, the tapped line,
 * its position and the list size, so that screen can show the line in context.
 */
package com.galletix.thundersales.views.adapter

import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.galletix.thundersales.R
import com.galletix.thundersales.constant.kAppColor
import com.galletix.thundersales.models.CompanyInfo
import com.galletix.thundersales.models.Trans
import com.galletix.thundersales.models.TransDtl
import com.galletix.thundersales.utils.TransManager
import com.galletix.thundersales.utils.extension.toStringAsFixed
import com.galletix.thundersales.views.components.holder.HistoryDtlViewHolder
import com.galletix.thundersales.views.tab.mCurrency
import com.galletix.thundersales.views.tab.setting.transhistory.HistoryItemDtlActivity
import com.galletix.thundersales.views.tab.setting.transhistory.TransSummaryActivity
import com.squareup.picasso.Picasso

class TransDtlHistoryAdapter : RecyclerView.Adapter<HistoryDtlViewHolder>() {

    /**
     * Backing list for the rows; position in onBindViewHolder indexes it directly and getItemCount
     * reports its size.
     */
    var transDtlList = ArrayList<TransDtl>()
    /**
     * Read on every bind for the trans_type badge fallback and put into the click intent; binding
     * before it is assigned throws UninitializedPropertyAccessException.
     */
    lateinit var trans : Trans
    lateinit var transManager : TransManager
    /**
     * Supplies stock_decimal and price_decimal, which set the decimals shown for quantity and unit
     * price.
     */
    var compInfo = CompanyInfo()
    /**
     * Prefix joined directly to each item's img_path to build the image URL.
     */
    var imgPathURL = ""

    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): HistoryDtlViewHolder {
        val view = LayoutInflater.from(viewGroup.context).inflate(
            R.layout.fragment_history_dtl_row, viewGroup, false) as ViewGroup
        return HistoryDtlViewHolder(
            view
        )
    }

    override fun onBindViewHolder(holder: HistoryDtlViewHolder, position: Int) {
        val item = transDtlList[position]
        // Numbering is 1-based, so position 0 shows as "1. " before the description.
        holder.stkDescTxtView.text = "${position+1}. ${item.description}"

        if(item.description2.isNotEmpty()){
            // Adds description2 in parentheses with a trailing space, e.g. "1. Soap" becomes "1.
            // Soap (Large) ".
            holder.stkDescTxtView.text = "${holder.stkDescTxtView.text} (${item.description2}) "
        }

        holder.stkCodeTxtView.text = item.stock_code
        // Quantity uses the company's stock decimals and price its price decimals, giving text
        // such as "2 PCS x <currency> 1.50" when stock_decimal is 0 and price_decimal is 2.
        holder.stkPriceTxtView.text = "${item.quantity.toStringAsFixed(compInfo.stock_decimal)} ${item.uom} x ${mCurrency} " +
                "${item.unit_price.toStringAsFixed(compInfo.price_decimal)}"
        // The subtotal always shows two decimals, whatever price_decimal is; 12.5 shows as
        // "12.50".
        holder.totalAmtTxtView.text = "%s %.2f".format(mCurrency, item.sub_total)
        holder.stkDiscountTxtView.text = item.disc_pattern

        var imgPath = "${imgPathURL}${item.img_path}"
        // A recycled holder may still have an earlier load in flight; cancelling it and resetting
        // the placeholder keeps the previous row's image from landing here.
        Picasso.get().cancelRequest(holder.stkImgView)
        holder.stkImgView.setImageResource(R.drawable.stock_dummy)
        // With no img_path only the placeholder stays.
        if(item.img_path.isNotEmpty()) {
            Picasso.get()
                .load(imgPath)
                .resize(400,400)
                .centerInside()
                .into(holder.stkImgView)
        }

        var optStk = ""
        // Every bind resets the badge to hidden and empty, so a recycled row never keeps the last
        // item's badge.
        holder.stkTypeTxtView.visibility = View.INVISIBLE
        holder.stkTypeTxtView.text = optStk

        // mutate() gives this row its own drawable, so recoloring does not spread to other rows
        // sharing the background; it is reset to the app color each time because some branches
        // below override it.
        val bgShape = holder.stkTypeTxtView.background.mutate() as GradientDrawable
        bgShape.setColor(Color.parseColor(kAppColor))

        // Item type is checked before transaction type, so the CN or GRN badge only appears when
        // the line type is none of 2, 3, 4, 5, 6 or 7; a type 2 line in a CN transaction shows
        // "FOC".
        if(item.type==2){
            holder.stkTypeTxtView.visibility = View.VISIBLE
            holder.stkTypeTxtView.text = "FOC"
        }
        else if(item.type==3 || item.type==5){
            holder.stkTypeTxtView.visibility = View.VISIBLE
            holder.stkTypeTxtView.text = "Promotion"

            // Type 3 shows its package_line, e.g. "Promo. 2"; type 5 keeps "Promotion".
            if(item.type==3){
                holder.stkTypeTxtView.text = "Promo. ${item.package_line}"
            }
        }
        else if(item.type==4){//package
            holder.stkTypeTxtView.visibility = View.VISIBLE

            // Only is_parent equal to "T" shows "Package"; any other value shows "P. Detail" on
            // light gray.
            if(item.is_parent=="T"){
                holder.stkTypeTxtView.text = "Package"
            }
            else{
                holder.stkTypeTxtView.text = "P. Detail"
                bgShape.setColor(Color.LTGRAY)
            }
        }
        else if(item.type==6){//service
            holder.stkTypeTxtView.visibility = View.VISIBLE
            holder.stkTypeTxtView.text = "Service"
        }
        else if(item.type==7){//claim
            holder.stkTypeTxtView.visibility = View.VISIBLE
            holder.stkTypeTxtView.text = "Claim"
            bgShape.setColor(Color.GREEN)
        }
        else if(trans.trans_type==5){//cn
            holder.stkTypeTxtView.visibility = View.VISIBLE
            holder.stkTypeTxtView.text = "CN"

            bgShape.setColor(Color.BLUE)
        }
        else if(trans.trans_type==10){//grn
            holder.stkTypeTxtView.visibility = View.VISIBLE
            holder.stkTypeTxtView.text = "GRN"

            bgShape.setColor(Color.parseColor("#007AFF"))
        }

        // The listener captures this bind's item and position; the context is cast to
        // TransSummaryActivity, so clicks throw ClassCastException if the list is hosted
        // elsewhere.
        holder.itemView.setOnClickListener {
            val ctx = it.context as TransSummaryActivity
            val intent = Intent(ctx, HistoryItemDtlActivity::class.java)
            intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
            intent.putExtra("trans", trans)
            intent.putExtra("transDtl", item)
            intent.putExtra("imgPathURL", imgPathURL)
            intent.putExtra("compInfo", compInfo)
            intent.putExtra("selectedItem", position)
            intent.putExtra("itemCount", transDtlList.size)

            (it.context as TransSummaryActivity).startActivity(intent)
            (it.context as TransSummaryActivity).overridePendingTransition(R.anim.anim_slide_in_left, R.anim.anim_slide_in_right);
        }
    }

    override fun getItemCount(): Int {
        return transDtlList.size
    }

}
