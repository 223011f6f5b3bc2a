/*
 * Tests CartDetailActivity opened from AddToCartActivity for a fixed order with id 7. openDetail
 * clears that order's lines, syncs stock, optionally changes the synced data, and opens the cart.
 * It then taps the first row's image and builds the detail screen from the intent the cart started
 * for a result. One test saves the line and hands the detail's result back to the cart; the other
 * turns on a minimum-price setting and cancels its reminder.
 */
package com.galletix.thundersales.views.tab.order.addtocart

import android.app.Activity
import android.content.Intent
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.galletix.thundersales.R
import com.galletix.thundersales.models.Trans
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** A4: a synced stock opened in the line detail from the item list, its quantity raised once and
 * added to the cart, is stored as a trans detail row. */
@RunWith(RobolectricTestRunner::class)
class CartDetailTest {

    private val app = RuntimeEnvironment.getApplication()
    /**
     * Not inserted here: id 7 only serves as the trans_id under which lines are stored and read.
     */
    private val trans = Trans().apply { id = 7; company_id = 1; trans_type = 3; cust_code = "300-0101" }
    private lateinit var cart: AddToCartActivity

    /** Opens the first synced stock's line detail from the item list, [afterSync] run on the synced data. */
    private fun openDetail(api: com.galletix.thundersales.utils.APIManager, afterSync: () -> Unit = {}): Pair<CartDetailActivity, Intent> {
        // The database outlives each test (DatabaseManager keeps the first one): order 7's cart starts empty.
        api.db.runAnySQLQuery("DELETE FROM temp_trans_dtl WHERE trans_id = 7")
        // Synced before afterSync runs, so the sync does not overwrite afterSync's changes.
        api.callAndWaitStockAPI()
        api.callAndWaitStockUOMAPI()
        afterSync()
        cart = Robolectric.buildActivity(AddToCartActivity::class.java,
            Intent(app, AddToCartActivity::class.java).putExtra("trans", trans)).setup().get()
        val list = cart.findViewById<RecyclerView>(R.id.addToCartRecView)
        CartLogin.settle { (list.adapter?.itemCount ?: 0) > 0 }

        @Suppress("UNCHECKED_CAST")
        val adapter = list.adapter as RecyclerView.Adapter<RecyclerView.ViewHolder>
        val row = adapter.createViewHolder(list, adapter.getItemViewType(0))
        adapter.bindViewHolder(row, 0)
        // Tapping the stock image starts the line detail for a result.
        row.itemView.findViewById<android.view.View>(R.id.stkImgView).performClick()
        val toDetail = shadowOf(cart).nextStartedActivityForResult
        val detail = Robolectric.buildActivity(CartDetailActivity::class.java, toDetail.intent).setup().get()
        // A stock not yet in the cart opens as New Item.
        assertEquals("New Item", detail.title)
        // The intent is returned so the test can hand the detail's result back to the cart.
        return detail to toDetail.intent
    }

    @Test
    fun lineDetailAddsTheLineToTheCart() {
        val api = CartLogin.api()
        val (detail, toDetail) = openDetail(api)
        // One + takes the quantity to the 2 checked below.
        detail.findViewById<Button>(R.id.plusBtn).performClick()
        detail.findViewById<Button>(R.id.saveOrUpdateBtn).performClick()
        CartLogin.settle { detail.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(detail).resultCode)
        // Delivers the detail's result to the cart as the framework would.
        shadowOf(cart).receiveResult(toDetail, Activity.RESULT_OK, shadowOf(detail).resultIntent)
        CartLogin.settle { true }
        val rows = api.db.getAllTransDtl("", trans, "", "ORDER BY seq ASC")
        assertEquals(1, rows.size)
        // One stored line, with quantity 2.
        assertEquals(2.0, rows[0].quantity, 0.0)
    }

    /** Below the minimum price with setting 16 at "2", Save asks first; Cancel leaves the line unsaved and as it was. */
    @Test
    fun cancellingTheMinimumPriceReminderLeavesTheLine() {
        val api = CartLogin.api()
        // Setting 16 at '2' for user 1 makes Save ask first when the price is under the minimum.
        api.db.runAnySQLQuery("INSERT INTO user_has_setting (company_id, user_id, setting_id, value) VALUES (1, 1, 16, '2')")
        try {
            // 9999 puts the line's price below the minimum; it is applied after the sync so the
            // change stays.
            val (detail, _) = openDetail(api) { api.db.runAnySQLQuery("UPDATE stock_uom SET min_sale_price = 9999") }
            val balance = detail.findViewById<TextView>(R.id.stkBalQtyTxtView).text.toString()
            val quantity = detail.findViewById<EditText>(R.id.qtyEditTxt).text.toString()
            detail.findViewById<Button>(R.id.saveOrUpdateBtn).performClick()
            // The reminder is an androidx AlertDialog, taken from ShadowDialog.
            val reminder = ShadowDialog.getLatestDialog() as AlertDialog
            // The negative button is Cancel.
            reminder.getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
            CartLogin.settle { true }
            // The screen stays open, with balance and quantity unchanged.
            assertFalse(detail.isFinishing)
            assertEquals(balance, detail.findViewById<TextView>(R.id.stkBalQtyTxtView).text.toString())
            assertEquals(quantity, detail.findViewById<EditText>(R.id.qtyEditTxt).text.toString())
        } finally {
            // Removes the setting and syncs stock units again, restoring min_sale_price, since the
            // database outlives each test.
            api.db.runAnySQLQuery("DELETE FROM user_has_setting WHERE setting_id = 16")
            api.callAndWaitStockUOMAPI()
        }
    }
}
