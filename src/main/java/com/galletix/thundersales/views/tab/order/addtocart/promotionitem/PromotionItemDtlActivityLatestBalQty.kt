package com.galletix.thundersales.views.tab.order.addtocart.promotionitem

// Refreshes the stock location quantity from the API, then reads it back from the local database.
fun PromotionItemDtlActivity.loadStockLocationQty(){
    apiM.getStkLocationQtyFromAPI(promoItem.stock_code, promoItem.company_id, promoItem.uom, dtl.location)
    // Read back for the same location that was refreshed above.
    stkLocationQty = db.getStockLocationQty(arrayOf(promoItem.company_id.toString(), promoItem.stock_code, dtl.location, promoItem.uom))
}
