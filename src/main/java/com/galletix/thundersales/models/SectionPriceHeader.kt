/*
 * Represents a header row in the price info list: isHeader is fixed at true and setHeader fills
 * only name, so the other list fields keep their defaults.
 */
package com.galletix.thundersales.models

import com.galletix.thundersales.views.tab.order.addtocart.priceinfo.PriceInfoActivity

class SectionPriceHeader : PriceInfoActivity.ListOfItem {
    override var salesInvDtl: SalesInvHistDtl? = null
    override var salesInvDtlSeq: Int = 0
    override var price: Double = 0.toDouble()
    override var otherPrice: String = ""
    override var type: Int = 0
    override var name: String = ""
    override val isHeader: Boolean = true

    fun setHeader(header: String) {
        this.name = header
    }
}
