/*
 * Caches the views of one stock item row in the table form of the stock list. It looks up the same
 * eight ids as the grid holder but inflates the table row layout. One instance is reused across
 * many items as RecyclerView recycles rows, so the cached views and the isShowPageTitle flag carry
 * over from one bind to the next.
 */
package com.galletix.thundersales.views.components.holder

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.galletix.thundersales.R

class StockListTableViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

    var stkImgView: ImageView = itemView.findViewById(R.id.stkImgView)
    var stkDescTxtView: TextView = itemView.findViewById(R.id.stkDescTxtView)
    var stkCodeTxtView: TextView = itemView.findViewById(R.id.stkCodeTxtView)
    var stkPriceTxtView: TextView = itemView.findViewById(R.id.stkPriceTxtView)
    var stkBalQtyTxtView: TextView = itemView.findViewById(R.id.stkBalQtyTxtView)
    var stkBarcodeTxtView: TextView = itemView.findViewById(R.id.stkBarcodeTxtView)
    var stkCostTxtView: TextView = itemView.findViewById(R.id.stkCostTxtView)
    var stkSoldQtyTxtView: TextView = itemView.findViewById(R.id.stkSoldQtyTxtView)
    /**
     * Starts false for each new holder. Because holders are recycled, a value set during one bind
     * stays unless the binding code sets it again.
     */
    var isShowPageTitle = false

    /**
     * Inflates against the parent to get layout params without attaching, then runs the primary
     * constructor's lookups on the new row.
     */
    constructor(parent: ViewGroup) : this(
        LayoutInflater.from(parent.context).inflate(
            R.layout.list_stk_list_table,
            parent,
            false
        )
    )

}
