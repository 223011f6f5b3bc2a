package com.galletix.thundersales.views.adapter

import android.widget.Filter
import com.galletix.thundersales.models.StockBatch
import com.galletix.thundersales.views.modules.stock.StockBatchActivity

/**
 * Keeps the batches whose code, description or remark holds every word of the query, case
 * ignored; an empty query gives the whole list.
 */
class BatchFilter(private val filterList: ArrayList<StockBatch>,
                  private val adapter: StockBatchActivity.BatchAdapter) : Filter() {

    override fun performFiltering(constraint: CharSequence?): FilterResults {
        val words = constraint.toString().lowercase().split(" ").filter { it.isNotEmpty() }
        val filtered = ArrayList(filterList.filter { b ->
            val text = "${b.batch_code} ${b.description} ${b.remark1}".lowercase()
            words.all { text.contains(it) }
        })
        return FilterResults().apply {
            values = filtered
            count = filtered.size
        }
    }

    @Suppress("UNCHECKED_CAST")
    override fun publishResults(constraint: CharSequence?, results: FilterResults) {
        adapter.setList(results.values as ArrayList<StockBatch>)
    }
}
