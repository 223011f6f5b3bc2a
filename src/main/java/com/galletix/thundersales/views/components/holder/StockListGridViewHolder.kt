/*
 * Caches the eight views of one stock item cell in the grid form of the stock list: image,
 * description, code, price, balance, cost, barcode and sold quantity. The constructor that takes a
 * parent inflates the grid cell layout and hands it to the primary one. The primary constructor's
 * initializers resolve every view once, so rebinding a recycled cell only sets text and images.
 */
package com.galletix.thundersales.views.components.holder

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.galletix.thundersales.R

/**
 * Each lookup result goes into a non-null property. A layout that lacks any of these ids makes
 * construction throw rather than leaving a null field.
 */
class StockListGridViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    var stkImgView: ImageView = itemView.findViewById(R.id.stkImgView)
    var stkDescTxtView: TextView = itemView.findViewById(R.id.stkDescTxtView)
    var stkCodeTxtView: TextView = itemView.findViewById(R.id.stkCodeTxtView)
    var stkPriceTxtView: TextView = itemView.findViewById(R.id.stkPriceTxtView)
    var stkBalQtyTxtView: TextView = itemView.findViewById(R.id.stkBalQtyTxtView)
    var stkCostTxtView: TextView = itemView.findViewById(R.id.stkCostTxtView)
    var stkBarcodeTxtView: TextView = itemView.findViewById(R.id.stkBarcodeTxtView)
    var stkSoldQtyTxtView: TextView = itemView.findViewById(R.id.stkSoldQtyTxtView)

    /**
     * attachToRoot false keeps the inflated cell detached, and RecyclerView adds it itself.
     */
    constructor(parent: ViewGroup) : this(
        LayoutInflater.from(parent.context).inflate(
            R.layout.list_stk_list_grid,
            parent,
            false
        )
    )
}
