/*
 * Holds direct references to the image and text views of one history detail row, so an adapter can
 * fill them without searching the view tree on every bind. Each lookup runs once, when the holder
 * is built from a view the caller has already inflated.
 */
package com.galletix.thundersales.views.components.holder

import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.galletix.thundersales.R

/**
 * There is no inflating constructor, so the caller must inflate a layout that holds every id
 * below. A missing id fails the non-null check when the holder is built.
 */
class HistoryDtlViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    var stkImgView: ImageView = itemView.findViewById(R.id.stkImgView)
    var stkDescTxtView: TextView = itemView.findViewById(R.id.stkDescTxtView)
    var stkCodeTxtView: TextView = itemView.findViewById(R.id.stkCodeTxtView)
    var stkPriceTxtView: TextView = itemView.findViewById(R.id.stkPriceTxtView)
    var totalAmtTxtView: TextView = itemView.findViewById(R.id.totalAmtTxtView)
    var stkTypeTxtView: TextView = itemView.findViewById(R.id.stkTypeTxtView)
    var stkDiscountTxtView: TextView = itemView.findViewById(R.id.stkDiscountTxtView)
}
