/*
 * Holds the balance and outstanding quantities of one stock code at one location and unit of
 * measure.
 */
package com.galletix.thundersales.models

class StockLocationQty {
    var company_id: Int = 0
    var stock_code: String = ""
    var location: String = ""
    var updated_at: String = ""
    var uom: String = ""
    var bal_qty: Double =0.00
    var outstanding_qty: Double =0.00
}
