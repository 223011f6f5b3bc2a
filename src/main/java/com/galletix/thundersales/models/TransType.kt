/*
 * Plain record in which next_number is a String, unlike the Int in TransNumber.
 */
package com.galletix.thundersales.models

class TransType {
    var id: Int = 0
    var trans_type: String = ""
    var next_number: String = ""
    var trans_count:Int = 0
    var pay_count:Int = 0
}
