package com.galletix.thundersales.views.tab

/**
 * Top-level var, so any file can reassign it; until something does, amounts use "RM".
 */
var mCurrency = "RM"
/**
 * These are plain Int constants, so code that matches on them sees only the number. Names that
 * share a value land in the same branch, so a new code needs a value no other name uses.
 */
const val END_TRANS_REQUEST = 10001
const val END_VIEW_DTL_REQUEST = 10002
const val END_CART_REQUEST = 10003
const val END_COMPANY_REQUEST = 10004
const val END_SUMMARY_REQUEST = 10005
const val END_REMARK_REQUEST = 10006
const val END_GROUP_REQUEST = 10007
const val END_CATEGORY_REQUEST = 10008
const val END_PRICE_INFO_REQUEST = 10009
const val END_AGING_CUST_REQUEST = 10010
const val END_PREVIEW_REQUEST = 10011
const val END_PAY_REQUEST = 10012
const val END_EDIT_PAY_REQUEST = 10013
const val END_SORTING_REQUEST = 10015
const val END_FILTERING_REQUEST = 10016
const val END_DELIVERY_ADDRESS_REQUEST = 10017
const val END_REPORT_FILTER_REQUEST = 10018
const val END_REPORT_FILTER_DTL_REQUEST = 10019
const val END_BRAND_REQUEST = 10020
const val END_CHECKIN_REQUEST = 10021
const val END_UPLOADIMG_REQUEST = 10023
const val END_PROMOTION_REQUEST = 10022
const val END_PACKAGE_REQUEST = 10023
const val END_LOCATION_REQUEST = 10024
const val END_NEW_CUSTOMER_CK_REQUEST = 10025
const val END_CUSTOMER_MEMO_REQUEST = 10026
const val END_STOCK_BATCH_REQUEST = 10027
const val END_DRIVER_REQUEST = 10028
const val END_PAGE_REQUEST = 10029
const val END_SCAN_REQUEST = 10030
const val END_PROMOTION_ITEM_DTL_REQUEST = 10031
const val END_REPORT_SETTING_REQUEST = 10032
const val END_NEW_CUSTOMER_REQUEST = 10033
const val END_CUSTOMER_DETAIL_REQUEST = 10034
const val END_TRANS_GROUP_REQUEST = 10035
const val END_CART_TOTAL_REQUEST = 10036
const val END_APPLY_COIN_REQUEST = 10037
const val END_TERM_REQUEST = 10039
const val END_AGENT_REQUEST = 10038
const val END_STOCK_LOCATION_QTY_REQUEST = 10040
const val END_SUMMARY_SETTING_REQUEST = 10041
const val END_STOCK_DESC3_REQUEST = 10042
const val END_STOCK_TAKE_REQUEST = 10043
const val END_FILTER_REQUEST = 10044
const val END_SIGNATURE_REQUEST = 10045
const val END_CHART_FILTER_REQUEST = 10046
const val END_UDF_DTL_REQUEST = 10047
const val END_FILTER_CUST_REQUEST = 10048
const val END_STOCK_PAGE_GROUP_REQUEST = 10049
const val END_STOCK_GROUP_REQUEST = 10050
const val END_SIGNATURE_LIST_REQUEST = 10051
const val END_PROJECT_REQUEST = 10052

/**
 * Mutable process-wide flag; it is false again every time the process starts, whatever it held
 * before.
 */
var isSyncing = false
