/*
 * Holds one detail line of a sales invoice history record as plain mutable fields: the stock item,
 * quantity and pricing, tax and discount amounts, free-text remarks, and the customer code and
 * name.
 */
package com.galletix.thundersales.models

import java.io.Serializable

/**
 * Implementing Serializable lets an instance be written with Java object serialization, and every
 * field here is a primitive or String, so that works without extra handling.
 */
class SalesInvHistDtl : Serializable{
    var id: Long = 0
    var company_id = 0
    var trans_id: Long = 0
    var type = 0
    var seq = 0
    var stock_id = 0
    var stock_code = ""
    var description = ""
    var description2 = ""
    var description3 = ""
    var uom = ""
    var quantity = 0.0
    var rate = 0.0
    var ref_cost = 0.0
    var unit_price = 0.0
    var disc_pattern = ""
    var sub_total = 0.0
    var tax_code = ""
    var tax_rate = ""
    var tax_amt = 0.0
    var is_tax_inclusive = 0
    var tax_inc_amt = 0.0
    var disc_total_amt = 0.0
    var project = ""
    var location = ""
    var delivery_date = ""
    var barcode = ""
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
    var printable = 0
    var sync_count = 0
    var trans_no = ""
    var created_at = ""

    var cust_code = ""
    var cust_name = ""

}
