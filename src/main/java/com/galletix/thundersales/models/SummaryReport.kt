/*
 * Plain record of one summary row; total is held as text, not a number.
 */
package com.galletix.thundersales.models

class SummaryReport {
    var company_id = 0
    var trans_type = 0
    var agent = ""
    var email = ""
    var created_by = ""
    var total = ""
}
