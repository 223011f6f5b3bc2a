/*
 * Prices, discounts and totals a sales transaction, and keeps the temporary payment and line
 * tables in step with it. getInstance hands out one TransManager whose mTrans, mTransDtlList,
 * mPayList and mCompInfo are shared by every caller, so mTrans must be set before any method that
 * dereferences it with !!. For a line, getFinalPrice picks a unit price and discount pattern from
 * the price rules, calculateSubTotal applies the "+"-separated pattern, and calculateTaxAmt gives
 * the line tax. calculateTransTotal then adds the counted lines into the header and applies
 * header-level tax and five-cent rounding.
 */
package com.galletix.thundersales.utils

import android.content.ContentValues
import android.content.Context
import com.galletix.thundersales.database.DatabaseManager
import com.galletix.thundersales.models.CompanyInfo
import com.galletix.thundersales.models.Payment
import com.galletix.thundersales.models.PriceRule
import com.galletix.thundersales.models.SalesInvHistDtl
import com.galletix.thundersales.models.Stock
import com.galletix.thundersales.models.Trans
import com.galletix.thundersales.models.TransDtl
import com.galletix.thundersales.utils.extension.toStringAsFixed
import com.galletix.thundersales.utils.extension.toTwoDigits
import com.galletix.thundersales.utils.extension.trimToOneDisc
import java.math.RoundingMode
import java.text.NumberFormat

/**
 * Holds the transaction being edited. Line, payment and company data are read from the fields
 * below rather than passed in by callers.
 */
class TransManager(ctx: Context) {
    /**
     * Obtained once from the first context given, and reused by the pricing and payment-sync
     * methods.
     */
    private var db: DatabaseManager = DatabaseManager.getInstance(ctx)

    var mTrans: Trans? = null
    var mTransDtlList = arrayListOf<TransDtl>()
        set(value) {
            field = value
        }
    var mPayList = arrayListOf<Payment>()
    /**
     * Supplies disc_round_type, package_calculation and so_qty_checking. destroy leaves it
     * untouched.
     */
    var mCompInfo = CompanyInfo()

    companion object {
        private var instance: TransManager? = null

        // Synchronized so that concurrent first calls cannot build two instances. The context from
        // the first call is kept, and later contexts are ignored.
        @Synchronized
        fun getInstance(ctx: Context): TransManager {
            if (instance == null) {
                instance = TransManager(ctx)
            }
            return instance!!
        }
    }

    /**
     * Drops the current transaction and empties both lists in place, but keeps the instance and
     * mCompInfo, so the next transaction reuses them.
     */
    fun destroy() {
        mTrans = null
        mTransDtlList.clear()
        mPayList.clear()
    }

