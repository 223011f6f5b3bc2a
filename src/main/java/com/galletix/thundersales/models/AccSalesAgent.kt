/*
 * Holds one sales agent record as mutable fields that default to zero or empty strings.
 */
package com.galletix.thundersales.models

class AccSalesAgent {
    var id: Long = 0
    var company_id = 0
    var sync_count = 0
    var action_status = 0
    var parent_id = 0
    var sales_agent = ""
    var description = ""
    var desc2 = ""
    var remark1 = ""
}
