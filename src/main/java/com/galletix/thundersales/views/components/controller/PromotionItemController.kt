/*
 * Builds and prices a promotion inside the current transaction as a header TransDtl (promoHdr)
 * with child details (promoDtlList) that are inserted into and updated in the transaction detail
 * table. Group promotions (type 3) tie children to the header's package_line and price them from
 * the header's tier. Parent promotions (type 5) price each child from its own quantity. Tiers come
 * from promoPriceTagList and reference prices from promoItemList, so promo and both lists must be
 * set before any pricing call. After a quantity change or removal, header quantity is summed
 * before the header tier is chosen.
 */
package com.galletix.thundersales.views.components.controller

import android.content.Context

import com.galletix.thundersales.database.DatabaseManager
import com.galletix.thundersales.models.Promotion
import com.galletix.thundersales.models.PromotionItem
import com.galletix.thundersales.models.PromotionPriceTag
import com.galletix.thundersales.models.TransDtl
import com.galletix.thundersales.utils.TransManager
import com.galletix.thundersales.utils.extension.toTwoDigits

class PromotionItemController(ctx: Context) {

    var promo: Promotion? = null
    var promoHdr: TransDtl? = null
    var promoDtlList: ArrayList<TransDtl> = ArrayList()
    var promoPriceTagList: ArrayList<PromotionPriceTag> = ArrayList()
    var promoItemList: ArrayList<PromotionItem> = ArrayList()

    var filterType = 3
    private var db: DatabaseManager? = DatabaseManager.getInstance(ctx)
    private var transMgr: TransManager? = TransManager.getInstance(ctx)


    /**
     * Clears the header, details and price tags but keeps promo and promoItemList; rows already
     * inserted into the database are not deleted here.
     */
    fun destroy() {
        promoHdr = null
        promoDtlList.clear()
        promoPriceTagList.clear()
    }


    /**
     * Promo Group
     */
    fun addPromoGroupParent(promo: Promotion) {
        val parent = TransDtl()
        parent.addPromoParent(transMgr!!.mTrans!!, promo, 3)
        // The header gets the next free group line, e.g. if the latest type-3 line is 4 it becomes
        // 5.
        parent.package_line = getUniqueLineId()

        promoHdr = parent
    }
    /**
     * Requires addPromoGroupParent first, since promoHdr is dereferenced with !!. The id returned
     * by the insert is stored on the detail.
     */
    fun addPromoGroupItem(dtl: TransDtl) {
        //  set package_line to match promo header //
        dtl.package_line = promoHdr!!.package_line

        //  add detail into temp_trans_dtl db //
        dtl.id = db!!.insertIntoTransDtl(dtl)

        //  add detail to promo detail list //
        promoDtlList.add(dtl)
    }



    /**
     * Promo Parent
     */
    fun addPromoParent(promo: Promotion) {
        val parent = TransDtl()
        parent.addPromoParent(transMgr!!.mTrans!!, promo, 5)

        promoHdr = parent
    }
    /**
     * Price comes from this detail's own quantity, then amounts are computed, and only then is the
     * row inserted.
     */
    fun addPromoItem(dtl: TransDtl) {
        var tDtl = dtl
        tDtl = getPriceTagPriceForDtl(tDtl)
        tDtl = calculateTransDetail(tDtl)

        tDtl.id = db!!.insertIntoTransDtl(tDtl)
        promoDtlList.add(tDtl)
    }



    /**
     * idxDtl must be a valid index into promoDtlList. The total is summed before getPriceTagPrice
     * because tiers are compared against the header quantity.
     */
    fun updateDtlQty(qty: Double, idxDtl: Int) {

        //  update detail quantity //
        if (promoDtlList.isNotEmpty()) {
            promoDtlList[idxDtl].quantity = qty
        }

        //  get total quantity to calculate prices //
        getTotalQty()
        getPriceTagPrice()

        //  update detail to db //
        db!!.updateTransDtlAmount(promoDtlList[idxDtl])
    }
    fun updateDtlPrice() {
        if (promoHdr == null) return

        for (i in promoDtlList) {
            val dtl = i

            // A positive header tier price applies to every child; zero means no tier matched, so
            // each child falls back to its item's ref_price, matched case-insensitively by stock
            // code and uom.
            if (promoHdr!!.unit_price > 0) {
                dtl.unit_price = promoHdr!!.unit_price
            } else {
                for (ii in promoItemList) {
                    if (ii.stock_code.lowercase() == dtl.stock_code.lowercase()
                            && ii.uom.lowercase() == dtl.uom.lowercase()) {

                        dtl.unit_price = ii.ref_price
                        break
                    }
                }
            }
            //  set discount //
            dtl.disc_pattern = ""

            // The pattern was blanked just above so that a header without a discount also clears
            // the child's discount.
            if (promoHdr!!.disc_pattern.isNotEmpty()) {
                dtl.disc_pattern = promoHdr!!.disc_pattern
            }

            //  calculate transaction detail amount first //
            val calculated = calculateTransDetail(dtl)

            //  update detail amount to db //
            dtl.sub_total = calculated.sub_total
            dtl.tax_amt = calculated.tax_amt
            dtl.tax_inc_amt = calculated.tax_inc_amt

            db!!.updateTransDtlAmount(calculated)
        }
    }
    fun removeDtl(idxDtl: Int) {

        //  remove detail from list and db //
        if (promoDtlList.isNotEmpty()) {
            db!!.deleteFromTransDtl(promoDtlList[idxDtl])
            promoDtlList.removeAt(idxDtl)

            //  get total quantity to calculate prices //
            getTotalQty()
            getPriceTagPrice()
        }
    }



