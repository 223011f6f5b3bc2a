/*
 * Caches the image and name views of one grid cell so an adapter can rebind them without repeated
 * id lookups.
 */
package com.galletix.thundersales.views.components.holder

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.galletix.thundersales.R

class StockPageGridViewHolder : RecyclerView.ViewHolder {
    var stkPageImgView: ImageView
    var stkPageNameTxtView : TextView

    constructor(itemView: View) : super(itemView) {
        stkPageImgView = itemView.findViewById(R.id.stkPageImgView)
        stkPageNameTxtView = itemView.findViewById(R.id.stkPageNameTxtView)
    }

    /**
     * Inflates with attachToRoot set to false, since RecyclerView attaches item views itself, then
     * hands the view to the primary constructor.
     */
    constructor(parent: ViewGroup) :
            this(
                LayoutInflater.from(parent.context).inflate(R.layout.stk_page_grid, parent, false)
            )
}
