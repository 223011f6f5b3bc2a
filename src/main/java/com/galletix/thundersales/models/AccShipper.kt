/*
 * Holds one shipper's code, description, account, four address lines, two phones and two remarks;
 * is_default is kept as an Int.
 */
package com.galletix.thundersales.models

class AccShipper {
    var company_id = 0
    var is_default = 0
    var shipper_code = ""
    var description = ""
    var account = ""
    var address1 = ""
    var address2 = ""
    var address3 = ""
    var address4 = ""
    var phone1 = ""
    var phone2 = ""
    var remark1 = ""
    var remark2 = ""
}
