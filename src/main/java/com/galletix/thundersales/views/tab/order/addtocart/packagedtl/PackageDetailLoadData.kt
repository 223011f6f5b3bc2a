/*
 * Fills the activity's list from the database: saved cart child lines when opened from the cart
 * listing, otherwise the package's stock components.
 */
package com.galletix.thundersales.views.tab.order.addtocart.packagedtl

fun PackageDetailActivity.loadDataFromDb() {
    // Restricts to child rows of this package line via is_parent = 'F'.
    val whereClause = "AND package_line = ${dtl.package_line} AND is_parent = 'F' AND package_code = '${dtl.package_code}'"

    if (isFromCartListing) {
        dtlList = dbManager.getAllTransDtl(
                "", transManager.mTrans!!,
                whereClause,
                "ORDER BY seq ASC")
    } else {
        packDtlList = dbManager.getStockPackageDtl(
                arrayOf(pack.package_code), setM.userSetting, trans.location)
    }
}
