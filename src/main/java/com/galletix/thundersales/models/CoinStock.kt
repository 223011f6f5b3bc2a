package com.galletix.thundersales.models

/**
 * Coin rate row holder; numeric fields default to 0 and text fields to an empty string.
 */
class CoinStock {
    var id: Long = 0
    var company_id = 0
    var group_used = ""
    var group_col = ""
    var group_col_name = ""
    var rate = 0
    var coin = 0
    var created_at = ""
    var updated_at = ""
}
