/*
 * Holds numbering settings for a transaction type and builds a document number from a prefix and a
 * zero-padded counter.
 */
package com.galletix.thundersales.models

import java.text.DecimalFormat

class TransNumber {
    var id = 0
    var pivot_id = 0
    var trans_type = ""
    var trans_type_id = 0
    var prefix = ""
    var trans_number = ""
    var next_number = 0
    var digit = 0

    /**
     * Reads only the passed object, not this instance's fields.
     */
    fun generateNumber(transNo: TransNumber): String{
        // A pattern of digit zeros pads the counter: prefix "INV", digit 4, next_number 12 gives
        // "INV0012", while a longer number prints in full.
        val countTxtFormat = String(CharArray(transNo.digit)).replace("\u0000", "0")
        val doccountTxtTemp = DecimalFormat(countTxtFormat)
        val doccountTxt = doccountTxtTemp.format(transNo.next_number).toString()
        return transNo.prefix + doccountTxt
    }
}
