/*
 * Predicate that matches type-3 cart detail lines with the same package line as the given promo
 * detail; package code is not compared.
 */
package com.galletix.thundersales.views.tab.order.summary

import com.galletix.thundersales.models.TransDtl

class DeleteDtlFromCartPromoFilter(private val promo: TransDtl) : (TransDtl) -> Boolean {
    override fun invoke(dtl: TransDtl): Boolean {
        return dtl.package_line == promo.package_line && dtl.type == 3
    }
}
