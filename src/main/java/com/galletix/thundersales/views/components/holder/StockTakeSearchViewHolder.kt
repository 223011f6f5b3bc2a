/*
 * Caches the image, description, code, price, barcode and cost views of one search-result row,
 * finding each once by id. The ViewGroup constructor inflates the row layout unattached and
 * delegates here. The class is abstract, so it is used through a subclass.
 */
package com.galletix.thundersales.views.components.holder

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.galletix.thundersales.R

abstract class StockTakeSearchViewHolder : RecyclerView.ViewHolder{
    var stkImgView: ImageView
    var stkDescTxtView : TextView
    var stkCodeTxtView : TextView
    var stkPriceTxtView : TextView
    var stkBarcodeTxtView : TextView
    var stkCostTxtView : TextView
    constructor(itemView: View) : super(itemView) {
        stkImgView = itemView.findViewById(R.id.stkImgView)
        stkDescTxtView = itemView.findViewById(R.id.stkDescTxtView)
        stkCodeTxtView = itemView.findViewById(R.id.stkCodeTxtView)
        stkPriceTxtView = itemView.findViewById(R.id.stkPriceTxtView)
        stkBarcodeTxtView = itemView.findViewById(R.id.stkBarcodeTxtView)
        stkCostTxtView = itemView.findViewById(R.id.stkCostTxtView)
    }

    /**
     * Passing false for attachToRoot leaves adding the row to RecyclerView, which manages item
     * attachment itself.
     */
    constructor(parent: ViewGroup) : this (
        LayoutInflater.from(parent.context).inflate(R.layout.list_st_search_row, parent, false)
    )
}
