package com.galletix.thundersales.models

/**
 * An entry of the home feature grid: type 1 is a transaction type (id is its id), type 2 a module
 * named by title.
 */
class Features {
    var id: Int = 0
    var title: String = ""
    var type: Int = 0
}
