package com.galletix.thundersales.views.tab.order.summary

import android.app.AlertDialog
import android.content.Intent
import android.widget.Button
import androidx.recyclerview.widget.RecyclerView
import com.galletix.thundersales.R
import com.galletix.thundersales.database.DatabaseManager
import com.galletix.thundersales.models.Trans
import com.galletix.thundersales.models.TransDtl
import com.galletix.thundersales.utils.SettingManager
import com.galletix.thundersales.utils.TransManager
import com.galletix.thundersales.views.tab.order.addtocart.CartLogin
import com.galletix.thundersales.views.tab.order.summary.sentstatus.SentStatusActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

/** C1 review and C5 send of a sales order with one seed stock line (S1001, 80 PCS at HQ). */
@RunWith(RobolectricTestRunner::class)
class CartListingTest {

    private lateinit var db: DatabaseManager

    private fun openCart(qty: Double = 2.0): CartListingActivity {
        // The process-wide instances of an earlier test are dropped, with its database and cart
        for (cls in listOf(DatabaseManager::class.java, TransManager::class.java, SettingManager::class.java))
            cls.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        val api = CartLogin.api()
        // The numbering (trans_number) comes with the user info, as in Home's sync after login
        api.getUserInfoFromAPI()
        api.callAndWaitStockAPI()
        api.callAndWaitStockUOMAPI()
        db = api.db
        val trans = Trans().apply {
            company_id = 1; trans_type = 2; cust_code = "300-0101"; cust_name = "Ace Mart"; location = "HQ"
            total_amt = 2.4; created_at = "2026-12-17 09:00:00"
        }
        trans.id = db.insertIntoTrans(trans)
        db.insertIntoTransDtl(TransDtl().apply {
            trans_id = trans.id; stock_code = "S1001"; description = "Mineral Water 500ml"; uom = "PCS"; location = "HQ"
            quantity = qty; unit_price = 1.2; sub_total = 2.4; tax_inc_amt = 2.4
        })
        val intent = Intent(RuntimeEnvironment.getApplication(), CartListingActivity::class.java)
            .putExtra("trans", trans).putExtra("isEditMode", false)
        val cart = Robolectric.buildActivity(CartListingActivity::class.java, intent).setup().get()
        CartLogin.settle { cart.transM.mTransDtlList.isNotEmpty() }
        return cart
    }

    @Test
    fun reviewShowsTheLineAndTheTotal() {
        val cart = openCart()
        val list = cart.findViewById<RecyclerView>(R.id.summaryDtlRecView)
        CartLogin.settle { (list.adapter?.itemCount ?: 0) > 0 }
        assertEquals("1. Mineral Water 500ml", CartLogin.row(list, 0)[0])
        assertTrue(cart.findViewById<Button>(R.id.totalAmtBtn).text.contains("2.40"))
    }

    @Test
    fun sendPostsTheTransAndMarksItSent() {
        val cart = openCart()
        shadowOf(cart).clickMenuItem(R.id.action_more)
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1)
        (ShadowAlertDialog.getLatestAlertDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        val app = RuntimeEnvironment.getApplication()
        CartLogin.settle { shadowOf(app).peekNextStartedActivity()?.component?.className == SentStatusActivity::class.java.name }

        assertEquals(0, db.getTableCountInt("temp_trans", ""))
        val sent = db.getAllTrans("trans", "", "").single()
        assertEquals(3, sent.trans_status_id)
        assertTrue(sent.trans_no, sent.trans_no.startsWith("SAA01-"))
    }

    @Test
    fun sendOverTheBalanceIsRefusedAndFlagsTheLine() {
        val cart = openCart(500.0)
        shadowOf(cart).clickMenuItem(R.id.action_more)
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1)
        (ShadowAlertDialog.getLatestAlertDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        CartLogin.settle { shadowOf(ShadowAlertDialog.getLatestAlertDialog()).title == "Failed to Send" }

        val kept = db.getAllTrans("temp_trans", "", "").single()
        assertEquals(1, kept.trans_status_id)
        assertEquals(1, db.getAllTransDtl("", kept, "", "ORDER BY id ASC").single().is_over_qty)
        assertEquals(0, db.getTableCountInt("trans", ""))
    }
}
