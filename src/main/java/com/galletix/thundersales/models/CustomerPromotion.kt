/*
 * Mutable record of three integer ids and two strings, each starting at zero or empty.
 */
package com.galletix.thundersales.models

class CustomerPromotion {
    var company_id = 0
    var id = 0
    var cust_group_id = 0
    var cust_code = ""
    var created_at = ""
}
