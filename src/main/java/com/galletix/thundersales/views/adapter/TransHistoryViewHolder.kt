/*
 * Holds the seven text views of one transaction history row, each looked up once by id when the
 * holder is created so binding can set text directly.
 */
package com.galletix.thundersales.views.adapter

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.galletix.thundersales.R

class TransHistoryViewHolder(var vm: View)  : RecyclerView.ViewHolder(vm) {

    var transNoTxt : TextView
    var custInfoTxt : TextView
    var totalAmtTxt : TextView
    var createdAtTxt : TextView
    var sentAtTxt : TextView
    var statusTxt : TextView
    var transRemarkTxt : TextView

    /**
     * Each lookup assumes the inflated row layout contains that id; a missing id would fail when
     * the property is first used.
     */
    init {
        transNoTxt = vm.findViewById(R.id.transNoTxt)
        custInfoTxt = vm.findViewById(R.id.custInfoTxt)
        totalAmtTxt = vm.findViewById(R.id.totalAmtTxt)
        createdAtTxt = vm.findViewById(R.id.createdAtTxt)
        sentAtTxt = vm.findViewById(R.id.sentAtTxt)
        statusTxt = vm.findViewById(R.id.statusTxt)
        transRemarkTxt = vm.findViewById(R.id.transRemarkTxt)
    }

}
