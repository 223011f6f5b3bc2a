package com.galletix.thundersales.models

/**
 * One price rule of user_has_setting (setting 10): name is the rule ("Unit Price", "Last Purchase",
 * "Price Tag", "Last Purchase Discount") and seq its order.
 */
class PriceRule {
    var id: Int = 0
    var name: String = ""
    var seq: Int = 0
}
