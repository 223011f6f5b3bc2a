/*
 * Serializable mutable record whose properties all start at zero, 0.0 or an empty string.
 */
package com.galletix.thundersales.models

import java.io.Serializable

class EClaims : Serializable {
    var id = 0
    var trans_no = ""
    var trans_id = 0
    var trans_date = ""
    var comp_id = 0
    var repNo = ""
    var remark = ""
    var amount = 0.0
    /**
     * Integer flag rather than Boolean, starting at 0.
     */
    var is_tax_inc = 0
    var category = ""
    var trans_status = 0
    var file_path = ""
    var created_by = ""
    var created_date = ""
    var username = ""
}
