/*
 * Holds one credit term record as mutable fields that default to zero or empty strings, so it
 * needs no constructor arguments.
 */
package com.galletix.thundersales.models

class AccCreditTerm {
    var id: Long = 0
    var company_id = 0
    var sync_count = 0
    var action_status = 0
    var parent_id = 0
    var discount_percent = 0.0
    var discount_days = 0
    var term_days = 0
    var term_month = 0
    var terms = ""
    var description = ""
    var desc2 = ""
    var term_type = ""
    var remark1 = ""
}
