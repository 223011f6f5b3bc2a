/*
 * Holds one stock brand, with its descriptions, image file name and the sales, cash sales and
 * sales return codes tied to it.
 */
package com.galletix.thundersales.models

class StockBrand {
    var id: Int = 0
    var company_id: Int = 0
    var sync_count: Int = 0
    var stock_brand: String = ""
    var description: String = ""
    var desc2: String = ""
    var created_type: String = ""
    var sales_code: String = ""
    var cash_sales_code: String = ""
    var sales_return_code: String = ""
    var img_file_name: String = ""
}
