/*
 * Caches the views of one package row in a stock table list. The constructor that takes a parent
 * inflates the package row layout and passes it to the primary constructor, whose property
 * initializers then look up each view once.
 */
package com.galletix.thundersales.views.components.holder

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.galletix.thundersales.R

class PackageViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    var stkImgView: ImageView = itemView.findViewById(R.id.stkImgView)
    var stkDescTxtView: TextView = itemView.findViewById(R.id.stkDescTxtView)
    var stkCodeTxtView: TextView = itemView.findViewById(R.id.stkCodeTxtView)
    var stkTotalItemsTxtView: TextView = itemView.findViewById(R.id.stkTotalItemsTxtView)
    var stkPriceTxtView: TextView = itemView.findViewById(R.id.stkPriceTxtView)

    /**
     * Inflating with attachToRoot false lets the parent supply layout params while RecyclerView
     * does the attaching. RecyclerView adds the row itself and rejects a view that already has a
     * parent.
     */
    constructor(parent: ViewGroup) : this(
        LayoutInflater.from(parent.context).inflate(
            R.layout.list_stock_table_package,
            parent,
            false
        )
    )
}
