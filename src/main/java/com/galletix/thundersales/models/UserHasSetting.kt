/*
 * Serializable record of one setting value for a user and company, with setting and caption as
 * extra text fields carried alongside the ids.
 */
package com.galletix.thundersales.models

import java.io.Serializable

class UserHasSetting : Serializable {
    var id: Int = 0
    var pivot_id: Int = 0
    var company_id: Int = 0
    var user_id: Int = 0
    var setting_id: Int = 0
    var setting_detail_id: Int = 0
    var value: String = ""

    var setting: String = ""
    var caption: String = ""
}
