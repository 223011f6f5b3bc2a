/*
 * Shows stock page groups in a RecyclerView as either grid tiles or detailed list rows, chosen by
 * the span count of the supplied GridLayoutManager. getItemViewType picks the row kind,
 * onCreateViewHolder builds the matching holder and onBindViewHolder casts to that same holder, so
 * those three methods must stay in step. Each row loads its image with Picasso from imgUrl plus
 * the group's imgPath, numbers the name from 1 and shows a check icon on the group whose id equals
 * pageId. Taps go to the hosting StockPageActivity, and the list is replaced through setTempList
 * or passed to a lazily built PageFilter.
 */
package com.galletix.thundersales.views.adapter

import android.view.ViewGroup
import android.widget.Filter
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.galletix.thundersales.R
import com.galletix.thundersales.models.StockPageGroup
import com.galletix.thundersales.views.components.holder.StockPageGridViewHolder
import com.galletix.thundersales.views.components.holder.StockPageListViewHolder
import com.galletix.thundersales.views.tab.order.addtocart.page.StockPageActivity
import com.squareup.picasso.Picasso

/**
 * layoutManager is read on every getItemViewType call, so changing its span count and redrawing
 * switches the row layout; with no manager every row is a grid tile.
 */
class StockPageAdapter(private val layoutManager : GridLayoutManager?=null,
                       private val imgUrl : String="",
                       private val filterType : Int=0,
                       private val pageId : Int=0)  : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Only the ordinals of these values travel through RecyclerView as view type ints.
     */
    enum class ViewType {SMALL, DETAILED}
    /**
     * Stays null until getFilter is first called.
     */
    var filter : PageFilter?=null
    private var pageList = arrayListOf<StockPageGroup>()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            ViewType.DETAILED.ordinal   -> { StockPageListViewHolder(parent) }
            else                        -> { StockPageGridViewHolder(parent) }
        }
    }

    override fun onBindViewHolder(viewHolder: RecyclerView.ViewHolder, position: Int) {
        val stkPage = pageList[position]
        val viewType = getItemViewType(position)
        when (viewType) {
            ViewType.SMALL.ordinal -> {
                val stkPageGridViewHolder = viewHolder as StockPageGridViewHolder
                // Recycled holders may still have an earlier Picasso load pending; cancelling it
                // and showing the noimage placeholder keeps an old image from landing on this row.
                Picasso.get().cancelRequest(stkPageGridViewHolder.stkPageImgView)
                stkPageGridViewHolder.stkPageImgView.setImageResource(R.drawable.noimage)
                // A path that is empty or the literal text "null" keeps the placeholder and
                // fetches nothing.
                if (stkPage.imgPath.isNotEmpty() && stkPage.imgPath != "null") {
                    Picasso.get().load("${imgUrl}${stkPage.imgPath}").resize(500, 500).centerInside().into(stkPageGridViewHolder.stkPageImgView)
                }
                // Numbering is 1-based: position 0 with name "Drinks" shows "1. Drinks".
                stkPageGridViewHolder.stkPageNameTxtView.text = "${position+1}. ${stkPage.name}"
                // Clears any check icon left from a recycled row before the pageId test sets it
                // again.
                stkPageGridViewHolder.stkPageNameTxtView.setCompoundDrawablesWithIntrinsicBounds(0,0,0,0)

                if (stkPage.id == pageId) {
                    stkPageGridViewHolder.stkPageNameTxtView.setCompoundDrawablesWithIntrinsicBounds(0,0,R.drawable.ic_check_24dp,0)
                }

                // The view's context must be a StockPageActivity, or the cast throws when the row
                // is tapped.
                stkPageGridViewHolder.itemView.setOnClickListener {
                    val context = it.context
                    (context as StockPageActivity).onClickFunction(stkPage, position)
                }
            }
            else -> {
                // Detailed list row; it binds the same way as the grid branch but through the list
                // holder's views.
                val stkPageListViewHolder = viewHolder as StockPageListViewHolder
                Picasso.get().cancelRequest(stkPageListViewHolder.pageImgView)
                stkPageListViewHolder.pageImgView.setImageResource(R.drawable.noimage)
                if (stkPage.imgPath.isNotEmpty() && stkPage.imgPath != "null") {
                    Picasso.get().load("${imgUrl}${stkPage.imgPath}").resize(500, 500).centerInside().into(stkPageListViewHolder.pageImgView)
                }

                stkPageListViewHolder.pageNameTxtView.text = "${position+1}. ${stkPage.name}"
                stkPageListViewHolder.pageNameTxtView.setCompoundDrawablesWithIntrinsicBounds(0,0,0,0)

                if (stkPage.id == pageId) {
                    stkPageListViewHolder.pageNameTxtView.setCompoundDrawablesWithIntrinsicBounds(0,0,R.drawable.ic_check_24dp,0)
                }

                stkPageListViewHolder.itemView.setOnClickListener {
                    val context = it.context
                    (context as StockPageActivity).onClickFunction(stkPage, position)
                }
            }
        }
    }

    override fun getItemCount(): Int {
        return pageList.size
    }

    /**
     * Builds the PageFilter on first use from the pageList object held at that moment; later calls
     * return that same filter.
     */
    fun getFilter(): Filter {
        if (this.filter == null) {
            this.filter =
                PageFilter(
                    pageList,
                    this
                )
        }
        return filter!!
    }

    /**
     * Replaces the shown list and redraws every row, without passing the list to the filter.
     */
    fun setTempList(tempList: ArrayList<StockPageGroup>) {
        pageList = tempList
        notifyDataSetChanged()
    }

    /**
     * Does nothing until getFilter has created the filter, and does not redraw the adapter itself.
     */
    fun setFilterList(tempList: ArrayList<StockPageGroup>) {
        filter?.updateList(tempList)
    }

    /**
     * Example: a manager with spanCount 1 gives DETAILED list rows, while spanCount 3 gives SMALL
     * grid tiles.
     */
    override fun getItemViewType(position: Int): Int {
        return when {
            layoutManager == null                       -> ViewType.SMALL.ordinal
            layoutManager.spanCount == 1   -> ViewType.DETAILED.ordinal
            else                            -> ViewType.SMALL.ordinal
        }
    }
}
