/*
 * Keeps the row view and looks up its title and detail TextViews once, so that each bind by
 * SortingAdapter only sets their text.
 */
package com.galletix.thundersales.views.adapter

import android.view.View
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.galletix.thundersales.R

class SortingViewHolder(vm: View) : RecyclerView.ViewHolder(vm){

    var vm:View=vm
    var titleTxtView: TextView =vm.findViewById(R.id.sortTitleTxtView) as TextView
    var dtlTxtView: TextView =vm.findViewById(R.id.sortDtlTxtView) as TextView

}
