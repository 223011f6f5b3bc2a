/*
 * Binds Stock items to RecyclerView rows, using a grid holder or a table holder depending on the
 * layout manager's span count. Both branches fill the same fields: description, code, price,
 * balance with colour, sold quantity, barcode, cost and image. Price and cost are masked through
 * priceEncrypt when the settings ask for it, and per-user show or hide rules are applied last. The
 * list is replaced through setStockList, which also passes it to the lazily built filter, or
 * through filterStockList, which leaves the filter's list alone.
 */
package com.galletix.thundersales.views.adapter

import android.content.Context
import android.os.Build
import android.view.View
import android.view.ViewGroup
import android.widget.Filter
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.galletix.thundersales.R
import com.galletix.thundersales.models.CompanyInfo
import com.galletix.thundersales.models.Stock
import com.galletix.thundersales.utils.ConfigureManager
import com.galletix.thundersales.utils.SettingManager
import com.galletix.thundersales.utils.extension.currency
import com.galletix.thundersales.utils.extension.priceEncrypt
import com.galletix.thundersales.utils.extension.toQtyFormat
import com.galletix.thundersales.utils.extension.toStringAsFixed
import com.galletix.thundersales.views.components.holder.StockListGridViewHolder
import com.galletix.thundersales.views.components.holder.StockListTableViewHolder
import com.galletix.thundersales.views.modules.stock.StockListActivity
import com.squareup.picasso.Picasso

/**
 * settingManager and confManager default to null but are dereferenced with !! on every bind and in
 * getFilter, so both must be passed in. Without a layoutManager, every row uses the grid holder.
 */
