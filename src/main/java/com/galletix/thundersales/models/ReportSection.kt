/*
 * Named section that holds a late-set list of ReportHasModule records.
 */
package com.galletix.thundersales.models

class ReportSection {
    var id: Int = 0
    var name: String = ""
    /**
     * Reading this before it is assigned throws UninitializedPropertyAccessException.
     */
    lateinit var moduleList: ArrayList<ReportHasModule>
}
