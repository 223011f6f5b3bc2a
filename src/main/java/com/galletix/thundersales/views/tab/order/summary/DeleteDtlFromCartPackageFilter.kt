/*
 * Predicate that matches type-4 cart detail lines sharing both package line and package code with
 * the given detail.
 */
package com.galletix.thundersales.views.tab.order.summary

import com.galletix.thundersales.models.TransDtl

class DeleteDtlFromCartPackageFilter(private val pck: TransDtl) : (TransDtl) -> Boolean {
    override fun invoke(dtl: TransDtl): Boolean {
        // The given detail matches itself when its own type is 4.
        return dtl.package_line == pck.package_line && dtl.package_code == pck.package_code && dtl.type == 4
    }
}
