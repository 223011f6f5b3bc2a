/*
 * Holds the three text views of a purchase history row, looked up once when the holder is created
 * so PurchaseHistoryAdapter can fill them on each bind.
 */
package com.galletix.thundersales.views.adapter

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.galletix.thundersales.R

class PurchaseHistoryViewHolder(var vm: View): RecyclerView.ViewHolder(vm) {
    var infoTxtView = vm.findViewById(R.id.infoTxtView) as TextView
    var historyPriceTxtView = vm.findViewById(R.id.historyPriceTxtView) as TextView
    var discountTxtView = vm.findViewById(R.id.discountTxtView) as TextView

}
