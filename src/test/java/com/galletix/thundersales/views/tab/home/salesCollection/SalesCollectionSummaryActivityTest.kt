/*
 * Inserts one transaction of type 2 with a total of 25.5 into a new database for company 1, then
 * opens SalesCollectionSummaryActivity with the isPending and isSales extras. The summary must
 * show 25.50 in its total and list five transaction types, with the second row, Sales Order,
 * holding that amount. A tap on that row must open SalesCollectionActivity, listing the single
 * order with its number, customer and total.
 */
package com.galletix.thundersales.views.tab.home.salesCollection

import android.content.Intent
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.galletix.thundersales.R
import com.galletix.thundersales.StandIn
import com.galletix.thundersales.database.DatabaseManager
import com.galletix.thundersales.models.Trans
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** H9: a pending sales order is summed under its type and listed when its row is tapped. */
@RunWith(RobolectricTestRunner::class)
class SalesCollectionSummaryActivityTest {
    private fun rows(list: RecyclerView): List<List<String>> {
        // Laying out in a 720 by 2000 area makes RecyclerView create the child rows that are then
        // read; the height spec of 0 is UNSPECIFIED.
        list.measure(0, 0)
        list.layout(0, 0, 720, 2000)
        return (0 until list.childCount).map { StandIn.texts(list.getChildAt(it)) }
    }

    @Test
    fun pendingSalesOrderIsSummedAndListed() {
        DatabaseManager::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        val ctx = RuntimeEnvironment.getApplication()
        val db = DatabaseManager.getInstance(ctx).apply { createDatabase(); compID = 1 }
        db.insertIntoTrans(Trans().apply {
            // The summary is expected to list this type 2 row under its second row, Sales Order.
            company_id = 1; trans_type = 2; trans_no = "SO-0001"; cust_code = "300-0101"; cust_name = "Ace Mart"; total_amt = 25.5
        })

        // As the Home overview's pending sales row opens it
        val intent = Intent(ctx, SalesCollectionSummaryActivity::class.java).putExtra("isPending", true).putExtra("isSales", true)
        val summary = Robolectric.buildActivity(SalesCollectionSummaryActivity::class.java, intent).setup().get()
        // The total of 25.5 is shown with two decimals, so the check looks for 25.50.
        assertTrue(summary.findViewById<TextView>(R.id.totalTxt).text.contains("25.50"))
        val types = rows(summary.findViewById(R.id.summaryRecView))
        println(types)
        assertEquals(listOf("Quotation", "Sales Order", "Invoice", "Cash Sales", "Delivery Order"), types.map { it[0] })
        // types[1][1] is the second text of the Sales Order row, its summed amount.
        assertTrue(types[1][1].contains("25.50"))

        summary.findViewById<RecyclerView>(R.id.summaryRecView).getChildAt(1).performClick()
        // Builds the detail screen from the intent the tap started, so it gets the extras the tap
        // set.
        val docs = Robolectric.buildActivity(SalesCollectionActivity::class.java, shadowOf(summary).nextStartedActivity).setup().get()
        val lines = rows(docs.findViewById(R.id.salesCollectionRecView))
        println(lines)
        assertEquals(1, lines.size)
        // The row's texts are the failure message; the order number is prefixed with its position,
        // 1.
        assertTrue(lines[0].toString(), lines[0].containsAll(listOf("1. SO-0001", "(300-0101) Ace Mart", "Total : 25.50")))
    }
}
