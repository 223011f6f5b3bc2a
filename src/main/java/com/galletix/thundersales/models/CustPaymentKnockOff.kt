/*
 * Carries one transaction row as a Serializable bean: its customer, its dates and its outstanding
 * and total amounts. It also has a selected flag that starts false and that callers can set for
 * each row.
 */
package com.galletix.thundersales.models

import java.io.Serializable

class CustPaymentKnockOff : Serializable {
    var trans_type: Int = 0
    var trans_no: String=""
    var created_at: String=""
    var cust_code: String=""
    var cust_name: String=""
    var agent: String=""
    var due_date: String=""
    var term: String=""
    var area: String=""
    var outstanding_amt: Double = 0.0
    var total_amt: Double = 0.0
    var sync_count: Int = 0
    var company_id: Int = 0
    var no_of_trans: Int = 0
    var selected: Boolean = false
}
