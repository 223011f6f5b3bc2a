/*
 * Fills each order-summary row from the detail list in the SummaryDtlFragment passed in, which
 * also supplies the display flags, the company decimal settings and the image base path, so the
 * adapter keeps no data of its own. onBindViewHolder resets every view it changes before it
 * applies the row's conditions, because a recycled holder still shows the state of its last row.
 * The detail item sets the text, quantity, stock warning, remark, image and a coloured type badge.
 * The transaction's cancelled, confirmed and paid state decides whether the plus, minus and delete
 * controls can be used.
 */
package com.galletix.thundersales.views.adapter

import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout

import androidx.recyclerview.widget.RecyclerView

import com.galletix.thundersales.R
import com.galletix.thundersales.constant.kAppColor
import com.galletix.thundersales.utils.extension.currency
import com.galletix.thundersales.utils.extension.toStringAsFixed
import com.galletix.thundersales.views.components.holder.SummaryDtlViewHolder
import com.galletix.thundersales.views.tab.order.summary.SummaryDtlFragment
import com.squareup.picasso.Picasso

class SummaryDtlAdapter(private val frag : SummaryDtlFragment) : RecyclerView.Adapter<SummaryDtlViewHolder>()
{
    override fun onCreateViewHolder(viewGroup : ViewGroup, i : Int) : SummaryDtlViewHolder
    {
        val view : View = LayoutInflater.from(viewGroup.context).inflate(R.layout.fragment_summary_dtl_row, viewGroup, false)
        // Returns an anonymous subclass of SummaryDtlViewHolder that also gets the fragment; the
        // cast requires the row layout's root to be a ViewGroup.
        return object : SummaryDtlViewHolder(view as ViewGroup,frag){}

    }

