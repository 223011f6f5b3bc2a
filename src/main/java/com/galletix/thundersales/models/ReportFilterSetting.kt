/*
 * Serializable set of report filter strings, where reset() sets every field back to empty.
 */
package com.galletix.thundersales.models

import java.io.Serializable

class ReportFilterSetting : Serializable {

    var custFilter = ""
    var custName = ""
    var itemFilter = ""
    var itemName = ""
    var groupFilter = ""
    var categoryFilter = ""
    var brandFilter = ""
    var agentFilter = ""
    var dateFilter = ""
    var dateFromStr = ""
    var dateToStr = ""

    /**
     * Clears all eleven fields to the empty strings they start with, which leaves the object
     * matching a newly constructed one.
     */
    fun reset(){
        custFilter = ""
        custName = ""
        itemFilter = ""
        itemName = ""
        groupFilter = ""
        categoryFilter = ""
        brandFilter = ""
        agentFilter = ""
        dateFilter = ""
        dateFromStr = ""
        dateToStr = ""
    }
}
