/*
 * Builds a fresh user database under Robolectric and checks that it reaches schema version 61. It
 * also checks the columns the app's reads rely on: company settings, a customer's business nature,
 * and the copy of a draft transaction and its line into the sent tables.
 */
package com.galletix.thundersales.database

import android.content.Context
import com.galletix.thundersales.models.Company
import com.galletix.thundersales.models.CompanyInfo
import com.galletix.thundersales.models.Customer
import com.galletix.thundersales.models.Trans
import com.galletix.thundersales.models.TransDtl
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** A new user's database comes from assets/master.sqlite and climbs through every block to 61. */
@RunWith(RobolectricTestRunner::class)
class DatabaseManagerTest {

    @Test
    fun newUserDatabaseClimbsTo61WithTheColumnsTheCodeReads() {
        val ctx = RuntimeEnvironment.getApplication()
        // The database file is named after the username, so "tester" gives tester-master.sqlite.
        // The write is committed synchronously before getInstance runs.
        ctx.getSharedPreferences("MyPref", Context.MODE_PRIVATE).edit().putString("username", "tester").commit()
        val db = DatabaseManager.getInstance(ctx)
        db.createDatabase()
        assertTrue(ctx.getDatabasePath("tester-master.sqlite").exists())
        assertEquals(61, db.getIntFromTable("version", "version", ""))

        // Synced master data: a base table whose settings columns the blocks add.
        db.compID = 1
        db.insertIntoCompany(arrayListOf(Company().apply { id = 1; company_name = "Acme"; active = 1 }))
        db.insertIntoCompanyInfo(arrayListOf(CompanyInfo().apply { company_id = 1; price_decimal = 3; is_show_sales_uom = 1 }))
        // This reads for compID 1, so the company and its info must share id 1. The name comes
        // back together with the settings columns.
        val info = db.getOneCompanyInfo()
        assertEquals("Acme", info.company_name)
        assertEquals(3, info.price_decimal)
        assertEquals(1, info.is_show_sales_uom)

        // Customers join temp_customer_addt_info (block 41); business_nature comes from block 44.
        db.insertIntoCust(arrayListOf(Customer().apply { company_id = 1; cust_code = "C1"; cust_name = "Shop"; business_nature = "Retail" }))
        // The single row shows the join returns exactly one row per customer even after the extra
        // table is added.
        assertEquals("Retail", db.getCustListWithSorting(ctx, "", null, false, false).single().business_nature)

        // A draft, read by position, then sent: copied into trans and trans_dtl with SELECT *.
        val trans = Trans().apply { company_id = 1; cust_code = "C1"; ref_id = "R1" }
        // The id from the insert is kept on the draft and becomes the line's trans_id.
        trans.id = db.insertIntoTrans(trans)
        db.insertIntoTransDtl(TransDtl().apply { trans_id = trans.id; stock_code = "S1"; point = 5.0 })
        // An empty table name reads the drafts.
        assertEquals("R1", db.getAllTrans("", "", "").single().ref_id)
        // Sending under server id 900 moves the draft into trans with id 900 and status 3, and its
        // line follows into trans_dtl.
        trans.updateTransactionInfo(ctx, 900)
        val sent = db.getAllTrans("trans", "", "").single()
        assertEquals(900L, sent.id)
        assertEquals(3, sent.trans_status_id)
        assertEquals("R1", sent.ref_id)
        val dtl = db.getAllTransDtl("trans_dtl", sent, "", "").single()
        assertEquals("S1", dtl.stock_code)
        assertEquals(5.0, dtl.point, 0.0)
    }
}
