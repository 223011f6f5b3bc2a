/*
 * Plain record of one sync entry, with its timestamps and status stored as strings.
 */
package com.galletix.thundersales.models

class SyncLog {
    var id = 0
    var company_id = 0
    var module_id = 0
    var sub_module_id = 0
    var created_at = ""
    var finished_at = ""
    var status = ""
}
