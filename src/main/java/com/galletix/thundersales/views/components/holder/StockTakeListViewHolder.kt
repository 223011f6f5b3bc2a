/*
 * Binds one stock-take row. The constructor caches the row's buttons, images, text and quantity
 * views. bindView attaches handlers that change the row's detail quantity by one, or pass view and
 * delete actions to the owning fragment. Each quantity change is written to the detail, shown in
 * the edit field, then sent to the fragment for recalculation.
 */
package com.galletix.thundersales.views.components.holder

import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.galletix.thundersales.R
import com.galletix.thundersales.models.OutletStockTakeDtl
import com.galletix.thundersales.utils.extension.toStringAsFixed
import com.galletix.thundersales.views.modules.stocktake.summary.StockTakeListFragment

abstract class StockTakeListViewHolder : RecyclerView.ViewHolder {
    /**
     * The fragment receives every row action and supplies the company's stock decimal places used
     * for formatting.
     */
    private val frag: StockTakeListFragment
    var plusBtn : Button
    var minusBtn: Button
    var stkImgView: ImageView
    var stkDeleteImgView : ImageView
    var stkDescTxtView : TextView
    var stkCodeTxtView : TextView
    var stkPriceTxtView : TextView
    var stkBalQtyTxtView : TextView
    var stkExpDateTxtView: TextView
    var qtyEditTxt: EditText

    constructor(itemView: View, frag: StockTakeListFragment) : super(itemView) {
        this.frag = frag
        plusBtn  = itemView.findViewById(R.id.plusBtn)
        minusBtn = itemView.findViewById(R.id.minusBtn)
        stkImgView = itemView.findViewById(R.id.stkImgView)
        stkDeleteImgView = itemView.findViewById(R.id.stkDeleteImgView)
        stkDescTxtView = itemView.findViewById(R.id.stkDescTxtView)
        stkCodeTxtView = itemView.findViewById(R.id.stkCodeTxtView)
        stkPriceTxtView = itemView.findViewById(R.id.stkPriceTxtView)
        stkBalQtyTxtView = itemView.findViewById(R.id.stkBalQtyTxtView)
        stkExpDateTxtView  = itemView.findViewById(R.id.stkExpDateTxtView)
        qtyEditTxt = itemView.findViewById(R.id.qtyEditTxt)
    }

    /**
     * The listeners capture dtl and idxDtl at bind time, and calling bindView again replaces the
     * earlier handlers.
     */
    fun bindView(dtl: OutletStockTakeDtl, idxDtl: Int){
        // qty operation
        plusBtn.setOnClickListener {
            dtl.quantity = dtl.quantity.plus(1)
            // Formats the value to the company's stock_decimal places, and the minus handler later
            // parses this same text.
            val qty = dtl.quantity.toStringAsFixed(frag.stM.mCompInfo.stock_decimal)
            qtyEditTxt.setText(qty)
            frag.updateAndCalculateDtl(dtl)
        }

        minusBtn.setOnClickListener {
            val qty = qtyEditTxt.text.toString()
            // Minus reads the edit field rather than dtl.quantity. An empty field does nothing,
            // and text that cannot be parsed counts as 0.0, which leads to deletion.
            if(qty.isNotEmpty()){
                val _qty = qty.toDoubleOrNull() ?: 0.0
                // For example, a field showing 2 lowers the quantity to 1, while a field showing 1
                // or 0.5 deletes the row instead of going to zero or below.
                when (_qty > 1) {
                    true -> {
                        dtl.quantity = dtl.quantity.minus(1)
                        val qty = dtl.quantity.toStringAsFixed(frag.stM.mCompInfo.stock_decimal)
                        qtyEditTxt.setText(qty)
                        frag.updateAndCalculateDtl(dtl)
                    }
                    false -> {
                        frag.performDeleteDtl(idxDtl)
                    }
                }
            }

        }

        // view item dtl
        stkImgView.setOnClickListener { frag.viewItemDtl(dtl, idxDtl) }
        stkDescTxtView.setOnClickListener { frag.viewItemDtl(dtl, idxDtl) }
        stkCodeTxtView.setOnClickListener { frag.viewItemDtl(dtl, idxDtl) }

        // delete dtl
        stkDeleteImgView.setOnClickListener { frag.showDeleteDialog(idxDtl) }
    }
}
