/*
 * Holds one customer's identity, tax, credit, pricing, address and audit fields as mutable
 * Serializable properties, starting at zero or an empty string. createTempCust fills an instance
 * from a NewCustomer in one pass. Flags such as is_active are stored as Int rather than Boolean.
 */
package com.galletix.thundersales.models

import java.io.Serializable

class Customer : Serializable {

  var company_id = 0
  var cust_id : Long = 0
  var id : Long = 0

  var is_tax_inclusive = 0
  var is_tax_registered = 0
  var is_exceed = 0
  var is_active = 0
  var parent_id = 0

  var sync_count = 0
  var sync_status = 0

  var cust_code = ""
  var cust_name = ""
  var cust_name2 = ""

  var cust_type = ""
  var register_no = ""
  var area = ""
  var agent = ""
  var email = ""

  var currency_code = ""
  var credit_terms = ""

  var business_nature = ""
  var cust_img = ""

  var credit_limit = 0.0
  var outstanding = 0.0
  var overdue_limit = 0.0
  var overdue = 0.0
  var price_tag = ""
  var discount_percent = ""
  var rounding_method = ""
  var web_url = ""

  var tax_code = ""
  var tax_rate = ""
  var tax_register_no = ""
  var tax_type = ""

  var created_type = ""
  var created_at = ""
  var created_by = ""
  var updated_at = ""
  var updated_by = ""
  var deleted_at = ""
  var deleted_by = ""
  var address1 = ""
  var address2 = ""
  var address3 = ""
  var address4 = ""

  /**
   * Overwrites this object's fields from cust one by one, converting types where they differ.
   * sync_count, is_tax_inclusive, business_nature and cust_img are not assigned here, so they keep
   * whatever they held before the call.
   */
  fun createTempCust (cust : NewCustomer){

         id  = cust.id
         cust_id = cust.cust_id
         company_id = cust.company_id
         cust_code = cust.cust_code
         cust_name = cust.cust_name
         cust_name2 = cust.cust_name2

         cust_type = cust.cust_type
         register_no = cust.register_no
         area = cust.area
         agent  = cust.agent
         email = cust.email

         currency_code  = cust.currency_code
         credit_terms = cust.credit_terms
         credit_limit = cust.credit_limit.toDouble()
         outstanding = cust.outstanding
         overdue_limit = cust.overdue_limit.toDouble()
         overdue = cust.overdue

         price_tag = cust.price_tag
         discount_percent = cust.discount_percent
         // The string template stores the text form of the source value, whatever its type;
         // created_type is copied the same way.
         rounding_method = "${cust.rounding_method}"
         web_url = cust.web_url

         tax_code = cust.tax_code
         tax_rate = cust.tax_rate
         tax_register_no = cust.tax_register_no
         tax_type = cust.tax_type

         is_tax_registered = cust.is_tax_registered
         is_exceed = cust.is_exceed
         is_active = cust.is_active
         created_type = "${cust.created_type}"
         created_at = cust.created_at
         created_by = cust.created_by
         updated_at = cust.updated_at
         updated_by = cust.updated_by
         deleted_at = cust.deleted_at
         deleted_by = cust.deleted_by
         address1 = cust.address1
         address2 = cust.address2
         address3 = cust.address3
         address4 = cust.address4

         parent_id = cust.parent_id
         sync_status = cust.sync_status

  }

}