    /**
     * Rewrites the line's sub_total and discount fields from quantity, unit price and
     * disc_pattern. For example, 2 × 50 with "10%+5" gives 100, then 90, then 85, so sub_total is
     * 85 and disc_total_amt is 15. A percent above 100, or an amount above what remains, brings
     * the remainder to 0. Items that don't parse are skipped.
     */
    fun calculateSubTotal(tDtl: TransDtl): TransDtl {
        val subTotal: Double = tDtl.quantity * tDtl.unit_price
        // The discount fields are reset first, so a line with an empty pattern ends with sub_total
        // equal to quantity × price and no discount.
        tDtl.disc_amt_pattern = ""
        tDtl.disc_total_amt = 0.0 //equal to disc_amt
        tDtl.disc_amt = 0.0
        tDtl.sub_total = toTwoDigits(subTotal)

        var afterDisc = subTotal

        // Each step works on what the earlier steps left, so "10%+5" and "5+10%" give different
        // results.
        if (tDtl.disc_pattern.isNotEmpty()) {
            val s = tDtl.disc_pattern
            val splitted = s.split("+").toTypedArray()
            for (item in splitted) {
                if (item.isNotEmpty()) {
                    val beforeDisc = afterDisc
                    if (item.contains("%")) {
                        val percent = replaceString(item, "%", "").toDoubleOrNull()
                        if (percent != null) {
                            afterDisc = if (percent <= 100.0) (100 - percent) / 100 * afterDisc
                            else 0.0
                        }
                    } else {
                        val amt = item.toDoubleOrNull()
                        if (amt != null) {
                            afterDisc = if (afterDisc >= amt) afterDisc - amt
                            else 0.0
                        }
                    }
                    // Discount taken by this step of the pattern
                    if (mCompInfo.disc_round_type == 2) {
                        tDtl.setDiscPatternAmt(beforeDisc - afterDisc)
                        tDtl.disc_total_amt += toTwoDigits(beforeDisc - afterDisc)
                    } else
                        tDtl.setDiscPatternAmt(beforeDisc - afterDisc)
                }
            }
            if (mCompInfo.disc_round_type == 2) {
                // Subtracts the summed per-step discounts from the rounded gross value, not from
                // afterDisc.
                tDtl.sub_total = toTwoDigits(tDtl.sub_total - tDtl.disc_total_amt)
                tDtl.disc_amt = toTwoDigits(tDtl.disc_total_amt)
            } else {
                // The discount here is derived as rounded gross minus rounded net. For example,
                // 100 − 85 gives 15.
                tDtl.sub_total = toTwoDigits(afterDisc)
                tDtl.disc_total_amt = toTwoDigits(
                        // Discount amt
                        toTwoDigits(subTotal) - toTwoDigits(tDtl.sub_total)
                )
                tDtl.disc_amt = tDtl.disc_total_amt
            }
        }
        return tDtl
    }

    /**
     * With isTaxInclusive 1, the tax is extracted from a gross figure: 106 at "6%" gives 106 / 106
     * × 6 = 6. Otherwise the rate is added on: 100 × 0.06 = 6. An empty rate gives 0, and a rate
     * that isn't numeric once "%" is removed throws NumberFormatException.
     */
    fun calculateTaxAmt(subTotal: Double, taxRate: String, isTaxInclusive: Int): Double {
        var taxAmt = 0.0
        var rate = 0.0
        if (taxRate.isNotEmpty()) {
            rate = taxRate.replace("%", "").toDouble()
            taxAmt = if (isTaxInclusive == 1)
                toTwoDigits(subTotal / (100 + rate) * rate)
            else
                toTwoDigits(subTotal * (rate / 100))
        }
        return taxAmt
    }

    /**
     * Sums the chosen lines into the header's bef_tax_amt, tax_amt, total_amt and total_point.
     * Header tax, when set, then overrides those sums, and five-cent rounding is applied last so
     * that its adjustment is taken from the final total.
     */
    fun calculateTransTotal(trans: Trans, tDtl: ArrayList<TransDtl>): Trans {
        var subTotal = 0.0
        var taxAmt   = 0.0
        var totalAmt = 0.0
        var total_point = 0.0
        // Type-4 lines are filtered on is_parent: when package_calculation is 2, lines with "T"
        // are skipped, and when it is 1, lines with "F" are skipped. Any other line is always
        // counted.
        tDtl.forEach { tdtl ->
            if (!(mCompInfo.package_calculation == 2
                            && tdtl.type == 4 && tdtl.is_parent == "T") &&
                    !(mCompInfo.package_calculation == 1
                            && tdtl.type == 4 && tdtl.is_parent == "F")) {
                subTotal += tdtl.sub_total
                taxAmt += tdtl.tax_amt
                totalAmt += tdtl.tax_inc_amt
                // Points are per unit, so they are multiplied by the line quantity.
                total_point += tdtl.point * tdtl.quantity
            }
        }

        trans.apply {
            bef_tax_amt = toTwoDigits(subTotal)
            tax_amt = toTwoDigits(taxAmt)
            total_amt = toTwoDigits(totalAmt)
            this.total_point = toTwoDigits(total_point)
            // These run after the sums are written and before header tax, so the tax branches read
            // the total_amt and disc_total_amt they leave behind.
            this.calculateTotalDiscount(mCompInfo)
            this.calculateCoin()

            if (this.getTaxIncByHeader()) {
                val incTotal = toTwoDigits(this.total_amt)
                // A cust_tax_rate that isn't numeric skips this block and keeps the line sums. For
                // example, an inclusive total of 106 at rate 6 gives tax 6, and bef_tax_amt 100
                // plus any disc_total_amt.
                cust_tax_rate.toDoubleOrNull()?.let { taxRate ->
                    tax_amt = toTwoDigits(incTotal / (taxRate + 100) * taxRate)
                    bef_tax_amt = incTotal - toTwoDigits(tax_amt) + toTwoDigits(disc_total_amt)
                }
            } else if (this.getTaxExcByHeader()) {
                // The tax base is total_amt when a header discount pattern or coin is present, and
                // bef_tax_amt otherwise.
                val excTotal = toTwoDigits(if (this.disc_pattern.isNotEmpty() || this.coin > 0) {
                    this.total_amt
                } else {
                    this.bef_tax_amt
                })
                cust_tax_rate.toDoubleOrNull()?.let { taxRate ->
                    tax_amt = toTwoDigits((taxRate / 100) * excTotal)
                    total_amt = toTwoDigits(excTotal + tax_amt)
                }
            }

            if (this.is_five_cent == 1) {
                // For example, 10.03 / 0.05 = 200.6 rounds to 201 steps, giving 10.05 and
                // five_cent_adj 0.02.
                val roundTotal = roundFiveCent(this.total_amt)
                five_cent_adj = toTwoDigits(roundTotal - this.total_amt)
                total_amt = toTwoDigits(roundTotal)
            }
        }
        return trans
    }

