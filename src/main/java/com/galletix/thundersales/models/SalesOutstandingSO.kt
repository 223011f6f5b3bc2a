/*
 * Holds one outstanding sales order line: ordered, transferred and outstanding quantity and
 * amount, plus customer, stock item and order details, all as mutable fields that default to zero
 * or empty strings.
 */
package com.galletix.thundersales.models

class SalesOutstandingSO{
    var total_amt = 0.0
    var order_qty = 0.0
    var transfer_qty = 0.0
    var outstanding_qty = 0.0
    var outstanding_amount = 0.0
    var unit_price = 0.0
    var company_id = 0
    var sync_count = 0
    var cust_name = ""
    var cust_code = ""
    var cust_name2 = ""
    var trans_no = ""
    var stock_id = 0
    var created_at = ""
    var description = ""
    var description2 = ""
    var description3 = ""
    var delivery_date = ""
    var stock_code = ""
    var location_info = ""
    var shipping_info = ""
    var uom = ""
    var agent = ""
    var term = ""
}
