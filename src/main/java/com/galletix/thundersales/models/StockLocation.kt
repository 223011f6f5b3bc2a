/*
 * Holds one stock location code and description. The active flag is private and is read or written
 * only through is_active() and set_active().
 */
package com.galletix.thundersales.models

class StockLocation {

    var id: Long = 0
    var company_id: Int = 0
    var location_code: String = ""
    var description: String = ""
    private var is_active: Int = 0
    fun is_active(): Int {
        return is_active
    }

    fun set_active(is_active: Int) {
        this.is_active = is_active
    }
}
