/*
 * Serializable row for one stock item in a promotion, linked by promotion_id, with its unit, rate,
 * balance and reference price, descriptions, tax, grouping tags and image path.
 */
package com.galletix.thundersales.models

import java.io.Serializable

class PromotionItem : Serializable {
    var id = 0
    var promotion_id = 0
    var company_id = 0
    var stock_code = ""
    var uom = ""
    var rate = 0.0
    var bal_qty = 0.0
    var ref_price = 0.0
    var description = ""
    var description2 = ""
    var description3 = ""
    var tax_code = ""
    var tax_rate = ""
    var barcode = ""
    var stock_group = ""
    var stock_category = ""
    var stock_brand = ""
    var remark1 = ""
    var remark2 = ""
    var img_path = ""
}
