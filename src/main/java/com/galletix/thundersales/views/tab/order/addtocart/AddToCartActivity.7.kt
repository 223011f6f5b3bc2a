package com.galletix.thundersales.views.tab.order.addtocart

import android.app.AlertDialog
import android.content.Intent
import androidx.appcompat.app.AppCompatActivity
import com.galletix.thundersales.R
import com.galletix.thundersales.database.DatabaseManager
import com.galletix.thundersales.models.PriceRule
import com.galletix.thundersales.models.Promotion
import com.galletix.thundersales.models.Stock
import com.galletix.thundersales.models.StockPackage
import com.galletix.thundersales.models.TransDtl
import com.galletix.thundersales.models.UserHasSetting
import com.galletix.thundersales.utils.MyUtils
import com.galletix.thundersales.utils.SettingManager
import com.galletix.thundersales.utils.TransManager
import com.galletix.thundersales.views.adapter.AddToCartAdapter
import com.galletix.thundersales.views.tab.order.addtocart.packagedtl.PackageDetailActivity
import com.galletix.thundersales.views.tab.order.addtocart.promotionitem.PromotionItemActivity

class AddToCartActivity : AppCompatActivity(), AddToCartAdapter.AdapterOnClick {

    //region [Properties]
    private lateinit var setM: SettingManager

    // Local
    internal lateinit var db: DatabaseManager

    // Cart
    private var isPriceRule: Boolean = false
    internal var addCartAdapter: AddToCartAdapter? = null
    internal var userHasSettingList = ArrayList<UserHasSetting>()

    internal lateinit var transM: TransManager

    internal var priceRuleList = ArrayList<PriceRule>()

    private var filterType = 1
    private var isFOCType = true
    private var cartItemLimit: Int = 0

    //endregion

    //region [New/Insert]

    internal fun addNewItem(stk: Stock, qty: Double, cost: Double?,
                            disc: String?, isPriceRule: Boolean, isReload: Boolean): TransDtl {
        var newDetail = TransDtl()
        newDetail.addNewItem(transM.mTrans!!, stk, qty)
        newDetail.getStockTax(transM.mCompInfo, stk, transM.mTrans!!)
        // Price rules replace the given cost and disc whenever both flags are set, even if setting
        // 10 is absent or there are no rules, in which case the default price is kept.
        if (this.isPriceRule && isPriceRule) {
            if (userHasSettingList.any { u -> u.setting_id == 10 }) {
                if (priceRuleList.size > 0) {
                    newDetail = transM.getFinalPrice(transM.mTrans!!, newDetail, priceRuleList)
                }
            }
        } else {
            // Use the given price and discount
            if (cost != null) {
                newDetail.unit_price = cost
            }
            if (disc != null) {
                newDetail.disc_pattern = disc
            }
        }
        if (setM.checkSettingWithValue(13, "F")) {
            newDetail.remark_dtl1 = ""
        }
        if (setM.checkSettingWithValue(15, "F")) {
            newDetail.remark_dtl2 = ""
        }
        // Totals are worked out before the insert so the stored row carries them, and the id is
        // set before the line joins the cart list.
        newDetail = calculateTransDetail(newDetail)
        newDetail.id = db.insertIntoTransDtl(newDetail)
        transM.mTransDtlList.add(newDetail)
        // The header totals are recalculated only after the new line is in the list.
        calculateTrans()
        addCartAdapter!!.reloadTransDtl(transM.mTransDtlList, isReload)

        return newDetail
    }

    /**
     * FOC lines skip calculateTransDetail and calculateTrans and only refresh the badge.
     */
    private fun addFOCItem(stk: Stock, qty: Double, remark: String) {
        val newDetail = TransDtl()
        newDetail.addFOCItem(transM.mTrans!!, stk, qty, remark, isFOCType)
        newDetail.getStockTax(transM.mCompInfo, stk, transM.mTrans!!)
        newDetail.id = db.insertIntoTransDtl(newDetail)
        transM.mTransDtlList.add(newDetail)
        updateCartBadge()
        addCartAdapter!!.reloadTransDtl(transM.mTransDtlList, false)
    }

    private fun insertNewFromCartDtl(dtl : TransDtl) {
        var newDtl = calculateTransDetail(dtl)
        newDtl.id = db.insertIntoTransDtl(newDtl)
        transM.mTransDtlList.add(newDtl)
        updateCartBadge()
        calculateTrans()
        addCartAdapter!!.reloadTransDtl(transM.mTransDtlList, true)
    }
    //endregion

    //region [Update]
    internal fun updateItemFromCartDtl(updDtl: TransDtl, position: Int) {
        db.updateAllTransDtl(updDtl)
        calculateTransHdrAndDtl(updDtl, position)
        addCartAdapter!!.reloadTransDtl(transM.mTransDtlList, true)
    }

    /**
     * idx must be the position of dtl in mTransDtlList, because the row is deleted by dtl but the
     * list entry is removed by index.
     */
    fun deleteItemFromCart(dtl: TransDtl, idx: Int) {
        db.deleteFromTransDtl(dtl)

        transM.mTransDtlList.removeAt(idx)

        updateCartBadge()
        calculateTrans()
        addCartAdapter!!.reloadTransDtl(transM.mTransDtlList, true)
    }
    //endregion

    //region [Other]
    fun getCartListItem(stkCode : String): ArrayList<TransDtl> {
        var cartItems = ArrayList<TransDtl>()

        for ( c in transM.mTransDtlList) {
            if (c.stock_code == stkCode) {
                cartItems.add(c)
            }
        }
        return cartItems
    }

