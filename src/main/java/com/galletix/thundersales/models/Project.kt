/*
 * Mutable project record holding a company id, a code and two descriptions.
 */
package com.galletix.thundersales.models

class Project {
    var company_id = 0
    var project_code = ""
    var description = ""
    var desc2 = ""
}
