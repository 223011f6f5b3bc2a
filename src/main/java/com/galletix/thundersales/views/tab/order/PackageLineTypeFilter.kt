/*
 * A predicate that matches type 3 rows with the same package_line as the given row, ignoring
 * package_code.
 */
package com.galletix.thundersales.views.tab.order

import com.galletix.thundersales.models.TransDtl

class PackageLineTypeFilter(private val promo: TransDtl) : (TransDtl) -> Boolean {
    override fun invoke(t: TransDtl): Boolean {
        return t.package_line == promo.package_line && t.type == 3
    }
}
