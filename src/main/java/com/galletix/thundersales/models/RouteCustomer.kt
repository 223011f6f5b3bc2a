/*
 * Mutable pair of a company id and a customer code, defaulting to 0 and empty.
 */
package com.galletix.thundersales.models

class RouteCustomer {
    var company_id: Int = 0
    var cust_code: String = ""
}
