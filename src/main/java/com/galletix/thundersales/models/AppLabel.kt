package com.galletix.thundersales.models

/**
 * A caption the company gives to a price label (app_label); the id says which label.
 */
class AppLabel {
    var id: Int = 0
    var label: String = ""
    var caption: String = ""
}
