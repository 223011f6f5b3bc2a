package com.galletix.thundersales.utils

import android.content.Context
import com.galletix.thundersales.database.DatabaseManager
import com.galletix.thundersales.models.Trans
import com.galletix.thundersales.models.TransDtl
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** A confirmed invoice's PDF: the HTML filled from the templates, ready for the WebView that PdfView prints to a file. */
@RunWith(RobolectricTestRunner::class)
class PDFManagerTest {
    private val ctx = RuntimeEnvironment.getApplication()

    @Test
    fun invoicePdfHoldsItsLinesAndTotals() {
        DatabaseManager::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        ctx.getSharedPreferences("MyPref", Context.MODE_PRIVATE).edit()
            .putString("username", "tester").putInt("companyID", 1).commit()
        val db = DatabaseManager.getInstance(ctx).apply { createDatabase(); compID = 1 }
        val trans = Trans().apply {
            company_id = 1; trans_type = 3; trans_no = "IV-0001"; cust_code = "C1"; cust_name = "Shop & Co"
            bef_tax_amt = 30.0; tax_amt = 1.8; total_amt = 31.8
        }
        trans.id = db.insertIntoTrans(trans)
        db.insertIntoTransDtl(TransDtl().apply { trans_id = trans.id; stock_code = "S1"; description = "Bolt"; uom = "PCS"; quantity = 2.0; unit_price = 10.0; sub_total = 20.0 })
        db.insertIntoTransDtl(TransDtl().apply { trans_id = trans.id; stock_code = "S2"; description = "Nut"; uom = "BOX"; quantity = 1.0; unit_price = 10.0; sub_total = 10.0 })
        val saved = db.getAllTrans("", "", "").single()

        val pdfM = PDFManager.getInstance(ctx)
        val html = pdfM.generatePDFStr(ctx, saved, db.getAllTransDtl("", saved, "", ""))
        for (text in listOf("IV-0001", "Shop &amp; Co", "Bolt", "Nut", "20.00", "10.00", "30.00", "1.80", "31.80"))
            assertTrue(text, html.contains(text))
        assertTrue(Regex("#[A-Z0-9_]+#").findAll(html.replace(Regex("<!--.*?-->", RegexOption.DOT_MATCHES_ALL), "")).toList().isEmpty())

        // Robolectric's WebView gives no print adapter (createPrintDocumentAdapter is null there), so the
        // file step through PdfView and PdfPrint runs on a device only.
    }
}
