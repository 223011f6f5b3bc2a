/*
 * A single sales transaction line that can be serialized. Each add method fills it from one kind
 * of source: a stock item, a free item, a package header, a package component, or a promotion
 * parent or item, along with the owning Trans. getStockTax and setDiscPatternAmt then change its
 * tax and discount fields, and toJson flattens every field into a map. The add methods reset
 * tax_code, tax_rate and is_tax_inclusive, so getStockTax has to run after them or its values are
 * overwritten. summaryReportDetailMapping does not read this instance and builds fresh lines from
 * report rows.
 */
package com.galletix.thundersales.models

import android.os.Build
import com.galletix.thundersales.utils.MyUtils
import com.galletix.thundersales.utils.extension.toStringAsFixed
import java.io.Serializable
import java.text.SimpleDateFormat
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.Date

/*
 * type : 1 = normal item, 2 = FOC item, 4 = package item
 * type : 6 = Service item, 7 = FOC Other
 *
 * */

class TransDtl : Serializable {
    /**
     * No add method assigns this, so it stays 0 unless set from outside.
     */
    var id: Long = 0
    var trans_id: Long = 0
    var stock_id = 0
    var stock_code: String = ""
    var description: String = ""
    var description2: String = ""
    var description3: String = ""
    var uom: String = ""
    var rate = 0.0
    var unit_price = 0.0
    var quantity = 0.0
    var disc_pattern: String = ""
    var disc_amt = 0.0
    var disc_total_amt = 0.0
    var sub_total = 0.0
    var tax_amt = 0.0
    var tax_inc_amt = 0.0
    var tax_code: String = ""
    /**
     * Kept as text. getStockTax compares it to the exact string "0", so "0.0" counts as a non-zero
     * rate there.
     */
    var tax_rate: String = ""
    /**
     * Set only from trans.is_tax_inclusive or reset to 0.
     */
    var is_tax_inclusive = 0
    var project: String = ""
    var location: String = ""
    var seq = 0
    var delivery_date: String = "" //format = yyyy-MM-dd
    var printable = 0
    var barcode: String = ""
    var stock_group: String = ""
    var stock_category: String = ""
    /**
     * Each add method sets this using the codes listed above. Promotion lines take whatever type
     * the caller passes in.
     */
    var type = 0
    var is_over_qty = 0
    var img_path: String = ""
    var remark_dtl1: String = ""
    var remark_dtl2: String = ""
    var remark_dtl3: String = ""
    var remark_dtl4: String = ""
    var remark_dtl5: String = ""
    var remark_dtl6: String = ""
    var remark_dtl7: String = ""
    var remark_dtl8: String = ""
    var remark_dtl9: String = ""
    var remark_dtl10: String = ""

    /**
     * addPackage sets "T" on the header, addPackageDtl sets "F" on its components, and promotion
     * lines set "".
     */
    var is_parent: String = ""
    var package_code: String = ""
    /**
     * The caller passes the same line to a package header and its components, which is what groups
     * them together.
     */
    var package_line = 0
    var package_id = 0

    var batch_code: String = ""
    var batch_desc: String = ""

    /**
     * A "+"-joined run of formatted discount amounts, built only by setDiscPatternAmt.
     */
    var disc_amt_pattern: String = ""

    /**
     * Nothing here assigns this; toJson still exports it.
     */
    var point = 0.0

    /**
     * Builds a normal or service line. The price comes from ref_price, not rate, and sub_total is
     * ref_price × qty. For example, ref_price 12.5 and qty 3 give sub_total 37.5 and tax_inc_amt
     * 37.5.
     */
    fun addNewItem(trans: Trans, stk: Stock, qty: Double) {
        val today: String
        // LocalDateTime needs API 26. Older devices fall back to SimpleDateFormat with the same
        // yyyy-MM-dd pattern on the current date.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            today = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd"))
        } else {
            today = SimpleDateFormat("yyyy-MM-dd").format(Date())
        }

        trans_id = trans.id
        stock_id = stk.id
        stock_code = stk.stock_code
        description = stk.description
        description2 = stk.description2
        description3 = stk.description3
        uom = stk.uom
        rate = stk.rate
        unit_price = stk.ref_price
        val sub = unit_price
        quantity = qty
        disc_pattern = ""
        disc_amt = 0.0
        disc_total_amt = 0.0
        sub_total = sub * quantity
        tax_amt = 0.0
        // tax_amt was just set to 0, so this always equals sub_total here. Tax is applied later,
        // not in this method.
        tax_inc_amt = sub_total + tax_amt
        tax_code = ""
        tax_rate = "0"
        is_tax_inclusive = 0
        project = ""
        location = trans.location
        seq = 0
        delivery_date = today
        printable = 0
        barcode = stk.barcode

