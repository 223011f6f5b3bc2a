/*
 * Gathers the app's shared compile-time values in one place: server address strings, text keys,
 * integer codes for user settings and for stock filtering and sorting, and a fixed table of
 * MobileSyncLog instances. No logic runs here; other code reads these top-level values by name, so
 * changing one value changes it for every caller at once. The const values are inlined into
 * callers at compile time, while the MobileSyncLog entries are ordinary vals built when this
 * file's top-level properties are first initialized.
 */
package com.galletix.thundersales.constant

import com.galletix.thundersales.models.MobileSyncLog

const val serverURL = "https://sales-api.example/"

/**
 * Plain string concatenation is allowed in a const because both parts are compile-time constants;
 * it relies on serverURL ending in a slash, so the result is serverURL followed directly by api/
 * with no doubled or missing separator.
 */
const val serverAPIURL = serverURL+"api/"

/**
 * Renaming either Kotlin constant leaves the key unchanged, while editing the quoted text changes
 * the key itself.
 */
const val kAppPrefCustomerSorting = "appPrefCustomerSorting"
const val kAppPrefPageFilterType = "appPrefPageFilterType"
const val kCompanyWebURL = "https://company.example"

/**
 * All three are Strings, including kDeviceOSId, which holds the text "1" rather than an Int, so
 * comparing it with a number needs a conversion first.
 */
const val kDeviceVersion = "3.2.7"
const val kDeviceOS = "android"
const val kDeviceOSId = "1"

/**
 * Every action shares the same dotted prefix and differs only in its last segment; a sender and a
 * receiver match only when they use the identical string, so referencing these by name avoids
 * retyping mismatches.
 */
const val kIntentActionReloadDashboard = "com.thundersales.ReloadDashboard"
const val kIntentActionReloadNotification = "com.thundersales.ReloadNotification"
const val kIntentActionReloadSyncLog = "com.thundersales.ReloadSyncLog"
const val kIntentActionReloadOrders = "com.thundersales.ReloadOrders"
const val kIntentActionReloadTransObject = "com.thundersales.ReloadTransObject"
const val kIntentActionGetNotification = "com.thundersales.GetNotification"
const val kIntentActionEnableService = "com.thundersales.EnableService"
const val kIntentActionDisableService = "com.thundersales.DisableService"


/**
 * The rule names contain spaces and mixed case, so an equality check against them is exact: a
 * change in capitals or spacing here would no longer match text holding the old form.
 */
const val kPriceRuleLastPurchaseDiscount = "Last Purchase Discount"
const val kPriceRuleLastPurchase = "Last Purchase"
const val kPriceRulePriceTag = "Price Tag"
const val kPriceRuleUnitPrice = "Unit Price"

/**
 * Across this whole group, down to kUserSettingSyncStockInfoPeriod, the codes are neither
 * ascending nor contiguous, but every value is distinct. A new entry therefore has to avoid every
 * number already listed, including the later ones such as 4, 6 and 38 to 42.
 */
const val kUserSettingPriceRuleSetting = 8
const val kUserSettingPriceRule = 10
const val kUserSettingTransAgentCode = 12
const val kUserSettingViewRemark1 = 13
const val kUserSettingShowItemCost = 14
const val kUserSettingViewRemark2 = 15
const val kUserSettingMinPrice = 16
const val kUserSettingCheckinPrompt = 17
const val kUserSettingFiveCentInv = 19
const val kUserSettingFiveCentCS = 20
const val kUserSettingShowBalQty = 21
const val kUserSettingUploadStockImage = 22
const val kUserSettingChangeProductPriceFromInfo = 26

