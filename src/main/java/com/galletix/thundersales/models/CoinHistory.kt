package com.galletix.thundersales.models

/**
 * Coin record for one customer and group_used; defaults are 0 or empty.
 */
class CoinHistory {
    var group_used = ""
    var coin = 0
    var cust_code = ""
    var company_id = 0
}
