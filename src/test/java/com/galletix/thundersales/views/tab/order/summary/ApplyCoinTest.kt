/*
 * Checks C3 coins with two tests, and each starts by clearing the TransManager and DatabaseManager
 * singletons. The first builds a cart in the shared TransManager, opens ApplyCoinActivity, applies
 * coins through its dialog and confirms. The second walks from CustomerActivity through
 * TransGroupActivity and AddToCartActivity to CartTotalActivity, passing each started intent or
 * result to the next screen by hand. Between steps, CartLogin.settle waits on the state the next
 * step reads.
 */
package com.galletix.thundersales.views.tab.order.summary

import android.content.DialogInterface
import android.widget.EditText
import android.widget.TextView
import com.galletix.thundersales.R
import com.galletix.thundersales.database.DatabaseManager
import com.galletix.thundersales.models.Trans
import com.galletix.thundersales.models.TransDtl
import com.galletix.thundersales.utils.TransManager
import com.galletix.thundersales.views.tab.order.addtocart.CartLogin
import com.galletix.thundersales.views.tab.order.customer.CustomerActivity
import com.galletix.thundersales.views.tab.order.customer.transgroup.TransGroupActivity
import com.galletix.thundersales.views.tab.order.summary.total.ApplyCoinActivity
import com.galletix.thundersales.views.tab.order.summary.total.CartTotalActivity
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import com.galletix.thundersales.views.adapter.AddToCartAdapter
import com.galletix.thundersales.views.tab.order.addtocart.AddToCartActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** C3 coins: the customer's coins come from the stand-in, applying some lowers the total, and
 * confirming sends the order. */
@RunWith(RobolectricTestRunner::class)
class ApplyCoinTest {

    /** A new transaction manager and database: the document numbers the other test synced stay out. */
    private fun fresh() {
        // getDeclaredField finds the static field named instance, and set(null, null) clears it,
        // so the next getInstance call builds a new object. A class without that field makes this
        // throw.
        for (cls in listOf(TransManager::class.java, DatabaseManager::class.java))
            cls.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
    }

