/*
 * Two tests on PriceInfoActivity. The first syncs stock, UOM and price tags, passes the first
 * stock from the local database to the screen, and collects every bound row's texts to find
 * "Reference Price". The second opens AddToCartActivity for a newly inserted sales order and picks
 * prices through the price-info icon of the first row. Each pick hands the picker's result back to
 * the cart. The order lines are then read from the database: the first pick must add one line, and
 * the second must change only that line's price.
 */
package com.galletix.thundersales.views.tab.order.addtocart

import android.app.Activity
import android.content.Intent
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.galletix.thundersales.R
import com.galletix.thundersales.StandIn
import com.galletix.thundersales.models.Trans
import com.galletix.thundersales.views.adapter.AddToCartAdapter
import com.galletix.thundersales.views.tab.order.addtocart.priceinfo.PriceInfoActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** A5: the price info of a synced stock lists its prices. */
@RunWith(RobolectricTestRunner::class)
class PriceInfoTest {

    @Test
    fun priceInfoListsTheStockPrices() {
        val api = CartLogin.api()
        api.callAndWaitStockAPI()
        api.callAndWaitStockUOMAPI()
        api.getStkPriceTagFromAPI()
        // first() throws if the sync stored no stock, so the test stops before any screen opens.
        val stk = api.db.getAllStock(1, 1, null, 1, "", false, false).first()
        val trans = Trans().apply { company_id = 1; trans_type = 3; cust_code = "300-0101" }
        val intent = Intent(RuntimeEnvironment.getApplication(), PriceInfoActivity::class.java)
            .putExtra("trans", trans).putExtra("stock", stk).putExtra("compInfo", api.db.getOneCompanyInfo())
        val info = Robolectric.buildActivity(PriceInfoActivity::class.java, intent).setup().get()
        val list = info.findViewById<RecyclerView>(R.id.priceInfoRecView)
        CartLogin.settle { (list.adapter?.itemCount ?: 0) > 0 }
        // flatMap joins the texts of every row into one list, so the check does not depend on
        // which row holds the label.
        val texts = (0 until list.adapter!!.itemCount).flatMap { CartLogin.row(list, it) }
        println("Price info of ${stk.stock_code}: $texts")
        assertTrue(texts.contains("Reference Price"))
    }

    /** A picked price adds the line the + button adds, at that price; on that line it changes only the price. */
    @Test
    fun pickedPriceAddsThenRepricesTheOrderLine() {
        val api = CartLogin.api()
        api.callAndWaitStockAPI()
        api.callAndWaitStockUOMAPI()
        val trans = Trans().apply { company_id = 1; trans_type = 2; cust_code = "300-0101"; cust_name = "Ace Mart"; location = "HQ" }
        // insertIntoTrans returns the new row id; it is stored back into trans because the cart
        // and getAllTransDtl both key on it.
        trans.id = api.db.insertIntoTrans(trans)
        val app = RuntimeEnvironment.getApplication()
        val screen = Robolectric.buildActivity(AddToCartActivity::class.java, Intent(app, AddToCartActivity::class.java).putExtra("trans", trans)).setup().get()
        val list = screen.findViewById<RecyclerView>(R.id.addToCartRecView)
        CartLogin.settle { (list.adapter?.itemCount ?: 0) > 0 }
        // Binds row 0 by hand instead of using tapRow, because the click must reach the row's
        // price icon, not the row itself.
        fun pick(name: String) {
            @Suppress("UNCHECKED_CAST") val adapter = list.adapter as RecyclerView.Adapter<RecyclerView.ViewHolder>
            val holder = adapter.createViewHolder(list, adapter.getItemViewType(0)).also { adapter.bindViewHolder(it, 0) }
            holder.itemView.findViewById<ImageView>(R.id.stkPriceInfoImgView).performClick()
            // The popped intent is used twice: to build the info screen, and in receiveResult so
            // the result is matched to this request.
            val started = shadowOf(screen).nextStartedActivityForResult
            val info = Robolectric.buildActivity(PriceInfoActivity::class.java, started.intent).setup().get()
            val prices = info.findViewById<RecyclerView>(R.id.priceInfoRecView)
            CartLogin.settle { (prices.adapter?.itemCount ?: 0) > 0 }
            // Picks the first price row whose texts contain the label; first() throws if no row
            // shows it.
            CartLogin.tapRow(prices, (0 until prices.adapter!!.itemCount).first { CartLogin.row(prices, it).contains(name) })
            shadowOf(screen).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(info).resultIntent)
            // settle { true } only moves the looper a second on and runs pending work, so the cart
            // has written the line before the database is read.
            CartLogin.settle { true }
        }
        // Loads the stock behind the cart's first row by code and UOM, so the expected description
        // and prices come from the same record.
        val stk = (list.adapter as AddToCartAdapter).stockList[0].let { api.db.getStockInfo(it.stock_code, it.uom) }
        pick("Maximum Price")
        val added = api.db.getAllTransDtl("", trans, "", "").single()
        assertEquals(listOf(stk.description, "HQ", 1.0, stk.max_sales_price), listOf(added.description, added.location, added.quantity, added.unit_price))
        // The cart row must now show the line numbered, e.g. "1. " followed by the description.
        assertTrue(CartLogin.row(list, 0).contains("1. ${stk.description}"))

        pick("Reference Price")
        val repriced = api.db.getAllTransDtl("", trans, "", "").single()
        // single() again: the second pick must not add a line, and type, location and quantity
        // stay as the first pick left them.
        assertEquals(listOf("HQ", 1, 1.0, stk.ref_price), listOf(repriced.location, repriced.type, repriced.quantity, repriced.unit_price))
    }
}
