/*
 * Finds the row's title and detail text views once, when the holder is made, so PriceOtherAdapter
 * can fill them on each bind.
 */
package com.galletix.thundersales.views.adapter

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.galletix.thundersales.R

class PriceOtherViewHolder(var vm: View): RecyclerView.ViewHolder(vm) {
    var priceTitleTxtView: TextView = vm.findViewById(R.id.priceTitleTxtView)
    var priceDtlTxtView: TextView = vm.findViewById(R.id.priceDtlTxtView)
}
