/*
 * Holds a set of mutable Boolean flags, one Int and one String setting, each with the default
 * given in its declaration. It has no behaviour, so every value stays as a caller last assigned
 * it.
 */
package com.galletix.thundersales.models

class Configure {

    /**
     * Six flags start true: isShowDashSalesAmt, isShowTransSentStatusScreen, both item remark
     * flags, isShowPackageHeader and notificationLog. All the other flags start false.
     */
    var isSearchItemCode : Boolean = false
    var isAutoOpenScanner : Boolean = false
    var isShowPackageDtl : Boolean = false
    var isShowDashSalesAmt : Boolean = true
    var isShowTransSentStatusScreen : Boolean = true
    var isShowTransRemark : Boolean = false
    var isShowItemRemark1 : Boolean = true
    var isShowItemRemark2 : Boolean = true
    var isShowItemCost : Boolean = false
    var isShowItemSoldQty : Boolean = false
    var soldQtyFilterYear : Int = 0
    var isShowItemDesc2 : Boolean = false
    var isShowPackageHeader: Boolean = true
    var pdfShowBarcode : Boolean = false
    var pdfShowDescription2 : Boolean = false
    var pdfShowItemCode : Boolean = false
    var pdfShowItemCost : Boolean = false
    var pdfShowItemRemark1 : Boolean = false
    var pdfDesc1ToStockCode : Boolean = false
    var pdfShowItemImg : Boolean = false
    var pdfShowPrice : Boolean = false
    var pdfSetSOTitle : Boolean = false
    var notificationLog : Boolean = true
    /**
     * Starts empty until a caller assigns a value.
     */
    var currencySymbol : String = ""
}
