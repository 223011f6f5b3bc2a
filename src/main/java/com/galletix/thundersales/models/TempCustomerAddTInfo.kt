/*
 * Serializable customer record whose coordinates are kept as strings, so callers must parse them
 * before any numeric use; is_sync defaults to 0.
 */
package com.galletix.thundersales.models

import java.io.Serializable

class TempCustomerAddTInfo : Serializable {
    var id = 0
    var company_id = 0
    var cust_code = ""
    var cust_img = ""
    var coordinate_x = ""
    var coordinate_y =""
    var created_by = 0
    var created_at = ""
    var updated_by = 0
    var updated_at = ""
    var sync_at = ""
    var is_sync = 0
}