const val kUserSettingLimitItemPerOrder = 27
const val kUserSettingExtendDeliveryDate = 28
const val kUserSettingChangePackagePrice = 29
const val kUserSettingFOCControl = 30
const val kUserSettingEditDesc1 = 31
const val kUserSettingEditDesc2 = 32
const val kUserSettingEditRemark1 = 33
const val kUserSettingEditRemark2 = 34
const val kUserSettingEditLocation = 35
const val kUserSettingItemDiscountPattern = 36
const val kUserSettingDisableItemDiscountType = 37
const val kUserSettingCreditLimitControl = 43
const val kUserSettingOverdueLimitControl = 44
const val kUserSettingEditOrderDate = 45
const val kUserSettingViewCatalog = 46
const val kUserSettingAddNewCustomer = 47
const val kUserSettingEditDeliveryDate = 48
const val kUserSettingSelectTransGroup = 50
const val kUserSettingShowWatermark = 51
const val kUserSettingViewLocationQty = 52
const val kUserSettingEditOrderTerm = 53
const val kUserSettingShowTempReceipt = 54
const val kUserSettingEditDesc3 = 55
const val kUserSettingEditPoint = 56
const val kUserSettingShowCNInPayment = 58
const val kUserSettingEditPackageItemDiscount = 60
const val kUserSettingEditBillingAddress = 61
const val kUserSettingEditDeliveryAddress = 62
const val kUserSettingEditPackageItemQtyWhenZeroQty = 63
const val kUserSettingShowMinPrice = 66
const val kUserSettingPriceEncoding = 68
const val kUserSettingAllowSignature = 69
const val kUserSettingAllowClaimItem = 70
const val kUserSettingVanSalesIsDeductQty = 73
const val kUserSettingAllowDiscountByQty = 74
const val kUserSettingApplyPriceTagToItemType = 75
const val kUserSettingShowCheckIn = 76
const val kUserSettingEditProject = 77
const val kUserSettingAllowDiscount = 4
const val kUserSettingChangeProductPrice = 6
const val kUserSettingFiveCentCN = 39
const val kUserSettingStockBalQtyControl = 38
const val kUserSettingTotalDiscountPattern = 41
const val kUserSettingDisableTotalDiscountType = 42
const val kUserSettingAllowTotalDiscount = 40


const val kUserSettingVanSalesModule = 71
const val kUserSettingStockPackageBalQtyControl = 64

const val kUserSettingScheduleStkLocationQtyJobPeriod = 65

const val kUserSettingDisableBalQtyControl = 72

/**
 * This code stands apart at 100, well above the highest other setting code, which is 77.
 */
const val kUserSettingSyncStockInfoPeriod = 100


/**
 * The filter codes take 1 to 7 and the sort codes below take 9 to 12, so the two sets never
 * overlap and a value from one can't be mistaken for one from the other.
 */
const val kStockFilterByAll = 1
const val kStockFilterByGroup = 2
const val kStockFilterByCategory = 3
const val kStockFilterByBrand = 4
const val kStockFilterByPage = 5
const val kStockFilterByPageGroup = 6
const val kStockFilterByGroupAndCategory = 7

const val kStockSortBySeqAsc = 9
const val kStockSortBySeqDesc = 10
const val kStockSortBySoldQtyAsc = 11
const val kStockSortBySoldQtyDesc = 12

const val kFailedMessageTitle = "Failed to Send"

// Currency labels
const val kMYR = "RM"
const val kSGD = "SGD"

const val APP_KEY = "YOUR_APP_KEY"

const val template1 = "Template 1"
const val template2 = "Template 2"

const val format1 = "Format 1"
const val format2 = "Format 2"

/**
 * These are val rather than const val because const accepts only primitives and String; each name
 * refers to one MobileSyncLog instance that is created once and shared by every reader. The first
 * constructor argument runs from 1 to 60 with no gap or repeat across the whole table, each paired
 * with a readable label.
 */
