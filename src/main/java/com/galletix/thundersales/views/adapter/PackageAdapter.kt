/*
 * Shows the items of a package in a RecyclerView, in one of two modes fixed at construction. In
 * cart-listing mode rows come from TransDtl lines in dtlList; otherwise they come from
 * StockPackageDtl lines in packDtlList. Item count, binding and the tap handler all branch on
 * isFromCartListing, so the list that is filled must match the mode. Each row loads its image
 * through Picasso over a placeholder and formats price and quantity with the company's decimal
 * settings. A tap calls viewInfo on the host, then opens PackageItemDetail for a result under
 * END_PACKAGE_REQUEST.
 */
package com.galletix.thundersales.views.adapter

import android.content.Intent
import android.os.Build
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.galletix.thundersales.R
import com.galletix.thundersales.models.CompanyInfo
import com.galletix.thundersales.models.StockPackageDtl
import com.galletix.thundersales.models.Trans
import com.galletix.thundersales.models.TransDtl
import com.galletix.thundersales.utils.TransManager
import com.galletix.thundersales.utils.extension.currency
import com.galletix.thundersales.utils.extension.toStringAsFixed
import com.galletix.thundersales.views.tab.END_PACKAGE_REQUEST
import com.galletix.thundersales.views.tab.order.addtocart.packagedtl.PackageDetailActivity
import com.galletix.thundersales.views.tab.order.addtocart.packagedtl.PackageItemDetail
import com.squareup.picasso.Picasso

/**
 * The host activity is used for the viewInfo call on tap and for resolving color resources.
 */
