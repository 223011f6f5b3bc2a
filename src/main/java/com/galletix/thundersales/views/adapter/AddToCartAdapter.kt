/*
 * Feeds a RecyclerView from one of three lists (stock items, promotions or stock packages), chosen
 * by filterType and filterTypeSec, and draws stock rows as a grid or a table depending on the
 * layout manager's span count. Stock rows take price and quantity formatting from transM, mask
 * prices through SettingManager when encoding is on, and prefill the quantity field from a
 * matching line in transM.mTransDtlList. getFilter creates one filter per list on first use. The
 * set*List methods replace a list and hand it to an existing filter, while the filter*List methods
 * only swap the displayed list. transM must be assigned and setM must be non-null before any stock
 * row is bound.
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
import com.galletix.thundersales.database.DatabaseManager
import com.galletix.thundersales.models.Promotion
import com.galletix.thundersales.models.Stock
import com.galletix.thundersales.models.StockPackage
import com.galletix.thundersales.models.Trans
import com.galletix.thundersales.models.TransDtl
import com.galletix.thundersales.models.UserHasSetting
import com.galletix.thundersales.utils.SettingManager
import com.galletix.thundersales.utils.TransManager
import com.galletix.thundersales.utils.extension.currency
import com.galletix.thundersales.utils.extension.priceEncrypt
import com.galletix.thundersales.utils.extension.toQtyFormat
import com.galletix.thundersales.views.components.holder.AddToCartGridViewHolder
import com.galletix.thundersales.views.components.holder.AddToCartTableViewHolder
import com.galletix.thundersales.views.components.holder.PackageViewHolder
import com.galletix.thundersales.views.components.holder.PromotionViewHolder
import com.galletix.thundersales.views.tab.order.addtocart.AddToCartActivity
import com.squareup.picasso.Picasso

/**
 * setM defaults to null, but both stock bind branches dereference it with !!, so a caller must
 * pass it whenever stock rows can be shown.
 */
