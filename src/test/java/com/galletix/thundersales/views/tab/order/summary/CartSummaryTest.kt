/*
 * Checks three parts of the cart summary against a temp_trans row made before each test: the
 * remark screens, the header discount on CartTotalActivity, and the signature pad. Each test
 * starts the first screen and builds the screen it launches from the started intent. It passes
 * that screen's result back with receiveResult, then reads what the first screen shows or returns
 * and the row stored in the database. The total and signature screens are built with no intent,
 * after the test sets TransManager's cart.
 */
package com.galletix.thundersales.views.tab.order.summary

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.widget.EditText
import android.widget.TextView
import com.galletix.thundersales.R
import com.galletix.thundersales.database.DatabaseManager
import com.galletix.thundersales.models.Trans
import com.galletix.thundersales.models.TransDtl
import com.galletix.thundersales.models.UserHasSetting
import com.galletix.thundersales.utils.SettingManager
import com.galletix.thundersales.utils.TransManager
import com.galletix.thundersales.views.tab.order.summary.remark.RemarkActivity
import com.galletix.thundersales.views.tab.order.summary.remark.RemarkListActivity
import com.galletix.thundersales.views.tab.order.summary.signature.SignatureActivity
import com.galletix.thundersales.views.tab.order.summary.signature.SignatureListActivity
import com.galletix.thundersales.views.tab.order.summary.total.CartTotalActivity
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** C2 remarks, C3 header discount and C7 signatures of the cart summary, on a temp_trans row of a new user. */
@RunWith(RobolectricTestRunner::class)
class CartSummaryTest {
    /**
     * The Robolectric application, used for preferences, the database and intents.
     */
    private val ctx = RuntimeEnvironment.getApplication()
    private lateinit var db: DatabaseManager
    private lateinit var trans: Trans

    /**
     * Runs before each test, so every test gets new singletons, preferences for user tester in
     * company 1, and its own trans row.
     */
    @Before
    fun newUserDatabase() {
        // The process-wide instances of an earlier test are dropped
        for (cls in listOf(DatabaseManager::class.java, TransManager::class.java, SettingManager::class.java))
            cls.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        ctx.getSharedPreferences("MyPref", Context.MODE_PRIVATE).edit()
            .putString("username", "tester").putInt("companyID", 1).commit()
        // createDatabase builds the tables on the new instance before any insert; compID 1 matches
        // the company the trans carries.
        db = DatabaseManager.getInstance(ctx).apply { createDatabase(); compID = 1 }
        trans = Trans().apply { company_id = 1; cust_code = "C1"; trans_type = 2 }
        // The row id is kept on trans, so queries by id find it later.
        trans.id = db.insertIntoTrans(trans)
    }

    @Test
    fun remarkSavedThroughRemarkActivityComesBackInTheResult() {
        val intent = android.content.Intent(ctx, RemarkListActivity::class.java).putExtra("trans", trans)
        val list = Robolectric.buildActivity(RemarkListActivity::class.java, intent).setup().get()
        // Tapping remark 1 starts RemarkActivity for a result, and the test builds that screen
        // from the started intent.
        list.findViewById<android.view.View>(R.id.remark1LinearLayout).performClick()
        val opened = shadowOf(list).nextStartedActivityForResult

        val remark = Robolectric.buildActivity(RemarkActivity::class.java, opened.intent).setup().get()
        remark.findViewById<EditText>(R.id.transRemark1dEditTxt).setText("Leave at gate")
        shadowOf(remark).clickMenuItem(R.id.action_save_id)
        // The remark screen's own result code and intent are passed back to the list after the
        // save.
        shadowOf(list).receiveResult(opened.intent, shadowOf(remark).resultCode, shadowOf(remark).resultIntent)
        assertEquals("Leave at gate", list.findViewById<TextView>(R.id.remark1TxtView).text.toString())

        // Leaving the list must return RESULT_OK with the trans, and remark1 must also be in the
        // temp_trans row.
        list.onBackPressed()
        assertEquals(Activity.RESULT_OK, shadowOf(list).resultCode)
        assertEquals("Leave at gate", (shadowOf(list).resultIntent.getSerializableExtra("trans") as Trans).remark1)
        assertEquals("Leave at gate", db.getAllTrans("temp_trans", "AND id = ${trans.id}", "")[0].remark1)
    }

