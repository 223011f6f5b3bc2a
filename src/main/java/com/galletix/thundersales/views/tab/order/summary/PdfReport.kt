/*
 * Adds a suspending pdfReport extension to CartListingActivity that only calls generatePDFStr.
 */
package com.galletix.thundersales.views.tab.order.summary

suspend fun CartListingActivity.pdfReport() {
    generatePDFStr()
}
