/*
 * Runs the payment collection flow under Robolectric against the StandIn server. Before each test,
 * demo logs in through LoginActivity, and the payment tables and trans_number are emptied. User
 * info, customers and aging are then synced, so invoice amounts start from the server's figures.
 * Helpers pick a customer on the Outstanding tab, open PaymentActivity on their invoices, and read
 * the visible texts of laid-out RecyclerViews. The tests send a payment and match its id with the
 * server's, refuse and accept partial amounts, print a receipt to a Bluetooth port, and knock off
 * two invoices with one payment.
 */
package com.galletix.thundersales.views.modules.payment

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.os.Looper
import android.widget.Button
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import com.galletix.thundersales.R
import com.galletix.thundersales.StandIn
import com.galletix.thundersales.database.DatabaseManager
import com.galletix.thundersales.utils.APIManager
import com.galletix.thundersales.views.modules.login.LoginActivity
import com.galletix.thundersales.views.modules.payment.print.PaymentPreviewActivity
import com.galletix.thundersales.views.tab.order.summary.printer.view.BluetoothDeviceListActivity
import com.google.android.material.tabs.TabLayout
import com.gprinter.io.PortManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog

/** Collecting a payment, after logging in as demo and syncing customers and aging from the stand-in. */
@RunWith(RobolectricTestRunner::class)
class PaymentTest {

    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun loginAndSync() {
        StandIn.forgetFileProviderRoots()
        app.getSharedPreferences("MyPref", 0).edit().putString("serverAPIURL", StandIn.url).commit()
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        login.findViewById<EditText>(R.id.usernameEditText).setText("demo")
        login.findViewById<EditText>(R.id.passwordEditText).setText("demo123")
        login.findViewById<Button>(R.id.loginBtn).performClick()
        StandIn.idleUntil { login.isFinishing }
        val db = DatabaseManager.getInstance(app)
        db.compID = 1 // as MainActivity sets it
        // the database stays open from test to test: start from the stand-in's numbers and invoices
        listOf("temp_payment", "temp_payment_dtl", "payment", "payment_dtl", "customer_payment_knockoff", "trans_number")
            .forEach { db.runAnySQLQuery("DELETE FROM $it") }
        // The syncs run one after another on the test thread before any payment screen opens, so
        // the Outstanding tab has rows to show.
        val api = APIManager(app)
        api.getUserInfoFromAPI()
        api.getCustFromAPI()
        api.getAgingFromAPI()
    }

    private fun rows(list: RecyclerView): List<String> {
        // measure(0, 0) leaves both sizes unspecified. A layout of 720 by 4000 gives room for
        // every row to be bound, so texts reads all of them and not only the first screenful.
        list.measure(0, 0)
        list.layout(0, 0, 720, 4000)
        return StandIn.texts(list)
    }

    private fun row(list: RecyclerView, text: String): android.view.View {
        rows(list)
        // If no row holds the text, first throws and the test fails there.
        return (0 until list.childCount).map { list.getChildAt(it) }.first { StandIn.texts(it).any { t -> t.contains(text) } }
    }

    /**
     * Each call takes the next started activity from the application's queue and removes it, so
     * calls have to match the screens in the order they were started.
     */
    private fun next(): Intent = shadowOf(app).nextStartedActivity

    /** Ace Mart (or another customer) picked on the Outstanding tab: its invoices to knock off. */
    private fun newPaymentForAceMart(name: String = "Ace Mart"): PaymentActivity {
        val cust = Robolectric.buildActivity(PaymentCustActivity::class.java).setup().get()
        val custList = cust.findViewById<RecyclerView>(R.id.paymentCustRecView)
        // Tab index 1 is the Outstanding tab, and the wait holds until its adapter has rows.
        cust.findViewById<TabLayout>(R.id.custTabLayout).getTabAt(1)!!.select()
        StandIn.idleUntil { (custList.adapter?.itemCount ?: 0) > 0 }
        row(custList, name).performClick()

        val pay = Robolectric.buildActivity(PaymentActivity::class.java, next()).setup().get()
        val koList = pay.findViewById<RecyclerView>(R.id.knockOffRecView)
        StandIn.idleUntil { (koList.adapter?.itemCount ?: 0) > 0 }
        return pay
    }

