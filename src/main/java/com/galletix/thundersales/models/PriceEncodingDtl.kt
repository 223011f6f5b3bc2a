/*
 * One entry of the price_dtl JSON array, filled by Gson from matching field names.
 */
package com.galletix.thundersales.models

class PriceEncodingDtl {
    var header_id:Int=0
    var price_original:String=""
    var price_encode_char:String=""
}
