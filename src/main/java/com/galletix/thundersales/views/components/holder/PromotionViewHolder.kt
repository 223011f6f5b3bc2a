/*
 * Caches the views of one promotion row: an image, a badge, a description and two count fields.
 * Building from a parent inflates the promotion row layout first. Building from a view skips
 * inflation, so that view must already contain every id looked up here.
 */
package com.galletix.thundersales.views.components.holder

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.galletix.thundersales.R

class PromotionViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    var stkImgView: ImageView = itemView.findViewById(R.id.stkImgView)
    var stkBadgeTxtView: TextView = itemView.findViewById(R.id.stkBadgeTxtView)
    var stkDescTxtView: TextView = itemView.findViewById(R.id.stkDescTxtView)
    var stkTotalCountTxtView: TextView = itemView.findViewById(R.id.stkTotalCountTxtView)
    var stkTotalOrderCountTxtView: TextView = itemView.findViewById(R.id.stkTotalOrderCountTxtView)

    /**
     * Meant for an adapter's onCreateViewHolder, with the RecyclerView as parent. attachToRoot is
     * false because RecyclerView attaches the row when it is shown.
     */
    constructor(parent: ViewGroup) : this(
        LayoutInflater.from(parent.context).inflate(
            R.layout.list_stock_table_promotion,
            parent,
            false
        )
    )
}
