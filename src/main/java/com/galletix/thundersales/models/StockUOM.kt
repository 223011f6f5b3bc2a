/*
 * Holds one unit-of-measure record for a stock item as plain mutable fields, numbers defaulting to
 * zero and text to empty strings; with no methods, any rule such as min_qty not exceeding max_qty
 * rests with whoever fills it.
 */
package com.galletix.thundersales.models

class StockUOM {
    var id = 0
    var company_id = 0
    var stock_code = ""
    var uom = ""
    var min_qty = 0.0
    var max_qty = 0.0
    var ref_cost = 0.0
    var ref_price = 0.0
    var min_cost = 0.0
    var max_cost = 0.0
    var min_sale_price = 0.0
    var max_sale_price = 0.0
    var rate = 0.0
    var bal_qty = 0.0
    var shelf = ""
    var barcode = ""
    var udf1 = ""
    var udf2 = ""
    var udf3 = ""
    var is_base = ""
    var is_sales_uom = ""
    var parent_id = 0
    var created_type = ""
    var created_at = ""
    var created_by = ""
    var updated_at = ""
    var updated_by = ""
    var deleted_at = ""
    var deleted_by = ""
    var sync_count = 0
}
