/*
 * Mutable, non-serializable record whose udf_id is a Long, matching the id type of
 * DefaultTransUDF.
 */
package com.galletix.thundersales.models

class DefaultTransUDFDtl {
    var id: Long = 0
    var seq = 0
    var udf_id: Long = 0
    var udf_code = ""
    var description = ""
    var created_at = ""
    var created_by = ""
    var updated_at = ""
    var updated_by = ""
    var deleted_at = ""
    var deleted_by = ""
}
