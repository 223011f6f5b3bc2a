/*
 * Holds one branch or contact address of a customer, with phone, fax, email, seq ordering and
 * audit fields, as mutable Serializable properties; createTempCustInfo fills it from a
 * NewCustomerInfo.
 */
package com.galletix.thundersales.models

import java.io.Serializable

class CustomerInfo : Serializable {

    var company_id = 0
    var cust_id : Long = 0
    var id : Long = 0
    var seq = 0

    var sync_count = 0

    var cust_code = ""
    var branch_type = ""
    var branch_code = ""
    var branch_name = ""

    var address1 = ""
    var address2 = ""
    var address3 = ""
    var address4 = ""
    var attention = ""
    var phone1 = ""
    var phone2 = ""
    var mobile1 = ""
    var fax1 = ""
    var fax2 = ""
    var email = ""
    var created_at = ""
    var created_by = ""
    var updated_at = ""
    var updated_by = ""
    var deleted_at = ""
    var deleted_by = ""

    /**
     * Copies only the branch, address, contact and seq fields; cust_code, branch_code, mobile1,
     * sync_count and the audit fields keep their previous values.
     */
    fun createTempCustInfo(cust: NewCustomerInfo) {

        id = cust.id
        // cust_id is taken from the source's id, so afterwards id and cust_id hold the same value.
        cust_id = cust.id
        company_id = cust.company_id

        branch_type = cust.branch_type
        branch_name = cust.branch_name
        address1 = cust.address1
        address2 = cust.address2
        address3 = cust.address3
        address4 = cust.address4
        attention = cust.attention
        phone1 = cust.phone1
        phone2 = cust.phone2
        fax1 = cust.fax1
        fax2 = cust.fax2
        email = cust.email

        seq = cust.seq

    }
}
