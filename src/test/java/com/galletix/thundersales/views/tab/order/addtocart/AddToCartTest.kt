/*
 * Tests AddToCartActivity under Robolectric, over stock synced from the server, for a new sales
 * order. Setup logs in through CartLogin.api, syncs stock and stock units, and inserts a Trans
 * that each test opens through the trans extra. open waits through CartLogin.settle until the list
 * has items. Tests tap + on a row bound by the list's own adapter, send a search intent, pick a
 * group through a started picker, or change settings first. Results are checked in the trans
 * detail rows in the database or in the adapter's stock codes.
 */
package com.galletix.thundersales.views.tab.order.addtocart

import android.app.Activity
import android.app.SearchManager
import android.content.Intent
import android.net.Uri
import android.widget.Button
import androidx.recyclerview.widget.RecyclerView
import com.galletix.thundersales.R
import com.galletix.thundersales.models.Trans
import com.galletix.thundersales.utils.APIManager
import com.galletix.thundersales.utils.provider.MySuggestionProvider
import com.galletix.thundersales.views.adapter.AddToCartAdapter
import com.google.android.material.tabs.TabLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.Shadows.shadowOf

/** A1–A3: the add-to-cart screen over a new order of the stand-in's synced stock. */
@RunWith(RobolectricTestRunner::class)
class AddToCartTest {

    private val app = RuntimeEnvironment.getApplication()
    private lateinit var api: APIManager
    private lateinit var trans: Trans
    private lateinit var controller: ActivityController<AddToCartActivity>
    private lateinit var screen: AddToCartActivity
    private lateinit var list: RecyclerView

    @Before
    fun newOrderOfSyncedStock() {
        api = CartLogin.api()
        api.callAndWaitStockAPI()
        api.callAndWaitStockUOMAPI()
        trans = Trans().apply { company_id = 1; trans_type = 2; cust_code = "300-0101"; cust_name = "Ace Mart"; location = "HQ" }
        // The id from insertIntoTrans is put on the object, so the activity and getAllTransDtl
        // find this order's lines.
        trans.id = api.db.insertIntoTrans(trans)
    }

    private fun open() {
        controller = Robolectric.buildActivity(AddToCartActivity::class.java,
            Intent(app, AddToCartActivity::class.java).putExtra("trans", trans)).setup()
        screen = controller.get()
        list = screen.findViewById(R.id.addToCartRecView)
        // Waits until the adapter holds at least one item.
        CartLogin.settle { (list.adapter?.itemCount ?: 0) > 0 }
    }

    /**
     * Stock codes in list order, each listed once.
     */
    private fun codes() = (list.adapter as AddToCartAdapter).stockList.map { it.stock_code }.distinct()

    /** Taps + on the first row, made and bound by the list's adapter as on screen. */
    private fun plusOnFirstRow() {
        @Suppress("UNCHECKED_CAST")
        val adapter = list.adapter as RecyclerView.Adapter<RecyclerView.ViewHolder>
        // The holder is made and bound straight from the adapter, so the list needs no measure or
        // layout.
        val holder = adapter.createViewHolder(list, adapter.getItemViewType(0))
        adapter.bindViewHolder(holder, 0)
        holder.itemView.findViewById<Button>(R.id.plusBtn).performClick()
        CartLogin.settle { true }
    }

    @Test
    fun plusOnAListedStockAddsALineToTheCart() {
        open()
        // Row 0 shows the first code, so the + below adds that stock.
        assertTrue(CartLogin.row(list, 0).contains(codes()[0]))
        plusOnFirstRow()

        val lines = api.db.getAllTransDtl("", trans, "", "")
        // One line of quantity 1 for that code.
        assertEquals(listOf(codes()[0] to 1.0), lines.map { it.stock_code to it.quantity })
    }

    @Test
    fun searchFiltersTheListAndKeepsTheQueryInHistory() {
        open()
        // Registers the suggestion provider under its authority, so the history can be written and
        // read back.
        Robolectric.setupContentProvider(MySuggestionProvider::class.java, MySuggestionProvider.AUTHORITY)
        // Hands the search intent to the running activity, as a query submitted from search would.
        controller.newIntent(Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "juice"))
        CartLogin.settle { codes().size == 1 }
        assertEquals(listOf("S1002"), codes())

        // The history is written on a thread of its own.
        val suggestions = Uri.parse("content://${MySuggestionProvider.AUTHORITY}/suggestions")
        CartLogin.settle { app.contentResolver.query(suggestions, null, null, null, null)!!.use { it.count } > 0 }
        app.contentResolver.query(suggestions, null, null, null, null)!!.use {
            assertTrue(it.moveToFirst())
            // The stored query is read from the query column of the first suggestion row.
            assertEquals("juice", it.getString(it.getColumnIndexOrThrow("query")))
        }
    }

    @Test
    fun pickedGroupRequeriesTheList() {
        open()
        screen.findViewById<TabLayout>(R.id.addToCartTabLayout).getTabAt(3)!!.select()
        // Selecting tab 3 starts a group picker for a result; its answer FOOD is handed back as
        // the picker would.
        val picker = shadowOf(screen).nextStartedActivityForResult
        shadowOf(screen).receiveResult(picker.intent, Activity.RESULT_OK, Intent().putExtra("group", "FOOD"))
        CartLogin.settle { codes().size < 12 }

        // Only four codes belong to FOOD; they are compared sorted, so list order is not checked.
        assertEquals(listOf("S1004", "S1005", "S1006", "S1007"), codes().sorted())
    }

    @Test
    fun blockedStockCheckAddsNoLine() {
        // Setting 38 "2": an order over the stock balance is refused.
        listOf("INSERT INTO user_has_setting (company_id, user_id, setting_id, value, caption) VALUES (1, 1, 38, '2', '')",
            "UPDATE stock_uom SET bal_qty = 0", "UPDATE stock SET bal_qty = 0").forEach { api.db.runAnySQLQuery(it) }
        // With every balance at 0, any + goes over the balance.
        open()
        plusOnFirstRow()

        assertEquals(app.getString(R.string.title_item_bal_qty_block), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).title)
        // The block dialog is shown and no line is stored.
        assertEquals(0, api.db.getAllTransDtl("", trans, "", "").size)
    }

    @Test
    fun plusTwiceInTheGridGivesOneLineOfTwo() {
        // layoutType 2 is stored before open, so the screen starts in grid layout.
        app.getSharedPreferences("MyPref", 0).edit().putInt("layoutType", 2).commit()
        open()
        plusOnFirstRow()
        plusOnFirstRow()

        val lines = api.db.getAllTransDtl("", trans, "", "")
        // The second + raises the same line to 2 instead of adding a second line.
        assertEquals(listOf(codes()[0] to 2.0), lines.map { it.stock_code to it.quantity })
    }
}
