/*
 * Holds one counted line of an outlet stock take, fills it from a header and a stock record, and
 * writes its totals to the temporary detail table. addNewItem copies the fields and then calls
 * calculateBalQty, which converts the stock balance into the chosen unit. updateItem later
 * recomputes the totals from that converted balance and saves them by id. updateUOMRate only
 * stores the rate and does not convert the balance again.
 */
package com.galletix.thundersales.models

import android.content.ContentValues
import android.content.Context
import com.galletix.thundersales.database.DatabaseManager
import com.galletix.thundersales.utils.extension.toTwoDigits
import java.io.Serializable

class OutletStockTakeDtl : Serializable {
    var id = 0L
    var trans_id = 0L
    var stock_id = 0
    var stock_code = ""
    var description = ""
    var description2 = ""
    var description3 = ""
    var uom = ""
    var rate = 0.0
    var bal_quantity = 0.0 //in UOM
    var quantity = 0.0 //in UOM
    var diff_quantity = 0.0 //in UOM
    var seq = 0
    var project = ""
    var location = ""
    var unit_price = 0.0
    var sub_total = 0.0
    var barcode = ""
    var batch_code = ""
    var batch_desc = ""
    var shelf = ""
    var stock_group = ""
    var stock_category = ""
    var type = 0
    var img_path = ""
    var remark_dtl1 = ""
    var remark_dtl2 = ""
    var remark_dtl3 = ""
    var remark_dtl4 = ""
    var expired_date = ""
    var parent_id = 0

    /**
     * Starts the count at one unit and the subtotal at the reference price, then converts the
     * balance; e.g. bal_qty 24 at rate 12 gives bal_quantity 2.0 and diff_quantity 1.0.
     */
    fun addNewItem(hdr: OutletStockTake, stk: Stock) {
        trans_id = hdr.id
        stock_id = stk.id
        stock_code = stk.stock_code
        description = stk.description
        description2 = stk.description2
        description3 = stk.description3
        uom = stk.uom
        rate = stk.rate
        unit_price = stk.ref_price
        bal_quantity = stk.bal_qty
        quantity = 1.0
        diff_quantity = 0.0
        sub_total = unit_price * quantity
        project = ""
        location = hdr.location
        seq = 0
        barcode = stk.barcode
        stock_group = stk.stock_group
        stock_category = stk.stock_category
        type = 1
        img_path = stk.img_path
        remark_dtl1 = stk.remark1
        remark_dtl2 = stk.remark2
        parent_id = hdr.parent_id
        calculateBalQty()
    }

    fun updateItem(ctx: Context) {
        sub_total = unit_price * quantity
        // bal_quantity is already in UOM here; only the difference needs recomputing.
        diff_quantity = (bal_quantity - quantity).toTwoDigits()
        val db = DatabaseManager.getInstance(ctx)
        val values = ContentValues()
        values.put("sub_total", sub_total)
        values.put("quantity", quantity)
        values.put("bal_quantity", bal_quantity)
        values.put("diff_quantity", diff_quantity)
        // Only these four columns are written, and only on the row whose id equals this item's id.
        db.updateTableRow("temp_outlet_stock_take_dtl",values,"id = ?", id.toString())
    }

    fun updateUOMRate(rate: Double) {
        this.rate = rate
    }

    // Divides the balance by the UOM rate and recomputes the difference to the counted quantity
    fun calculateBalQty() {
        // Each call divides the current balance again, so calling it twice turns 24 at rate 12
        // into 2.0 and then 0.17.
        bal_quantity = (bal_quantity / rate).toTwoDigits()
        diff_quantity = (bal_quantity - quantity).toTwoDigits()
    }
}
