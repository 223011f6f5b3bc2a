/*
 * Binds one cart line (a TransDtl) to a summary row and sends the row's button and text taps to
 * the hosting CartListingActivity. That activity does the work: stock and van-sales checks, price
 * rules, totals, sold quantity, deletion and detail screens. The row only changes the line's
 * quantity and price fields and refreshes its own quantity, price and discount views. The activity
 * is reached by casting each clicked view's context, so the row must be inflated inside a
 * CartListingActivity. The view fields are looked up when the holder is built, so bindView can use
 * them on any call.
 */
package com.galletix.thundersales.views.components.holder

import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.recyclerview.widget.RecyclerView

import com.galletix.thundersales.R
import com.galletix.thundersales.models.TransDtl
import com.galletix.thundersales.utils.extension.currency
import com.galletix.thundersales.utils.extension.toStringAsFixed
import com.galletix.thundersales.views.tab.order.summary.CartListingActivity
import com.galletix.thundersales.views.tab.order.summary.SummaryDtlFragment

/**
 * Abstract, so a concrete adapter subclass creates it; the fragment is held only to read compInfo
 * for decimal places.
 */
abstract class SummaryDtlViewHolder(itemView: View, private val frag: SummaryDtlFragment) : RecyclerView.ViewHolder(itemView) {
    /**
     * Each call replaces all six click listeners, so a recycled holder acts on the latest dtl and
     * idxDtl it was bound to.
     */
    fun bindView(dtl: TransDtl, idxDtl:Int) {
        val compInfo = frag.compInfo

        // The stock check receives the quantity as it would be after the increment, and its
        // callback runs the rest only when it passes true.
        plusBtn.setOnClickListener{ v ->
            (v.context as CartListingActivity).checkStkBalQtyCtrl(dtl.quantity + 1, dtl) {

                if(it){
                    // stop when the van sales quantity would be exceeded
                    if((v.context as CartListingActivity).checkVanSalesIsOverQty(dtl, 1.0))
                        return@checkStkBalQtyCtrl

                    (v.context as CartListingActivity).callSummaryPayFragment()

                    // The quantity is raised before checkPriceRule runs, so the rule is evaluated
                    // with the new quantity.
                    dtl.quantity += 1
                    qtyEditTxt.setText(dtl.quantity.toStringAsFixed(compInfo.stock_decimal))

                    val priceDtl = (v.context as CartListingActivity).checkPriceRule(dtl)
                    dtl.unit_price = priceDtl.unit_price
                    dtl.disc_pattern = priceDtl.disc_pattern

                    stkPriceTxtView.setText(dtl.unit_price.toStringAsFixed(compInfo.price_decimal).currency())
                    stkDiscountTxtView.setText(dtl.disc_pattern)
                    // The discount row is hidden unless the price rule returned a non-empty
                    // discount pattern.
                    stkListLLayout.visibility = View.GONE
                    if (dtl.disc_pattern.isNotEmpty()) stkListLLayout.visibility = View.VISIBLE

                    (v.context as CartListingActivity).calculateTransHdrAndDtl(dtl,idxDtl)

                    //VanSalesStockLimit
                    (v.context as CartListingActivity).updateSoldQty(dtl, 1.0,true)
                }

            }

        }

        // Decides from the edit text, not dtl.quantity: "3" becomes 2, while "1", "0.5" or text
        // that does not parse deletes the line; empty text does nothing.
        minusBtn.setOnClickListener{
            val dQty = qtyEditTxt.text.toString()
            if(dQty.isNotEmpty()){
                val dQty2 = dQty.toDoubleOrNull()
                if(dQty2 != null && dQty2 > 1.0){
                    (it.context as CartListingActivity).callSummaryPayFragment()

                    // The decrement mirrors the plus path, and the sold quantity is lowered by one
                    // after totals are recalculated.
                    dtl.quantity -= 1
                    qtyEditTxt.setText(dtl.quantity.toStringAsFixed(compInfo.stock_decimal))

                    val priceDtl = (it.context as CartListingActivity).checkPriceRule(dtl)
                    dtl.unit_price = priceDtl.unit_price
                    dtl.disc_pattern = priceDtl.disc_pattern

                    stkPriceTxtView.setText(dtl.unit_price.toStringAsFixed(compInfo.price_decimal).currency())
                    stkDiscountTxtView.setText(dtl.disc_pattern)
                    stkListLLayout.visibility = View.GONE
                    if (dtl.disc_pattern.isNotEmpty()) stkListLLayout.visibility = View.VISIBLE

                    (it.context as CartListingActivity).calculateTransHdrAndDtl(dtl,idxDtl)

                    //VanSalesStockLimit
                    (it.context as CartListingActivity).updateSoldQty(dtl, 1.0,false)
                }
                else{
                    (it.context as CartListingActivity).deleteDtlFromCart(idxDtl)

                    (it.context as CartListingActivity).callSummaryPayFragment()

                    // On removal, updateSoldQty is given the line's whole quantity instead of one
                    // unit.
                    Toast.makeText(it.context, " 1 item has been removed from cart", Toast.LENGTH_SHORT).show()

                    //VanSalesStockLimit
                    (it.context as CartListingActivity).updateSoldQty(dtl, dtl.quantity,false)
                }
            }
        }

        // The image, description and code views all open the same detail view for this line.
        stkImgView.setOnClickListener{
            (it.context as CartListingActivity).viewDetail(dtl, idxDtl)
        }

        stkDescTxtView.setOnClickListener{
            (it.context as CartListingActivity).viewDetail(dtl, idxDtl)
        }

        stkCodeTxtView.setOnClickListener{
            (it.context as CartListingActivity).viewDetail(dtl, idxDtl)
        }

        // The delete icon only asks the activity to show a dialog; removal is left to that dialog.
        stkDeleteImgView.setOnClickListener{
            (it.context as CartListingActivity).showDeleteDialog(idxDtl)
        }
    }
    /**
     * These fields are initialised in the constructor, which runs before any bindView call.
     */
    var plusBtn        : Button            = itemView.findViewById(R.id.plusBtn)
    var minusBtn       : Button            = itemView.findViewById(R.id.minusBtn)
    var stkImgView     : ImageView         = itemView.findViewById(R.id.stkImgView)
    var stkTypeTxtView : TextView          = itemView.findViewById(R.id.stkTypeTxtView)
    var stkDeleteImgView     : ImageView         = itemView.findViewById(R.id.stkDeleteImgView)
    var stkDescTxtView : TextView          = itemView.findViewById(R.id.stkDescTxtView)
    var stkCodeTxtView        : TextView          = itemView.findViewById(R.id.stkCodeTxtView)
    var stkPriceTxtView       : TextView          = itemView.findViewById(R.id.stkPriceTxtView)
    var stkBalQtyTxtView : TextView          = itemView.findViewById(R.id.stkBalQtyTxtView)
    var stkDiscountTxtView     : TextView          = itemView.findViewById(R.id.stkDiscountTxtView)
    var qtyEditTxt     : EditText          = itemView.findViewById(R.id.qtyEditTxt)
    var stkRemarkTxtView     : TextView          = itemView.findViewById(R.id.stkRemarkTxtView)
    var stkNotAvailableTxtView     : TextView          = itemView.findViewById(R.id.stkNotAvailableTxtView)
    var stkListLLayout : LinearLayout      = itemView.findViewById(R.id.stkListLLayout)
}