    /** 60 entered and invoice IV-10001 knocked off, then Next. */
    private fun summaryOfNewPayment(): PaymentSummaryActivity {
        val pay = newPaymentForAceMart()
        val koList = pay.findViewById<RecyclerView>(R.id.knockOffRecView)
        pay.findViewById<EditText>(R.id.payAmtEditTxt).setText("60")
        row(koList, "IV-10001").performClick()
        pay.findViewById<Button>(R.id.nextBtn).performClick()

        val summary = Robolectric.buildActivity(PaymentSummaryActivity::class.java, next()).setup().get()
        val dtl = rows(summary.findViewById(R.id.paymentListRecView))
        // The row shows the invoice with its term, 60 paid and 40 left, so IV-10001 stood at 100
        // outstanding.
        assertTrue(dtl.toString(), dtl.containsAll(listOf("1. IV-10001 (30D)", "- RM 60.00", "RM 40.00")))
        return summary
    }

    @Test
    fun paymentKnockingOffAnInvoiceIsSentAndGetsTheServersId() {
        val summary = summaryOfNewPayment()
        // no method chosen: PaymentActivity's "CASH" is the synced "Cash"
        assertEquals("Cash", summary.findViewById<android.widget.Spinner>(R.id.payMethodSpinner).selectedItem)
        // a photo of the cheque: the camera writes the file the summary named
        summary.findViewById<android.widget.ImageView>(R.id.paymentImgView1).performClick()
        val camera = shadowOf(summary).nextStartedActivityForResult
        // The ref_id comes from the only draft payment, so the file name matches the one the
        // capture expects. The file is written before RESULT_OK is delivered.
        val ref = DatabaseManager.getInstance(app).getAllPayment("temp_payment", "", "").single().ref_id
        java.io.File(app.getExternalFilesDir(android.os.Environment.DIRECTORY_PICTURES), "Payment/1-$ref.jpg").writeBytes(byteArrayOf(1, 2, 3))
        shadowOf(summary).receiveResult(camera.intent, Activity.RESULT_OK, null)
        // Send starts PaymentCompleteActivity, which is built next and shows the result in an
        // alert titled Send Status.
        shadowOf(summary).clickMenuItem(R.id.action_send)

        val completing = Robolectric.buildActivity(PaymentCompleteActivity::class.java, next()).setup()
        // The latest dialog can be null at first, and ?. keeps polling until the title matches.
        StandIn.idleUntil { shadowOf(ShadowAlertDialog.getLatestAlertDialog())?.title == "Send Status" }
        val message = shadowOf(ShadowAlertDialog.getLatestAlertDialog() as AlertDialog).message.toString()
        // The number starts at 00001 because trans_number was emptied, and the single photo
        // written above is the one reported.
        assertTrue(message, message.startsWith("PAA01-00001 - Sent successful\n  - 1 Photo sent"))
        assertTrue(StandIn.texts(completing.get().window.decorView).contains("Your Payment No. is PAA01-00001"))
        // turned (recreated), the screen shows the sent payment again and sends nothing twice
        val shown = ShadowDialog.getShownDialogs().size
        // recreate destroys and rebuilds the activity, as on rotation. The number of shown dialogs
        // must stay the same, so no second send takes place.
        completing.recreate()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(shown, ShadowDialog.getShownDialogs().size)
        assertTrue(StandIn.texts(completing.get().window.decorView).contains("Your Payment No. is PAA01-00001"))

        // the sent payment left the temp tables for payment under the server's id
        val db = DatabaseManager.getInstance(app)
        // The extra clause is appended to the query to filter by number, and single fails if the
        // payment was stored twice.
        val sent = db.getAllPayment("payment", "AND trans_no = 'PAA01-00001'", "ORDER BY id").single()
        var serverID = 0L
        // checkServerData looks up PAA01-00001 as type 6, and its transID is compared with the
        // local row's id.
        APIManager(app).checkServerData("PAA01-00001", sent.company_id, 6, sent.id) { res, _, _ -> serverID = res!!["transID"] as Long }
        assertEquals(serverID, sent.id)
        assertEquals("Cash", sent.payment_method)
        // The server's list of posted payments is read directly, using the saved access token as a
        // Bearer header. The last entry is this payment.
        val posted = java.net.URL(StandIn.url + "posted/payment").openConnection()
        posted.setRequestProperty("Authorization", "Bearer " + app.getSharedPreferences("MyPref", 0).getString("accessToken", ""))
        val atStandIn = org.json.JSONObject(posted.getInputStream().bufferedReader().readText()).getJSONArray("data")
        assertEquals("Cash", atStandIn.getJSONObject(atStandIn.length() - 1).getString("payment_method"))
        assertEquals(60.0, db.getAllPaymentDtl("payment_dtl", sent.id).single().ko_pay_amt, 0.001)
        // Outstanding falls from 100 to 40 after the 60 knock-off.
        assertEquals(40.0, db.getKnockOffTrans("300-0101", 0, true).first { it.trans_no == "IV-10001" }.outstanding_amt, 0.001)
    }

