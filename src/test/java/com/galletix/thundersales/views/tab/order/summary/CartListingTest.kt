/*
 * Covers the cart listing screen's options on one cart that openCart builds. openCart clears the
 * DatabaseManager, TransManager and SettingManager singletons, syncs user info and stock, stores a
 * trans with one S1001 line and opens CartListingActivity on it. Each test drives the More menu
 * through option and okLatest. It then reads the outcome from db, from the next started activity,
 * or from what the printer port or WebView received. The quantity is the one value tests vary: 500
 * goes beyond the 80 PCS seed stock.
 */
package com.galletix.thundersales.views.tab.order.summary

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.os.Looper
import android.webkit.WebView
import android.widget.Button
import androidx.recyclerview.widget.RecyclerView
import com.galletix.thundersales.R
import com.galletix.thundersales.StandIn
import com.galletix.thundersales.database.DatabaseManager
import com.galletix.thundersales.models.Trans
import com.galletix.thundersales.models.TransDtl
import com.galletix.thundersales.utils.SettingManager
import com.galletix.thundersales.utils.TransManager
import com.galletix.thundersales.views.tab.MainActivity
import com.galletix.thundersales.views.tab.order.addtocart.CartLogin
import com.galletix.thundersales.views.tab.order.summary.printer.view.printer4.Printer
import com.galletix.thundersales.views.tab.order.summary.printer.view.printer4.PrinterFourActivity
import com.galletix.thundersales.views.tab.order.summary.sentstatus.SentStatusActivity
import com.gprinter.io.PortManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

/** C1 review, C4 draft, C5 send, C6 confirm and print, C7 PDF and C8 cancel or discard of a cart with one seed stock line (S1001, 80 PCS at HQ). */
@RunWith(RobolectricTestRunner::class)
class CartListingTest {

    /**
     * Set by openCart to the database that CartLogin's api uses, so the assertions read what the
     * screens wrote.
     */
    private lateinit var db: DatabaseManager

