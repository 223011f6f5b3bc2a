/*
 * Holds a company id and its report_agent_used text, defaulting to zero and empty.
 */
package com.galletix.thundersales.models

class AccReportSetting {
    var company_id = 0
    var report_agent_used = ""
}
