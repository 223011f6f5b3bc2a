/*
 * Holds the five text views of one payment row, looked up once when the holder is built. It has no
 * binding code of its own, so whatever creates it must fill in their text.
 */
package com.galletix.thundersales.views.components.holder

import android.view.View
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.galletix.thundersales.R

class SummaryPayViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    var payNoTxtView   : TextView = itemView.findViewById(R.id.payNoTxtView)
    var transDateTxtView   : TextView = itemView.findViewById(R.id.transDateTxtView)
    var transPayAmtTxtView   : TextView = itemView.findViewById(R.id.transPayAmtTxtView)
    var unappAmtTxtView     : TextView = itemView.findViewById(R.id.unappAmtTxtView)
    var cancelStatusTxtView        : TextView = itemView.findViewById(R.id.cancelStatusTxtView)

}