    fun getItemPosition(t: TransDtl): Int {
        // Returns -1 when the line is not in the cart.
        return transM.mTransDtlList.indexOf(t)
    }

    override fun viewPromotionDetail(promo: Promotion) {
        val intent = Intent(this, PromotionItemActivity::class.java)
        intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
        intent.putExtra("promo", promo)
        intent.putExtra("isFromAddCart", true)
        intent.putExtra("filterType", filterType)
        startActivityForResult(intent, 10022)
    }

    override fun viewPackageDetail(pack: StockPackage) {
        val intent = Intent(this, PackageDetailActivity::class.java)
        intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
        intent.putExtra("trans", transM.mTrans!!)
        intent.putExtra("pack", pack)
        intent.putExtra("compInfo", transM.mCompInfo)
        intent.putExtra("isFromCartListing", false)
        // The cart count and limit are passed so the package screen can respect the same limit.
        intent.putExtra("cartItemCount", transM.mTransDtlList.size)
        intent.putExtra("cartItemLimit", cartItemLimit)
        intent.putExtra("userHasSettingList", userHasSettingList)
        startActivityForResult(intent, 10023)
    }

    /**
     * Returns dtl unchanged unless price rules are on, setting 10 is present and the first rule is
     * the sequence-1 "Price Tag".
     */
    fun checkPriceRule(dtl: TransDtl): TransDtl {
        var priceRuleDtl = dtl
        if (this.isPriceRule) {
            if (!userHasSettingList.any { u -> u.setting_id == 10 })
                return dtl

            if (priceRuleList.size > 0) {
                // Only the first rule is checked
                val pr = priceRuleList.first()
                if (pr.name == "Price Tag" && pr.seq == 1) {
                    priceRuleDtl = transM.getFinalPrice(transM.mTrans!!, priceRuleDtl, priceRuleList)
                    // The price is rounded to the company's price decimals, and the unrounded
                    // value is kept if the formatted text does not parse.
                    val unitPrice = transM.priceFormatDouble(transM.mCompInfo.price_decimal, priceRuleDtl.unit_price).toDoubleOrNull()
                    if (unitPrice != null)
                        priceRuleDtl.unit_price = unitPrice
                    return priceRuleDtl
                }

            }
        }

        return dtl
    }

    fun checkCartItemLimit(): Boolean {
        //limit 0 = No Limit
        if (cartItemLimit > 0)
        {
            // The limit is reached when the count equals it, so with a limit of 5 a sixth item is
            // refused.
            if (cartItemLimit <= transM.mTransDtlList.count()) {
                val msg = String.format(getString(R.string.title_cart_item_limit), cartItemLimit)
                val desc = String.format(getString(R.string.desc_cart_item_limit), cartItemLimit)
                MyUtils.showDialog(this, msg, desc)
                return false
            }
        }

        return true
    }

    //endregion

    //region [Stock Availability]

    fun checkStkBalQtyCtrl(stk: Stock, orderQty: Double, location: String, dtlID: Long, myCallback: (status: Boolean) -> Unit) {
        var stkAvaQty = stk.bal_qty
        var orderedQty = 0.00

        //SO with QTY Control : Available = bal_qty - outstanding_qty - qty already in cart
        if (transM.isSOQtyControl) {
            if (setM.userSetting.isViewLocationQty) {
                orderedQty = transM.getTotalQtyFromDtl(null, stk, location, dtlID)
                stkAvaQty = db.getStockLocationQty(arrayOf(db.compID.toString(),
                        stk.stock_code, if (location.isEmpty()) transM.mTrans!!.location else location, stk.uom)).let {
                    it.bal_qty - it.outstanding_qty - orderedQty
                }
            } else {
                stkAvaQty = stk.bal_qty
            }
        }

        // In WARN mode, zero or negative availability prompts even for a small order, and Ok still
        // lets the item through.
        if (setM.userSetting.stkBalQtyCtrl == "1") { //WARN
            if (stkAvaQty <= 0) {
                val builder = AlertDialog.Builder(this)
                builder.setTitle(getString(R.string.title_item_bal_qty_alert))
                builder.setMessage(getString(R.string.desc_item_bal_qty_alert))
                        .setCancelable(false)
                        .setPositiveButton("Ok") { _, _ ->
                            myCallback(true)
                        }
                        .setNegativeButton("Cancel") { _, _ ->
                            myCallback(false)
                        }
                builder.create().show()
            } else if (orderQty > stkAvaQty) {
                val builder = AlertDialog.Builder(this)
                builder.setTitle(getString(R.string.title_item_bal_qty_alert))
                if (transM.isSOQtyControl) builder.setMessage(getString(R.string.desc_item_available_qty_alert_over))
                else builder.setMessage(getString(R.string.desc_item_bal_qty_alert_over))
                builder.setCancelable(false)
                        .setPositiveButton("Ok") { _, _ ->
                            myCallback(true)
                        }
                        .setNegativeButton("Cancel") { _, _ ->
                            myCallback(false)
                        }
                builder.create().show()
            } else {
                myCallback(true)
            }
        } else if (setM.userSetting.stkBalQtyCtrl == "2") { //BLOCK
            if (orderQty > stkAvaQty) {
                val msg = getString(R.string.title_item_bal_qty_block)
                val desc = getString(R.string.desc_item_bal_qty_block)
                MyUtils.showDialog(this, msg, desc)
                myCallback(false)
            } else {
                myCallback(true)
            }
        } else { //ALLOW
            myCallback(true)
        }
    }

    //endregion
}