    override fun onBindViewHolder(holder : SummaryDtlViewHolder, position : Int)
    {
        // These values are read again on every bind, and position indexes mTransDtlList directly,
        // so reload must run after the fragment changes that list.
        val imgPathURL = frag.imgPathURL
        val compInfo = frag.compInfo
        val mTrans = frag.transM.mTrans
        val dtl = frag.transM.mTransDtlList[position]

        holder.bindView(dtl, position)
        var descText 	= "${position + 1}. ${dtl.description}"
        holder.stkDescTxtView.text = descText
        // The second description is appended only when it is non-empty and the fragment's flag is
        // on, for example row 0 shows "1. Sugar (Brown)" instead of "1. Sugar".
        if(dtl.description2.isNotEmpty() && frag.isShowDesc2){
            descText 	= "${position + 1}. ${dtl.description} (${dtl.description2})"
            holder.stkDescTxtView.text = descText
        }
        holder.stkCodeTxtView.text = dtl.stock_code
        // The price is rounded to the company's price_decimal places before currency() formats it,
        // and the quantity below uses stock_decimal, so the two can show different precision.
        var priceText 	= dtl.unit_price.toStringAsFixed(compInfo.price_decimal)
        holder.stkPriceTxtView.text = priceText.currency()
        holder.stkBalQtyTxtView.text = dtl.uom
        priceText 	= dtl.quantity.toStringAsFixed(compInfo.stock_decimal)
        holder.qtyEditTxt.setText(priceText)
        holder.stkDiscountTxtView.text = dtl.disc_pattern

        holder.stkNotAvailableTxtView.visibility = View.GONE
        // The warning needs both the item's is_over_qty and the company's so_qty_checking to be 1.
        if (dtl.is_over_qty == 1 && frag.compInfo.so_qty_checking == 1)
            holder.stkNotAvailableTxtView.visibility = View.VISIBLE

        holder.stkListLLayout.visibility = View.GONE
        // This reads the visibility set just above, so the container shows when the warning is
        // visible or a discount pattern exists.
        if (holder.stkNotAvailableTxtView.visibility == View.VISIBLE || dtl.disc_pattern.isNotEmpty())
            holder.stkListLLayout.visibility = View.VISIBLE

        if (dtl.remark_dtl1.isEmpty() || !frag.isShowRemark1)
            holder.stkRemarkTxtView.visibility = View.GONE
        else
            holder.stkRemarkTxtView.visibility = View.VISIBLE

        holder.stkRemarkTxtView.text = dtl.remark_dtl1
        val imgUrl = imgPathURL + dtl.img_path
        // Cancelling any pending load and setting the placeholder first stops a slow earlier
        // request from showing the previous row's image here; a new load starts only when img_path
        // is non-empty.
        Picasso.get().cancelRequest(holder.stkImgView)
        holder.stkImgView.setImageResource(R.drawable.stock_dummy)
        if (dtl.img_path.isNotEmpty())
        {
            Picasso.get().load(imgUrl).resize(400,400).centerInside().into(holder.stkImgView)
        }

        holder.stkTypeTxtView.visibility = View.INVISIBLE
        holder.stkTypeTxtView.text = ""
        // mutate() lets the colour change stay on this row's background and not reach other views
        // that share the drawable. The cast requires a GradientDrawable background. The colour
        // starts as kAppColor and some branches replace it.
        val drawable = holder.stkTypeTxtView.background.mutate() as GradientDrawable
        drawable.setColor(Color.parseColor(kAppColor))
        // The first matching branch wins, so item types 2 to 7 take priority over the transaction
        // type. For example, a type 2 item in a trans_type 5 transaction shows "FOC", not "CN". If
        // no branch matches, the badge stays invisible and empty.
        when
        {
            dtl.type == 2 ->
            {
                holder.stkTypeTxtView.visibility = View.VISIBLE
                holder.stkTypeTxtView.text = "FOC"
            }
            (dtl.type == 3 || dtl.type == 5) ->
            {
               holder.stkTypeTxtView.visibility = View.VISIBLE
                if (dtl.type == 3)
                    holder.stkTypeTxtView.text = "Promo. " + dtl.package_line
                else
                    holder.stkTypeTxtView.text = "Promotion"
            }
            dtl.type == 4 ->
            {
                holder.stkTypeTxtView.visibility = View.VISIBLE
                // Rows with is_parent "T" are package headers. Any other value shows as a package
                // detail on a grey badge.
                if (dtl.is_parent == "T")
                    holder.stkTypeTxtView.text = "Package"
                else
                {
                    holder.stkTypeTxtView.text = "P. Detail"
                    drawable.setColor(Color.LTGRAY)
                }
            }
            dtl.type == 6 ->
            {
                holder.stkTypeTxtView.visibility = View.VISIBLE
                holder.stkTypeTxtView.text = "Service"
            }
            dtl.type == 7 ->
            {
                holder.stkTypeTxtView.visibility = View.VISIBLE
                holder.stkTypeTxtView.text = "Claim"
                drawable.setColor(Color.GREEN)
            }
            // This branch is reached only when no item type matched, and mTrans must be non-null
            // here.
            mTrans!!.trans_type == 5 ->{
                holder.stkTypeTxtView.visibility = View.VISIBLE
                holder.stkTypeTxtView.text = "CN"
                drawable.setColor(Color.BLUE)
            }
            mTrans!!.trans_type == 10 ->{
                holder.stkTypeTxtView.visibility = View.VISIBLE
                holder.stkTypeTxtView.text = "GRN"
                drawable.setColor(Color.parseColor("#007AFF"))
            }

        }

        // The quantity field is disabled for every row, so typing is never possible; its text
        // colour is set to black on every bind.
        holder.qtyEditTxt.isEnabled = false
        holder.qtyEditTxt.setTextColor(Color.BLACK)
        // A cancelled, confirmed or paid transaction locks all rows and hides delete. Otherwise,
        // type 3 and type 4 rows keep delete but lose plus and minus, and all other types get all
        // three controls.
        if(mTrans!!.is_cancelled == 1 || mTrans!!.is_confirm == 1 || frag.isTransPaid)
        {
            holder.plusBtn.isEnabled = false
            holder.minusBtn.isEnabled = false
            holder.plusBtn.setTextColor(Color.LTGRAY)
            holder.minusBtn.setTextColor(Color.LTGRAY)
            holder.stkDeleteImgView.visibility = View.GONE
        }
        else
        {
            when {
                (dtl.type == 3)->{
                    holder.plusBtn.isEnabled = false
                    holder.minusBtn.isEnabled = false
                    holder.plusBtn.setTextColor(Color.LTGRAY)
                    holder.minusBtn.setTextColor(Color.LTGRAY)
                    holder.stkDeleteImgView.visibility = View.VISIBLE
                }
                (dtl.type == 4)->{
                    holder.plusBtn.isEnabled = false
                    holder.minusBtn.isEnabled = false
                    holder.plusBtn.setTextColor(Color.LTGRAY)
                    holder.minusBtn.setTextColor(Color.LTGRAY)
                    holder.stkDeleteImgView.visibility = View.VISIBLE
                }
                else->
                {
                    holder.plusBtn.isEnabled = true
                    holder.minusBtn.isEnabled = true
                    holder.plusBtn.setTextColor(Color.parseColor("#008070"))
                    holder.minusBtn.setTextColor(Color.parseColor("#008070"))
                    holder.stkDeleteImgView.visibility = View.VISIBLE
                }
            }
        }

        // Package header/detail rows are collapsed when hidden
        holder.itemView.layoutParams.height = LinearLayout.LayoutParams.WRAP_CONTENT
        // Because the height was just reset to WRAP_CONTENT, a recycled row that was collapsed
        // shows again. Only type 4 rows with is_parent "T" or "F" can be set to zero height.
        if(dtl.type == 4)
        {
            if(!frag.isShowPackageHdr && dtl.is_parent == "T")
                    holder.itemView.layoutParams.height = 0
            if(!frag.isShowPackageDtl && dtl.is_parent == "F")
                holder.itemView.layoutParams.height = 0
        }
    }

    override fun getItemCount() : Int
    {
        return frag.transM.mTransDtlList.size
    }

    /**
     * Rebinds every row without change detection; call it after the fragment's list or display
     * flags change.
     */
    fun reload()
    {
        notifyDataSetChanged()
    }

}
