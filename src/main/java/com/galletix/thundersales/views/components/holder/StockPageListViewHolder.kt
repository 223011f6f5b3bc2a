/*
 * Caches the image and name views of one list row for a RecyclerView adapter, finding each by id
 * once per holder.
 */
package com.galletix.thundersales.views.components.holder

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.galletix.thundersales.R

class StockPageListViewHolder : RecyclerView.ViewHolder {
    var pageImgView: ImageView
    var pageNameTxtView : TextView

    constructor(itemView: View) : super(itemView) {
        pageImgView = itemView.findViewById(R.id.pageImgView)
        pageNameTxtView = itemView.findViewById(R.id.pageNameTxtView)
    }

    /**
     * Inflates the row without attaching it to the parent, because RecyclerView handles
     * attachment, then delegates the lookups to the View constructor.
     */
    constructor(parent: ViewGroup) :
            this(
                LayoutInflater.from(parent.context).inflate(R.layout.stk_page_list_table, parent, false)
            )
}
