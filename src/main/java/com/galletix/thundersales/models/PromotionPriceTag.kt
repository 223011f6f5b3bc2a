/*
 * Promotion price tier over a date range and quantity range, with discount kept as text.
 */
package com.galletix.thundersales.models

class PromotionPriceTag {
    var id = 0
    var company_id = 0
    var promotion_id = 0
    var group_price_tag_id = 0
    var start_date = ""
    var end_date = ""
    var from_qty = 0.0
    var end_qty = 0.0
    var price = 0.0
    var discount = ""
}