class AddToCartAdapter(private  val ctx: Context,
                       private val layoutManager: GridLayoutManager,
                       private val adapterOnClick: AddToCartActivity,
                       var isSearchItemCode :Boolean,
                       private  var setM: SettingManager? = null )
    :RecyclerView.Adapter<RecyclerView.ViewHolder>(){

    /**
     * Each filter is created by getFilter on first use and kept, so the set*List methods can push
     * a new source list into it.
     */
    private var filter: AddToCartFilter?= null
    private var filterPromo : AddToCartPromoFilter? = null
    private var filterPackage : AddToCartPackageFilter? = null
    var db: DatabaseManager? = null

    var isShowSoldQty = false
    var trans: Trans? = null
    /**
     * Binding any stock row or running the detail loaders before this is assigned throws
     * UninitializedPropertyAccessException.
     */
    lateinit var transM: TransManager
    var userHasSettingList = ArrayList<UserHasSetting>()
    /**
     * Prefix joined directly to each stock's img_path with no separator added, so it must already
     * end the way the paths expect.
     */
    var imgPathURL = ""
    /**
     * When filterTypeSec is 1, the value 3 or 5 selects promotions, 4 selects packages and
     * anything else selects stocks; any other filterTypeSec always shows stocks.
     */
    var filterType = 1
    var filterTypeSec = 1
    var isShowDesc2 = true;

    /**
     * Only written in the filterTypeSec 2 branch; the group title decision itself compares
     * neighbours in stockList instead.
     */
    private var temp: String = "";

    /**
     * These lists are replaced wholesale by the set and filter methods rather than edited in
     * place.
     */
    var stockList = ArrayList<Stock>()
    var promotionList = ArrayList<Promotion>()
    var packageList = ArrayList<StockPackage>()

    /**
     * Maps the ordinal from getItemViewType back to a holder; an unknown value falls back to a
     * table holder.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            ViewType.TYPE_GRID.ordinal -> AddToCartGridViewHolder(parent)
            ViewType.TYPE_TABLE.ordinal -> AddToCartTableViewHolder(parent)
            ViewType.TYPE_PROMOTION_TABLE.ordinal -> PromotionViewHolder(parent)
            ViewType.TYPE_PACKAGE_TABLE.ordinal -> PackageViewHolder(parent)
            else -> AddToCartTableViewHolder(parent)
        }
    }

    /**
     * Every branch resets each view it may change, because holders are recycled and would
     * otherwise keep values from an earlier row.
     */
    override fun onBindViewHolder(viewHolder: RecyclerView.ViewHolder, position: Int) {

        // View Grid Layout
        if (getItemViewType(position) == ViewType.TYPE_GRID.ordinal) {

            val stk: Stock = stockList[position]
            val itemView = viewHolder as AddToCartGridViewHolder
            itemView.bindView(stk)
            itemView.transM = this.transM

            // The plain description is set first and then replaced when description2 exists and
            // isShowDesc2 is on, e.g. "Soap" and "Bar" give "Soap (Bar)".
            itemView.stkDescTxtView.setText(stk.description)
            if(stk.description2.isNotEmpty() && isShowDesc2)
                itemView.stkDescTxtView.setText("${stk.description} (${stk.description2})")

            itemView.stkCodeTxtView.setText(stk.stock_code)

            // The reference price is rounded to the company's price_decimal places before currency
            // formatting.
            val refPrice = transM.priceFormatDouble(transM.mCompInfo.price_decimal, stk.ref_price)
            itemView.stkPriceTxtView.setText(refPrice.currency())

            // The masked price replaces the plain text only when both the user's encode flag and
            // isEncodeRefPrice are true.
            if (setM!!.userSetting.isEncodePrice){
                if (setM!!.isEncodeRefPrice()){
                    itemView.stkPriceTxtView.text = refPrice.priceEncrypt(setM!!.userSetting.priceEncoding.price_enc_list).currency()
                }
            }

            var balQty : Double = stk.bal_qty
            // The grid requires userSetting.isDeductQty and adapterOnClick.isVanSalesModule.
            // For example, bal_qty 10 and sold_qty 3 show 7.
            if (adapterOnClick.isVanSalesModule()) {
                // if van sales get minus sold qty
                balQty = stk.bal_qty - stk.sold_qty
            }

            // The balance is formatted to stock_decimal places and followed by the unit, e.g. 7.0
            // with 2 decimals and "PCS" gives "7.00 PCS".
            val balanceQuantity: String = transM.numberFormatDouble(transM.mCompInfo.stock_decimal, balQty)
            itemView.stkBalQtyTxtView.setText("${balanceQuantity} ${stk.uom}")
            // The positive colour is set on every bind so a recycled view does not keep the
            // negative colour. A zero or lower balance then switches to the negative colour.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                itemView.stkBalQtyTxtView.setTextColor(ctx.getColor(R.color.colorBalQtyPositive))
            } else {
                itemView.stkBalQtyTxtView.setTextColor(ctx.getResources().getColor(R.color.colorBalQtyPositive))
            }
            if (balQty <= 0) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    itemView.stkBalQtyTxtView.setTextColor(ctx.getColor(R.color.colorBalQtyNegative))
                } else {
                    itemView.stkBalQtyTxtView.setTextColor(ctx.getResources().getColor(R.color.colorBalQtyNegative))
                }
            }

            // Hidden first so a recycled holder does not keep the sold line when isShowSoldQty is
            // off.
            itemView.stkSoldQtyLinearLayout.visibility = View.GONE
            if (isShowSoldQty){
                itemView.stkSoldQtyLinearLayout.visibility = View.VISIBLE
                itemView.stkSoldQtyTxtView.setText(stk.iv_sold_qty.toQtyFormat() + " Sold")
            }

            // Check is service item or not ?
            if (stk.is_service_item == 1) {
                // A service item shows "Service" in the normal text colour, overriding the balance
                // text and colour chosen above.
                itemView.stkBalQtyTxtView.setText("Service")
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    itemView.stkBalQtyTxtView.setTextColor(ctx.getColor(R.color.colorText))
                } else {
                    itemView.stkBalQtyTxtView.setTextColor(ctx.getResources().getColor(R.color.colorText))
                }
            }

            // check barcode
            itemView.stkBarcodeTxtView.visibility = View.GONE
            if (stk.barcode.isNotEmpty()) {
                itemView.stkBarcodeTxtView.setText(stk.barcode)
                itemView.stkBarcodeTxtView.visibility = View.VISIBLE
            }

            // Cleared here so loadTransDtlToGridView only leaves a quantity when the transaction
            // holds a matching line.
            itemView.qtyEditTxt.setText("")

            // load stock image from imgPathURL
            val stkImgPathURL = imgPathURL + stk.img_path
            // Cancelling the pending load stops an image requested for the holder's previous row
            // from landing on this one. The placeholder stays when img_path is empty.
            Picasso.get().cancelRequest(itemView.stkImgView)
            itemView.stkImgView.setImageResource(R.drawable.stock_dummy)
            if (stk.img_path.isNotEmpty()) {
                Picasso.get()
                    .load(stkImgPathURL)
                    .resize(400, 400)
                    .centerInside()
                    .into(itemView.stkImgView)
            }

            // Order matters: the detail loader may overwrite description, price and quantity, and
            // the settings check runs last because it may replace the balance text with the unit.
            loadTransDtlToGridView(itemView, stk)
            checkGridViewBasedOnSetting(itemView, stk)
        }
        // View Table/List Layout
        else if (getItemViewType(position) == ViewType.TYPE_TABLE.ordinal) {

            val stk: Stock = stockList[position]
            val itemView = viewHolder as AddToCartTableViewHolder
            itemView.bindView(stk)
            itemView.transM = this.transM

            // temp holds the name of the stock last bound in this mode. A name different from the
            // previous stock in the list marks the holder to show the bracketed group title above
            // the description. isShowPageTitle is set on every bind here.
            if(filterTypeSec == 2) {
                if (stk.name != temp){
                    temp = stk.name;
                }
                // A title is shown at position 0 or wherever the name differs from the previous
                // item, e.g. names A, A, B give titles at positions 0 and 2. Only runs of
                // consecutive equal names form one group.
                itemView.isShowPageTitle = position == 0 || stockList[position - 1].name != stk.name

                if(stk.description2.isNotEmpty() && isShowDesc2) {
                    if (itemView.isShowPageTitle){
                        // The bracketed group name sits on its own line above the description;
                        // this branch keeps a trailing space after the closing parenthesis.
                        itemView.stkDescTxtView.setText("[ ${stk.name} ]"+ "\n" + "${stk.description} (${stk.description2}) ")
                    }else{
                        itemView.stkDescTxtView.setText("${stk.description} (${stk.description2}) ")
                    }

                }else {
                    if (itemView.isShowPageTitle){
                        itemView.stkDescTxtView.setText("[ ${stk.name} ]"+ "\n" + stk.description)
                    }else{
                        itemView.stkDescTxtView.setText(stk.description)
                    }
                }
            } else {
                if(stk.description2.isNotEmpty() && isShowDesc2)
                    itemView.stkDescTxtView.setText("${stk.description} (${stk.description2}) ")
                else
                    itemView.stkDescTxtView.setText(stk.description)
            }

            itemView.stkCodeTxtView.setText(stk.stock_code)

            val refPrice = transM.priceFormatDouble(transM.mCompInfo.price_decimal, stk.ref_price)
            itemView.stkPriceTxtView.setText(refPrice.currency())

            if (setM!!.userSetting.isEncodePrice){
                if (setM!!.isEncodeRefPrice()){
                    itemView.stkPriceTxtView.text = refPrice.priceEncrypt(setM!!.userSetting.priceEncoding.price_enc_list).currency()
                }
            }

            var balQty : Double = stk.bal_qty
            // Unlike the grid branch, the table deducts sold_qty only when the user setting has
            // both isDeductQty and isVanSalesModule, e.g. bal_qty 10 and sold_qty 3 show 7.
            if (setM!!.userSetting.isDeductQty) {
                if (setM!!.userSetting.isVanSalesModule) {
                    //if van sales get minus sold qty
                    balQty = stk.bal_qty - stk.sold_qty
                }
            }

            val balanceQuantity = transM.numberFormatDouble(transM.mCompInfo.stock_decimal, balQty)
            itemView.stkBalQtyTxtView.setText("${balanceQuantity} ${stk.uom}")
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                itemView.stkBalQtyTxtView.setTextColor(ctx.getColor(R.color.colorBalQtyPositive))
            } else {
                itemView.stkBalQtyTxtView.setTextColor(ctx.getResources().getColor(R.color.colorBalQtyPositive))
            }
            if (balQty <= 0) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    itemView.stkBalQtyTxtView.setTextColor(ctx.getColor(R.color.colorBalQtyNegative))
                } else {
                    itemView.stkBalQtyTxtView.setTextColor(ctx.getResources().getColor(R.color.colorBalQtyNegative))
                }
            }

            itemView.stkSoldQtyLinearLayout.visibility = View.GONE
            if (isShowSoldQty){
                itemView.stkSoldQtyLinearLayout.visibility = View.VISIBLE
                itemView.stkSoldQtyTxtView.setText(stk.iv_sold_qty.toQtyFormat() + " Sold")
            }

            // Check is service item or not ?
            if (stk.is_service_item == 1) {
                itemView.stkBalQtyTxtView.setText("Service")
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    itemView.stkBalQtyTxtView.setTextColor(ctx.getColor(R.color.colorText))
                } else {
                    itemView.stkBalQtyTxtView.setTextColor(ctx.getResources().getColor(R.color.colorText))
                }
            }

            // check barcode
            itemView.stkBarcodeTxtView.visibility = View.GONE
            if (stk.barcode.isNotEmpty()) {
                itemView.stkBarcodeTxtView.setText(stk.barcode)
                itemView.stkBarcodeTxtView.visibility = View.VISIBLE
            }

            itemView.qtyEditTxt.setText("")

            // load stock image from imgPathURL
            val stkImgPathURL = imgPathURL + stk.img_path
            Picasso.get().cancelRequest(itemView.stkImgView)
            itemView.stkImgView.setImageResource(R.drawable.stock_dummy)
            if (stk.img_path.isNotEmpty()) {
                Picasso.get()
                    .load(stkImgPathURL)
                    .resize(400, 400)
                    .centerInside()
                    .into(itemView.stkImgView)
            }

            // Same order as the grid: detail values first, then the setting checks that may
            // replace the balance text.
            loadTransDtlToView(itemView, stk)
            checkTblViewBasedOnSetting(itemView, stk)
        }else if (getItemViewType(position) == ViewType.TYPE_PROMOTION_TABLE.ordinal){
            // Reads promotionList by position, so getItemCount must report promotionList.size for
            // this view type, which it does for filterType 3 and 5.
            val p: Promotion = promotionList[position]
            val promoItemView = viewHolder as PromotionViewHolder

            promoItemView.stkImgView.setImageResource(R.drawable.promotion)
            // The badge is hidden and emptied on each bind because promotion rows never use it.
            promoItemView.stkBadgeTxtView.visibility = View.INVISIBLE
            promoItemView.stkBadgeTxtView.text = ""

            promoItemView.stkDescTxtView.text = p.name
            promoItemView.stkTotalCountTxtView.text = "Total Items : ${p.item_count}"
            promoItemView.stkTotalOrderCountTxtView.visibility = View.INVISIBLE

            val promoCard = promoItemView.itemView
            // The tap goes through setSafeOnClickListener and opens the detail for the promotion
            // captured at bind time.
            promoCard.setSafeOnClickListener {
                adapterOnClick.viewPromotionDetail(p)
            }
        }else if (getItemViewType(position) == ViewType.TYPE_PACKAGE_TABLE.ordinal){
            val p : StockPackage = packageList[position]
            val packageItemView = viewHolder as PackageViewHolder

            packageItemView.stkImgView.setImageResource(R.drawable.package_items)
            packageItemView.stkDescTxtView.text = p.description
            packageItemView.stkCodeTxtView.text = p.package_code
            packageItemView.stkTotalItemsTxtView.text = "Total Items : ${p.total_item}"
            // The package total always uses two decimals in the default locale, not the company's
            // price_decimal used for stock prices.
            packageItemView.stkPriceTxtView.text = "%.2f".format(p.net_total).currency()

            val packageCard = packageItemView.itemView
            packageCard.setSafeOnClickListener {
                adapterOnClick.viewPackageDetail(p)
            }

        }
    }

    /**
     * Must pick the same list as getItemViewType for every filter state, or onBindViewHolder would
     * index the wrong list.
     */
    override fun getItemCount(): Int {
        return  if (filterTypeSec == 1){
            when(filterType){
                3 -> promotionList.size
                4 -> packageList.size
                5 -> promotionList.size
                else -> stockList.size
            }
        }else{
            stockList.size
        }
    }


    /**
     * A span count of 1 gives table rows and any larger count gives grid cells, so changing
     * spanCount needs a rebind to switch holders.
     */
    override fun getItemViewType(position: Int): Int {
        return if (filterTypeSec == 1){
            when(filterType){
                3 -> ViewType.TYPE_PROMOTION_TABLE.ordinal
                4 -> ViewType.TYPE_PACKAGE_TABLE.ordinal
                5 -> ViewType.TYPE_PROMOTION_TABLE.ordinal
                else ->{
                    if (layoutManager.spanCount == 1) {
                        ViewType.TYPE_TABLE.ordinal
                    } else {
                        ViewType.TYPE_GRID.ordinal
                    }
                }

            }
        }else{
            if (layoutManager.spanCount == 1) {
                ViewType.TYPE_TABLE.ordinal
            } else {
                ViewType.TYPE_GRID.ordinal
            }
        }
    }

    /**
     * Finds the first transaction line with the same stock_code and uom whose type is 1 and whose
     * batch_code is empty. cnt counts every line scanned, so idxDtl is that line's index in
     * mTransDtlList, e.g. a match at index 2 gives idxDtl 2 and the title "3. description".
     */
    private fun loadTransDtlToView(itemView: AddToCartTableViewHolder, stk: Stock) {
        var cnt = 0
        var isExists = false
        for (i in transM.mTransDtlList) {
            if (stk.stock_code == i.stock_code && stk.uom == i.uom) {
                if (i.type == 1 && i.batch_code.isEmpty()) {
                    var txtTitle = "${cnt + 1}. ${i.description}"
                    if (i.description2.isNotEmpty() && isShowDesc2)
                        txtTitle = "$txtTitle (${i.description2})"

                    var unitPrice = transM.priceFormatDouble(transM.mCompInfo.price_decimal, i.unit_price)
                    // With is_show_multi_uom 0, the title and price come from the stock instead of
                    // the line. Here description2 is appended even when isShowDesc2 is off.
                    if (transM.mCompInfo.is_show_multi_uom == 0) {
                        txtTitle = stk.description
                        if (stk.description2.isNotEmpty())
                            txtTitle = "$txtTitle (${stk.description2})"
                        unitPrice = transM.priceFormatDouble(transM.mCompInfo.price_decimal, stk.ref_price)
                    }

                    itemView.stkDescTxtView.setText(txtTitle)
                    itemView.stkPriceTxtView.setText(unitPrice.currency())
                    val quantity = transM.numberFormatDouble(transM.mCompInfo.stock_decimal, i.quantity)
                    itemView.qtyEditTxt.setText(quantity)
                    itemView.isAdd = true
                    itemView.idxDtl = cnt
                    isExists = true
                    break
                }
            }
            cnt++
        }

        // Without a match idxDtl is also 0, so only isAdd tells a real first-line match apart from
        // no match.
        if (isExists == false) {
            itemView.idxDtl = 0
            itemView.isAdd = false
        }
    }

    /**
     * Same matching and indexing as loadTransDtlToView, applied to the grid holder.
     */
    private fun loadTransDtlToGridView(itemView: AddToCartGridViewHolder, stk: Stock) {
        var cnt = 0
        var isExists = false
        for (i in transM.mTransDtlList) {
            if (stk.stock_code == i.stock_code && stk.uom == i.uom) {
                if (i.type == 1 && i.batch_code.isEmpty()) {
                    var txtTitle = "${cnt + 1}. ${i.description}"
                    if (i.description2.isNotEmpty() && isShowDesc2)
                        txtTitle = "$txtTitle (${i.description2})"

                    var unitPrice = transM.priceFormatDouble(transM.mCompInfo.price_decimal, i.unit_price)
                    if (transM.mCompInfo.is_show_multi_uom == 0) {
                        txtTitle = stk.description
                        if (stk.description2.isNotEmpty())
                            txtTitle = "$txtTitle (${stk.description2})"
                        unitPrice = transM.priceFormatDouble(transM.mCompInfo.price_decimal, stk.ref_price)
                    }

                    itemView.stkDescTxtView.setText(txtTitle)
                    itemView.stkPriceTxtView.setText(unitPrice.currency())
                    val quantity = transM.numberFormatDouble(transM.mCompInfo.stock_decimal, i.quantity)
                    itemView.qtyEditTxt.setText(quantity)
                    itemView.isAdd = true
                    itemView.idxDtl = cnt
                    isExists = true
                    break
                }
            }
            cnt++
        }

        if (isExists == false) {
            itemView.idxDtl = 0
            itemView.isAdd = false
        }
    }

    /**
     * With is_show_multi_uom 0, the plus, minus and quantity controls are hidden and one button is
     * shown. It reads "Add To Cart" in green, or "View Cart (n)" when checkQtyItem returns n above
     * 0. The style is reset on every bind for recycled holders.
     */
    private fun checkTblViewBasedOnSetting(itemView: AddToCartTableViewHolder, stk: Stock) {
        if (transM.mCompInfo.is_show_multi_uom == 0) {
            itemView.plusBtn.visibility = View.GONE
            itemView.qtyEditTxt.visibility = View.GONE
            itemView.minusBtn.visibility = View.GONE

            itemView.addViewCartBtn.visibility = View.VISIBLE
            var cntQty = transM.checkQtyItem(stk.stock_code)
            itemView.addViewCartBtn.setBackgroundResource(R.drawable.btn_rounded_green)
            itemView.addViewCartBtn.setTextColor(ctx.getResources().getColor(R.color.colorWhite))
            itemView.addViewCartBtn.setText("Add To Cart")

            if (cntQty > 0) {
                itemView.addViewCartBtn.setBackgroundResource(R.drawable.btn_rounded_corner)
                itemView.addViewCartBtn.setTextColor(ctx.getResources().getColor(R.color.colorPrimary))
                itemView.addViewCartBtn.setText("View Cart ($cntQty)")
            }
        } else {
            itemView.plusBtn.visibility = View.VISIBLE
            itemView.qtyEditTxt.visibility = View.VISIBLE
            itemView.minusBtn.visibility = View.VISIBLE

            itemView.addViewCartBtn.visibility = View.GONE
        }

        // The first entry with setting_id 21 and value "F" replaces the balance text with the unit
        // alone, overriding the balance and the "Service" label set earlier.
        for (i in userHasSettingList) {
            if (i.setting_id == 21 && i.value == "F") {
                itemView.stkBalQtyTxtView.setText(stk.uom)
                break
            }
        }
    }

    /**
     * Mirrors checkTblViewBasedOnSetting for the grid holder.
     */
    private fun checkGridViewBasedOnSetting(itemView: AddToCartGridViewHolder, stk: Stock) {
        if (transM.mCompInfo.is_show_multi_uom == 0) {
            itemView.plusBtn.visibility = View.GONE
            itemView.qtyEditTxt.visibility = View.GONE
            itemView.minusBtn.visibility = View.GONE

            itemView.addViewCartBtn.visibility = View.VISIBLE
            var cntQty = transM.checkQtyItem(stk.stock_code)
            itemView.addViewCartBtn.setBackgroundResource(R.drawable.btn_rounded_green)
            itemView.addViewCartBtn.setTextColor(ctx.getResources().getColor(R.color.colorWhite))
            itemView.addViewCartBtn.setText("Add To Cart")

            if (cntQty > 0) {
                itemView.addViewCartBtn.setBackgroundResource(R.drawable.btn_rounded_corner)
                itemView.addViewCartBtn.setTextColor(ctx.getResources().getColor(R.color.colorPrimary))
                itemView.addViewCartBtn.setText("View Cart ($cntQty)")
            }
        } else {
            itemView.plusBtn.visibility = View.VISIBLE
            itemView.qtyEditTxt.visibility = View.VISIBLE
            itemView.minusBtn.visibility = View.VISIBLE

            itemView.addViewCartBtn.visibility = View.GONE
        }

        for (i in userHasSettingList) {
            if (i.setting_id == 21 && i.value == "F") {
                itemView.stkBalQtyTxtView.setText(stk.uom)
                break
            }
        }
    }

    /**
     * Filters are created lazily from the list held at that moment. filterType 3 and 5 share one
     * promotion filter instance. isSearchItemCode is read only when the stock filter is created,
     * so a later change to the property does not reach an existing filter.
     */
    fun getFilter(): Filter {
        return when (filterType) {
            3 -> {
                if(filterPromo == null)
                    filterPromo = AddToCartPromoFilter(promotionList, this)
                filterPromo!!
            }
            4 -> {
                if(filterPackage == null)
                    filterPackage = AddToCartPackageFilter(packageList, this)
                filterPackage!!
            }
            5 -> {
                if(filterPromo == null)
                    filterPromo = AddToCartPromoFilter(promotionList, this)
                filterPromo!!
            }
            else -> {
                if(filter == null)
                    filter = AddToCartFilter(stockList, this, isSearchItemCode)
                filter!!
            }
        }
    }

    //set list for filterable list
    @JvmName("setStockListAndFilter")
    fun setStockList(listOfStock: ArrayList<Stock>) {
        stockList = listOfStock

        if(filter != null)
            filter!!.setFilterStockList(listOfStock)

        notifyDataSetChanged()
    }

    /**
     * Swaps only the displayed list and leaves the filter untouched, so the filter keeps the list
     * it was last given.
     */
    fun filterStockList(listOfStock: ArrayList<Stock>) {
        stockList = listOfStock
        notifyDataSetChanged()
    }

    @JvmName("setPromotionListAndFilter")
    fun setPromotionList(listOfPromotion: ArrayList<Promotion>){
        promotionList = listOfPromotion

        if (filterPromo != null)
            filterPromo!!.setFilterPromoList(promotionList)
        notifyDataSetChanged()
    }

    fun filterPromoList(listOfPromotion: ArrayList<Promotion>){
        promotionList = listOfPromotion
        notifyDataSetChanged()
    }

    @JvmName("setPackageListAndFilter")
    fun setPackageList(listOfPackage : ArrayList<StockPackage>){
        packageList = listOfPackage

        if (filterPackage != null)
            filterPackage!!.setFilterPackageList(packageList)
        notifyDataSetChanged()
    }

    fun filterPackageList(listOfPackage : ArrayList<StockPackage>){
        packageList = listOfPackage
        notifyDataSetChanged()
    }

    /**
     * listOfDtl is not read. Rebinding takes transaction lines from transM.mTransDtlList, and
     * isReload false does nothing.
     */
    fun reloadTransDtl(listOfDtl: ArrayList<TransDtl>, isReload: Boolean) {
        if (isReload)
            notifyDataSetChanged()
    }

    /**
     * Wraps the lambda in HomeRecentUseDataAdapter.SafeClickListener and installs that as the
     * view's click listener.
     */
    private fun View.setSafeOnClickListener(
            onSafeClick: (View) -> Unit
    ) {
        val safeClickListener = HomeRecentUseDataAdapter.SafeClickListener {
            onSafeClick(it)
        }
        setOnClickListener(safeClickListener)
    }

    /**
     * View type numbers are these ordinals on both the create and bind sides, so reordering the
     * constants stays consistent within this adapter.
     */
    enum class ViewType {
        TYPE_GRID,
        TYPE_TABLE,
        TYPE_PROMOTION_TABLE,
        TYPE_PACKAGE_TABLE
    }

    /**
     * The adapter calls these two methods directly on its AddToCartActivity reference.
     */
    interface AdapterOnClick {
        fun viewPromotionDetail(promo: Promotion)
        fun viewPackageDetail(pack: StockPackage)
    }
}
