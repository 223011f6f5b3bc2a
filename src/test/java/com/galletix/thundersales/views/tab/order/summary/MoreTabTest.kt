package com.galletix.thundersales.views.tab.order.summary

import android.app.Activity
import android.content.Intent
import android.widget.TextView
import androidx.viewpager.widget.ViewPager
import com.galletix.thundersales.R
import com.galletix.thundersales.database.DatabaseManager
import com.galletix.thundersales.models.Trans
import com.galletix.thundersales.views.tab.order.addtocart.CartLogin
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** C1 More tab (draft: needs CartListingActivity merged from s2-cartlist): the driver picked
 * from the More tab of the cart is written to the draft and shown. */
@RunWith(RobolectricTestRunner::class)
class MoreTabTest {

    @Test
    fun driverPickedOnTheMoreTabIsSavedWithTheDraft() {
        CartLogin.api()
        val app = RuntimeEnvironment.getApplication()
        val db = DatabaseManager.getInstance(app)
        val trans = Trans().apply { company_id = 1; cust_code = "300-0101"; trans_type = 2 }
        trans.id = db.insertIntoTrans(trans)
        val cart = Robolectric.buildActivity(CartListingActivity::class.java,
            Intent(app, CartListingActivity::class.java).putExtra("trans", trans)).setup().get()
        CartLogin.settle { true }
        cart.findViewById<ViewPager>(R.id.viewPagerCartList).currentItem = 1
        CartLogin.settle { true }

        cart.findViewById<android.view.View>(R.id.editDriverBtn).performClick()
        val opened = shadowOf(cart).nextStartedActivityForResult
        shadowOf(cart).receiveResult(opened.intent, Activity.RESULT_OK, Intent().putExtra("name", "SH1"))
        assertEquals("SH1", cart.findViewById<TextView>(R.id.transDeliverByTxt).text.toString())
        assertEquals("SH1", db.getAllTrans("temp_trans", "AND id = ${trans.id}", "")[0].deliver_by)
    }
}