class StockListAdapter (private val ctx           : Context,
                        private val layoutManager : GridLayoutManager?      = null,
                        private var imgPathURL    : String = "",
                        private var compInfo      : CompanyInfo = CompanyInfo(),
                        private var settingManager: SettingManager? = null,
                        private var confManager   : ConfigureManager? = null) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Held by reference, not copied, so the list passed to either setter is the one shown.
     */
    private var stockList  = ArrayList<Stock>()
    var filter: StockListFilter? = null
    /**
     * When true, every bind shows the "N Sold" line.
     */
    var isShowSoldQty      = false
    /**
     * A value of 2 turns on name group headers in table mode, and any other value shows plain
     * descriptions.
     */
    var filterTypeSec      = 1
    /**
     * Controls whether a non-empty description2 is appended in brackets.
     */
    var isShowDesc2        = true
    /**
     * Name of the last group seen in table mode. It carries across bind calls, so whether a header
     * shows depends on the order in which rows are bound.
     */
    private var temp       = ""


    /**
     * The ordinals serve as view type ints: SMALL is 0 (grid) and DETAILED is 1 (table).
     */
    enum class ViewType {
        SMALL, DETAILED
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        if (viewType == ViewType.DETAILED.ordinal) {
            return StockListTableViewHolder(parent)
        }
        return StockListGridViewHolder(parent)
    }

    override fun onBindViewHolder(viewHolder: RecyclerView.ViewHolder, position: Int) {
        val stockListItem = stockList[position]

        // 0 is ViewType.SMALL.ordinal, the grid layout.
        if (getItemViewType(position) == 0) {
            /* Grid view */
            val holder = viewHolder as StockListGridViewHolder
            holder.stkDescTxtView.text  = stockListItem.description

            // For example, description "Bolt" with description2 "M6" shows "Bolt (M6)".
            if (stockListItem.description2.isNotEmpty() && isShowDesc2) {
                holder.stkDescTxtView.text = String.format(
                    "%s (%s)",
                    stockListItem.description,
                    stockListItem.description2
                )
            }
            holder.stkCodeTxtView.text  = stockListItem.stock_code
            val ref_price = toStringAsFixed(stockListItem.ref_price, compInfo.price_decimal)
            holder.stkPriceTxtView.text = ref_price.currency()

            // Masking needs both the user-level encode flag and the ref-price flag; otherwise the
            // plain price set just above stays.
            if (settingManager!!.userSetting.isEncodePrice && settingManager!!.isEncodeRefPrice()) {
                holder.stkPriceTxtView.text = ref_price.priceEncrypt(settingManager!!.userSetting.priceEncoding.price_enc_list).currency()
            }

            var uom = ""
            val bal_qty : Double = stockListItem.bal_qty
            // The quantity is rounded to stock_decimal places and followed by a space and the unit
            // of measure.
            uom = "${toStringAsFixed(bal_qty, compInfo.stock_decimal)} ${stockListItem.uom}"

            holder.stkBalQtyTxtView.text = uom

            // Context.getColor(Int) exists from API 23 (M), so older versions go through
            // Resources.getColor.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // The positive colour is set on every bind because holders are recycled. Without
                // this, a view that once showed a non-positive balance would keep the negative
                // colour.
                holder.stkBalQtyTxtView.setTextColor(ctx.getColor(R.color.colorBalQtyPositive))
            } else {
                holder.stkBalQtyTxtView.setTextColor(ctx.resources.getColor(R.color.colorBalQtyPositive))
            }

            // A zero balance counts as negative and gets the negative colour.
            if (bal_qty <= 0.0) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    holder.stkBalQtyTxtView.setTextColor(ctx.getColor(R.color.colorBalQtyNegative))
                } else {
                    holder.stkBalQtyTxtView.setTextColor(ctx.resources.getColor(R.color.colorBalQtyNegative))
                }
            }

            // Reset to GONE on each bind so a recycled view does not keep a sold line from an
            // earlier item.
            holder.stkSoldQtyTxtView.visibility = View.GONE
            if (isShowSoldQty) {
                holder.stkSoldQtyTxtView.visibility = View.VISIBLE
                holder.stkSoldQtyTxtView.text = "${stockListItem.iv_sold_qty.toQtyFormat()} Sold"
            }

            holder.stkBarcodeTxtView.text = stockListItem.barcode
            val ref_cost = toStringAsFixed(stockListItem.ref_cost, compInfo.price_decimal)
            holder.stkCostTxtView.text = ref_cost.currency()

            /* Encode Cost */
            if (settingManager!!.userSetting.isEncodePrice && settingManager!!.isEncodeRefCost()) {
                // Same two-flag rule as the price, here with the cost flag.
                holder.stkCostTxtView.text = toStringAsFixed(stockListItem.ref_cost, compInfo.price_decimal).priceEncrypt(settingManager!!.userSetting.priceEncoding.price_enc_list).currency()
            }

            // Plain concatenation of the shared prefix and the item's img_path.
            val imageURL = "$imgPathURL${stockListItem.img_path}"

            // Cancelling first stops a load started for the previous item bound to this recycled
            // view from landing on the new item. The dummy image then shows until the new load
            // finishes.
            Picasso.get().cancelRequest(holder.stkImgView)
            holder.stkImgView.setImageResource(R.drawable.stock_dummy)

            // An empty img_path keeps the dummy image and starts no load.
            if (stockListItem.img_path.isNotEmpty()) {
                Picasso
                    .get()
                    .load(imageURL)
                    .resize(400, 400)
                    .centerInside()
                    .into(holder.stkImgView)
            }

            // The host context must be a StockListActivity or the cast throws. The position passed
            // is the one captured at bind time.
            holder.itemView.setOnClickListener { view ->
                (view.context as StockListActivity).viewDetail(stockListItem, position)
            }

            // Runs last because it overwrites the balance text and cost visibility set above.
            checkGridViewBasedOnSetting(holder, stockListItem)
        } else {
            /* Table view when the layout has a single span */
            val holder   = viewHolder as StockListTableViewHolder

            if (filterTypeSec == 2) {
                // With names A, A, B bound in order: the first A shows a header and sets temp to
                // A, the second A shows none, and B shows a header again.
                if (stockListItem.name != temp) {
                    temp = stockListItem.name
                    if (!holder.isShowPageTitle)
                        holder.isShowPageTitle = true
                } else {
                    holder.isShowPageTitle = false
                }

                if (stockListItem.description2.isNotEmpty() && isShowDesc2) {
                    if (holder.isShowPageTitle) {
                        // For example, "[ Tools ]\nBolt (M6) " with the group name on its own line
                        // above.
                        holder.stkDescTxtView.text = "[ ${stockListItem.name} ]\n${stockListItem.description}" + " (${stockListItem.description2}) "
                    } else {
                        holder.stkDescTxtView.text = "${stockListItem.description}" + " (${stockListItem.description2}) "
                    }
                } else {
                    if (holder.isShowPageTitle) {
                        holder.stkDescTxtView.text = "[ ${stockListItem.name} ]\n${stockListItem.description}"
                    } else {
                        holder.stkDescTxtView.text = "${stockListItem.description}"
                    }
                }

            } else {
                if (stockListItem.description2.isNotEmpty() && isShowDesc2) {
                    holder.stkDescTxtView.text = "${stockListItem.description}" + " (${stockListItem.description2}) "
                } else {
                    holder.stkDescTxtView.text = "${stockListItem.description}"
                }
            }

            // From here the table branch fills the remaining fields by the same rules as the grid
            // branch.
            holder.stkCodeTxtView.text  = stockListItem.stock_code
            val ref_price = toStringAsFixed(stockListItem.ref_price, compInfo.price_decimal)
            holder.stkPriceTxtView.text = ref_price.currency()

            if (settingManager!!.userSetting.isEncodePrice && settingManager!!.isEncodeRefPrice()) {
                holder.stkPriceTxtView.text = ref_price.priceEncrypt(settingManager!!.userSetting.priceEncoding.price_enc_list).currency()
            }

            var uom = ""
            val bal_qty : Double = stockListItem.bal_qty
            uom = "${toStringAsFixed(bal_qty, compInfo.stock_decimal)} ${stockListItem.uom}"

            holder.stkBalQtyTxtView.text = uom

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                holder.stkBalQtyTxtView.setTextColor(ctx.getColor(R.color.colorBalQtyPositive))
            } else {
                holder.stkBalQtyTxtView.setTextColor(ctx.resources.getColor(R.color.colorBalQtyPositive))
            }

            if (bal_qty <= 0.0) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    holder.stkBalQtyTxtView.setTextColor(ctx.getColor(R.color.colorBalQtyNegative))
                } else {
                    holder.stkBalQtyTxtView.setTextColor(ctx.resources.getColor(R.color.colorBalQtyNegative))
                }
            }

            holder.stkSoldQtyTxtView.visibility = View.GONE
            if (isShowSoldQty) {
                holder.stkSoldQtyTxtView.visibility = View.VISIBLE
                holder.stkSoldQtyTxtView.text = "${stockListItem.iv_sold_qty.toQtyFormat()} Sold"
            }

            holder.stkBarcodeTxtView.text = stockListItem.barcode
            val ref_cost = toStringAsFixed(stockListItem.ref_cost, compInfo.price_decimal)
            holder.stkCostTxtView.text = ref_cost.currency()

            /* Encode Cost */
            if (settingManager!!.userSetting.isEncodePrice && settingManager!!.isEncodeRefCost()) {
                holder.stkCostTxtView.text = toStringAsFixed(stockListItem.ref_cost, compInfo.price_decimal).priceEncrypt(settingManager!!.userSetting.priceEncoding.price_enc_list).currency()
            }

            val imageURL = "$imgPathURL${stockListItem.img_path}"

            Picasso.get().cancelRequest(holder.stkImgView)
            holder.stkImgView.setImageResource(R.drawable.stock_dummy)

            if (stockListItem.img_path.isNotEmpty()) {
                Picasso
                    .get()
                    .load(imageURL)
                    .resize(400, 400)
                    .centerInside()
                    .into(holder.stkImgView)
            }

            holder.itemView.setOnClickListener { view ->
                (view.context as StockListActivity).viewDetail(stockListItem, position)
            }

            // Applied last for the same reason as in the grid branch.
            checkTblViewBasedOnSetting(holder, stockListItem)
        }
    }

    override fun getItemCount(): Int {
        return stockList.size
    }

    /**
     * Every position gets the same type: a span count of 1 gives DETAILED and any other count
     * gives SMALL. After changing the span count, the rows must be rebound for the new holders to
     * be used.
     */
    override fun getItemViewType(position: Int): Int {
        return if (layoutManager != null) {
            when (layoutManager.spanCount == 1) {
                true  -> ViewType.DETAILED.ordinal
                false -> ViewType.SMALL.ordinal
            }
        } else ViewType.SMALL.ordinal

    }

    private fun checkTblViewBasedOnSetting(itemView: StockListTableViewHolder, stk: Stock) {
        // When balances are hidden, only the unit of measure remains and the number is discarded.
        if(!settingManager!!.userSetting.isShowBalQty) {
            itemView.stkBalQtyTxtView.text = stk.uom
        }

        /* Show Cost */
        itemView.stkCostTxtView.visibility = View.GONE

        // Cost shows only when both the user setting and the configure flag allow it. Otherwise
        // its text is also cleared, so the value does not linger in the hidden view.
        if (settingManager!!.userSetting.isShowItemCost && confManager!!.configure.isShowItemCost) {
            itemView.stkCostTxtView.visibility = View.VISIBLE
        } else {
            itemView.stkCostTxtView.text = ""
        }
    }

    private fun checkGridViewBasedOnSetting(itemView: StockListGridViewHolder, stk: Stock) {
        // Same rules as the table version, applied to the grid holder.
        if(!settingManager!!.userSetting.isShowBalQty) {
            itemView.stkBalQtyTxtView.text = stk.uom
        }

        /* Show Cost */
        itemView.stkCostTxtView.visibility = View.GONE

        if (settingManager!!.userSetting.isShowItemCost && confManager!!.configure.isShowItemCost) {
            itemView.stkCostTxtView.visibility = View.VISIBLE
        } else {
            itemView.stkCostTxtView.text = ""
        }
    }

    /**
     * The filter is built once, on the first call. isSearchItemCode is read only at that moment,
     * so later configure changes do not reach an existing filter.
     */
    fun getFilter(): Filter {
        if (filter == null) {
            filter = StockListFilter(stockList, this, (confManager!!.configure.isSearchItemCode))
        }
        return filter!!
    }

    /**
     * Also hands the new list to an already built filter. When no filter exists yet, getFilter
     * later picks up this list.
     */
    fun setStockList(listOfStock: ArrayList<Stock>) {
        stockList = listOfStock
        filter?.setFilterStockList(stockList)
        notifyDataSetChanged()
    }

    /**
     * Swaps the shown list without touching the filter's own list, so later filtering still works
     * from the list given to setStockList.
     */
    fun filterStockList(listOfStock: ArrayList<Stock>) {
        stockList = listOfStock
        notifyDataSetChanged()
    }
}
