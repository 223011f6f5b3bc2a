/*
 * Ties a stock code and customer code to a price tag, with quantity, unit, reference price,
 * discount text and validity strings.
 */
package com.galletix.thundersales.models

class StockPriceTag {

    var company_id : Int = 0
    var id : Long = 0
    var seq :Int = 0
    var sync_count :Int = 0

    var stock_code  =""
    var cust_code  =""
    var price_tag =""
    var quantity =0.00
    var uom =""
    var ref_price =0.0
    /**
     * The discount is kept as text, not as a number.
     */
    var discount =""
    var valid_from =""
    var valid_to =""
    var created_type =""
}