val kMobileSyncLogCust = MobileSyncLog(1, "Customer")
val kMobileSyncLogCustInfo = MobileSyncLog(2, "Customer Info")
val kMobileSyncLogAging = MobileSyncLog(3, "Aging")
val kMobileSyncLogStk = MobileSyncLog(4, "Stock")
val kMobileSyncLogStkUOM = MobileSyncLog(5, "Stock UOM")
val kMobileSyncLogStkGroup = MobileSyncLog(6, "Stock Group")
val kMobileSyncLogStkCategory = MobileSyncLog(7, "Stock Category")
val kMobileSyncLogStkBrand = MobileSyncLog(8, "Stock Brand")
val kMobileSyncLogStkImage = MobileSyncLog(9, "Stock Image")
val kMobileSyncLogUserComp = MobileSyncLog(10, "User Company")
val kMobileSyncLogComp = MobileSyncLog(11, "Company")
val kMobileSyncLogCompInfo = MobileSyncLog(12, "Company Info")
val kMobileSyncLogUserInfo = MobileSyncLog(13, "User Info")
val kMobileSyncLogSetting = MobileSyncLog(14, "Setting")
val kMobileSyncLogTransNo = MobileSyncLog(15, "Transaction Number")
val kMobileSyncLogModule = MobileSyncLog(16, "Module")
val kMobileSyncLogTransType = MobileSyncLog(17, "Transaction Type")
val kMobileSyncLogReportSection = MobileSyncLog(18, "Report Section")
val kMobileSyncLogReportModule = MobileSyncLog(19, "Report Module")
val kMobileSyncLogReportSetting = MobileSyncLog(20, "Report Setting")
val kMobileSyncLogSyncLog = MobileSyncLog(21, "Sync Log")
val kMobileSyncLogSalesHistory = MobileSyncLog(22, "Sales Invoice History")
val kMobileSyncLogSalesDtlHistory = MobileSyncLog(23, "Sales Invoice History Detail")
val kMobileSyncLogSalesDO = MobileSyncLog(24, "Sales DO History")
val kMobileSyncLogSalesDODtl = MobileSyncLog(25, "Sales DO History Detail")
val kMobileSyncLogCustKO = MobileSyncLog(26, "Customer Knock-Off")
val kMobileSyncLogPayMethod = MobileSyncLog(27, "Payment Method")
val kMobileSyncLogStkPriceTag = MobileSyncLog(28, "Stock Price Tag")
val kMobileSyncLogOutstandingSO = MobileSyncLog(29, "Outstanding SO")
val kMobileSyncLogAppLabel = MobileSyncLog(30, "App Label")
val kMobileSyncLogSalesCN = MobileSyncLog(31, "Sales CN History")
val kMobileSyncLogSalesCNDtl = MobileSyncLog(32, "Sales CN History Detail")
val kMobileSyncLogStkPackage = MobileSyncLog(33, "Stock Package")
val kMobileSyncLogStkPackageDtl = MobileSyncLog(34, "Stock Package Detail")
val kMobileSyncLogStkPackageInfo = MobileSyncLog(35, "Stock Package Info")
val kMobileSyncLogStkLocationQty = MobileSyncLog(36, "Stock Location Quantity")
val kMobileSyncLogStkLocation = MobileSyncLog(37, "Stock Location")
val kMobileSyncLogCustAddInfo = MobileSyncLog(38, "Customer Additional Info")
val kMobileSyncLogStkBatch = MobileSyncLog(39, "Stock Batch")
val kMobileSyncLogDriver = MobileSyncLog(40, "Driver")
val kMobileSyncLogParentInfo = MobileSyncLog(41, "Parent Info")

/**
 * The numbering continues unbroken from 41 to 42; the blank lines only group entries visually and
 * play no part in the sequence.
 */
val kMobileSyncLogStkPage = MobileSyncLog(42, "Stock Page")
val kMobileSyncLogStkPageGroup = MobileSyncLog(43, "Stock Page Group")
val kMobileSyncLogStkPageItem = MobileSyncLog(44, "Stock Page Item")
val kMobileSyncLogPromotion = MobileSyncLog(45, "Promotion")
val kMobileSyncLogPromotionItem = MobileSyncLog(46, "Promotion Item")
val kMobileSyncLogPromotionGrpPrice = MobileSyncLog(47, "Promotion Group Price")
val kMobileSyncLogPromotionPriceTag = MobileSyncLog(48, "Promotion Price Tag")
val kMobileSyncLogCustPromotion = MobileSyncLog(49, "Customer Promotion")

val kMobileSyncLogSalesTarget = MobileSyncLog(50, "Sales Target")
val kMobileSyncLogCoinHistory = MobileSyncLog(51, "Coin History")
val kMobileSyncLogCoinStk = MobileSyncLog(52, "Coin Stock")
val kMobileSyncLogCreditTerm = MobileSyncLog(53, "Credit Term")
val kMobileSyncLogSalesAgent = MobileSyncLog(54, "Sales Agent")
val kMobileSyncLogMobileAppLength = MobileSyncLog(55, "Mobile App Length")
val kMobileSyncLogDefaultTransUdf = MobileSyncLog(56, "Trans UDF")
val kMobileSyncLogDefaultTransUdfDtl = MobileSyncLog(57, "Trans UDF Detail")
val kMobileSyncLogAccShipper = MobileSyncLog(58, "Shipper")
/**
 * The last two entries drop the SyncLog part of the naming pattern but have the same type and
 * continue the numbering at 59 and 60, so a search by the kMobileSyncLog prefix misses them.
 */
val kMobileStockAddtInfo = MobileSyncLog(59, "Stock Additional Info")
val kMobileProject = MobileSyncLog(60, "Project")
