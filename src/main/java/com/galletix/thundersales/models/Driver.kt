/*
 * Mutable record of two integer ids and four strings, each starting at zero or empty.
 */
package com.galletix.thundersales.models

class Driver {
    var company_id = 0
    var id = 0
    var name = ""
    var code = ""
    var created_at = ""
    var updated_at = ""
}
