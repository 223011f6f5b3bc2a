/*
 * Mutable record linking a promotion to a customer group by id.
 */
package com.galletix.thundersales.models

class PromotionGroupPriceTag {
    var id = 0
    var promotion_id = 0
    var cust_group_id = 0
    var company_id = 0
    var name = ""
}
