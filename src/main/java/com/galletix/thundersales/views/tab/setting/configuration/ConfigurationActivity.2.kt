package com.galletix.thundersales.views.tab.setting.configuration

/**
 * Top-level var, not const val, so a reassignment anywhere changes the key every later reader
 * uses. Each string must stay distinct, or two settings would share one entry.
 */
var myPrefKey = "MyPref"

var showRemark1Key = "showItemRmk1Setting"
var showRemark2Key = "showItemRmk2Setting"
var showDesc2Key = "showItemDesc2Setting"
var showSoldQtyKey = "showItemSoldQtySetting"
var showCostKey = "showItemCostSetting"

var searchItemCodeKey = "searchItemCodeSetting"

var pdfTemplete = "pdfTempleteSetting"

var pdfShowItemImgKey = "pdfShowItemImgSetting"
var pdfSignField = "pdfSignFieldSetting"
var pdfSetSOTitleKey = "pdfSetSOTitleSetting"
var pdfDOSignFormat = "pdfDOSignFormatSetting"
var pdfShowItemCodeKey = "pdfShowItemCodeSetting"
var pdfShowItemCostKey = "pdfShowItemCostSetting"
var pdfShowRemark1Key = "pdfShowRemark1Setting"
var pdfShowDescription2Key = "pdfShowDescription2Setting"

var reportSummaryDateTypeKey = "reportSummaryDateTypeSetting"
var reportSixMonthColKey = "reportSixMonthColSetting"
var reportMonthToLatestKey = "reportMonthToLatestSetting"
var reportLocationColKey = "reportLocationColSetting"
var reportShipArriveColKey = "reportShipArriveColSetting"
var soldQtyFilter = "soldQtyFilterSetting"

var showCustStatusKey = "showCustStatusSetting"
var searchAutoOpenScannerKey = "searchAutoOpenScannerSetting"

var showSalesAmountKey = "showSalesAmountSetting"
var showTransRemarkKey: String = "showTransRemarkSetting"
var showTransSentStatusScreenKey: String = "showTransSentStatusScreenSetting"
var currencyKey: String = "currencySetting"
/**
 * The value says "Packager", not "Package". Any lookup must use this exact string.
 */
var showPackageHdrKey: String = "showPackagerHeaderSetting"
var showPackageDtlKey: String = "showPackagerDetailSetting"

var showNotifCustInfokey: String = "showNotifCustInfoSetting"
var saveNotifLogkey: String = "saveNotifLogSetting"
var pdfShowBarcode: String = "pdfShowBarcodeSetting"
var pdfShowPrice: String = "pdfShowPriceSetting"
/**
 * Unlike the others, this value has no "Setting" suffix.
 */
var pdfDesc1ToStockCode: String = "pdfDesc1ToStockCode"
var reportPDCHighlightKey: String = "reportPDCHighlightSetting"