    @Test
    fun partialPaymentAboveTheInvoiceIsRefusedAndAPartBelowItIsKnockedOff() {
        val pay = newPaymentForAceMart()
        val koList = pay.findViewById<RecyclerView>(R.id.knockOffRecView)
        // partial long-clicks the row to open the amount dialog, enters the amount, confirms, and
        // drains the looper so the outcome is on screen.
        fun partial(amount: String) {
            row(koList, "IV-10001").performLongClick()
            val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
            dialog.findViewById<EditText>(R.id.payAmtDialogEditTxt).setText(amount)
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
            shadowOf(Looper.getMainLooper()).idle()
        }
        partial("150")
        // 150 is above the invoice's 100, so an alert refuses it and no paid line appears.
        assertEquals("Pay amount cannot more than invoice amount", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message)
        assertTrue(rows(koList).none { it.startsWith("- RM") })

        partial("30")
        // 30 of 100 leaves 70. No amount was ever entered in payAmtEditTxt, so the unapplied
        // figure is 0 less the 30 applied.
        assertTrue(rows(koList).containsAll(listOf("- RM 30.00", "RM 70.00")))
        assertEquals("-30.00", pay.findViewById<android.widget.TextView>(R.id.unappAmtTxtView).text.toString())
    }

    @Test
    fun receiptOfTheSavedPaymentPrintsToThePrinter() {
        val summary = summaryOfNewPayment()
        shadowOf(summary).clickMenuItem(R.id.action_print)

        val preview = Robolectric.buildActivity(PaymentPreviewActivity::class.java, next()).setup().get()
        val receipt = preview.findViewById<EditText>(R.id.previewEditTxt).text.toString()
        assertTrue(receipt, receipt.contains("PAA01-00001") && receipt.contains("IV-10001") && receipt.contains("60.00"))

        // Bluetooth scan and connect permissions are granted up front so the print path does not
        // stop at a permission request.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        // Print asks to confirm, then picks a Bluetooth printer; once connected the receipt goes out
        PortManager.written.clear()
        preview.findViewById<Button>(R.id.printBtn).performClick()
        (ShadowAlertDialog.getLatestAlertDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // Other activities may have been started first, so the queue is read until
        // BluetoothDeviceListActivity's intent turns up.
        val pick = generateSequence { shadowOf(app).nextStartedActivity }.first { it.component?.className == BluetoothDeviceListActivity::class.java.name }
        // The chosen address comes back as the device list's result, and the preview then connects
        // and writes the receipt.
        shadowOf(preview).receiveResult(pick, Activity.RESULT_OK, Intent().putExtra("address", "00:11:22:33:44:55"))
        StandIn.idleUntil { PortManager.written.isNotEmpty() }
        assertTrue(String(PortManager.written.last(), Charsets.UTF_8).contains("PAA01-00001"))
        // After printing, the payment is still in temp_payment, now with is_confirm set to 1.
        assertEquals(1, DatabaseManager.getInstance(app).getAllPayment("temp_payment", "AND trans_no = 'PAA01-00001'", "").single().is_confirm)
    }

    @Test
    fun onePaymentKnocksOffBothInvoicesOfACustomer() {
        val pay = newPaymentForAceMart("Bintang Store")
        val koList = pay.findViewById<RecyclerView>(R.id.knockOffRecView)
        // The 240 entered is applied as 200 and 40 over the two invoices clicked below, as the
        // summary rows show.
        pay.findViewById<EditText>(R.id.payAmtEditTxt).setText("240")
        row(koList, "IV-10002").performClick()
        row(koList, "IV-10004").performClick()
        pay.findViewById<Button>(R.id.nextBtn).performClick()

        val summary = Robolectric.buildActivity(PaymentSummaryActivity::class.java, next()).setup().get()
        val dtl = rows(summary.findViewById(R.id.paymentListRecView))
        // Each invoice number only has to appear inside some row, since the rows carry more text
        // around it.
        assertTrue(dtl.toString(), dtl.containsAll(listOf("- RM 200.00", "- RM 40.00")) && listOf("IV-10002", "IV-10004").all { no -> dtl.any { it.contains(no) } })
    }
}
