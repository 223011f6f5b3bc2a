package com.galletix.thundersales.models

/**
 * A catalog (parent_info) that stock pages belong to.
 */
class ParentInfo {
    var id: Int = 0
    var name: String = ""
    var company_id: Int = 0
    var parent_id: Int = 0
}