    @Test
    fun appliedCoinsLowerTheTotalAndConfirmSendsTheOrder() {
        fresh()
        CartLogin.api()
        val app = RuntimeEnvironment.getApplication()
        val db = DatabaseManager.getInstance(app)
        val tm = TransManager.getInstance(app)
        val trans = Trans().apply { company_id = 1; cust_code = "300-0101"; trans_type = 2; trans_group = "DRINK" }
        // The returned row id is kept on trans, so the temp_trans check at the end finds the same
        // row.
        trans.id = db.insertIntoTrans(trans)
        // 2 × 50.0 gives a sub_total of 100.0. tax_inc_amt is set to that amount, so the cart
        // total reads 100.
        val line = tm.calculateSubTotal(TransDtl().apply { quantity = 2.0; unit_price = 50.0 })
        line.tax_inc_amt = line.sub_total
        // ApplyCoinActivity is built with no extras; the cart it works on is the one placed in
        // this shared manager.
        tm.mTransDtlList = arrayListOf(line)
        tm.mTrans = tm.calculateTransTotal(trans, tm.mTransDtlList)

        val coin = Robolectric.buildActivity(ApplyCoinActivity::class.java).setup().get()
        val avail = coin.findViewById<TextView>(R.id.availCoinTxtView)
        // The available coins arrive from the server; the assertion after the wait fails the test
        // if they never reach 100.
        CartLogin.settle { avail.text.toString() == "100" }
        assertEquals("100", avail.text.toString())

        coin.findViewById<android.view.View>(R.id.coinLinearLayout).performClick()
        val dialog = ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog
        dialog.findViewById<EditText>(R.id.applyCoinEditTxt)!!.setText("50")
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // The condition is already true, so this call serves only to let queued work run.
        CartLogin.settle { true }
        assertEquals("50", avail.text.toString())
        // Applying 50 coins leaves 50 available and takes the total from 100.0 to 99.5, compared
        // with zero tolerance.
        assertEquals(99.5, tm.mTrans!!.total_amt, 0.0)

        shadowOf(coin).clickMenuItem(R.id.action_confirm)
        (ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        CartLogin.settle { coin.isFinishing }
        // single() throws unless exactly one sent row exists for this customer.
        val sent = db.getAllTrans("trans", "AND cust_code = '300-0101'", "")
        assertEquals(50, sent.single().coin)
        // Once the order is sent, the draft row with the same id is gone from temp_trans.
        assertEquals(0, db.getTableCountInt("temp_trans", "WHERE id = ${trans.id}"))
    }

    @Test
    fun theGroupPickedForACustomerBringsItsCoinsToTheCartTotals() {
        fresh()
        // The sync calls run in order before any screen opens, so the customer, group and stock
        // tables are filled when the screens query them.
        val api = CartLogin.api()
        // The document numbers a row tap needs come with the user's info (Home's sync after login).
        api.getUserInfoFromAPI()
        api.getCustFromAPI()
        api.getCustGroupFromAPI()
        api.callAndWaitStockAPI()
        api.callAndWaitStockUOMAPI()
        val app = RuntimeEnvironment.getApplication()
        // The customer list is opened as not from Home, with transaction type 2.
        val intent = android.content.Intent(app, CustomerActivity::class.java).putExtra("isFromHome", false).putExtra("transTypeID", 2)
        val custScreen = Robolectric.buildActivity(CustomerActivity::class.java, intent).setup().get()
        val custList = custScreen.findViewById<RecyclerView>(R.id.cust_rview)
        CartLogin.settle { (custList.adapter?.itemCount ?: 0) > 0 }
        // Screens started before this point are dropped, so the next read returns the one that the
        // row tap starts.
        shadowOf(custScreen).clearNextStartedActivities()
        // The rows' click guard lets a tap through one second after the last.
        CartLogin.settle { true }
        CartLogin.tapRow(custList, 0)
        val pick = shadowOf(custScreen).nextStartedActivityForResult
        assertEquals(TransGroupActivity::class.java.name, pick.intent.component!!.className)

        // The group screen is built from the very intent the customer screen started, extras
        // included.
        val groups = Robolectric.buildActivity(TransGroupActivity::class.java, pick.intent).setup().get()
        val groupList = groups.findViewById<RecyclerView>(R.id.transGroupRecView)
        CartLogin.settle { (groupList.adapter?.itemCount ?: 0) > 0 }
        // Row 0 shows the numbered group and the customer's coin balance of 100.
        assertEquals(listOf("1. DRINK", "Coin : 100"), CartLogin.row(groupList, 0))
        CartLogin.tapRow(groupList, 0)
        // The group screen's result is handed back by hand, and the customer screen then starts
        // the cart with the picked group.
        shadowOf(custScreen).receiveResult(pick.intent, android.app.Activity.RESULT_OK, shadowOf(groups).resultIntent)
        val cart = shadowOf(custScreen).nextStartedActivityForResult.intent
        assertEquals("DRINK", (cart.getSerializableExtra("trans") as Trans).trans_group)
        // The cart lists the picked group's stock.
        shadowOf(custScreen).clearNextStartedActivities()
        val items = Robolectric.buildActivity(AddToCartActivity::class.java, cart).setup().get().findViewById<RecyclerView>(R.id.addToCartRecView)
        CartLogin.settle { (items.adapter?.itemCount ?: 0) > 0 }
        // Every listed stock line belongs to the picked group, since the distinct groups reduce to
        // one.
        assertEquals(listOf("DRINK"), (items.adapter as AddToCartAdapter).stockList.map { it.stock_group }.distinct())

        shadowOf(custScreen).clearNextStartedActivities()
        // The totals screen is built with no intent, and its coin row must start
        // ApplyCoinActivity.
        val totals = Robolectric.buildActivity(CartTotalActivity::class.java).setup().get()
        totals.findViewById<android.view.View>(R.id.coinLinearLayout).performClick()
        assertEquals(ApplyCoinActivity::class.java.name, shadowOf(totals).nextStartedActivityForResult.intent.component!!.className)
    }
}
