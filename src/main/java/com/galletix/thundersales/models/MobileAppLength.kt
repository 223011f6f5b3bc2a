/*
 * Mutable record pairing a name and integer type with an integer length.
 */
package com.galletix.thundersales.models

class MobileAppLength {
    var id: Long = 0
    var type = 0
    var name = ""
    var length = 0
    var created_at = ""
    var created_by = ""
    var updated_at = ""
    var updated_by = ""
}
