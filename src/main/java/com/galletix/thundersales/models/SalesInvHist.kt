/*
 * A mutable, serializable data holder for one sales invoice history record, covering transaction,
 * company, customer, amount, address and remark values, with no logic of its own. Each field
 * starts at 0, 0.0 or an empty string until a caller assigns it.
 */
package com.galletix.thundersales.models

import java.io.Serializable

/**
 * There is no explicit serialVersionUID, so the JVM derives one from the class shape, and adding
 * or removing fields makes older serialized copies fail to deserialize.
 */
class SalesInvHist:Serializable  {
    var id:Long = 0

    var trans_id:Long = 0
    var trans_no:String = ""
    var trans_status:String = ""
    var trans_type:Int = 0
    var trans_item_count:Int = 0
    var created_at:String = ""
    var created_by:String = ""
    var updated_at:String = ""
    var updated_by:String = ""
    var sync_count:Int = 0
    var sent_at:String = ""
    var print_count:Int = 0
    var app_version :String = ""
    /**
     * Flags such as this are Int rather than Boolean, and the class enforces no range on them.
     */
    var is_confirm:Int = 0

    //-----------company field--------------------------------
    var company_id:Int = 0
    var company_name:String = ""
    //----------customer field-------------------------------
    var cust_code:String = ""
    var cust_name:String = ""
    var cust_name2:String = ""
    var cust_tax_code:String = ""
    var cust_tax_rate:String = ""
    var cust_price_tag:String = ""
    var currency_code:String = ""
    /**
     * Rates are kept as text, so callers must parse them before doing any arithmetic.
     */
    var currency_rate:String = ""
    var is_five_cent:Int = 0
    var is_one_cent:Int = 0
    var is_tax_inclusive:Int = 0
    var project:String = ""
    var area:String = ""
    var country:String = ""
    var agent:String = ""
    var term:String = ""
    var user_type:Int = 0
    var credit_limit_ctrl:Int = 0
    var overdue_ctrl:Int = 0
    //----------trans field-------------------------------
    var bef_tax_amt:Double = 0.0
    var tax_amt:Double = 0.0
    var total_amt:Double = 0.0
    var five_cent_adj:Double = 0.0
    var one_cent_adj:Double = 0.0
    var is_cancelled:Int = 0
    var latitude:String = ""
    var longitude:String = ""

    //----------delivery field-------------------------------
    var address1:String = ""
    var address2:String = ""
    var address3:String = ""
    var address4:String = ""
    var phone:String = ""
    var fax:String = ""
    var email:String = ""

    var attention:String = ""
    var branch_type:String = ""
    var branch_name:String = ""
    /**
     * These fields form a second contact set alongside address1 through attention, and both sets
     * are stored independently.
     */
    var d_address1:String = ""
    var d_address2:String = ""
    var d_address3:String = ""
    var d_address4:String = ""
    var d_phone:String = ""
    var d_fax:String = ""
    var d_email:String = ""
    var d_attention:String = ""

    //-----------remark----------------------------------------
    var remark1:String = ""
    var remark2:String = ""
    var remark3:String = ""
    var remark4:String = ""
    var remark5:String = ""
    var ref1:String = ""
}
