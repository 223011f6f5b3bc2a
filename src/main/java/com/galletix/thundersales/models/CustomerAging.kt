/*
 * Holds one customer's aging amounts in one- to six-month buckets, plus total_amt, pdc and
 * transaction details; unlike its neighbours, not Serializable.
 */
package com.galletix.thundersales.models

class CustomerAging {

  var company_id = 0
  var sync_count = 0
  var trans_type = 0
  var one_month  = 0.0
  var two_month  = 0.0
  var three_month = 0.0
  var four_month  = 0.0
  var five_month  = 0.0
  var six_month  = 0.0
  var total_amt = 0.0
  var pdc  = 0.0

  var trans_no  = ""
  var created_at  = ""
  var cust_code  = ""
  var cust_name  = ""
  var agent  = ""
  var term   = ""
  var pdc_date  = ""
  var cust_name2 = ""

}
