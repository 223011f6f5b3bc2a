/*
 * A plain holder of an id, a title and a description.
 */
package com.galletix.thundersales.models

class StockSorting {
    var id: Int = 0
    var title: String = ""
    var desc: String = ""
}
