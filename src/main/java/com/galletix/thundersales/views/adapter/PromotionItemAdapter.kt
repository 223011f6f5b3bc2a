/*
 * Lists promotion items in a RecyclerView and overlays any matching transaction detail from
 * promoCtrl.promoDtlList on each row. Each bind first resets the row to the item's own image,
 * description, stock, price and barcode, then loadTransDtlToView replaces description, price,
 * quantity and discount when a detail line matches. The match result is stored on the holder as
 * isAdd and idxDtl, and a row click passes both to adapterOnClick.viewDtl. promoCtrl and transMgr
 * are lateinit, so both must be assigned before the first bind. setPromoList replaces the full
 * list and hands it to the filter, while filterPromoList only swaps the rows shown.
 */
package com.galletix.thundersales.views.adapter

import android.content.Context
import android.os.Build
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Filter
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.galletix.thundersales.R
import com.galletix.thundersales.models.PromotionItem
import com.galletix.thundersales.models.TransDtl
import com.galletix.thundersales.utils.TransManager
import com.galletix.thundersales.utils.extension.currency
import com.galletix.thundersales.utils.extension.toStringAsFixed
import com.galletix.thundersales.views.components.controller.PromotionItemController
import com.squareup.picasso.Picasso

class PromotionItemAdapter(
    private val ctx: Context,
    internal val adapterOnClick: PromoAdapterOnClick
) : RecyclerView.Adapter<PromotionItemAdapter.PromotionItemViewHolder>() {

    private var promoList = ArrayList<PromotionItem>()
    var imgPathURL: String = ""
    var filter: PromotionItemFilter? = null

    lateinit var promoCtrl: PromotionItemController
    lateinit var transMgr: TransManager

    interface PromoAdapterOnClick {
        fun viewDtl(promoItem: PromotionItem, isAdd:Boolean, idxDtl:Int)
        fun hideKeyboard(view: View)
        fun updateDtlQty(qty:Double, idxDtl: Int)
        fun removeDtl(idxDtl: Int)
        fun addNewPromoItem(item: PromotionItem, qty:Double)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PromotionItemViewHolder {
        val vm = LayoutInflater.from(parent.context)
            .inflate(R.layout.list_promotion_item_row,parent,false)
        return PromotionItemViewHolder(vm)
    }

    override fun onBindViewHolder(holder: PromotionItemViewHolder, position: Int) {
        val item = promoList[position]

        //set image
        val img_path = imgPathURL + item.img_path
        // Holders are recycled, so any pending load for this view is cancelled and the placeholder
        // set first; otherwise a previous row's image could appear or a late load could overwrite
        // this row.
        Picasso.get().cancelRequest(holder.stkImgView)
        holder.stkImgView.setImageResource(R.drawable.stock_dummy)
        // With an empty img_path the placeholder stays; otherwise the URL is imgPathURL followed
        // by the item's path.
        if (item.img_path.isNotEmpty()) { //has photo
            Picasso.get().load(img_path).resize(400,400).centerInside().into(holder.stkImgView)
        }

        //set info
        val desc = item.description
        holder.stkDescTxtView.text = desc
        // When a second description exists the text becomes "description (description2)".
        if (item.description2.isNotEmpty()) {
            val desc2 = item.description + " (" + item.description2 + ")"
            holder.stkDescTxtView.text  = desc2
        }

        //stock code
        holder.stkCodeTxtView.text = item.stock_code

        //bal_qty
        val bal_qty = item.bal_qty
        var balQtyTxt = toStringAsFixed(bal_qty,transMgr.mCompInfo.stock_decimal) + " " + item.uom
        holder.stkBalQtyTxtView.text = balQtyTxt
        // The colour is always set to positive first and then overridden, so a reused holder never
        // keeps the negative colour. Context.getColor is only available from API 23 (M).
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            holder.stkBalQtyTxtView.setTextColor(ctx.getColor(R.color.colorBalQtyPositive))
        } else {
            holder.stkBalQtyTxtView.setTextColor(ctx.resources.getColor(R.color.colorBalQtyPositive))
        }
        // Zero counts as negative, so a balance of exactly 0.0 is shown in the negative colour.
        if (bal_qty <= 0.0) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                holder.stkBalQtyTxtView.setTextColor(ctx.getColor(R.color.colorBalQtyNegative))
            } else {
                holder.stkBalQtyTxtView.setTextColor(ctx.resources.getColor(R.color.colorBalQtyNegative))
            }
        }

        //price
        var strVal = toStringAsFixed(item.ref_price,transMgr.mCompInfo.price_decimal)
        holder.stkPriceTxtView.text = currency(strVal)
        //barcode
        holder.stkBarcodeTxtView.text = item.barcode

        //set transaction detail info
        holder.stkOrderQtyTxtView.text = ""
        holder.stkDiscountTxtView.text = ""
        holder.stkDiscountTxtView.visibility = View.GONE

        //clicking the row opens the item detail
        holder.setItem(item)

        //load details to view
        loadTransDtlToView(holder,item)
    }

    override fun getItemCount(): Int {
        return promoList.count()
    }

    /**
     * Wraps the lambda in HomeRecentUseDataAdapter.SafeClickListener and installs it as the view's
     * click listener.
     */
    private fun setSafeOnClickListener(view : View,onSafeClick : (View) -> Unit){
        view.setOnClickListener(HomeRecentUseDataAdapter.SafeClickListener {
            onSafeClick(it)
        })
    }

    /**
     * Created lazily from the current promoList and this adapter; later calls return the same
     * instance.
     */
    fun getFilter(): Filter {
        if (filter == null) {
            filter = PromotionItemFilter(
                promoList,
                this
            )
        }
        return filter as Filter
    }

    fun setPromoList(listOfPromoItem: ArrayList<PromotionItem>) {
        promoList = listOfPromoItem
        // Keeps an existing filter's source list in step; if no filter exists yet, getFilter
        // builds one from this list later.
        filter?.setFilterItemList(promoList)

        notifyDataSetChanged()
    }

    /**
     * The filter is not told about this list, so it keeps the full list as its source while only
     * the shown rows change.
     */
    fun filterPromoList(listOfPromoItem: ArrayList<PromotionItem>) {
        promoList = listOfPromoItem
        notifyDataSetChanged()
    }

    /**
     * Linear scan where the first detail whose stock_code and uom both equal the item's wins, and
     * idx is that detail's position in promoDtlList. Example: details [A/PCS, B/BOX] and item
     * B/BOX give idxDtl 1 and isAdd true; with no match idxDtl is 0 and isAdd false.
     */
    private fun loadTransDtlToView(itemView: PromotionItemViewHolder,promo:PromotionItem) {
        var idx = 0
        promoCtrl.promoDtlList.forEach { dtl: TransDtl ->
            if (promo.stock_code == dtl.stock_code && promo.uom == dtl.uom) {
                //description
                itemView.stkDescTxtView.text = dtl.description
                if (dtl.description2.isNotEmpty()) {
                    val desc2 = dtl.description + " (" + dtl.description2 + ")"
                    itemView.stkDescTxtView.text  = desc2
                }
                //price
                var strVal = toStringAsFixed(dtl.unit_price,transMgr.mCompInfo.price_decimal)
                itemView.stkPriceTxtView.text = currency(strVal)
                //quantity
                val orderQty = "Qty : " + toStringAsFixed(dtl.quantity,transMgr.mCompInfo.stock_decimal)
                itemView.stkOrderQtyTxtView.text = orderQty
                //discount
                if (dtl.disc_pattern.isNotEmpty()) {
                    val disc = "Disc : " + dtl.disc_pattern
                    itemView.stkDiscountTxtView.text = disc
                    itemView.stkDiscountTxtView.visibility = View.VISIBLE
                }

                itemView.isAdd = true
                itemView.idxDtl = idx

                // forEach is inline, so this returns from loadTransDtlToView itself and skips the
                // no-match reset below.
                return
            }
            idx++
        }
        itemView.idxDtl = 0
        itemView.isAdd = false
    }

    /**
     * Caches the row's views once; isAdd and idxDtl hold the detail match from the latest bind.
     */
    inner class PromotionItemViewHolder(var vm: View) : RecyclerView.ViewHolder(vm) {
        var isAdd = false
        var stkImgView = vm.findViewById(R.id.promoItemImgView) as ImageView
        var stkDescTxtView = vm.findViewById(R.id.stkDescTxtView) as TextView
        var stkCodeTxtView = vm.findViewById(R.id.stkCodeTxtView) as TextView
        var stkPriceTxtView = vm.findViewById(R.id.stkPriceTxtView) as TextView
        var stkBalQtyTxtView = vm.findViewById(R.id.stkBalQtyTxtView) as TextView
        var stkBarcodeTxtView = vm.findViewById(R.id.stkBarcodeTxtView) as TextView
        var stkOrderQtyTxtView = vm.findViewById(R.id.stkOrderQtyTxtView) as TextView
        var stkDiscountTxtView = vm.findViewById(R.id.stkDiscountTxtView) as TextView
        var idxDtl = 0

        /**
         * The lambda reads isAdd and idxDtl when clicked, not when set, so it sees the values
         * loadTransDtlToView writes after this call.
         */
        fun setItem(item: PromotionItem) {
            setSafeOnClickListener(vm,{
                adapterOnClick.viewDtl(item,this.isAdd, this.idxDtl)
            })

        }

        /**
         * Asks the listener to drop the detail at idxDtl and marks the row as no longer matched.
         */
        private fun removeItem() {
            adapterOnClick.removeDtl(idxDtl)
            this.isAdd = false
        }

        private fun clearQtyFocus(){
        }

    }

}
