/*
 * Mutable container for one printable receipt, holding the printer settings, the prebuilt text for
 * each receipt section and the source payment, company and customer records behind them.
 */
package com.galletix.thundersales.models

class ReceiptData {
    var printSetting = PrinterSetting()
    var compLogoStr = ""
    var compNameStr = ""
    var compInfoStr = ""
    var custInfoStr = ""
    var transTitleStr = ""
    var transNoTitleStr = ""
    var transNoStr = ""
    var transInfoStr = ""
    var itemTitleStr = ""
    /**
     * Item text is kept in two parallel lists rather than one string, unlike the other sections.
     */
    var itemDescStr = arrayListOf<String>()
    var itemDtlStr = arrayListOf<String>()
    var priceInfoStr = ""
    var totalAmtStr = ""
    var priceInfoClosingStr = ""
    var payStartStr = ""
    var payTitleStr = ""
    var payRepNoStr = ""
    var payInfoStr = ""
    var payAmtStr = ""
    var payClosingStr = ""
    var custSignStr = ""
    var receiptClosing = ""

    /**
     * Source records behind the payment, company and customer sections, starting as an empty
     * payment and empty lists.
     */
    var paymentHdr = Payment()
    var paymentDtlList = arrayListOf<PaymentDtl>()
    var companyInfoList = arrayListOf<CompanyInfo>()
    var customerInfoList = arrayListOf<CustomerInfo>()

}
