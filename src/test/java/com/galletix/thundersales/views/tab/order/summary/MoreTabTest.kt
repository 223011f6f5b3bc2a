/*
 * Opens CartListingActivity on a new draft, switches its ViewPager to page 1, and checks two
 * pickers that page starts. Each test passes the picker's result back by hand, then reads both the
 * page's text and the stored temp_trans row. openMoreTab's fullSync flag goes to CartLogin.api,
 * and the UDF test passes true.
 */
package com.galletix.thundersales.views.tab.order.summary

import android.app.Activity
import android.content.Intent
import android.widget.LinearLayout
import android.widget.TextView
import androidx.viewpager.widget.ViewPager
import com.galletix.thundersales.R
import com.galletix.thundersales.database.DatabaseManager
import com.galletix.thundersales.models.Trans
import com.galletix.thundersales.views.tab.order.addtocart.CartLogin
import com.galletix.thundersales.views.tab.order.summary.udf.UdfActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** C1 More tab (draft: needs CartListingActivity merged from s2-cartlist): the driver picked
 * from the More tab of the cart, and a trans UDF's code, is written to the draft and shown. */
@RunWith(RobolectricTestRunner::class)
class MoreTabTest {

    /**
     * JUnit builds a new test object for each test, so these fields, including trans and its id,
     * are set up again every time.
     */
    private val app = RuntimeEnvironment.getApplication()
    /**
     * The database instance is taken when the test object is made, before openMoreTab calls
     * CartLogin.api.
     */
    private val db = DatabaseManager.getInstance(app)
    private val trans = Trans().apply { company_id = 1; cust_code = "300-0101"; trans_type = 2 }

    private fun openMoreTab(fullSync: Boolean): CartListingActivity {
        CartLogin.api(fullSync)
        trans.id = db.insertIntoTrans(trans)
        val cart = Robolectric.buildActivity(CartListingActivity::class.java,
            Intent(app, CartListingActivity::class.java).putExtra("trans", trans)).setup().get()
        CartLogin.settle { true }
        // Page 1 holds the More tab's views, and the settle after it lets them be laid out before
        // lookup.
        cart.findViewById<ViewPager>(R.id.viewPagerCartList).currentItem = 1
        CartLogin.settle { true }
        return cart
    }

    @Test
    fun driverPickedOnTheMoreTabIsSavedWithTheDraft() {
        val cart = openMoreTab(false)

        cart.findViewById<android.view.View>(R.id.editDriverBtn).performClick()
        val opened = shadowOf(cart).nextStartedActivityForResult
        // The driver picker is not run; its result, with name SH1, is given directly.
        shadowOf(cart).receiveResult(opened.intent, Activity.RESULT_OK, Intent().putExtra("name", "SH1"))
        assertEquals("SH1", cart.findViewById<TextView>(R.id.transDeliverByTxt).text.toString())
        assertEquals("SH1", db.getAllTrans("temp_trans", "AND id = ${trans.id}", "")[0].deliver_by)
    }

    /** The UDFs of the full sync are listed, and a code picked for one is saved with the draft. */
    @Test
    fun udfOfTheFullSyncIsListedAndItsPickSaved() {
        val cart = openMoreTab(true)
        val udfs = cart.findViewById<LinearLayout>(R.id.udfLinearLayout)
        // Each UDF is a TextView child of udfLinearLayout, labelled in sync order with an empty
        // value.
        assertEquals(listOf("PO Number : ", "Delivery Slot : "), (0 until udfs.childCount).map { (udfs.getChildAt(it) as TextView).text.toString() })

        udfs.getChildAt(1).performClick()
        val opened = shadowOf(cart).nextStartedActivityForResult
        val picker = Robolectric.buildActivity(UdfActivity::class.java, opened.intent).setup().get()
        // Row 1 of the second UDF's list is picked, and the label then shows it as PM.
        CartLogin.tapRow(picker.findViewById(R.id.udfDtlRecView), 1)
        shadowOf(cart).receiveResult(opened.intent, Activity.RESULT_OK, shadowOf(picker).resultIntent)
        assertEquals("Delivery Slot : PM", (udfs.getChildAt(1) as TextView).text.toString())
        // The second UDF's pick is stored in udf2.
        assertEquals("PM", db.getAllTrans("temp_trans", "AND id = ${trans.id}", "")[0].udf2)
    }
}