    /**
     * Applies a discount pattern to qty × price using the same step rules as calculateSubTotal,
     * but writes nothing and rounds only the result. For example, price 20, qty 3 and "10%" give
     * 54.
     */
    fun calculateItemDiscount(price: Double, qty: Double, discPattern: String): Double {
        var retVal = qty * price
        if (discPattern.isNotEmpty()) {
            val splitted = discPattern.split("+").toTypedArray()
            for (item in splitted) {
                if (item.isEmpty()) continue
                if (item.contains("%")) {
                    val percent = replaceString(item, "%", "").toDoubleOrNull()
                    if (percent != null)
                        retVal = if (percent <= 100.0) (100 - percent) / 100 * retVal
                        else 0.0
                } else {
                    val discAmt = item.toDoubleOrNull()
                    if (discAmt != null)
                        retVal = if (retVal >= discAmt) retVal - discAmt
                        else 0.0
                }
            }
        }
        return toTwoDigits(retVal)
    }

    /**
     * Counts how many lines carry the stock code. It counts lines, not quantities.
     */
    fun checkQtyItem(stkCode: String): Int {
        var c = 0
        mTransDtlList.forEach { dtl ->
            if (dtl.stock_code == stkCode) c++
        }
        return c
    }

    /**
     * Joins the percent and amount lists into one "+" pattern. For example, percent "10+5" and
     * amount "3" give "10%+5%+3", or "3+10%+5%" when discountPattern is "2".
     */
    fun discountChecking(discountPattern: String, discPercent: String, discAmt: String): String {
        var admType = ""
        if (discountPattern == "2") {
            // disc_pattern = discAmount first, then discPercentage
            admType = discountAmt(admType, discAmt)
            admType = discountPercent(admType, discPercent)
        } else {
            // disc_pattern = discPercentage first, then discAmount
            admType = discountPercent(admType, discPercent)
            admType = discountAmt(admType, discAmt)
        }
        return admType
    }

    private fun discountPercent(totalDisc: String, discPercent: String): String {
        var newTotal = totalDisc
        if (discPercent.isNotEmpty()) {
            val splitted = discPercent.split("+").toTypedArray()
            for (item in splitted) {
                if (item.isEmpty()) continue
                val discActual = item.toDoubleOrNull()
                if (discActual != null) {
                    newTotal += if (newTotal.isNotEmpty())
                        "+" + item + "%"
                    else
                        item + "%"

                }
            }
            return newTotal
        }
        return totalDisc
    }

