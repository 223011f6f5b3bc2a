/*
 * Holds a flat set of mutable fields for one stock item line, covering pricing, discount, tax and
 * remark values; every field starts at zero or an empty string, so an instance needs no
 * constructor arguments.
 */
package com.galletix.thundersales.models

class SalesDoHistDtl {
    var id: Long = 0
    var trans_id: Long = 0
    /**
     * Inferred from 0 as Int, unlike the Long ids above.
     */
    var company_id = 0
    var stock_id = 0
    var stock_code = ""
    var description = ""
    var description2 = ""
    var description3 = ""
    var uom = ""
    var rate = 0.0
    var unit_price = 0.0
    var quantity = 0.0
    var disc_pattern = ""
    var disc_total_amt = 0.0
    var sub_total = 0.0
    var tax_amt = 0.0
    var tax_inc_amt = 0.0
    var tax_code = ""
    /**
     * Stored as text, unlike the Double amounts, so it needs parsing before any arithmetic.
     */
    var tax_rate = ""
    var is_tax_inclusive = 0
    var project = ""
    var location = ""
    var seq = 0
    var delivery_date = ""
    var printable = 0
    var barcode = ""
    var type = 0
    var img_path = ""
    var remark_dtl1 = ""
    var remark_dtl2 = ""
    var remark_dtl3 = ""
    var remark_dtl4 = ""
    var remark_dtl5 = ""
    var remark_dtl6 = ""
    var remark_dtl7 = ""
    var remark_dtl8 = ""
    var remark_dtl9 = ""
    var remark_dtl10 = ""
    /**
     * These quantities are Strings, while quantity is a Double.
     */
    var receiveQty = ""
    var returnQty = ""
    var sync_count = 0
    var trans_no = ""
    var created_at = ""
    var ref_cost = 0.0
}
