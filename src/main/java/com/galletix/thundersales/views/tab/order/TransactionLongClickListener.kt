/*
 * Long-press handler for a transaction row. It builds a "Transaction Option" dialog whose first
 * item is either "Cancel Transaction" or "Delete", followed by "Cancel". TransactionOptionListener
 * handles the choice.
 */
package com.galletix.thundersales.views.tab.order

import android.app.AlertDialog
import android.view.View
import com.galletix.thundersales.models.Trans

class TransactionLongClickListener(val adapter: OrderFragment.OrderAdapter, val tHdr: Trans) : View.OnLongClickListener {

    override fun onLongClick(v: View?): Boolean {
        val optionList = mutableListOf<String>()
        // Only transactions of type 3 or 4 that have a trans_no get the cancel item; all others,
        // including type 3 with an empty trans_no, get delete.
        if ((tHdr.trans_type == 3 || tHdr.trans_type == 4) && tHdr.trans_no.isNotEmpty()) {
            optionList.add("Cancel Transaction")
        } else {
            optionList.add("Delete")
        }
        optionList.add("Cancel")

        val options = optionList.toTypedArray()
        val builder = AlertDialog.Builder(adapter.fragment.activity!!)
        builder.setTitle("Transaction Option")
        builder.setItems(options, TransactionOptionListener(this))
        builder.create().show()
        return true
    }

}
