/*
 * Shows stock search results for a stock take and opens the item detail screen when a row is
 * tapped. The shown list is replaced in two ways: setStockList stores a new source and passes it
 * to the filter without redrawing, while filterStockList stores a list and redraws. The
 * StockTakeSearchFilter is created lazily, using the list held at that moment and the configured
 * isSearchItemCode flag. Images load with Picasso from the user's image base URL plus each stock's
 * img_path.
 */
package com.galletix.thundersales.views.adapter

import android.content.Intent
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.Filter
import androidx.recyclerview.widget.RecyclerView
import com.galletix.thundersales.R
import com.galletix.thundersales.models.Stock
import com.galletix.thundersales.views.components.holder.StockTakeSearchViewHolder
import com.galletix.thundersales.views.modules.stocktake.detail.StockTakeItemDtlActivity
import com.galletix.thundersales.views.modules.stocktake.summary.StockTakeSearchFragment
import com.galletix.thundersales.views.tab.END_VIEW_DTL_REQUEST
import com.squareup.picasso.Picasso
import java.io.Serializable

class StockTakeSearchAdapter(private val frag : StockTakeSearchFragment) :
    RecyclerView.Adapter<StockTakeSearchViewHolder>() {

    /**
     * This can be the full source list or a filtered result, depending on which setter was called
     * last.
     */
    private var stockList = arrayListOf<Stock>()
    private var filter : StockTakeSearchFilter?=null

    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): StockTakeSearchViewHolder {
        val viewItem = LayoutInflater.from(viewGroup.context).inflate(R.layout.list_st_search_row,
            viewGroup, false) as ViewGroup

        return object : StockTakeSearchViewHolder(viewItem) {}
    }

    override fun onBindViewHolder(stkViewHolder: StockTakeSearchViewHolder, position: Int) {
        val adapStk = stockList[position]
        stkViewHolder.stkDescTxtView.text = adapStk.description
        if (adapStk.description2.isNotEmpty()) {
            // When a second description is present it is added in brackets, for example "Rice
            // (5kg)".
            stkViewHolder.stkDescTxtView.text = "${adapStk.description} (${adapStk.description2})"
        }

        stkViewHolder.stkCodeTxtView.text = adapStk.stock_code
        // Price and cost are cleared on every bind, so recycled rows show no value left from
        // earlier rows.
        stkViewHolder.stkPriceTxtView.text = ""
        stkViewHolder.stkBarcodeTxtView.text = adapStk.barcode
        stkViewHolder.stkCostTxtView.text = ""

        val imgURL = "${frag.confM.userPref.imgPathURL}${adapStk.img_path}"
        // Cancelling the pending load on the recycled view and showing stock_dummy stops an old
        // image from landing on this row.
        Picasso.get().cancelRequest(stkViewHolder.stkImgView)
        stkViewHolder.stkImgView.setImageResource(R.drawable.stock_dummy)
        if (adapStk.img_path.isNotEmpty()) {
            Picasso.get().load(imgURL).resize(400, 400).centerInside().into(stkViewHolder.stkImgView)
        }

        stkViewHolder.itemView.setOnClickListener {
            // The Stock is sent as a Serializable extra together with isNew set to true.
            val intent = Intent(frag.requireActivity(), StockTakeItemDtlActivity::class.java)
            intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
            intent.putExtra("isNew", true)
            intent.putExtra("stock", adapStk as Serializable)

            // The detail screen is started from the host activity, so the END_VIEW_DTL_REQUEST
            // result is delivered to that activity.
            frag.requireActivity().startActivityForResult(intent, END_VIEW_DTL_REQUEST)
            frag.requireActivity().overridePendingTransition(R.anim.anim_slide_in_left, R.anim.anim_slide_in_right)
        }
    }

    override fun getItemCount(): Int {
        return stockList.size
    }

    /**
     * isSearchItemCode is read only once, when the filter is built; later config changes don't
     * reach an existing filter.
     */
    fun getFilter(): Filter {
        if (this.filter == null) {
            this.filter =
                StockTakeSearchFilter(
                    stockList, this, frag.confM.configure.isSearchItemCode
                )
        }
        return filter!!
    }

    /**
     * No redraw happens here, so the rows only change after reload or filterStockList is called.
     * If no filter exists yet, the list is only stored.
     */
    fun setStockList(listOfStock: ArrayList<Stock>) {
        stockList = listOfStock
        filter?.setFilterStockList(stockList)
    }

    /**
     * Replaces the shown list and redraws it, without passing the list to the filter.
     */
    fun filterStockList(listOfStock: ArrayList<Stock>) {
        stockList = listOfStock
        notifyDataSetChanged()
    }

    /**
     * This empties the current list object in place rather than replacing it, and gives no
     * notification, so call reload to redraw.
     */
    fun resetStockList() {
        stockList.clear()
    }

    fun reload() {
        notifyDataSetChanged()
    }
}
