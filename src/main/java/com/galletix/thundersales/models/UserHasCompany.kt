/*
 * Plain record pairing a user_id with a company_id, all fields defaulting to 0.
 */
package com.galletix.thundersales.models

class UserHasCompany {
    var id: Int = 0
    var user_id: Int = 0
    var company_id: Int = 0
}
