/*
 * Holds one image path for a stock code and unit of measure, with seq.
 */
package com.galletix.thundersales.models

class StockImage {
    var id: Int = 0
    var company_id: Int = 0
    var seq: Int = 0
    var stock_code: String = ""
    var uom: String = ""
    var img_path: String = ""
    var created_at: String = ""
    var updated_at: String = ""
    var deleted_at: String = ""
}
