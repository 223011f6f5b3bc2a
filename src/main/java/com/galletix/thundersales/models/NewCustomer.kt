/*
 * Holds one customer record as mutable, Serializable properties with non-null defaults, and
 * converts it both ways. createTempCust fills the properties from a Customer. toJson reads them
 * back into a map keyed by property name. Nothing here checks the call order, so a fresh instance
 * serializes its defaults: zeros, empty strings and is_active = 1.
 */
package com.galletix.thundersales.models

import java.io.Serializable

class NewCustomer: Serializable {

    /**
     * id is filled by createTempCust but toJson leaves it out, as it does address1 to address4 and
     * sync_status.
     */
    var id: Long = 0

    var cust_id: Long = 0

    var company_id: Int = 0

    /**
     * createTempCust fills this from the source's cust_code, so it starts equal to cust_code.
     */
    var temp_cust_code: String = ""

    var cust_code: String = ""

    var cust_name: String = ""

    var cust_name2: String = ""

    var cust_type: String = ""

    var register_no: String = ""

    var area: String = ""

    var agent: String = ""

    var email: String = ""

    var currency_code: String = ""

    var credit_terms: String = ""

    var credit_limit: Double = 0.0

    var outstanding: Double = 0.0

    var overdue_limit: Double = 0.0

    var overdue: Double = 0.0

    var price_tag: String = ""

    var discount_percent: String = ""

    var rounding_method: Int = 0

    var web_url: String = ""

    var tax_code: String = ""

    var tax_rate: String = ""

    var tax_register_no: String = ""

    var tax_type: String = ""

    var is_tax_registered: Int = 0

    var is_exceed: Int = 0

    var parent_id: Int = 0

    /**
     * Defaults to 1, while every other Int flag here defaults to 0.
     */
    var is_active: Int = 1

    var created_type: Int = 0

    var created_at: String = ""

    var created_by: String = ""

    var updated_at: String = ""

    var updated_by: String = ""

    var deleted_at: String = ""

    var deleted_by: String = ""

    var address1: String = ""

    var address2: String = ""

    var address3: String = ""

    var address4: String = ""

    var sync_status: Int = 0

    /**
     * Builds a new map on each call, with keys spelled exactly like the properties. Values go in
     * as boxed Long, Int, Double or String, and none is null even though the map type allows it.
     * Renaming a key changes what any reader of this map sees.
     */
    fun toJson(): HashMap<String, Any?> {
        val json = HashMap<String, Any?>()
        json["cust_id"] = cust_id
        json["company_id"] = company_id
        json["temp_cust_code"] = temp_cust_code
        json["cust_code"] = cust_code
        json["cust_name"] = cust_name
        json["cust_name2"] = cust_name2
        json["cust_type"] = cust_type
        json["register_no"] = register_no
        json["area"] = area
        json["agent"] = agent
        json["email"] = email
        json["currency_code"] = currency_code
        json["credit_terms"] = credit_terms
        json["credit_limit"] = credit_limit
        json["outstanding"] = outstanding
        json["overdue_limit"] = overdue_limit
        json["overdue"] = overdue
        json["price_tag"] = price_tag
        json["discount_percent"] = discount_percent
        json["rounding_method"] = rounding_method
        json["web_url"] = web_url
        json["tax_code"] = tax_code
        json["tax_rate"] = tax_rate
        json["tax_register_no"] = tax_register_no
        json["tax_type"] = tax_type
        json["is_tax_registered"] = is_tax_registered
        json["is_exceed"] = is_exceed
        json["is_active"] = is_active
        json["created_type"] = created_type
        json["created_at"] = created_at
        json["created_by"] = created_by
        json["updated_at"] = updated_at
        json["updated_by"] = updated_by
        json["deleted_at"] = deleted_at
        json["deleted_by"] = deleted_by
        json["parent_id"] = parent_id
        return json
    }

    /**
     * Copies the Customer's values over this object's properties, overwriting earlier values.
     * parent_id is not assigned, so it keeps its current value, which is 0 on a new instance.
     */
    fun createTempCust(cust: Customer) {
        this.id = cust.id
        this.cust_id = cust.cust_id
        this.company_id = cust.company_id
        // Takes the source's cust_code, not a separate temporary code.
        this.temp_cust_code = cust.cust_code
        this.cust_code = cust.cust_code
        this.cust_name = cust.cust_name
        this.cust_name2 = cust.cust_name2
        this.cust_type = cust.cust_type
        this.register_no = cust.register_no
        this.area = cust.area
        this.agent = cust.agent
        this.email = cust.email
        this.currency_code = cust.currency_code
        this.credit_terms = cust.credit_terms
        this.credit_limit = cust.credit_limit
        this.outstanding = cust.outstanding
        this.overdue_limit = cust.overdue_limit
        this.overdue = cust.overdue
        this.price_tag = cust.price_tag
        this.discount_percent = cust.discount_percent
        // rounding_method and created_type are Int here, so their source values are converted with
        // toIntOrNull(), falling back to 0.
        this.rounding_method = cust.rounding_method.toIntOrNull() ?: 0
        this.web_url = cust.web_url
        this.tax_code = cust.tax_code
        this.tax_rate = cust.tax_rate
        this.tax_register_no = cust.tax_register_no
        this.tax_type = cust.tax_type
        this.is_tax_registered = cust.is_tax_registered
        this.is_exceed = cust.is_exceed
        this.is_active = cust.is_active
        // toIntOrNull neither trims nor accepts decimals, so "3" gives 3, while " 3" or "3.0"
        // gives null and so stores 0.
        this.created_type = cust.created_type.toIntOrNull() ?: 0
        this.created_at = cust.created_at
        this.created_by = cust.created_by
        this.updated_at = cust.updated_at
        this.updated_by = cust.updated_by
        this.deleted_at = cust.deleted_at
        this.deleted_by = cust.deleted_by
        this.address1 = cust.address1
        this.address2 = cust.address2
        this.address3 = cust.address3
        this.address4 = cust.address4
        this.sync_status = cust.sync_status
    }
}