    /**
     * Get Total Quantity
     */
    fun getTotalQty() {
        // Header quantity is the sum of child quantities, e.g. children of 2 and 3 give 5.
        if (promoHdr == null) return

        promoHdr!!.quantity = 0.0
        
        for (i in promoDtlList) {
            promoHdr!!.quantity += i.quantity
        }
    }
    /**
     * In quantity mode tags are read in list order, each tag with from_qty at or below the header
     * quantity overwrites the last, and the loop stops at the first tag above it, so tags are
     * expected in ascending from_qty. With tags at 1, 5 and 10 and quantity 7, the tag at 5 wins.
     * In other modes every tag overwrites, so the last one wins.
     */
    fun getPriceTagPrice() {
        if (promoHdr == null) return

        // Reset first so that when no tag matches, unit_price stays 0 and disc_pattern stays
        // empty.
        promoHdr!!.unit_price = 0.0
        promoHdr!!.disc_pattern = ""

        for (i in promoPriceTagList) {
            if (promo!!.promoPriceSet.isQuantity) {
                if (promoHdr!!.quantity >= i.from_qty) {

                    if (promo!!.promoPriceSet.isPrice) {
                        promoHdr!!.unit_price = i.price
                    }
                    if (promo!!.promoPriceSet.isDiscount) {
                        promoHdr!!.disc_pattern = i.discount
                    }
                } else {
                    break
                }

            } else {
                if (promo!!.promoPriceSet.isDiscount) {
                    promoHdr!!.disc_pattern = i.discount

                    if (promo!!.promoPriceSet.isPrice) {
                        promoHdr!!.unit_price = i.price
                    }

                } else if (promo!!.promoPriceSet.isPrice) {
                    promoHdr!!.unit_price = i.price

                    if (promo!!.promoPriceSet.isDiscount) {
                        promoHdr!!.disc_pattern = i.discount
                    }
                }
            }
        }
    }



    /**
     * Promo Parent Detail Price Tag
     */
    fun getPriceTagPriceForDtl(dtl: TransDtl): TransDtl {

        dtl.disc_pattern = ""
        for (i in promoItemList) {
            if (i.stock_code.lowercase() == dtl.stock_code.lowercase()
                    && i.uom.lowercase() == dtl.uom.lowercase()) {

                dtl.unit_price = i.ref_price
                break
            }
        }

        for (i in promoPriceTagList) {
            if (promo!!.promoPriceSet.isQuantity) {
                if (dtl.quantity >= i.from_qty) {

                    if (promo!!.promoPriceSet.isPrice) {
                        dtl.unit_price = i.price
                    }
                    if (promo!!.promoPriceSet.isDiscount) {
                        dtl.disc_pattern = i.discount
                    }
                    
                } else {
                    break
                }
            } else {
                if (promo!!.promoPriceSet.isDiscount) {
                    dtl.disc_pattern = i.discount

                    if (promo!!.promoPriceSet.isPrice) {
                        dtl.unit_price = i.price
                    }
                } else {
                    if (promo!!.promoPriceSet.isPrice) {
                        dtl.unit_price = i.price

                        if (promo!!.promoPriceSet.isDiscount) {
                            dtl.disc_pattern = i.discount
                        }
                    }
                }
            }
        }

        return dtl
    }

    /**
     * Next line id is the newest nonzero type-3 package_line in the current transaction plus one.
     */
    private fun getUniqueLineId() =
            db!!.getIntFromTable("package_line",
                    "temp_trans_dtl",
                    "WHERE trans_id = ${transMgr!!.mTrans!!.id} AND package_line <> 0 AND type = 3",
                    "ORDER BY id DESC LIMIT 1") + 1

    /**
     * If tax is included in the price, the tax is taken out of sub_total so that tax_inc_amt
     * equals the gross. For example, a sub_total of 110 with 10 tax becomes 100, and tax_inc_amt
     * is 110. Both values are rounded to two digits.
     */
    private fun calculateTransDetail(dtl: TransDtl): TransDtl {
        var d = dtl

        d = transMgr!!.calculateSubTotal(d)
        d.tax_amt = transMgr!!.calculateTaxAmt(d.sub_total, d.tax_rate, d.is_tax_inclusive)

        if (d.is_tax_inclusive == 1) {
            d.sub_total -= d.tax_amt
            d.sub_total = toTwoDigits(d.sub_total)
        }

        d.tax_inc_amt = d.sub_total + d.tax_amt
        d.tax_inc_amt = toTwoDigits(d.tax_inc_amt)

        return d
    }
}
