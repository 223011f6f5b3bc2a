/*
 * Serializable record pairing a customer code with a memo and update_at.
 */
package com.galletix.thundersales.models

import java.io.Serializable

class CustomerAddTInfo : Serializable {

    var company_id = 0
    var id = 0
    var cust_code = ""
    var memo = ""
    var update_at = ""
}