class PackageAdapter(
    private val adapterOnClick: PackageDetailActivity, private val imgPathURL: String,
    private val transManager: TransManager, private val compInfo: CompanyInfo, private val isFromCartListing: Boolean,
    private val trans: Trans
) :
    RecyclerView.Adapter<PackageAdapter.PackageViewHolder>() {

    /**
     * Only one of these lists is read, chosen by isFromCartListing; the other stays empty unless
     * set.
     */
    private var packDtlList = ArrayList<StockPackageDtl>()
    private var dtlList = ArrayList<TransDtl>()

    /**
     * Declares the viewInfo callback that a row tap triggers before the detail screen opens.
     */
    interface AdapterOnClick {
        fun viewInfo()
    }

    /**
     * Looks up each row's child views once per inflated row, so binding a recycled holder needs no
     * further findViewById calls.
     */
    inner class PackageViewHolder(var vm: View) : RecyclerView.ViewHolder(vm) {

        var stkImgView: ImageView = vm.findViewById(R.id.stkImgView)
        var stkDescTxtView: TextView = vm.findViewById(R.id.stkDescTxtView)
        var stkCodeTxtView: TextView = vm.findViewById(R.id.stkCodeTxtView)
        var stkDiscountTxtView: TextView = vm.findViewById(R.id.stkDiscountTxtView)
        var stkPriceTxtView: TextView = vm.findViewById(R.id.stkPriceTxtView)
        var stkBalQtyTxtView: TextView = vm.findViewById(R.id.stkBalQtyTxtView)
        var stkBatchTxtView: TextView = vm.findViewById(R.id.stkBatchTxtView)

        /**
         * Package mode shows the remaining balance here; cart mode clears it.
         */
        var stkTotalBalQtyTxtView: TextView = vm.findViewById(R.id.stkTotalBalQtyTxtView)
    }


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PackageViewHolder {

        // attachToRoot is false because RecyclerView attaches the row itself.
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.list_package_item_row, parent, false)
        return PackageViewHolder(view)
    }

    override fun onBindViewHolder(holder: PackageViewHolder, position: Int) {

        if (isFromCartListing) {
            val dtl = dtlList[position]
            val imgPath = imgPathURL + dtl.img_path
            // Holders are recycled, so any pending load is cancelled and the placeholder restored;
            // otherwise an earlier row's image could arrive late and appear on this row.
            Picasso.get().cancelRequest(holder.stkImgView)
            holder.stkImgView.setImageResource(R.drawable.stock_dummy)
            // An empty img_path keeps the placeholder; otherwise the URL is imgPathURL plus
            // img_path, scaled to fit within 400x400.
            if (dtl.img_path.isNotEmpty()) {
                Picasso.get().load(imgPath).resize(400, 400).centerInside()
                    .into(holder.stkImgView)
            }

            // Numbering is 1-based. For example, position 0 with description "Cake" and
            // description2 "Choc" shows "1. Cake (Choc)".
            holder.stkDescTxtView.text = String.format("%d. %s", position + 1, dtl.description)
            if (dtl.description2.isNotEmpty()) {
                holder.stkDescTxtView.text = String.format(
                    "%d. %s (%s)",
                    position + 1,
                    dtl.description,
                    dtl.description2
                )
            }

            holder.stkCodeTxtView.text = dtl.stock_code
            holder.stkDiscountTxtView.text = dtl.disc_pattern
            // The price is rounded to price_decimal places before currency formatting.
            holder.stkPriceTxtView.text =
                toStringAsFixed(dtl.unit_price, compInfo!!.price_decimal).currency()
            // The quantity is rounded to stock_decimal places, prefixed with "x" and followed by
            // the unit.
            holder.stkBalQtyTxtView.text =
                String.format("x %s %s", toStringAsFixed(dtl.quantity, compInfo!!.stock_decimal), dtl.uom)
            // Cart lines show no balance, so the text is blanked.
            holder.stkTotalBalQtyTxtView.text = ""

            // The batch label is hidden by default each bind so a recycled holder does not keep a
            // previous row's batch.
            holder.stkBatchTxtView.visibility = View.GONE
            if (dtl.batch_code.isNotEmpty()) {
                holder.stkBatchTxtView.visibility = View.VISIBLE
                holder.stkBatchTxtView.text = dtl.batch_code
            }

            // Sends the transaction, this line, its position, the image base URL and the mode
            // flag. The result returns to the host activity, and the cast assumes the row's
            // context is that activity.
            holder.itemView.setOnClickListener { v ->
                adapterOnClick.viewInfo()
                val context = v.context as PackageDetailActivity
                val intent = Intent(context, PackageItemDetail::class.java)
                intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
                intent.putExtra("trans", trans)
                intent.putExtra("packDtl", dtl)
                intent.putExtra("position", position)
                intent.putExtra("imgPathURL", imgPathURL)
                intent.putExtra("isFromCartListing", isFromCartListing)
                context.startActivityForResult(intent, END_PACKAGE_REQUEST)
                context.overridePendingTransition(R.anim.anim_slide_in_left, R.anim.anim_slide_in_right)
            }

        } else {
            // Package mode binds a StockPackageDtl using ref_price and qty instead of unit_price
            // and quantity.
            val packDtl = packDtlList[position]
            val imgPath = imgPathURL + packDtl.img_path
            Picasso.get().cancelRequest(holder.stkImgView)
            holder.stkImgView.setImageResource(R.drawable.stock_dummy)
            if (packDtl.img_path.isNotEmpty()) {
                Picasso.get().load(imgPath).resize(400, 400).centerInside()
                    .into(holder.stkImgView)
            }

            holder.stkDescTxtView.text = String.format("%d. %s", position + 1, packDtl.description)
            if (packDtl.description2.isNotEmpty()) {
                holder.stkDescTxtView.text = String.format(
                    "%d. %s (%s)",
                    position + 1,
                    packDtl.description,
                    packDtl.description2
                )
            }

            holder.stkCodeTxtView.text = packDtl.stock_code
            holder.stkDiscountTxtView.text = packDtl.disc_pattern
            holder.stkPriceTxtView.text =
                toStringAsFixed(packDtl.ref_price, compInfo!!.price_decimal).currency()
            holder.stkBalQtyTxtView.text =
                String.format("x %s %s", toStringAsFixed(packDtl.qty, compInfo!!.stock_decimal), packDtl.uom)
            // Context.getColor exists only from API 23 (M); older devices fall back to
            // Resources.getColor.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                // The default color is set on every bind so a recycled row that was highlighted
                // does not keep its color.
                holder.stkBalQtyTxtView.setTextColor(adapterOnClick.getColor(R.color.colorText))
            } else {
                holder.stkBalQtyTxtView.setTextColor(adapterOnClick.resources.getColor(R.color.colorText))
            }

            // Items of type 2 have their quantity shown in the primary color.
            if (packDtl.type == 2){
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                    holder.stkBalQtyTxtView.setTextColor(adapterOnClick.getColor(R.color.colorPrimary))
                } else {
                    holder.stkBalQtyTxtView.setTextColor(adapterOnClick.resources.getColor(R.color.colorPrimary))
                }
            }

            // Shows balQty rounded to stock_decimal places.
            holder.stkTotalBalQtyTxtView.text =
                String.format("%s", toStringAsFixed(packDtl.balQty, compInfo!!.stock_decimal))
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                holder.stkTotalBalQtyTxtView.setTextColor(adapterOnClick.getColor(R.color.colorBalQtyPositive))
            } else {
                holder.stkTotalBalQtyTxtView.setTextColor(adapterOnClick.resources.getColor(R.color.colorBalQtyPositive))
            }

            // A zero or negative balance switches to the negative color. For example, balQty 0
            // turns red-side while 0.5 stays positive.
            if (packDtl.balQty <= 0) {
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                    holder.stkTotalBalQtyTxtView.setTextColor(adapterOnClick.getColor(R.color.colorBalQtyNegative))
                } else {
                    holder.stkTotalBalQtyTxtView.setTextColor(adapterOnClick.resources.getColor(R.color.colorBalQtyNegative))
                }
            }

            holder.stkBatchTxtView.visibility = View.GONE
            if (packDtl.batch_code.isNotEmpty()) {
                holder.stkBatchTxtView.visibility = View.VISIBLE
                holder.stkBatchTxtView.text = packDtl.batch_code
            }

            // Unlike cart mode, no trans or isFromCartListing extra is sent.
            holder.itemView.setOnClickListener { v ->
                adapterOnClick.viewInfo()
                val context = v.context as PackageDetailActivity
                val intent = Intent(context, PackageItemDetail::class.java)
                intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
                intent.putExtra("packDtl", packDtl)
                intent.putExtra("position", position)
                intent.putExtra("imgPathURL", imgPathURL)
                context.startActivityForResult(intent, END_PACKAGE_REQUEST)
                context.overridePendingTransition(R.anim.anim_slide_in_left, R.anim.anim_slide_in_right)
            }
        }
    }

    /**
     * Uses the same mode switch as binding, so the count always matches the list that
     * onBindViewHolder indexes.
     */
    override fun getItemCount(): Int {
        if (isFromCartListing) {
            return dtlList.size
        } else {
            return packDtlList.size
        }
    }

    /**
     * Stores the given list reference and redraws every row.
     */
    fun setPackageDtlList(list: ArrayList<StockPackageDtl>) {
        this.packDtlList = list
        notifyDataSetChanged()
    }

    fun setTransDtlList(list: ArrayList<TransDtl>) {
        this.dtlList = list
        notifyDataSetChanged()
    }

    /**
     * In cart mode the list is ignored, but the rows are still redrawn.
     */
    fun reloadPackageList(list: ArrayList<StockPackageDtl>) {
        if (!isFromCartListing) {
            this.packDtlList = list
        }

        notifyDataSetChanged()
    }

    fun reloadDtlList(list: ArrayList<TransDtl>) {
        notifyDataSetChanged()
    }

}
