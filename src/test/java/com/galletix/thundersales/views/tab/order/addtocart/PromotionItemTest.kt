/*
 * Adds one item of a synced promotion through PromotionItemActivity and its detail screen. The
 * intent carries only the promotion and filterType; the order id 7 and the company info are set
 * only on the TransManager instance beforehand. Tapping row 0 starts the detail screen, which is
 * built from that started intent and saved. Its result is then delivered back to the list, after
 * which exactly one matching temp_trans_dtl row must exist. The promotion save menu must finally
 * finish the list with RESULT_OK.
 */
package com.galletix.thundersales.views.tab.order.addtocart

import android.app.Activity
import android.content.Intent
import android.widget.Button
import androidx.recyclerview.widget.RecyclerView
import com.galletix.thundersales.R
import com.galletix.thundersales.models.Trans
import com.galletix.thundersales.utils.TransManager
import com.galletix.thundersales.views.tab.order.addtocart.promotionitem.PromotionItemActivity
import com.galletix.thundersales.views.tab.order.addtocart.promotionitem.PromotionItemDtlActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** A6: an item of a synced promotion group, added through its detail screen, is saved with the group. */
@RunWith(RobolectricTestRunner::class)
class PromotionItemTest {

    @Test
    fun promotionItemIsSavedWithTheGroup() {
        val api = CartLogin.api()
        api.callAndWaitStockAPI()
        api.callAndWaitStockUOMAPI()
        api.getPromotionFromAPI()
        // getInstance returns one shared manager; the fields set here are where the screens below
        // can find the order and company.
        val transM = TransManager.getInstance(RuntimeEnvironment.getApplication())
        transM.mCompInfo = api.db.getOneCompanyInfo()
        transM.mTrans = Trans().apply { id = 7; company_id = 1; trans_type = 3; cust_code = "300-0101" }
        val intent = Intent(RuntimeEnvironment.getApplication(), PromotionItemActivity::class.java)
            .putExtra("promo", api.db.getPromotion(1, "300-0101")).putExtra("filterType", 3)
        val screen = Robolectric.buildActivity(PromotionItemActivity::class.java, intent).setup().get()
        val list = screen.findViewById<RecyclerView>(R.id.promoItemRecView)
        CartLogin.settle { (list.adapter?.itemCount ?: 0) > 0 }
        // Three items are expected in the synced promotion.
        assertEquals(3, list.adapter!!.itemCount)

        CartLogin.tapRow(list, 0)
        val toDtl = shadowOf(screen).nextStartedActivityForResult
        val dtl = Robolectric.buildActivity(PromotionItemDtlActivity::class.java, toDtl.intent).setup().get()
        // Runs the detail screen's start-up work, with one second of delays passing, before its
        // save button is clicked.
        CartLogin.settle { true }
        dtl.findViewById<Button>(R.id.saveOrUpdateBtn).performClick()
        CartLogin.settle { dtl.isFinishing }
        shadowOf(screen).receiveResult(toDtl.intent, Activity.RESULT_OK, shadowOf(dtl).resultIntent)
        // Counts only rows of order 7 with type 3; exactly one is expected after a single save.
        assertEquals(1, api.db.getTableCountInt("temp_trans_dtl", "WHERE trans_id = 7 AND type = 3"))

        // Saving the promotion must finish the screen; settle waits for isFinishing before the
        // result code is read.
        shadowOf(screen).clickMenuItem(R.id.action_promo_save)
        CartLogin.settle { screen.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(screen).resultCode)
    }
}
