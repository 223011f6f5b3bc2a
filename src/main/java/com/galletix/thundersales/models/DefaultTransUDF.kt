/*
 * Implements Serializable so instances can pass through Java serialization; every property starts
 * at zero or an empty string.
 */
package com.galletix.thundersales.models

import java.io.Serializable

class DefaultTransUDF : Serializable {
    var company_id = 0
    /**
     * Declared Long, unlike the Int company_id.
     */
    var id: Long = 0
    var seq = 0
    var is_mandatory = 0
    var max_len = 0
    var caption = ""
    var hint = ""
    var type = 0
    var value = ""
    var created_at = ""
    var created_by = ""
    var updated_at = ""
    var updated_by = ""
    var deleted_at = ""
    var deleted_by = ""
}
