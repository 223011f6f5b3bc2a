package com.galletix.thundersales.models

/**
 * A catalog page (stock_page). type and group hold the page filter picked on the add-to-cart
 * screen: type 0 filters by the page, type 1 by one of its groups.
 */
class StockPage {
    var id: Int = 0
    var company_id: Int = 0
    var parent_id: Int = 0
    var name: String = ""
    var seq: Int = 0
    var imgPath: String = ""
    var type: Int = 0
    var group: String = ""

    fun emptyData() {
        id = 0
        company_id = 0
        parent_id = 0
        name = ""
        seq = 0
        imgPath = ""
        type = 0
        group = ""
    }
}
