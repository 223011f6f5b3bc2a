/*
 * Represents a non-header row in the price info list, where type records which data the row
 * carries: a named numeric price, an invoice detail or a named text price. Each setter sets type
 * and only its own fields, so the other fields keep their defaults.
 */
package com.galletix.thundersales.models

import com.galletix.thundersales.views.tab.order.addtocart.priceinfo.PriceInfoActivity

class SectionPriceChild : PriceInfoActivity.ListOfItem {
    override var salesInvDtl: SalesInvHistDtl? = null
    override var salesInvDtlSeq: Int = 0
    override var price: Double = 0.toDouble()
    override var otherPrice: String = ""
    override var type: Int = 0
    override var name: String = ""
    override val isHeader: Boolean = false

    // type 0: plain price row
    fun setChild(child: String, price: Double) {
        this.type = 0
        this.name = child
        this.price = price
    }

    // type 1: invoice detail row
    fun setInvDtl(dtl: SalesInvHistDtl) {
        this.type = 1
        this.salesInvDtl = dtl
    }

    // type 3: row with a textual price
    fun setOtherChild(child: String, price: String) {
        this.type = 3
        this.name = child
        this.otherPrice = price
    }
}
