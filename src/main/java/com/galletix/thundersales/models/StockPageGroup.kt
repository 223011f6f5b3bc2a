package com.galletix.thundersales.models

import java.io.Serializable

/**
 * A group of a catalog page (stock_page_group), or a page row when read with its parent's
 * description. Passed between screens as an extra.
 */
class StockPageGroup : Serializable {
    var id: Int = 0
    var name: String = ""
    var seq: Int = 0
    var page_id: Int = 0
    var type: Int = 0
    var stock_group: String = ""
    var description: String = ""
    var imgPath: String = ""
    var parent_id: Int = 0
}
