/*
 * Fills the price-information list of PriceInfoActivity with four row kinds: section headers,
 * fixed price rows, free-form "other" price rows and sales-history rows. getItemViewType picks the
 * kind from each item's isHeader flag and type code. onCreateViewHolder inflates a matching layout
 * and holder, and onBindViewHolder fills the texts, masking prices with priceEncrypt when
 * SettingManager's flags ask for it. Tapping a price or other row passes a price back to the
 * hosting activity through updatePrice, gated by isChangePriceFromPriceInfo. The caller must
 * assign transManager and pass a non-null setM before rows are bound, and can swap the whole data
 * set with updateList.
 */
package com.galletix.thundersales.views.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast

import androidx.recyclerview.widget.RecyclerView

import com.galletix.thundersales.R
import com.galletix.thundersales.models.CompanyInfo
import com.galletix.thundersales.models.SalesInvHistDtl
import com.galletix.thundersales.utils.SettingManager
import com.galletix.thundersales.utils.TransManager
import com.galletix.thundersales.utils.extension.currency
import com.galletix.thundersales.utils.extension.priceEncrypt
import com.galletix.thundersales.utils.extension.toStringAsFixed
import com.galletix.thundersales.views.tab.mCurrency
import com.galletix.thundersales.views.tab.order.addtocart.priceinfo.PriceInfoActivity

import java.util.ArrayList

/**
 * lastDisc is shown under the Last Purchase Price row and sent back with it; setM defaults to
 * null, but every non-header bind dereferences it with !!, so a null value throws at bind time.
 */