    @Test
    fun headerDiscountLowersTheTotal() {
        // Two user settings for company 1 are inserted before the manager computes totals and the
        // screen is built.
        db.insertIntoUserHasSetting(arrayListOf(
            UserHasSetting().apply { id = 1; company_id = 1; user_id = 7; setting_id = 40; value = "T" },
            UserHasSetting().apply { id = 2; company_id = 1; user_id = 7; setting_id = 41; value = "1" }))
        val tm = TransManager.getInstance(ctx)
        // 2 × 50.0 gives 100.0, and tax_inc_amt equal to sub_total keeps the total at 100.00.
        val line = tm.calculateSubTotal(TransDtl().apply { quantity = 2.0; unit_price = 50.0 })
        line.tax_inc_amt = line.sub_total
        tm.mTransDtlList = arrayListOf(line)
        tm.mTrans = tm.calculateTransTotal(trans, tm.mTransDtlList)

        val total = Robolectric.buildActivity(CartTotalActivity::class.java).setup().get()
        // takeLast(6) compares only the amount, so any label or currency before it is ignored.
        assertEquals("100.00", total.findViewById<TextView>(R.id.totalAmtTxtView).text.toString().takeLast(6))
        total.findViewById<android.view.View>(R.id.discLinearLayout).performClick()
        val dialog = ShadowDialog.getLatestDialog() as android.app.AlertDialog
        dialog.findViewById<EditText>(R.id.discPercentEditTxt).setText("10")
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Idling lets the work posted by the dialog button finish before the checks.
        shadowOf(android.os.Looper.getMainLooper()).idle()

        assertEquals("10%", total.findViewById<TextView>(R.id.applyDiscTxtView).text.toString())
        // 10% off 100.00 leaves 90.00, checked on screen and as the stored total_amt with zero
        // tolerance. takeLast(5) fits the shorter amount.
        assertEquals("90.00", total.findViewById<TextView>(R.id.totalAmtTxtView).text.toString().takeLast(5))
        assertEquals(90.0, db.getAllTrans("temp_trans", "AND id = ${trans.id}", "")[0].total_amt, 0.0)
    }

    @Test
    fun signatureDrawnOnThePadIsStoredWithTheDraft() {
        // The signature list is built with no intent, after the shared manager holds this trans.
        TransManager.getInstance(ctx).mTrans = trans
        val list = Robolectric.buildActivity(SignatureListActivity::class.java).setup().get()
        shadowOf(list).clickMenuItem(R.id.action_sign_add)
        val opened = shadowOf(list).nextStartedActivityForResult
        val sign = Robolectric.buildActivity(SignatureActivity::class.java, opened.intent).setup().get()
        val pad = sign.findViewById<android.view.View>(R.id.signaturePad)
        // Three touches at (10,10), (60,60) and (120,120) draw one stroke: down, move, up, each
        // with time 0 and no meta state.
        for ((action, xy) in listOf(android.view.MotionEvent.ACTION_DOWN to 10f, android.view.MotionEvent.ACTION_MOVE to 60f, android.view.MotionEvent.ACTION_UP to 120f))
            pad.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, action, xy, xy, 0))
        sign.findViewById<android.view.View>(R.id.saveButton).performClick()
        // The saved signature's name comes from the result's signName extra; !! fails the test if
        // it is missing.
        val name = shadowOf(sign).resultIntent.getStringExtra("signName")!!
        shadowOf(list).receiveResult(opened.intent, shadowOf(sign).resultCode, shadowOf(sign).resultIntent)
        // Receiving the result adds the one signature to the list's adapter.
        assertEquals(1, list.signatureListAdapter.itemCount)

        list.findViewById<android.view.View>(R.id.viewPdfBtn).performClick()
        // The signature is a JSON array holding the one name, in both the returned trans and the
        // stored row.
        assertEquals("[\"$name\"]", (shadowOf(list).resultIntent.getSerializableExtra("trans") as Trans).signature)
        assertEquals("[\"$name\"]", db.getAllTrans("temp_trans", "AND id = ${trans.id}", "")[0].signature)
    }
}
