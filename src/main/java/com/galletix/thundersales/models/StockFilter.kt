/*
 * Holds group, category, brand and page filter values plus a section title.
 */
package com.galletix.thundersales.models

class StockFilter {
    var id: Int = 0
    var displayType: Int = 0
    var sectionTitle: String = ""
    var group: String = ""
    var category: String = ""
    var brand: String = ""
    var page: String = ""
}