    /**
     * qty sets the line's quantity, type the transaction type, and no a preset number; an empty no
     * leaves the trans unnumbered.
     */
    private fun openCart(qty: Double = 2.0, type: Int = 2, no: String = ""): CartListingActivity {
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
            company_id = 1; trans_type = type; trans_no = no; cust_code = "300-0101"; cust_name = "Ace Mart"; location = "HQ"
            total_amt = 2.4; created_at = "2026-12-17 09:00:00"
        }
        trans.id = db.insertIntoTrans(trans)
        // Only quantity follows qty. unit_price 1.2 and the 2.4 amounts stay fixed, so the total
        // reads 2.40 whatever qty is.
        db.insertIntoTransDtl(TransDtl().apply {
            trans_id = trans.id; stock_code = "S1001"; description = "Mineral Water 500ml"; uom = "PCS"; location = "HQ"
            quantity = qty; unit_price = 1.2; sub_total = 2.4; tax_inc_amt = 2.4
        })
        val intent = Intent(RuntimeEnvironment.getApplication(), CartListingActivity::class.java)
            .putExtra("trans", trans).putExtra("isEditMode", false)
        val cart = Robolectric.buildActivity(CartListingActivity::class.java, intent).setup().get()
        // The cart loads its lines after setup; waiting for them keeps the tests from reading an
        // empty list.
        CartLogin.settle { cart.transM.mTransDtlList.isNotEmpty() }
        // The screens the login started are forgotten: the tests read what the cart starts
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities()
        return cart
    }

    @Test
    fun reviewShowsTheLineAndTheTotal() {
        val cart = openCart()
        val list = cart.findViewById<RecyclerView>(R.id.summaryDtlRecView)
        CartLogin.settle { (list.adapter?.itemCount ?: 0) > 0 }
        // Row text is the 1-based position, a dot, then the line's description.
        assertEquals("1. Mineral Water 500ml", CartLogin.row(list, 0)[0])
        // The total of 2.4 is shown with two decimals.
        assertTrue(cart.findViewById<Button>(R.id.totalAmtBtn).text.contains("2.40"))
    }

    @Test
    fun sendPostsTheTransAndMarksItSent() {
        val cart = openCart()
        shadowOf(cart).clickMenuItem(R.id.action_more)
        // Item 1 of the option dialog, then that dialog's positive button, sends the cart.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1)
        (ShadowAlertDialog.getLatestAlertDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        val app = RuntimeEnvironment.getApplication()
        // peekNextStartedActivity reads without removing, so the wait can check repeatedly until
        // SentStatusActivity starts.
        CartLogin.settle { shadowOf(app).peekNextStartedActivity()?.component?.className == SentStatusActivity::class.java.name }

        // After a send, the draft table is empty and the trans table holds one row with status 3
        // and a number starting SAA01-. The number is also the failure message.
        assertEquals(0, db.getTableCountInt("temp_trans", ""))
        val sent = db.getAllTrans("trans", "", "").single()
        assertEquals(3, sent.trans_status_id)
        assertTrue(sent.trans_no, sent.trans_no.startsWith("SAA01-"))
    }

    @Test
    fun sendOverTheBalanceIsRefusedAndFlagsTheLine() {
        // 500 PCS exceeds the 80 PCS of seed stock, so the send is refused.
        val cart = openCart(500.0)
        shadowOf(cart).clickMenuItem(R.id.action_more)
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1)
        (ShadowAlertDialog.getLatestAlertDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        CartLogin.settle { shadowOf(ShadowAlertDialog.getLatestAlertDialog()).title == "Failed to Send" }

        // The refused cart stays a draft with status 1, its line is flagged is_over_qty, and
        // nothing reaches the trans table.
        val kept = db.getAllTrans("temp_trans", "", "").single()
        assertEquals(1, kept.trans_status_id)
        assertEquals(1, db.getAllTransDtl("", kept, "", "ORDER BY id ASC").single().is_over_qty)
        assertEquals(0, db.getTableCountInt("trans", ""))
    }

    /** Taps item n of the Transaction Option dialog that the More menu opens. */
    private fun option(cart: CartListingActivity, n: Int) {
        shadowOf(cart).clickMenuItem(R.id.action_more)
        // The latest dialog is the option list that the menu click just opened.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(n)
    }

    private fun okLatest() {
        (ShadowAlertDialog.getLatestAlertDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Idling runs what the button click posted, so the following assertions see its effect.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** The screen went back to Main (backToFirstActivity). */
    private fun backToMain(cart: CartListingActivity) =
        assertEquals(MainActivity::class.java.name, shadowOf(cart).nextStartedActivityForResult.intent.component!!.className)

    @Test
    fun draftKeepsTheCartWithANumber() {
        val cart = openCart()
        // Item 0 makes the draft at once, with no confirm dialog before the return to Main.
        option(cart, 0)
        backToMain(cart)
        val draft = db.getAllTrans("temp_trans", "", "").single()
        // The draft gets a number with the same SAA01- prefix as a sent cart, but stays out of the
        // trans table.
        assertTrue(draft.trans_no, draft.trans_no.startsWith("SAA01-"))
        assertEquals(1, db.getAllTransDtl("", draft, "", "").size)
        assertEquals(0, db.getTableCountInt("trans", ""))
    }

    @Test
    fun cashSaleConfirmedAndPrintedToTheBluetoothPrinter() {
        // Type 4 with option 2 and its confirm starts PrinterFourActivity and marks the draft
        // is_confirm 1.
        val cart = openCart(type = 4)
        option(cart, 2)
        okLatest()
        val printer = shadowOf(cart).nextStartedActivityForResult
        assertEquals(PrinterFourActivity::class.java.name, printer.intent.component!!.className)
        val saved = db.getAllTrans("temp_trans", "", "").single()
        assertEquals(1, saved.is_confirm)

        val app = RuntimeEnvironment.getApplication()
        // Both Bluetooth permissions are granted before the printer screen is built.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        val act = Robolectric.buildActivity(PrinterFourActivity::class.java, printer.intent).setup().get()
        // Writes from earlier tests are cleared, so single() below sees only this print.
        PortManager.written.clear()
        act.findViewById<Button>(R.id.printBtn).performClick()
        val picker = shadowOf(act).nextStartedActivityForResult
        // The device picker's result is given by hand, with an address extra for the chosen
        // device.
        shadowOf(act).receiveResult(picker.intent, Activity.RESULT_OK, Intent().putExtra("address", "00:11:22:33:44:55"))
        StandIn.idleUntil { PortManager.written.isNotEmpty() }
        // Exactly one write is expected, and its bytes are read as text to search.
        val printed = String(PortManager.written.single())
        for (text in listOf(saved.trans_no, "Mineral Water 500ml", "2.40")) assertTrue(text, printed.contains(text))
        // The port is closed, as a printer change does, so a later test's print asks for the device
        Printer.close()
    }

    @Test
    fun viewPdfNumbersTheCartAndFillsItsHtml() {
        val cart = openCart()
        option(cart, 2)
        // No number yet: View PDF Option, "Generate No. & View PDF"
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0)
        // myWebView is private, so reflection reads it from the activity.
        val web = CartListingActivity::class.java.getDeclaredField("myWebView").apply { isAccessible = true }.get(cart) as WebView
        // The wait ends once the WebView has received HTML through loadDataWithBaseURL.
        CartLogin.settle { shadowOf(web).lastLoadDataWithBaseURL != null }
        val html = shadowOf(web).lastLoadDataWithBaseURL.data
        // The number is read after loading, because picking item 0 generated it.
        val no = db.getAllTrans("temp_trans", "", "").single().trans_no
        for (text in listOf(no, "Ace Mart", "Mineral Water 500ml", "2.40")) assertTrue(text, html.contains(text))
    }

    @Test
    fun discardDeletesTheCart() {
        val cart = openCart()
        // Item 3 with its confirm deletes an unnumbered cart and its lines from both temp tables.
        option(cart, 3)
        okLatest()
        backToMain(cart)
        assertEquals(0, db.getTableCountInt("temp_trans", ""))
        assertEquals(0, db.getTableCountInt("temp_trans_dtl", ""))
    }

    @Test
    fun numberedInvoiceIsCancelledNotDeleted() {
        // The same item on a type 3 cart that already has a number keeps the row and sets
        // is_cancelled to 1.
        val cart = openCart(type = 3, no = "IV-0009")
        option(cart, 3)
        okLatest()
        backToMain(cart)
        assertEquals(1, db.getAllTrans("temp_trans", "", "").single().is_cancelled)
    }
}