        stock_group = stk.stock_group
        stock_category = stk.stock_category
        // A stock whose is_service_item is 1 becomes type 6. Any other value becomes 1.
        type = if (stk.is_service_item == 1) 6 else 1
        img_path = stk.img_path
        remark_dtl1 = stk.remark1
        remark_dtl2 = stk.remark2
    }

    /**
     * Same as addNewItem, except the line carries its quantity at zero price and zero totals. The
     * caller's remark replaces stk.remark1.
     */
    fun addFOCItem(trans: Trans, stk: Stock, qty: Double, remark: String, isFOCType: Boolean) {
        val today: String
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            today = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd"))
        } else {
            today = SimpleDateFormat("yyyy-MM-dd").format(Date())
        }

        trans_id = trans.id
        stock_id = stk.id
        stock_code = stk.stock_code
        description = stk.description
        description2 = stk.description2
        description3 = stk.description3
        uom = stk.uom
        rate = stk.rate
        unit_price = 0.0
        quantity = qty
        disc_pattern = ""
        disc_amt = 0.0
        disc_total_amt = 0.0
        sub_total = 0.0
        tax_amt = 0.0
        tax_inc_amt = sub_total + tax_amt
        tax_code = ""
        tax_rate = "0"
        is_tax_inclusive = 0
        project = ""
        location = trans.location
        seq = 0
        delivery_date = today
        printable = 0
        barcode = stk.barcode

        stock_group = stk.stock_group
        stock_category = stk.stock_category
        // True gives the FOC code 2 and false gives FOC Other 7.
        type = if (isFOCType) {
            2
        } else {
            7
        }

        img_path = stk.img_path
        remark_dtl1 = remark
        remark_dtl2 = stk.remark2
    }

    /**
     * Builds a package header line. The type parameter shadows the property, so it only picks the
     * pricing, and the stored type is always 4.
     */
    fun addPackage(trans: Trans, stk: StockPackage, line: Int, type: Int) {
        val today: String
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            today = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd"))
        } else {
            today = SimpleDateFormat("yyyy-MM-dd").format(Date())
        }

        // For type 2 the total is net_total alone. Otherwise it is net_total × orderQty. For
        // example, net_total 50 and orderQty 3 give 50 versus 150, while quantity still records 3.
        val sub = if (type == 2) {
            stk.net_total
        } else {
            stk.net_total * stk.orderQty
        }

        // Computed the same way as sub, so tax_inc_amt equals sub_total.
        val tax = if (type == 2) {
            stk.net_total
        } else {
            stk.net_total * stk.orderQty
        }

        trans_id = trans.id
        stock_id = stk.id.toInt()
        stock_code = stk.package_code
        description = stk.description
        description2 = stk.description2
        description3 = stk.description3
        uom = ""
        rate = 1.0
        unit_price = stk.net_total
        quantity = stk.orderQty
        disc_pattern = ""
        disc_amt = 0.0
        disc_total_amt = 0.0
        sub_total = sub
        tax_amt = 0.0
        tax_inc_amt = tax
        tax_code = ""
        tax_rate = "0"
        is_tax_inclusive = 0
        project = ""
        location = trans.location
        // The header gets seq 1, while each component takes its seq from its own StockPackageDtl.
        seq = 1
        delivery_date = today
        printable = 0
        barcode = stk.barcode

        stock_group = ""
        stock_category = ""
        this.type = 4
        img_path = ""
        remark_dtl1 = stk.remark1
        remark_dtl2 = stk.remark2
        is_parent = "T"
        package_code = stk.package_code
        package_line = line
        package_id = 0
    }

    /**
     * Builds one component line of a package, priced at ref_price × qty. For example, ref_price
     * 4.0 and qty 2.5 give 10.0 for both sub_total and tax_inc_amt.
     */
    fun addPackageDtl(trans: Trans, stk: StockPackageDtl, qty: Double, line: Int) {
        val today: String
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            today = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd"))
        } else {
            today = SimpleDateFormat("yyyy-MM-dd").format(Date())
        }

        val notLinePrice = stk.ref_price * qty

        trans_id = trans.id
        stock_id = stk.id.toInt()
        stock_code = stk.stock_code
        description = stk.description
        description2 = stk.description2
        description3 = stk.description3
        uom = stk.uom
        rate = 1.0
        unit_price = stk.ref_price
        quantity = qty
        // The component's discount pattern is copied, but disc_amt and disc_total_amt stay 0. No
        // discount is computed here.
        disc_pattern = stk.disc_pattern
        disc_amt = 0.0
        disc_total_amt = 0.0
        sub_total = notLinePrice
        tax_amt = 0.0
        tax_inc_amt = notLinePrice
        tax_code = ""
        tax_rate = "0"
        is_tax_inclusive = 0
        project = ""
        location = trans.location
        seq = stk.seq
        delivery_date = today
        printable = 0
        barcode = ""

        stock_group = ""
        stock_category = ""
        type = 4
        img_path = stk.img_path
        remark_dtl1 = stk.remark1
        remark_dtl2 = stk.remark2
        is_parent = "F"
        package_code = stk.package_code
        package_line = line
        package_id = 0

        // Only component lines copy batch details. Other add methods leave them as they were.
        batch_code = stk.batch_code
        batch_desc = stk.batch_desc
    }

    /**
     * Assigns only a few fields. stock_id, prices, totals, location and tax fields keep their
     * current values, which on a fresh instance are the declared defaults.
     */
    fun addPromoParent(trans: Trans, promo: Promotion, type: Int) {
        val today = MyUtils.getTodayWithFormat("yyyy-MM-dd")
        trans_id = trans.id
        stock_code = promo.name
        description = promo.name

        quantity = 1.0
        delivery_date = today
        this.type = type
        is_parent = ""
        // The promotion name and id go into package_code and package_id, the same values
        // addPromoItem writes, which links a parent to its items.
        package_code = promo.name
        package_line = 0
        package_id = promo.id
    }

    /**
     * unit_price is copied from the promotion item, but sub_total and tax_inc_amt are forced to 0
     * and quantity to 1.0 whatever the item holds. stock_id is never set.
     */
    fun addPromoItem(trans: Trans, promo: Promotion, stk: PromotionItem, type: Int) {
        val today = MyUtils.getTodayWithFormat("yyyy-MM-dd")
        trans_id = trans.id
        stock_code = stk.stock_code
        description = stk.description
        description2 = stk.description2
        description3 = stk.description3
        uom = stk.uom
        rate = stk.rate
        unit_price = stk.ref_price
        disc_pattern = ""
        disc_amt = 0.0
        disc_total_amt = 0.0
        sub_total = 0.0
        tax_amt = 0.0
        tax_inc_amt = 0.0
        tax_code = ""
        tax_rate = "0"
        is_tax_inclusive = 0
        project = ""
        location = trans.location
        seq = 0
        printable = 0
        barcode = stk.barcode

        stock_group = stk.stock_group
        stock_category = stk.stock_category
        img_path = stk.img_path
        remark_dtl1 = stk.remark1
        remark_dtl2 = stk.remark2

        quantity = 1.0
        delivery_date = today
        this.type = type
        is_parent = ""
        package_code = promo.name
        package_line = 0
        package_id = promo.id
    }

    /**
     * Runs only after an add method. Line tax is set only when trans.is_tax is 1, and header-level
     * tax then clears it again.
     */
    fun getStockTax(compInfo: CompanyInfo, stk: Stock, trans: Trans) {

        if (trans.is_tax == 1) {
            is_tax_inclusive = trans.is_tax_inclusive

            // An exact "0" customer rate makes the customer's code and rate win over the stock's.
            // Any other string, including "", uses the stock's tax_code and tax_rate.
            if (trans.cust_tax_rate == "0") {
                tax_code = trans.cust_tax_code
                tax_rate = trans.cust_tax_rate
            } else {
                tax_code = stk.tax_code
                tax_rate = stk.tax_rate
            }
        }

        // When the header carries tax, inclusive or exclusive, line tax is cleared to "" / "0" /
        // 0. This happens even if the branch above just filled it.
        if (trans.getTaxIncByHeader() || trans.getTaxExcByHeader()) {
            tax_code = ""
            tax_rate = "0"
            is_tax_inclusive = 0
        }
    }

    /**
     * The first call stores the amount formatted by toStringAsFixed(2). Each later call appends
     * "+" and the next formatted amount, so two calls give "first+second".
     */
    fun setDiscPatternAmt(discAmt: Double) {
        if (disc_amt_pattern.length > 0) {
            disc_amt_pattern = disc_amt_pattern + "+" + discAmt.toStringAsFixed(2)
        } else {
            disc_amt_pattern = disc_amt_pattern + discAmt.toStringAsFixed(2)
        }
    }


    /**
     * Ignores this instance and returns a new TransDtl per report row, in the same order. An empty
     * input gives an empty list.
     */
    fun summaryReportDetailMapping(transDtl: ArrayList<PDFReportDtl>): ArrayList<TransDtl> {
        val dtlList = ArrayList<TransDtl>()
        for (dtl in transDtl) {
            val transDtl1 = TransDtl()
            transDtl1.description = dtl.item_desc
            transDtl1.stock_code = dtl.item_code
            transDtl1.remark_dtl1 = dtl.item_remark1
            transDtl1.barcode = dtl.barcode

            transDtl1.quantity = dtl.qty
            transDtl1.unit_price = dtl.price
            transDtl1.disc_total_amt = dtl.disc_total_amt
            transDtl1.sub_total = dtl.sub_total
            // The row's tax_code is stored in the tax_rate field of the new line.
            transDtl1.tax_rate = dtl.tax_code
            transDtl1.uom = dtl.uom
            dtlList.add(transDtl1)
        }
        return dtlList
    }

    /**
     * Keys match the property names one for one, including id and point, which no add method sets.
     * A new map is built on each call.
     */
    fun toJson(): HashMap<String, Any?> {
        val arrayHashMap = HashMap<String, Any?>()
        arrayHashMap["id"] = this.id
        arrayHashMap["trans_id"] = this.trans_id
        arrayHashMap["stock_id"] = this.stock_id
        arrayHashMap["stock_code"] = this.stock_code
        arrayHashMap["description"] = this.description
        arrayHashMap["description2"] = this.description2
        arrayHashMap["description3"] = this.description3
        arrayHashMap["uom"] = this.uom
        arrayHashMap["rate"] = this.rate
        arrayHashMap["unit_price"] = this.unit_price
        arrayHashMap["quantity"] = this.quantity
        arrayHashMap["disc_pattern"] = this.disc_pattern
        arrayHashMap["disc_amt"] = this.disc_amt
        arrayHashMap["disc_total_amt"] = this.disc_total_amt
        arrayHashMap["sub_total"] = this.sub_total
        arrayHashMap["tax_amt"] = this.tax_amt
        arrayHashMap["tax_inc_amt"] = this.tax_inc_amt
        arrayHashMap["tax_code"] = this.tax_code
        arrayHashMap["tax_rate"] = this.tax_rate
        arrayHashMap["is_tax_inclusive"] = this.is_tax_inclusive
        arrayHashMap["project"] = this.project
        arrayHashMap["location"] = this.location
        arrayHashMap["seq"] = this.seq
        arrayHashMap["delivery_date"] = this.delivery_date
        arrayHashMap["printable"] = this.printable
        arrayHashMap["barcode"] = this.barcode
        arrayHashMap["stock_group"] = this.stock_group
        arrayHashMap["stock_category"] = this.stock_category
        arrayHashMap["type"] = this.type
        arrayHashMap["img_path"] = this.img_path
        arrayHashMap["remark_dtl1"] = this.remark_dtl1
        arrayHashMap["remark_dtl2"] = this.remark_dtl2
        arrayHashMap["remark_dtl3"] = this.remark_dtl3
        arrayHashMap["remark_dtl4"] = this.remark_dtl4
        arrayHashMap["remark_dtl5"] = this.remark_dtl5
        arrayHashMap["remark_dtl6"] = this.remark_dtl6
        arrayHashMap["remark_dtl7"] = this.remark_dtl7
        arrayHashMap["remark_dtl8"] = this.remark_dtl8
        arrayHashMap["remark_dtl9"] = this.remark_dtl9
        arrayHashMap["remark_dtl10"] = this.remark_dtl10
        arrayHashMap["is_parent"] = this.is_parent
        arrayHashMap["package_code"] = this.package_code
        arrayHashMap["package_line"] = this.package_line
        arrayHashMap["package_id"] = this.package_id
        arrayHashMap["batch_code"] = this.batch_code
        arrayHashMap["batch_desc"] = this.batch_desc
        arrayHashMap["disc_amt_pattern"] = this.disc_amt_pattern
        arrayHashMap["point"] = this.point
        return arrayHashMap
    }

}
