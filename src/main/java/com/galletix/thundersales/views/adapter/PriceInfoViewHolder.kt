/*
 * Holds a row view and its title and detail text views, looked up once by the priceTitleTxtView
 * and priceDtlTxtView ids.
 */
package com.galletix.thundersales.views.adapter

import android.view.View
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.galletix.thundersales.R

class PriceInfoViewHolder(vm: View) : RecyclerView.ViewHolder(vm) {
    var vm: View
    var titleTxtView: TextView
    var dtlTxtView: TextView

    init {
        this.vm = vm
        titleTxtView = vm.findViewById(R.id.priceTitleTxtView) as TextView
        dtlTxtView = this.vm.findViewById(R.id.priceDtlTxtView) as TextView
    }
}
