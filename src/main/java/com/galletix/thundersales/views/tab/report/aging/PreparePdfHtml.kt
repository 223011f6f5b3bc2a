/*
 * Loads the single invoice or credit note row for a transaction and builds HTML from it, storing
 * both on the activity for PDF output.
 */
package com.galletix.thundersales.views.tab.report.aging

import android.database.DatabaseUtils

/**
 * A type other than 3, 4 or 5 matches no branch, leaving the lists and pdfHTMLStr unchanged.
 */
internal suspend fun preparePdfHtml(activity: AgingReportActivity, transNo: String) {
    // 3 and 4 use the sales invoice layout, 5 the credit note layout
    when (activity.openPDFTransType) {
        3, 4 -> {
            // sqlEscapeString wraps the number in quotes and escapes it, so the %s needs no
            // quotes.
            val whereCondition =
                String.format("WHERE h.company_id = %d AND h.trans_no = %s", activity.db.compID, DatabaseUtils.sqlEscapeString(transNo))
            activity.salesInvSingleList = activity.db.getSalesInvHistory(whereCondition, "ORDER BY h.trans_no DESC LIMIT 1", null)
            activity.pdfHTMLStr = activity.pdfM.generatePDFStrForSalesSIV(activity, transNo )
        }
        5 -> {
            val whereCondition =
                String.format("WHERE h.company_id = %d AND h.trans_no = %s", activity.db.compID, DatabaseUtils.sqlEscapeString(transNo))
            activity.salesCNSingleList = activity.db.getSalesCNHistory(whereCondition, "ORDER BY h.trans_no DESC LIMIT 1", null)
            activity.pdfHTMLStr = activity.pdfM.generatePDFStrForSalesCN(activity, transNo)
        }
    }
}
