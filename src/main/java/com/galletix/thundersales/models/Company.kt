package com.galletix.thundersales.models

/**
 * Company row holder; unset fields are 0 or an empty string.
 */
class Company {
    var id = 0
    var company_name = ""
    var active = 0
    var created_at = ""
    var updated_at = ""
    var deleted_at = ""
    var img_path = ""
}
