/*
 * One line of a payment: a document it knocks off, with that document's total, outstanding and
 * paid amounts, and trans_id linking it to the payment header.
 */
package com.galletix.thundersales.models

import java.io.Serializable

class PaymentDtl : Serializable {
    var id: Long = 0
    var doc_term: String = ""
    var doc_trans_date: String = ""
    var ko_trans_id: Long = 0
    var ko_trans_no: String = ""
    var ko_trans_type: Int = 0
    var ko_created_at: String = ""
    var ko_total_amt = 0.0
    var ko_outstanding_amt = 0.0
    var ko_pay_amt = 0.0
    var trans_id: Long = 0
    var selected = false

    constructor()
}
