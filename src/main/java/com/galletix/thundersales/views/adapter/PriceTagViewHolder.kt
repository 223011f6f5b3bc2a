/*
 * Holds the price tag row's title, price and discount text views, found once per inflated row,
 * plus the row view that PriceTagAdapter makes clickable.
 */
package com.galletix.thundersales.views.adapter

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.galletix.thundersales.R

class PriceTagViewHolder(var vm: View): RecyclerView.ViewHolder(vm) {
    var priceTitleTxtView: TextView = vm.findViewById(R.id.priceTitleTxtView)
    var priceDtlTxtView: TextView = vm.findViewById(R.id.priceDtlTxtView)
    var discPatternTxtView: TextView = vm.findViewById(R.id.discPatternTxtView)
}
