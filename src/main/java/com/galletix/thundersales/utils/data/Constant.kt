/*
 * Holds shared top-level constants: the backend server base addresses, the device identity
 * strings, the broadcast action names, numeric user-setting keys, price-rule names, stock filter
 * and sort codes, and preference keys. Each is a const val, so its value is inlined at compile
 * time into every file that uses it.
 */
package com.galletix.thundersales.utils.data

const val serverURL = "https://sales-backend.example/"
/**
 * Both addresses end with a slash, and the API address is the server address plus the api/
 * segment, so a path can be appended directly.
 */
const val serverAPIURL = "https://sales-backend.example/api/"

const val kDeviceOSId = "1"
const val kDeviceOS = "android"
const val kDeviceVersion = "1.8.9"

// message title
const val kFailedMessageTitle = "Failed to Send"

// used for broadcast msg
const val kIntentActionReloadNotification = "com.thundersales.ReloadNotification"
/**
 * An action string must match exactly between the sender and any receiver's intent filter, or the
 * broadcast is not delivered.
 */
const val kIntentActionReloadTransObject = "com.thundersales.ReloadTransObject"

// user setting
const val kUserSettingExtendDeliveryDate = 28
/**
 * Including the entry above, these 33 setting keys are distinct integers in no numeric order, so a
 * new key must not reuse any of them.
 */
const val kUserSettingFOCControl = 30
const val kUserSettingShowItemCost = 14
const val kUserSettingMinPrice = 16
const val kUserSettingTransAgentCode = 12
const val kUserSettingViewRemark1 = 13
const val kUserSettingViewCatalog = 46
const val kUserSettingAllowDiscount = 4
const val kUserSettingAllowTotalDiscount = 40
const val kUserSettingChangeProductPrice = 6
const val kUserSettingChangePackagePrice = 29
const val kUserSettingChangeProductPriceFromInfo = 26
const val kUserSettingLimitItemPerOrder = 27
const val kUserSettingShowBalQty = 21
const val kUserSettingUploadStockImage = 22
const val kUserSettingEditDesc1 = 31
const val kUserSettingEditDesc2 = 32
const val kUserSettingEditRemark1 = 33
const val kUserSettingEditRemark2 = 34
const val kUserSettingEditLocation = 35
const val kUserSettingPriceRuleSetting = 8
const val kUserSettingPriceRule = 10
const val kUserSettingItemDiscountPattern = 36
const val kUserSettingDisableItemDiscountType = 37
const val kUserSettingTotalDiscountPattern = 41
const val kUserSettingDisableTotalDiscountType = 42
const val kUserSettingCreditLimitControl = 43
const val kUserSettingOverdueLimitControl = 44
const val kUserSettingEditTransDate = 45
const val kUserSettingStockBalQtyControl = 38
const val kUserSettingFiveCentInv = 19
const val kUserSettingFiveCentCS = 20
const val kUserSettingFiveCentCN = 39

const val kPriceRuleLastPurchase = "Last Purchase"
const val kPriceRulePriceTag = "Price Tag"
const val kPriceRuleUnitPrice = "Unit Price"

// filter condition
const val kStockFilterByAll = 1
/**
 * Filter codes run contiguously from 1 to 6, starting with the all-stock code above.
 */
const val kStockFilterByGroup = 2
const val kStockFilterByCategory = 3
const val kStockFilterByBrand = 4
const val kStockFilterByPage = 5
const val kStockFilterByPageGroup = 6


/**
 * The sort codes 9 and 10 lie outside the 1 to 6 filter range, so a sort code never equals a
 * filter code.
 */
const val kStockSortBySeqAsc = 9
const val kStockSortBySeqDesc = 10


/**
 * Renaming either key leaves any value already saved under the old name unreachable.
 */
const val kAppPrefHistoryFromDate = "appPrefHistoryDate"
const val kAppPrefCustomerSorting = "appPrefCustomerSorting"
