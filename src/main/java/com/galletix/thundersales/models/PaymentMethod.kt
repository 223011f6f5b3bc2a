/*
 * One company's payment method, with its bank account, journal type and active flag.
 */
package com.galletix.thundersales.models

class PaymentMethod {
    var id: Long = 0
    var company_id: Int = 0
    var payment_method: String = ""
    var bank_account: String = ""
    var journal_type: String = ""
    var is_active: String = ""

    constructor()
}
