/*
 * Holds one detail row's values as mutable properties, each with a default, so an instance can be
 * built empty and filled in field by field.
 */
package com.galletix.thundersales.models

class SalesCnHistDtl {
    /**
     * id and trans_id are Long, while the other whole-number fields infer Int from their 0
     * defaults.
     */
    var id: Long = 0
    var trans_id: Long = 0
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
     * tax_rate is held as text, unlike the Double amounts around it.
     */
    var tax_rate = ""
    var is_tax_inclusive = 0
    var project = ""
    var location = ""
    var seq = 0
    var delivery_date: String = ""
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
    var receive_qty = 0.0
    var return_qty = 0.0
    var sync_count = 0
    var agent = ""
    var cust_code = ""
    var trans_no = ""
    var ref_cost = 0.0
}
