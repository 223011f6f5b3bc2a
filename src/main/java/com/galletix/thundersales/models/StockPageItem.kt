/*
 * Links a stock code to a group_id, ordered within it by seq.
 */
package com.galletix.thundersales.models

class StockPageItem{

    var id : Int = 0
    var group_id : Int = 0
    var seq : Int = 0
    var stock_code : String = ""
}
