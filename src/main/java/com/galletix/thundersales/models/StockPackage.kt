/*
 * Serializable header record for a stock package: code, descriptions, barcode, validity strings,
 * totals, extra text fields and audit fields, all of them mutable with defaults of zero or empty.
 */
package com.galletix.thundersales.models

import java.io.Serializable

/**
 * Implements java.io.Serializable, so every field added here must also be serializable; the
 * current fields are all primitives or String.
 */
class StockPackage :Serializable{

    var is_active : Int = 0
    var company_id :Int = 0
    var id : Long = 0
    var sync_count : Int = 0
    var from_accounting : Int= 0

    var package_code  :String=""
    var description :String =""
    var description2 :String =""
    var description3 :String =""
    var barcode :String =""
    var valid_from :String =""
    var valid_to :String =""
    var net_total :Double =0.0
    var ori_net_total :Double =0.0
    /**
     * The type is inferred from the literal, so total_item is an Int.
     */
    var total_item  =0
    var udf1:String = ""
    var udf2:String = ""
    var udf3:String = ""
    var remark1:String = ""
    var remark2:String = ""
    var remark3:String = ""
    var created_at:String = ""
    var created_by:String = ""
    var updated_at:String = ""
    var updated_by:String = ""
    var deleted_at:String = ""
    var deleted_by:String = ""
    var action_status : Int = 0
    /**
     * orderQty starts at 1.0, while every other numeric field starts at zero.
     */
    var orderQty =1.00
}
