package com.galletix.thundersales.models

/**
 * A row of a report filter screen; the id picks the filter (1 customer … 6 date).
 */
class ReportFilterData {
    var id: Int = 0
    var title: String = ""
}
