/*
 * Mutable record of four integer ids and one string, each starting at zero or empty.
 */
package com.galletix.thundersales.models

class Module {
    var company_id = 0
    var id = 0
    var module_id = 0
    var sub_module_id = 0
    var sub_module = ""
}
