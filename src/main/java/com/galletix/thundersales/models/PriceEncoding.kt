/*
 * Holds one company's price encoding record, whose two string fields must be parsed before use:
 * getEncList turns the JSON in price_dtl into PriceEncodingDtl entries in price_enc_list, and
 * getColEnc turns the "|"-separated column_encode into flags on price_column_encode. Neither
 * method runs on its own, so callers fill the strings and then call them. Both methods add to
 * existing state and never reset it, so a second getEncList call appends the same entries again.
 */
package com.galletix.thundersales.models

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

class PriceEncoding {
    var id:Int=0
    var company_id:Int=0
    var column_encode:String=""
    var price_column_encode = PriceColumnEncode()
    var price_dtl:String=""
    var price_enc_list= arrayListOf<PriceEncodingDtl>()

    /**
     * Deserializes price_dtl with Gson as a list of PriceEncodingDtl and appends each entry to
     * price_enc_list.
     */
    fun getEncList()
    {
        var gson = Gson()
        val listType = object : TypeToken<List<PriceEncodingDtl>>() {}.type
        // An empty price_dtl skips parsing and leaves the list as it was.
        if(price_dtl.length >0) {
            val data = gson.fromJson<List<PriceEncodingDtl>>(price_dtl, listType)
            // Gson yields null for a JSON null, so both null and an empty array add nothing.
            if (data != null && data.isNotEmpty()) {

                for (item in data) {
                    price_enc_list.add(item)
                }
            }
        }
    }

    // column_encode is a "|"-separated list of the price columns to encode
    fun getColEnc()
    {

        if(column_encode.length > 0)
        {
            var data = column_encode.split("|")
            data = ArrayList(data)
            if (data.isNotEmpty()) {

                for (item in data) {
                    // Names are matched exactly and unknown names are ignored; for
                    // "min_price|ref_cost" the result is isEncodeAll false with min price and ref
                    // cost true.
                    when(item)
                    {
                        "min_price"->{
                            price_column_encode.isEncodeAll = false
                            price_column_encode.isEncodeMinPrice = true
                        }
                        "max_price"->{
                            price_column_encode.isEncodeAll = false
                            price_column_encode.isEncodeMaxPrice = true
                        }
                        "ref_price"->{
                            price_column_encode.isEncodeAll = false
                            price_column_encode.isEncodeRefPrice = true
                        }
                        "ref_cost"->{
                            price_column_encode.isEncodeAll = false
                            price_column_encode.isEncodeRefCost = true
                        }
                        "last_price"->{
                            price_column_encode.isEncodeAll = false
                            price_column_encode.isEncodeLastPrice = true
                        }
                        "all"->{
                            // Only raises isEncodeAll and clears no column flag, so order matters:
                            // "min_price|all" ends with isEncodeAll true, and "all|min_price" ends
                            // with it false.
                            price_column_encode.isEncodeAll = true
                        }
                    }
                }
            }
        }
    }

    class PriceColumnEncode{
        /**
         * Starts true, so an empty column_encode or one with only unknown names leaves every
         * column encoded.
         */
        var isEncodeAll:Boolean=true
        var isEncodeMinPrice:Boolean=false
        var isEncodeMaxPrice:Boolean=false
        var isEncodeRefPrice:Boolean=false
        var isEncodeRefCost:Boolean=false
        var isEncodeLastPrice:Boolean=false
    }
}
