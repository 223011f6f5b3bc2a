/*
 * Holds one stock group, with the same fields as the brand and category records plus parent_id:
 * descriptions, image file name and sales, cash sales and sales return codes.
 */
package com.galletix.thundersales.models

class StockGroup {
    var id: Int = 0
    var company_id: Int = 0
    var sync_count: Int = 0
    var parent_id: Int = 0
    var stock_group: String = ""
    var description: String = ""
    var desc2: String = ""
    var created_type: String = ""
    var sales_code: String = ""
    var cash_sales_code: String = ""
    var sales_return_code: String = ""
    var img_file_name: String = ""
}
