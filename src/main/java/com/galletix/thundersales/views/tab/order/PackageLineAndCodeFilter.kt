/*
 * A predicate that matches type 4 rows sharing both package_line and package_code with the given
 * row.
 */
package com.galletix.thundersales.views.tab.order

import com.galletix.thundersales.models.TransDtl

class PackageLineAndCodeFilter(private val pck: TransDtl) : (TransDtl) -> Boolean {
    override fun invoke(t: TransDtl): Boolean {
        return t.package_line == pck.package_line && t.package_code == pck.package_code && t.type == 4
    }
}
