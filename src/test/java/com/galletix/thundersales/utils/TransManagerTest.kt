package com.galletix.thundersales.utils

import android.content.Context
import com.galletix.thundersales.database.DatabaseManager
import com.galletix.thundersales.models.PriceRule
import com.galletix.thundersales.models.Stock
import com.galletix.thundersales.models.StockPriceTag
import com.galletix.thundersales.models.StockUOM
import com.galletix.thundersales.models.Trans
import com.galletix.thundersales.models.TransDtl
import com.galletix.thundersales.models.UserHasSetting
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** TransManager prices a cart line by the company's price rules and totals a transaction. */
@RunWith(RobolectricTestRunner::class)
class TransManagerTest {
    private val ctx = RuntimeEnvironment.getApplication()

    @Before
    fun newUserDatabase() {
        // Each test runs in a new application, so the process-wide instance of an earlier test is dropped
        DatabaseManager::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        ctx.getSharedPreferences("MyPref", Context.MODE_PRIVATE).edit()
            .putString("username", "tester").putInt("companyID", 1).commit()
        DatabaseManager.getInstance(ctx).apply { createDatabase(); compID = 1 } // as HomeFragment sets it
    }

    @Test
    fun linePriceFollowsEachPriceRule() {
        val db = DatabaseManager.getInstance(ctx)
        db.insertIntoStock(arrayListOf(Stock().apply { company_id = 1; stock_code = "A1" }), false)
        db.insertIntoStockUOM(arrayListOf(StockUOM().apply { company_id = 1; stock_code = "A1"; uom = "PCS"; ref_price = 10.0 }), false)
        // The invoice history the rules read
        db.runAnySQLQuery("INSERT INTO sales_inv_history (company_id, cust_code, trans_no) VALUES (1, ?, 'IV1')", arrayOf("C1"))
        db.runAnySQLQuery("INSERT INTO sales_inv_history_dtl (company_id, trans_no, stock_code, uom, unit_price, disc_pattern)" +
            " VALUES (1, 'IV1', 'A1', 'PCS', 8.0, '5%')")
        db.insertIntoStockPriceTag(arrayListOf(StockPriceTag().apply {
            company_id = 1; cust_code = "C1"; stock_code = "A1"; uom = "PCS"; quantity = 1.0; ref_price = 9.0; discount = "1"
        }))
        val trans = Trans().apply { company_id = 1; cust_code = "C1" }
        val tm = TransManager(ctx)
        fun price(vararg rules: String): Pair<Double, String> {
            val dtl = tm.getFinalPrice(trans, TransDtl().apply { stock_code = "A1"; uom = "PCS"; quantity = 2.0 },
                ArrayList(rules.map { PriceRule().apply { name = it } }))
            return dtl.unit_price to dtl.disc_pattern
        }

        assertEquals(10.0 to "", price("Unit Price", "Last Purchase"))
        assertEquals(8.0 to "5%", price("Last Purchase", "Unit Price"))
        assertEquals(9.0 to "1", price("Price Tag"))
        assertEquals(10.0 to "5%", price("Last Purchase Discount"))
        assertEquals(10.0 to "", price())
        // A customer without history or tag falls through the rules to the reference price
        trans.cust_code = "C2"
        assertEquals(10.0 to "", price("Last Purchase", "Price Tag", "Last Purchase Discount"))

        // Setting 74 turns the tag discount into one amount for the whole quantity
        trans.cust_code = "C1"
        db.insertIntoUserHasSetting(arrayListOf(UserHasSetting().apply { id = 1; company_id = 1; user_id = 7; setting_id = 74; value = "T" }))
        assertEquals(9.0 to "2.00", price("Price Tag"))
    }

    @Test
    fun totalsTakeLineTaxHeaderTaxAndFiveCentRounding() {
        val tm = TransManager(ctx)
        // 2 x 50 less 10% then 5 is 85; 6% tax on top is 5.10
        val line = tm.calculateSubTotal(TransDtl().apply { quantity = 2.0; unit_price = 50.0; disc_pattern = "10%+5" })
        assertEquals(85.0, line.sub_total, 0.0)
        assertEquals(15.0, line.disc_amt, 0.0)
        line.tax_amt = tm.calculateTaxAmt(line.sub_total, "6%", 0)
        line.tax_inc_amt = line.sub_total + line.tax_amt
        assertEquals(5.10, line.tax_amt, 0.0)
        assertEquals(6.0, tm.calculateTaxAmt(106.0, "6", 1), 0.0)

        val other = TransDtl().apply { sub_total = 5.02; tax_amt = 0.3; tax_inc_amt = 5.32 }
        val trans = tm.calculateTransTotal(Trans().apply { is_five_cent = 1 }, arrayListOf(line, other))
        // 90.10 + 5.32 = 95.42 rounds to 95.40, 0.02 down
        assertEquals(95.40, trans.total_amt, 0.001)
        assertEquals(-0.02, trans.five_cent_adj, 0.001)

        // Exclusive tax by header: 6% of the 90.02 before tax is 5.40, 95.42 again rounds to 95.40
        val header = Trans().apply { is_five_cent = 1; is_tax = 1; tax_inclusive_type = 1; cust_tax_rate = "6" }
        tm.calculateTransTotal(header, arrayListOf(line, other))
        assertEquals(5.40, header.tax_amt, 0.001)
        assertEquals(95.40, header.total_amt, 0.001)
    }
}