    /**
     * Appends each numeric item unchanged. Empty or non-numeric items are dropped.
     */
    private fun discountAmt(totalDisc: String, discAmt: String): String {
        var newTotal = totalDisc
        if (discAmt.isNotEmpty()) {
            val splitted = discAmt.split("+").toTypedArray()
            for (item in splitted) {
                if (item.isEmpty()) continue
                val discActual = item.toDoubleOrNull()
                if (discActual != null) {
                    newTotal += if (newTotal.isNotEmpty())
                        "+".plus(item)
                    else
                        item
                }
            }
            return newTotal
        }
        return totalDisc
    }

    /**
     * Tries the rules in list order and returns at the first one that yields a price. Rules with
     * other names are ignored. "Unit Price" always ends the search with the stock's ref_price and
     * no discount.
     */
    fun getFinalPrice(trans: Trans, dtl: TransDtl, priceRule: ArrayList<PriceRule>): TransDtl {
        priceRule.forEach {
            when {
                it.name == "Unit Price" -> {
                    // db.getStockInfo is looked up with both stock code and uom, so the price
                    // follows the line's unit.
                    dtl.unit_price = db.getStockInfo(dtl.stock_code, dtl.uom).ref_price
                    dtl.disc_pattern = ""
                    return dtl
                }

                it.name == "Last Purchase" -> {
                    val historyDtlList = db.getHistoryDtlBasedOnItem(trans.cust_code, dtl.stock_code, dtl.uom)
                    if (historyDtlList.size > 0) {
                        // Uses the first history entry with a positive unit price. If none has
                        // one, the rule is passed over.
                        val lastDtl = getHistoryPrice(historyDtlList)
                        if (lastDtl.unit_price > 0) {
                            dtl.unit_price = lastDtl.unit_price
                            dtl.disc_pattern = checkDiscountPattern(lastDtl.disc_pattern)
                            return dtl
                        }
                    }
                }

                it.name == "Price Tag" -> {
                    val (tagRefPrice, tagDisc) = getPriceTag(trans, dtl)
                    if (tagRefPrice > 0) {
                        dtl.unit_price = tagRefPrice
                        var discount = tagDisc
                        // The strings "0" and "null" both count as having no discount.
                        if (discount == "0" || discount == "null")
                            discount = ""
                        // When user setting 74 exists, its first value is "T" and there is a
                        // discount, the discount is rewritten by trimToOneDisc times the line
                        // quantity as a two-decimal amount.
                        val setting = db.getUserHasSetting(74)
                        if (setting.size > 0)
                            if (discount.isNotEmpty()) {
                                if (setting.first().value == "T") {
                                    val discAmt = discount.trimToOneDisc()?.times(dtl.quantity)
                                    if (discAmt != null) {
                                        discount = discAmt.toStringAsFixed(2)
                                    }
                                }
                            }

                        dtl.disc_pattern = checkDiscountPattern(discount)
                        return dtl
                    }
                }

                it.name == "Last Purchase Discount" -> {
                    val historyDtlList = db.getHistoryDtlBasedOnItem(trans.cust_code, dtl.stock_code, dtl.uom)
                    if (historyDtlList.size > 0) {
                        val discList = getHistoryPrice(historyDtlList)
                        // Takes the stock's ref_price and only the discount from history, and
                        // needs a pattern that is neither empty nor "0".
                        if (discList.disc_pattern.isNotEmpty() && discList.disc_pattern != "0") {
                            dtl.unit_price = db.getStockInfo(dtl.stock_code, dtl.uom).ref_price
                            dtl.disc_pattern = checkDiscountPattern(discList.disc_pattern)
                            return dtl
                        }
                    }
                }
            }
        }
        // Reached when no rule matched. The line gets ref_price with no discount.
        dtl.unit_price = db.getStockInfo(dtl.stock_code, dtl.uom).ref_price
        dtl.disc_pattern = ""
        return dtl
    }

    /**
     * Returns the first entry in list order with a positive unit_price, or a fresh SalesInvHistDtl
     * when there is none.
     */
    private fun getHistoryPrice(historyList: ArrayList<SalesInvHistDtl>): SalesInvHistDtl {
        val histDtl: SalesInvHistDtl? = historyList.find { it.unit_price > 0 }
        if (histDtl != null)
            return histDtl
        return SalesInvHistDtl()
    }

