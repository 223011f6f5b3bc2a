/*
 * Holds one branch or address entry for a customer as mutable, Serializable properties. toJson
 * turns it into a map keyed by property name. seq and parent_id are Ints, while the phone, fax and
 * code values are kept as strings.
 */
package com.galletix.thundersales.models

import java.io.Serializable

class NewCustomerInfo: Serializable {
    var id: Long = 0

    var cust_id: Long = 0

    var company_id: Int = 0

    var parent_id: Int = 0

    var branch_type: String = ""

    var branch_name: String = ""

    var address1: String = ""

    var address2: String = ""

    var address3: String = ""

    var address4: String = ""

    var attention: String = ""

    var phone1: String = ""

    var phone2: String = ""

    var fax1: String = ""

    var fax2: String = ""

    var email: String = ""

    var created_at: String = ""

    var created_by: String = ""

    var updated_at: String = ""

    var updated_by: String = ""

    var deleted_at: String = ""

    var deleted_by: String = ""

    var branch_code: String = ""

    /**
     * Defaults to 0 and is sent as an Int in toJson.
     */
    var seq: Int = 0

    /**
     * Returns a new map holding every property except id, with keys matching the property names.
     * No value is null, because every property is non-null with a default.
     */
    fun toJson(): HashMap<String, Any?> {
        val json = HashMap<String, Any?>()
        json["cust_id"] = cust_id
        json["company_id"] = company_id
        json["branch_type"] = branch_type
        json["branch_name"] = branch_name
        json["address1"] = address1
        json["address2"] = address2
        json["address3"] = address3
        json["address4"] = address4
        json["attention"] = attention
        json["phone1"] = phone1
        json["phone2"] = phone2
        json["fax1"] = fax1
        json["fax2"] = fax2
        json["email"] = email
        json["seq"] = seq
        json["created_at"] = created_at
        json["created_by"] = created_by
        json["updated_at"] = updated_at
        json["updated_by"] = updated_by
        json["deleted_at"] = deleted_at
        json["deleted_by"] = deleted_by
        json["branch_code"] = branch_code
        json["parent_id"] = parent_id
        return json
    }
}
