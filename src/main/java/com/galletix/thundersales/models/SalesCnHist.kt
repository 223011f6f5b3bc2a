/*
 * Flat mutable record of one transaction header: customer, currency, amounts, status flags, audit
 * stamps, billing and d_ addresses, and free remarks. Every field starts at zero or an empty
 * string, so a fresh instance holds no nulls.
 */
package com.galletix.thundersales.models

class SalesCnHist {
    var id: Long = 0
    var company_name: String = ""
    var company_id: Int = 0
    var cust_code: String = ""
    var cust_name: String = ""
    var cust_name2: String = ""
    var cust_tax_code: String = ""
    /**
     * Tax rate and currency rate are strings, not numbers, so any arithmetic needs parsing first.
     */
    var cust_tax_rate: String = ""
    var cust_price_tag: String = ""
    var currency_code: String = ""
    var currency_rate: String = ""
    var area: String = ""
    var country: String = ""
    var agent: String = ""
    var term: String = ""
    var trans_id: Long = 0
    var trans_no: String = ""
    var trans_type: Int = 0
    var trans_item_count: Int = 0
    var trans_status: String = ""
    var total_amt: Double = 0.0
    var tax_amt: Double = 0.0
    var bef_tax_amt: Double = 0.0
    /**
     * Status flags are Int rather than Boolean, and each starts at 0.
     */
    var is_confirm: Int = 0
    var is_cancelled: Int = 0
    var is_five_cent: Int = 0
    /**
     * Each rounding adjustment is a Double paired with its Int flag on the line above.
     */
    var five_cent_adj: Double = 0.0
    var is_one_cent: Int = 0
    var one_cent_adj: Double = 0.0
    var print_count: Int = 0
    /**
     * Timestamps are plain strings, and no format is enforced here.
     */
    var created_at: String = ""
    var created_by: String = ""
    var updated_at: String = ""
    var updated_by: String = ""
    var sync_count: Int = 0
    var sent_at: String = ""
    var app_version: String = ""
    var credit_limit_ctrl: Int = 0
    var overdue_ctrl: Int = 0
    var user_type: Int = 0
    var project: String = ""
    /**
     * Coordinates are strings that default to empty, not to numeric zero.
     */
    var latitude: String = ""
    var longitude: String = ""
    var address1: String = ""
    var address2: String = ""
    var address3: String = ""
    var address4: String = ""
    var phone: String = ""
    var fax: String = ""
    var email: String = ""
    var attention: String = ""
    var is_tax_inclusive: Int = 0
    var branch_type: String = ""
    var branch_name: String = ""
    /**
     * These d_ fields repeat the address and contact set above as a second group.
     */
    var d_address1: String = ""
    var d_address2: String = ""
    var d_address3: String = ""
    var d_address4: String = ""
    var d_phone: String = ""
    var d_fax: String = ""
    var d_email: String = ""
    var d_attention: String = ""
    /**
     * Five free-text remark slots, all empty by default.
     */
    var remark1: String = ""
    var remark2: String = ""
    var remark3: String = ""
    var remark4: String = ""
    var remark5: String = ""
}
