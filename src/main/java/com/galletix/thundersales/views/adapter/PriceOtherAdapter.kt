/*
 * Shows each JSON object in udfList as one row with a caption and a value, inflating the
 * list_priceother_row layout for every view holder the RecyclerView asks for.
 */
package com.galletix.thundersales.views.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.galletix.thundersales.R
import org.json.JSONObject

class PriceOtherAdapter(private val ctx: Context, private val udfList: ArrayList<JSONObject>): RecyclerView.Adapter<PriceOtherViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PriceOtherViewHolder {
        return PriceOtherViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.list_priceother_row, parent, false))
    }

    override fun onBindViewHolder(holder: PriceOtherViewHolder, position: Int) {
        val dataJSON = udfList[position]
        // optString falls back to an empty string, so an object without a "caption" or "value" key
        // shows blank text and does not throw.
        holder.priceTitleTxtView.text = dataJSON.optString("caption", "")
        holder.priceDtlTxtView.text = dataJSON.optString("value", "")
    }

    override fun getItemCount(): Int {
       return udfList.size
    }
}
