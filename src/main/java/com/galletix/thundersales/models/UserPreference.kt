/*
 * Holds two image path strings, empty by default, and three integer options starting at 1.
 */
package com.galletix.thundersales.models

class UserPreference {
    /* User Preference */
    var imgPathURL = ""
    var stkPageImgURL = ""
    var sortingType: Int = 1
    var layoutType: Int = 1
    var stkPageLayout: Int = 1
}
