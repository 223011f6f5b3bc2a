/*
 * Lists the detail lines of the stock take held by the fragment, reading them directly from
 * frag.stM.mStHdr.st_dtl_list rather than keeping its own copy. Because of this, count and binding
 * follow whatever the fragment's header holds, and reload must be called after that list changes.
 * Each row shows the code, a numbered description, unit of measure, a read-only quantity and the
 * expiry date. In history mode the plus and minus buttons are disabled and the delete icon is
 * hidden.
 */
package com.galletix.thundersales.views.adapter

import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.galletix.thundersales.R
import com.galletix.thundersales.utils.extension.toStringAsFixed
import com.galletix.thundersales.views.components.holder.StockTakeListViewHolder
import com.galletix.thundersales.views.modules.stocktake.summary.StockTakeListFragment
import com.squareup.picasso.Picasso

class StockTakeListAdapter (private val frag : StockTakeListFragment)
    : RecyclerView.Adapter<StockTakeListViewHolder>() {

    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): StockTakeListViewHolder {
        val view = LayoutInflater.from(viewGroup.context).inflate(R.layout.list_st_list_row,
            viewGroup, false) as ViewGroup

        // The fragment is handed to every holder along with the inflated row.
        return object : StockTakeListViewHolder(view, frag) {}
    }

    override fun onBindViewHolder(holder: StockTakeListViewHolder, position: Int) {
        // mStHdr must be non-null whenever rows are counted or bound, or the !! throws.
        val adapStkDtl = frag.stM.mStHdr!!.st_dtl_list[position]
        holder.bindView(adapStkDtl, position)

        val imgURL = "${frag.confM.userPref.imgPathURL}${adapStkDtl.img_path}"
        // Cancelling any pending load on the recycled image view and resetting to stock_dummy
        // stops a previous row's image from appearing here.
        Picasso.get().cancelRequest(holder.stkImgView)
        holder.stkImgView.setImageResource(R.drawable.stock_dummy)
        if (adapStkDtl.img_path.isNotEmpty()) {
            Picasso.get().load(imgURL).resize(400, 400).centerInside().into(holder.stkImgView)
        }

        holder.stkCodeTxtView.text = adapStkDtl.stock_code
        holder.stkDescTxtView.text = String.format("%d. %s", position + 1, adapStkDtl.description)
        if (adapStkDtl.description2.isNotEmpty()) {
            // A second description is added in brackets; for example position 2 with "Milk" and
            // "1L" gives "3. Milk (1L)".
            holder.stkDescTxtView.text = String.format("%d. %s (%s)", position + 1, adapStkDtl.description, adapStkDtl.description2)
        }

        holder.stkBalQtyTxtView.text = adapStkDtl.uom
        // The quantity text comes from toStringAsFixed using the company's stock_decimal setting.
        holder.qtyEditTxt.setText(adapStkDtl.quantity.toStringAsFixed(frag.stM.mCompInfo.stock_decimal))
        // The field is disabled, but it is set to black so it does not look greyed out.
        holder.qtyEditTxt.isEnabled = false
        holder.qtyEditTxt.setTextColor(Color.BLACK)
        holder.stkExpDateTxtView.text = adapStkDtl.expired_date

        // Both branches set every control, because recycled holders keep whatever state the last
        // bind gave them.
        if (frag.isHistory) {
            holder.plusBtn.isEnabled = false
            holder.minusBtn.isEnabled = false
            holder.plusBtn.setTextColor(Color.LTGRAY)
            holder.minusBtn.setTextColor(Color.LTGRAY)
            holder.stkDeleteImgView.visibility = View.GONE
        } else {
            holder.plusBtn.isEnabled = true
            holder.minusBtn.isEnabled = true
            holder.plusBtn.setTextColor(Color.parseColor("#008070"))
            holder.minusBtn.setTextColor(Color.parseColor("#008070"))
            holder.stkDeleteImgView.visibility = View.VISIBLE
        }
    }

    override fun getItemCount(): Int {
        return frag.stM.mStHdr!!.st_dtl_list.size
    }

    /**
     * Call this after the header's detail list changes, since the adapter holds no list of its
     * own.
     */
    fun reload() {
        notifyDataSetChanged()
    }
}
