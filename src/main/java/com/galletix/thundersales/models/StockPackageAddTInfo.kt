/*
 * Plain holder for a package code's company, id and date-range strings.
 */
package com.galletix.thundersales.models

class StockPackageAddTInfo{

    var company_id :Int = 0
    var id : Long = 0
    var package_code :String= ""
    var start_date :String = ""
    var end_date :String= ""
    var updated_date :String =""
}
