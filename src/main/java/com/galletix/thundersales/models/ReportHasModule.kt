/*
 * Plain mutable record pairing a company id with section, sub_module and udf strings.
 */
package com.galletix.thundersales.models

class ReportHasModule {
    var company_id: Int = 0
    var section: String = ""
    var sub_module: String = ""
    var udf: String = ""
}
