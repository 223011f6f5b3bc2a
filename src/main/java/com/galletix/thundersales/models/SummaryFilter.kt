/*
 * Carries the date range, status and type choices for a summary view; Serializable, so Java
 * serialization can write it out together with its Calendar fields.
 */
package com.galletix.thundersales.models

import java.io.Serializable
import java.util.Calendar

class SummaryFilter : Serializable {
    var dateFrom: Double = 0.toDouble()
    var dateTo: Double = 0.toDouble()
    var dateFromCal: Calendar?=null
    var dateToCal: Calendar?=null
    var dateFromStr = ""
    var dateToStr = ""
    var transDateType: Int = 0

    var importStatus: Int = 0
    var importStatusTitle = ""
    var transType: Int = 0
    var transTypeTitle = ""
    var dataOrderBy = "asc"

    /**
     * Clears only the status and type choices, leaving the dates, transDateType and dataOrderBy as
     * they were.
     */
    fun reset(){
        importStatus = 0
        importStatusTitle = ""
        transType = 0
        transTypeTitle = ""
    }
}