    /**
     * Returns the first tag, in list order, whose quantity is at most the line quantity. The
     * mode-1 query runs only when the mode-0 list is empty and the customer has a cust_price_tag.
     * A non-empty mode-0 list with no tier reached gives (0.0, "") with no fallback.
     */
    private fun getPriceTag(trans: Trans, dtl: TransDtl): Pair<Double, String> {
        val tagList = db.getStockPriceTag(trans, dtl, 0)
        if (tagList.size > 0) {
            tagList.forEach {
                if (dtl.quantity >= it.quantity) {
                    return Pair(it.ref_price, it.discount)
                }
            }
        } else {
            if (trans.cust_price_tag.isNotEmpty()) {
                val genTagList = db.getStockPriceTag(trans, dtl, 1)
                if (genTagList.size > 0)
                    genTagList.forEach {
                        if (dtl.quantity >= it.quantity) {
                            return Pair(it.ref_price, it.discount)
                        }
                    }
            }
        }
        return Pair(0.0, "")
    }

    /**
     * Returns the whole pattern unchanged if any item is a positive percent or amount, and ""
     * otherwise. For example, "0+0%" gives "" and "0+5" gives "0+5".
     */
    private fun checkDiscountPattern(discPattern: String): String {
        if (discPattern.isNotEmpty()) {
            val splitDisc = discPattern.split("+").toTypedArray()
            for (itemDisc in splitDisc) {
                if (itemDisc.isEmpty()) continue
                if (itemDisc.contains("%")) {
                    val percent = replaceString(itemDisc, "%", "").toDoubleOrNull()
                    if (percent != null && percent > 0)
                        return discPattern
                } else {
                    val discAmt = itemDisc.toDoubleOrNull()
                    if (discAmt != null && discAmt > 0)
                        return discPattern
                }
            }
        }
        return ""
    }

    /**
     * For trans_type 4, copies the header total onto the payment and onto its temp_payment row. It
     * also writes the total to ko_total_amt and ko_pay_amt in the temp_payment_dtl rows whose
     * trans_id is the payment id.
     */
    fun checkAndUpdatePayAmount() {
        if (this.mTrans!!.trans_type == 4) {
            this.mPayList.forEach { pay ->
                pay.total_amt = this.mTrans!!.total_amt

                val tpCV = ContentValues()
                tpCV.put("total_amt", this.mTrans!!.total_amt)
                this.db.updateTableRow("temp_payment", tpCV, "id = ?", pay.id.toString())

                val tpDtlCV = ContentValues()
                tpDtlCV.put("ko_total_amt", this.mTrans!!.total_amt)
                tpDtlCV.put("ko_pay_amt", this.mTrans!!.total_amt)
                this.db.updateTableRow("temp_payment_dtl", tpDtlCV, "trans_id = ?", pay.id.toString())
                return
            }
        }
    }

    /**
     * For trans_type 4, copies the header trans_no onto the payment's trans_no and doc_trans_no.
     * It also writes the trans_no to ko_trans_no in the payment's temp_payment_dtl rows.
     */
    fun checkAndUpdatePayTranNo() {
        if (this.mTrans!!.trans_type == 4) {
            this.mPayList.forEach { pay ->
                pay.trans_no = this.mTrans!!.trans_no
                pay.doc_trans_no = this.mTrans!!.trans_no

                val paymentCV = ContentValues()
                paymentCV.put("trans_no ", this.mTrans!!.trans_no)
                paymentCV.put("doc_trans_no ", this.mTrans!!.trans_no)
                this.db.updateTableRow("temp_payment", paymentCV, "id = ?", pay.id.toString())

                val tpDtlCV = ContentValues()
                tpDtlCV.put("ko_trans_no", this.mTrans!!.trans_no)
                this.db.updateTableRow("temp_payment_dtl", tpDtlCV, "trans_id = ?", pay.id.toString())
                return
            }
        }
    }