class PriceInfoCustomAdapter (
    context: Context, 
    var listItemArrayList: ArrayList<PriceInfoActivity.ListOfItem>,
    private val lastDisc: String,
    private var setM: SettingManager? = null
) :

    RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    //inflater for layout
    private val inflater: LayoutInflater = LayoutInflater.from(context)
    /**
     * Must be assigned before any price or other row is bound, or reading it throws
     * UninitializedPropertyAccessException.
     */
    lateinit var transManager: TransManager
    /**
     * Supplies price_decimal and stock_decimal for formatting; a fresh CompanyInfo is used unless
     * the caller replaces it.
     */
    var compInfo = CompanyInfo()
    /**
     * When false, tapping a price row, or an other row whose value parses, only shows a refusal
     * toast and does not call updatePrice.
     */
    var isChangePriceFromPriceInfo = true

    override fun getItemCount(): Int {
        return listItemArrayList.size
    }

    /**
     * isHeader wins over type, so a header with type 0 is still a header; otherwise type 0 gives
     * price, 1 gives history, and any other code, e.g. 2, gives other.
     */
    override fun getItemViewType(position: Int): Int {
        val layout = if(listItemArrayList[position].isHeader) {
            LAYOUT_HEADER
        } else if(!listItemArrayList[position].isHeader && listItemArrayList[position].type == 0) {
            LAYOUT_PRICE
        } else if(!listItemArrayList[position].isHeader && listItemArrayList[position].type == 1) {
            LAYOUT_HISTORY
        } else {
            LAYOUT_OTHER
        }

        return layout
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = when (viewType) {
            LAYOUT_HEADER -> {
                inflater.inflate(R.layout.section_header, parent, false)
            }
            LAYOUT_PRICE -> {
                inflater.inflate(R.layout.list_priceinfo_row, parent, false)
            }
            LAYOUT_HISTORY -> {
                inflater.inflate(R.layout.list_purchasehistory_row, parent, false)
            }
            else -> {
                inflater.inflate(R.layout.list_priceinfo_row, parent, false)
            }
        }

        // Other rows reuse the price row layout, so they share MyViewHolderPriceList with price
        // rows.
        return when (viewType) {
            LAYOUT_HEADER -> {
                MyViewHolderSecHeader(view)
            }
            LAYOUT_HISTORY -> {
                MyViewHolderHistory(view)
            }
            else -> {
                MyViewHolderPriceList(view)
            }
        }
    }

    /**
     * Keeps the given list itself rather than a copy and redraws every row.
     */
    fun updateList(tempList: ArrayList<PriceInfoActivity.ListOfItem>) {
        listItemArrayList = tempList
        notifyDataSetChanged()
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {

        when(holder.itemViewType) {
            LAYOUT_HEADER -> {
                (holder as MyViewHolderSecHeader).tvHeader.text = listItemArrayList[position].name
            }

            LAYOUT_PRICE -> {
                val itemHolder = holder as MyViewHolderPriceList
                itemHolder.titleTxtView.text = listItemArrayList[position].name
                // Both the plain and the masked text start from this value, derived from the
                // item's price and compInfo.price_decimal.
                val acPrice = transManager.priceFormatDouble(compInfo.price_decimal, listItemArrayList[position].price)
                itemHolder.dtlTxtView.text = acPrice.currency()

                // Mask the prices the settings mark as encoded
                if(setM!!.userSetting.isEncodePrice) {
                    // Masking is chosen by exact row name, so labels must match these strings; a
                    // row that matches no name, or whose per-field flag is off, keeps the plain
                    // currency text.
                    if(listItemArrayList[position].name == "Last Purchase Price" && setM!!.isEncodeLastPrice()) {
                        itemHolder.dtlTxtView.text = acPrice.priceEncrypt(setM!!.userSetting.priceEncoding.price_enc_list).currency()
                    } else if(listItemArrayList[position].name == "Reference Price" && setM!!.isEncodeRefPrice()) {
                        itemHolder.dtlTxtView.text = acPrice.priceEncrypt(setM!!.userSetting.priceEncoding.price_enc_list).currency()
                    } else if(listItemArrayList[position].name == "Minimum Price" && setM!!.isEncodeMinPrice()) {
                        itemHolder.dtlTxtView.text = acPrice.priceEncrypt(setM!!.userSetting.priceEncoding.price_enc_list).currency()
                    } else if(listItemArrayList[position].name == "Maximum Price" && setM!!.isEncodeMaxPrice()) {
                        itemHolder.dtlTxtView.text = acPrice.priceEncrypt(setM!!.userSetting.priceEncoding.price_enc_list).currency()
                    } else if(listItemArrayList[position].name == "Cost" && setM!!.isEncodeRefCost()) {
                        itemHolder.dtlTxtView.text = acPrice.priceEncrypt(setM!!.userSetting.priceEncoding.price_enc_list).currency()
                    }
                }

                // Holders are recycled, so the discount line is cleared and hidden first;
                // otherwise a row could keep text from an earlier Last Purchase Price binding.
                itemHolder.discTxtView.text = ""
                itemHolder.discTxtView.visibility = View.GONE

                if(listItemArrayList[position].name == "Last Purchase Price" && lastDisc.isNotEmpty()) {
                    itemHolder.discTxtView.text = lastDisc
                    itemHolder.discTxtView.visibility = View.VISIBLE
                }

                itemHolder.itemView.setOnClickListener { v ->
                    if(isChangePriceFromPriceInfo) {
                        // The toast echoes the displayed text, which is the masked form whenever
                        // masking applied.
                        Toast.makeText(v.context, "You choose ${itemHolder.dtlTxtView.text}", Toast.LENGTH_SHORT).show()
                        // Only Last Purchase Price sends lastDisc along; every other price row
                        // sends an empty string. The cast requires the row to live inside
                        // PriceInfoActivity.
                        if (listItemArrayList[position].name == "Last Purchase Price") {
                            (v.context as PriceInfoActivity).updatePrice(listItemArrayList[position].price, 0, null, lastDisc)
                        }  else {
                            (v.context as PriceInfoActivity).updatePrice(listItemArrayList[position].price, 0, null, "")
                        }
                    } else {
                        Toast.makeText(v.context, "You're not allowed to change price", Toast.LENGTH_SHORT).show()
                    }
                }
            }

            LAYOUT_OTHER -> {
                val itemHolder = holder as MyViewHolderPriceList
                itemHolder.titleTxtView.text = listItemArrayList[position].name
                // otherPrice is a string; when it does not parse as a number, it is shown verbatim
                // instead of formatted.
                val acPrice = listItemArrayList[position].otherPrice.toDoubleOrNull()
                if (acPrice != null) {
                    val otherPrice = transManager.priceFormatDouble(compInfo.price_decimal, listItemArrayList[position].otherPrice.toDouble())
                    itemHolder.dtlTxtView.text = otherPrice.currency()
                    // Unlike price rows, only the general isEncodePrice flag is checked here, with
                    // no per-field flag.
                    if(setM!!.userSetting.isEncodePrice) {
                        itemHolder.dtlTxtView.text = otherPrice.priceEncrypt(setM!!.userSetting.priceEncoding.price_enc_list).currency()
                    }
                } else {
                    itemHolder.dtlTxtView.text = listItemArrayList[position].otherPrice
                }
                // A numeric value, e.g. "12.5", is gated by isChangePriceFromPriceInfo; a
                // non-numeric one, e.g. "N/A", skips that check and always sends 0.0.
                itemHolder.itemView.setOnClickListener { v ->
                    if (acPrice != null) {
                        if(isChangePriceFromPriceInfo) {
                            Toast.makeText(v.context, "You choose ${itemHolder.dtlTxtView.text}", Toast.LENGTH_SHORT).show()
                            (v.context as PriceInfoActivity).updatePrice(listItemArrayList[position].otherPrice.toDouble(), 0, null, "")
                        } else {
                            Toast.makeText(v.context, "You're not allowed to change price", Toast.LENGTH_SHORT).show()
                        }
                    } else {
                        Toast.makeText(v.context, "You choose ${itemHolder.dtlTxtView.text}", Toast.LENGTH_SHORT).show()
                        (v.context as PriceInfoActivity).updatePrice(0.0, 0, null, "")
                    }

                }
            }

            LAYOUT_HISTORY -> {
                val itemHolder = holder as MyViewHolderHistory
                // Throws ClassCastException if salesInvDtl holds any other type.
                val salesInv = listItemArrayList[position].salesInvDtl as SalesInvHistDtl
                // The sequence is zero-based, so salesInvDtlSeq 0 is shown as "1.".
                val tempPosition = listItemArrayList[position].salesInvDtlSeq + 1
                itemHolder.infoTxtView.text = "$tempPosition. ${salesInv.trans_no} ( ${salesInv.created_at} )"
                val tempQty = salesInv.quantity.toStringAsFixed(compInfo.stock_decimal)
                val tempPrice = salesInv.unit_price.toStringAsFixed(compInfo.price_decimal)
                itemHolder.historyPriceTxtView.text = "$mCurrency ${tempPrice} x $tempQty ${salesInv.uom}"
                // History prices are masked under the same flag as Last Purchase Price; quantity
                // and uom stay readable.
                if(setM!!.userSetting.isEncodePrice && setM!!.isEncodeLastPrice()) {
                    itemHolder.historyPriceTxtView.text = "$mCurrency ${tempPrice.priceEncrypt(setM!!.userSetting.priceEncoding.price_enc_list)} x ${tempQty} ${salesInv.uom}"
                }
                // Cleared first because holders are recycled; a disc_pattern of "0" leaves it
                // blank, and any other pattern is shown verbatim.
                itemHolder.discountTxtView.text = ""
                if(salesInv.disc_pattern != "0") {
                    itemHolder.discountTxtView.text = salesInv.disc_pattern
                }
            }
        }

    }

    inner class MyViewHolderSecHeader(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var tvHeader : TextView = itemView.findViewById(R.id.tvHeader) as TextView
    }

    inner class MyViewHolderPriceList(v: View) : RecyclerView.ViewHolder(v) {

        var titleTxtView = v.findViewById(R.id.priceTitleTxtView) as TextView
        var dtlTxtView = v.findViewById(R.id.priceDtlTxtView) as TextView
        var discTxtView = v.findViewById(R.id.discTxtView) as TextView

    }

    inner class MyViewHolderHistory(v: View) : RecyclerView.ViewHolder(v) {

        var infoTxtView = v.findViewById(R.id.infoTxtView) as TextView
        var historyPriceTxtView = v.findViewById(R.id.historyPriceTxtView) as TextView
        var discountTxtView = v.findViewById(R.id.discountTxtView) as TextView

    }

    /**
     * View type codes shared by getItemViewType, onCreateViewHolder and onBindViewHolder; they
     * must stay distinct.
     */
    companion object {
        private const val LAYOUT_HEADER = 0
        private const val LAYOUT_PRICE = 1
        private const val LAYOUT_HISTORY = 2
        private const val LAYOUT_OTHER = 3
    }
}
