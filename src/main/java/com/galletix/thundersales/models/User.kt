/*
 * Plain user record with an id and text fields that default to empty.
 */
package com.galletix.thundersales.models

class User {
    var id: Int = 0
    var fname: String = ""
    var lname: String = ""
    var gender: String = ""
    var standard: String = ""
    var record: String = ""
}