    private fun roundFiveCent(totalAmt: Double): Double {
        return toTwoDigits(Math.round(totalAmt / 0.05) * 0.05)
    }

    /** Formats to the given precision, rounding down */
    fun numberFormatDouble(precision: Int, number: Double): String {
        val number2decimal = NumberFormat.getNumberInstance()
        number2decimal.isGroupingUsed = false
        number2decimal.minimumFractionDigits = precision
        number2decimal.maximumFractionDigits = precision
        number2decimal.roundingMode = RoundingMode.FLOOR
        return number2decimal.format(number)
    }

    /** Formats to the given precision, rounding down */
    fun priceFormatDouble(precision: Int, number: Double): String {
        val number2decimal = NumberFormat.getNumberInstance()
        number2decimal.isGroupingUsed = false
        number2decimal.minimumFractionDigits = precision
        number2decimal.maximumFractionDigits = precision
        number2decimal.roundingMode = RoundingMode.FLOOR
        return number2decimal.format(number)

    }

    private fun replaceString(str: String, of: String, with: String): String {
        return str.replace(of, with, false)
    }

    /**
     * True for trans_type 1 or 2. It throws if mTrans is null.
     */
    private fun checkTransType(): Boolean {
        return this.mTrans!!.trans_type == 1 || this.mTrans!!.trans_type == 2
    }

    /**
     * True for trans_type 3 or 4 when the transaction is not cancelled.
     */
    fun checkVSIsDeduct(): Boolean {
        return (this.mTrans!!.trans_type == 3
                || this.mTrans!!.trans_type == 4)
                && this.mTrans!!.is_cancelled == 0
    }

    /**
     * Flags one temp_trans_dtl row, matched by its id, with is_over_qty 1.
     */
    fun updateTransSOQty(ctx: Context, id: Long) {
        val tdbm = DatabaseManager.getInstance(ctx)

        val tdcv = ContentValues()
        tdcv.put("is_over_qty", 1)
        tdbm.updateTableRow("temp_trans_dtl", tdcv, "id = ?", id.toString())
    }

    /**
     * Clears is_over_qty on every temp_trans_dtl row of the transaction.
     */
    fun resetTransIsOverQty(ctx: Context, transId: Long) {
        val dbm = DatabaseManager.getInstance(ctx)
        val tdCV = ContentValues()
        tdCV.put("is_over_qty", 0)
        dbm.updateTableRow("temp_trans_dtl", tdCV, "trans_id = ?", transId.toString())
    }

    /**
     * Matches on the line's own stock code, uom and location.
     */
    fun getTotalQtyFromDtl(dtl: TransDtl): Double {
        return getTotalQtyFromDtl(dtl, null, "", 0L)
    }

    /**
     * Sums the quantities of the other lines that have the same stock, uom and location, leaving
     * out the line with the excluded id. For example, with lines id1 qty 2 and id2 qty 3, asking
     * for id1 gives 3. The dtl argument wins over stk, and both null gives 0.
     */
    fun getTotalQtyFromDtl(dtl: TransDtl?, stk: Stock?, location: String, dtlID: Long): Double {
        var qtyTemp = 0.0
        if (dtl != null) {
            this.mTransDtlList.forEach { pdtl ->
                if (pdtl.stock_code == dtl.stock_code && pdtl.uom == dtl.uom
                        && pdtl.location == dtl.location && pdtl.id != dtl.id)
                    qtyTemp += pdtl.quantity
            }
        } else if (stk != null) {
            this.mTransDtlList.forEach { pdtl ->
                if (pdtl.stock_code == stk.stock_code
                        && pdtl.uom == stk.uom && pdtl.location == location && pdtl.id != dtlID)
                    qtyTemp += pdtl.quantity
            }
        }
        return qtyTemp
    }

    /**
     * checkTransType, which dereferences mTrans, runs only when so_qty_checking is 1, because &&
     * stops early otherwise.
     */
    fun isSOQtyControl(): Boolean {
        return (this.mCompInfo.so_qty_checking == 1) && this.checkTransType()
    }
}
