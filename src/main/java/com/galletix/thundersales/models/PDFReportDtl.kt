/*
 * Flattens one detail line from a transaction, a sales invoice, delivery order or credit note
 * history record, or another report row into one common row shape for PDF reports. Each mapping
 * method overwrites the item, quantity, price, discount and tax fields from its source. Every
 * mapper except mapTransDtl fills img_path by a database lookup on the item code instead of
 * copying it.
 */
package com.galletix.thundersales.models

import android.content.Context
import com.galletix.thundersales.database.DatabaseManager

class PDFReportDtl {
    var item_code: String = ""
    var img_path: String = ""
    var item_desc: String = ""
    var item_desc2: String = ""
    var item_batch: String = ""
    var item_remark1: String = ""
    var is_parent: String = ""
    var qty: Double = 0.0
    var uom: String = ""
    var price: Double = 0.0
    var cost: Double = 0.0
    var sub_total: Double = 0.0
    var disc_total_amt: Double = 0.0
    /**
     * None of the methods here assign tax_amt, number, disc_amt or batch_code, so they keep their
     * defaults unless set directly.
     */
    var tax_amt: Double = 0.0
    var tax_code: String = ""
    /**
     * Every mapper that reads a source line fills both this and tax_code from the same tax_rate
     * value.
     */
    var tax_rate: String = ""
    var disc_pattern: String = ""
    var type: Int = 0
    var barcode: String = ""

    var number: Int = 0
    var disc_amt: Double = 0.0
    var batch_code: String = ""


    /**
     * Takes the image path from the transaction line itself, keeps its batch and is_parent values,
     * and forces cost to 0.0.
     */
    fun mapTransDtl(dataTD: TransDtl) {
        item_code = dataTD.stock_code
        item_desc = dataTD.description
        item_desc2 = dataTD.description2
        img_path = dataTD.img_path
        item_batch = dataTD.batch_code
        is_parent = dataTD.is_parent
        qty = dataTD.quantity
        uom = dataTD.uom
        price = dataTD.unit_price
        tax_code = dataTD.tax_rate
        cost = 0.0
        disc_pattern = dataTD.disc_pattern
        tax_rate = dataTD.tax_rate
        disc_total_amt = dataTD.disc_total_amt
        barcode = dataTD.barcode
        sub_total = dataTD.sub_total
        type = dataTD.type
        item_remark1 = dataTD.remark_dtl1
    }

    /**
     * item_code must be assigned before the image lookup, which reads it. is_parent and item_batch
     * are blanked, and cost comes from ref_cost.
     */
    fun mapSalesIvDtl(context: Context, dataDtl: SalesInvHistDtl) {
        item_code = dataDtl.stock_code
        item_desc = dataDtl.description
        item_desc2 = dataDtl.description2
        getImgPath(context, item_code)
        is_parent = ""
        item_batch = ""
        item_remark1 = dataDtl.remark_dtl1
        qty = dataDtl.quantity
        uom = dataDtl.uom
        price = dataDtl.unit_price
        cost = dataDtl.ref_cost
        tax_code = dataDtl.tax_rate
        disc_pattern = dataDtl.disc_pattern
        tax_rate = dataDtl.tax_rate
        disc_total_amt = dataDtl.disc_total_amt
        barcode = dataDtl.barcode
        sub_total = dataDtl.sub_total
        type = dataDtl.type
    }

    /**
     * Same mapping as mapSalesIvDtl, applied to a delivery order history line.
     */
    fun mapSalesDODtl(context: Context, dataDtl: SalesDoHistDtl) {
        item_code = dataDtl.stock_code
        item_desc = dataDtl.description
        item_desc2 = dataDtl.description2
        getImgPath(context, item_code)
        is_parent = ""
        item_batch = ""
        item_remark1 = dataDtl.remark_dtl1
        qty = dataDtl.quantity
        uom = dataDtl.uom
        price = dataDtl.unit_price
        cost = dataDtl.ref_cost
        tax_code = dataDtl.tax_rate
        disc_pattern = dataDtl.disc_pattern
        tax_rate = dataDtl.tax_rate
        disc_total_amt = dataDtl.disc_total_amt
        barcode = dataDtl.barcode
        sub_total = dataDtl.sub_total
        type = dataDtl.type
    }

    /**
     * Same mapping as mapSalesIvDtl, applied to a credit note history line.
     */
    fun mapSalesCNDtl(context: Context, dataDtl: SalesCnHistDtl) {
        item_code = dataDtl.stock_code
        item_desc = dataDtl.description
        item_desc2 = dataDtl.description2
        getImgPath(context, item_code)
        is_parent = ""
        item_batch = ""
        item_remark1 = dataDtl.remark_dtl1
        qty = dataDtl.quantity
        uom = dataDtl.uom
        price = dataDtl.unit_price
        cost = dataDtl.ref_cost
        tax_code = dataDtl.tax_rate
        disc_pattern = dataDtl.disc_pattern
        tax_rate = dataDtl.tax_rate
        disc_total_amt = dataDtl.disc_total_amt
        barcode = dataDtl.barcode
        sub_total = dataDtl.sub_total
        type = dataDtl.type
    }

    /**
     * Copies another row, but img_path is looked up again rather than copied. tax_amt, number,
     * disc_amt and batch_code are not carried over.
     */
    fun mapSummary(context: Context, data: PDFReportDtl) {
        item_code = data.item_code
        item_desc = data.item_desc
        item_desc2 = data.item_desc2
        getImgPath(context, item_code)
        item_batch = data.item_batch
        is_parent = data.is_parent
        item_remark1 = data.item_remark1
        qty = data.qty
        uom = data.uom
        price = data.price
        cost = data.cost
        tax_code = data.tax_code
        disc_pattern = data.disc_pattern
        tax_rate = data.tax_rate
        disc_total_amt = data.disc_total_amt
        barcode = data.barcode
        sub_total = data.sub_total
        type = data.type
    }

    // Uses the first stored image of the item, if there is one
    private fun getImgPath(context: Context, item_code: String) {
        // The lookup is keyed by the company ID as a string plus the item code. When it returns no
        // paths, img_path is left as it was, so a reused object keeps an earlier path while a new
        // one keeps "".
        val db = DatabaseManager.getInstance(context)
        val lst = db.getStkImg(arrayOf(db.compID.toString(), item_code))
        if (lst.isNotEmpty()) {
            img_path = lst[0]
        }
    }
}
