/*
 * Holds a record's numeric identifiers, active flag and text fields, all starting at zero or
 * empty.
 */
package com.galletix.thundersales.models

class UserInfo {
    var id: Int = 0
    var parent_id: Int = 0
    var pivot_id: Int = 0
    var active: Int = 0

    var code: String = ""
    var location: String = ""
    var modify_by: String = ""
    var created_at: String = ""
    var updated_at: String = ""
}
