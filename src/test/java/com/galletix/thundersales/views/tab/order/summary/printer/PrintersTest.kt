/*
 * Drives the print screens under Robolectric with a confirmed two-line invoice. The invoice is
 * stored in a freshly made database and passed in the "trans", "transDtlList" and "payList"
 * extras. ESC output is checked through PortManager.written and the built-in printer's output
 * through PrintMe.printed; both are shared lists, so tests clear them before acting. The
 * image-receipt tests give the page a laid-out height and call onPageFinished themselves. This
 * checks that nothing is written between confirming and the numbered page finishing its load, and
 * that exactly one print follows it.
 */
package com.galletix.thundersales.views.tab.order.summary.printer

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.Button
import com.galletix.thundersales.R
import com.galletix.thundersales.StandIn
import com.galletix.thundersales.database.DatabaseManager
import com.galletix.thundersales.models.Payment
import com.galletix.thundersales.models.Trans
import com.galletix.thundersales.models.TransDtl
import com.galletix.thundersales.utils.ReceiptManager
import com.galletix.thundersales.views.tab.order.summary.printer.view.PrinterActivity
import com.galletix.thundersales.views.tab.order.summary.printer.view.PrinterThreeActivity
import com.galletix.thundersales.views.tab.order.summary.printer.view.printer4.BluetoothConnection
import com.galletix.thundersales.views.tab.order.summary.printer.view.printer4.Printer
import com.galletix.thundersales.views.tab.order.summary.printer.view.printer4.PrinterFourActivity
import com.ahmedelsayed.sunmiprinterutill.PrintMe
import com.gprinter.bean.PrinterDevices
import com.gprinter.io.PortManager
import com.gprinter.utils.Command
import com.gprinter.utils.ConnMethod
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import java.time.Duration

/** A confirmed invoice prints with its lines and totals, to the Bluetooth and to the built-in printer stand-ins. */
@RunWith(RobolectricTestRunner::class)
class PrintersTest {
    private val ctx = RuntimeEnvironment.getApplication()

    /** A confirmed invoice of two lines, as the print screens get it. */
    private fun confirmedInvoice(): Intent {
        // Clearing DatabaseManager's singleton by reflection makes getInstance build a new manager
        // for this test, instead of reusing one left by an earlier test.
        DatabaseManager::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        // commit writes synchronously, so the user name and companyID are stored before the
        // database manager is made on the next line.
        ctx.getSharedPreferences("MyPref", Context.MODE_PRIVATE).edit()
            .putString("username", "tester").putInt("companyID", 1).commit()
        // compID is set to 1, the same company_id given to the Trans below.
        val db = DatabaseManager.getInstance(ctx).apply { createDatabase(); compID = 1 }
        val trans = Trans().apply {
            company_id = 1; trans_type = 3; trans_no = "IV-0001"; is_confirm = 1; cust_code = "C1"; cust_name = "Shop"
            // The totals agree with the lines: 2 × 10.00 + 1 × 10.00 = 30.00 before tax, and 30.00
            // + 1.80 tax = 31.80. These are the figures the tests look for in the printed output.
            bef_tax_amt = 30.0; tax_amt = 1.8; total_amt = 31.8
        }
        // The id returned by the insert is stored on the Trans so the detail rows can point at it
        // through trans_id.
        trans.id = db.insertIntoTrans(trans)
        db.insertIntoTransDtl(TransDtl().apply { trans_id = trans.id; stock_code = "S1"; description = "Bolt"; uom = "PCS"; quantity = 2.0; unit_price = 10.0; sub_total = 20.0 })
        db.insertIntoTransDtl(TransDtl().apply { trans_id = trans.id; stock_code = "S2"; description = "Nut"; uom = "BOX"; quantity = 1.0; unit_price = 10.0; sub_total = 10.0 })
        // single() fails the setup if the table holds anything but this one row. The row read
        // back, not the object built above, is what the screens receive.
        val saved = db.getAllTrans("", "", "").single()

        // Both Bluetooth permissions are granted up front for the Bluetooth screens.
        shadowOf(ctx).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        // The Intent has no component yet; each test points it at its screen with setClass.
        return Intent()
            .putExtra("trans", saved)
            .putExtra("transDtlList", db.getAllTransDtl("", saved, "", ""))
            .putExtra("payList", ArrayList<Payment>())
    }

    @Test
    fun confirmedInvoicePrintsOverBluetooth() {
        val intent = confirmedInvoice().setClass(ctx, PrinterFourActivity::class.java)
        // setup() takes the activity through create, start and resume, so its views and click
        // handlers exist.
        val act = Robolectric.buildActivity(PrinterFourActivity::class.java, intent).setup().get()

        // Not connected yet: Print opens the device list, whose answer connects and prints
        PortManager.written.clear()
        act.findViewById<Button>(R.id.printBtn).performClick()
        // With no connection, the Print click must start the device list for a result, and the
        // test takes that request from the shadow.
        val picker = shadowOf(act).nextStartedActivityForResult
        assertEquals(BluetoothConnection::class.java.name, picker.intent.component!!.className)
        // Returning RESULT_OK with an "address" extra plays the device list's answer, which the
        // screen uses to connect and then print.
        shadowOf(act).receiveResult(picker.intent, Activity.RESULT_OK, Intent().putExtra("address", "00:11:22:33:44:55"))
        // idleUntil keeps running queued work until the first bytes have been written.
        StandIn.idleUntil { PortManager.written.isNotEmpty() }

        // single() also checks that the receipt went out in exactly one write.
        val printed = String(PortManager.written.single())
        // Each expected text doubles as the assertion message, so a failure names the missing
        // text.
        for (text in listOf("IV-0001", "Bolt", "Nut", "20.00", "30.00", "1.80", "31.80"))
            assertTrue(text, printed.contains(text))
    }

    /** The page's height, as a device's WebView lays it out (Robolectric's measures 0). */
    private fun givePageAHeight(act: Activity, page: WebView) {
        (page.parent as ViewGroup).apply { removeAllViews(); addView(View(act).apply { minimumHeight = 800 }) }
        // The page's parent now holds a plain view with an 800 minimum height. Measuring and
        // laying out the decor view at exactly 720 × 1280 turns that minimum into a real height.
        act.window.decorView.apply {
            measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY))
            layout(0, 0, 720, 1280)
        }
    }

    /** Confirming an unnumbered receipt printed as an image on a connected printer: the image is
     * taken once the page with its new number has loaded, not from the page before it. */
    @Test
    fun confirmedImageReceiptWaitsForItsNumberedPage() {
        val intent = confirmedInvoice().setClass(ctx, PrinterFourActivity::class.java)
        // The saved transaction is swapped for an unnumbered, unconfirmed copy, so Print goes
        // through confirmation and the page gets a new number.
        intent.putExtra("trans", (intent.getSerializableExtra("trans") as Trans).apply { trans_no = ""; is_confirm = 0 })
        // The printType preference is written before the activity and ReceiptManager are made, so
        // both see the image print.
        ctx.getSharedPreferences("MyPref", Context.MODE_PRIVATE).edit().putInt("printType", 1).commit()
        // The receipt manager reads its settings from the context it was first made with.
        val receipts = ReceiptManager::class.java.getDeclaredField("instance").apply { isAccessible = true }
        // With the instance cleared, the next ReceiptManager is built from this test's activity
        // and reads the printType written above.
        receipts.set(null, null)
        val act = Robolectric.buildActivity(PrinterFourActivity::class.java, intent).setup().get()
        // The receipt page gets its height before any print is taken from it.
        givePageAHeight(act, act.rusterWebView)
        // A printer connected before: the connection itself prints the preview once.
        PortManager.written.clear()
        // The activity is passed as the connection's callback listener, so its own connect
        // handling is what prints the preview.
        Printer.connect(PrinterDevices.Build().setContext(act).setConnMethod(ConnMethod.BLUETOOTH)
            .setMacAddress("00:11:22:33:44:55").setCommand(Command.ESC).setCallbackListener(act).build())
        StandIn.idleUntil { PortManager.written.isNotEmpty() }
        // The preview's write is cleared so only writes made after confirming are counted.
        PortManager.written.clear()

        act.findViewById<Button>(R.id.printBtn).performClick()
        (ShadowAlertDialog.getLatestDialog() as android.app.AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Waits until the page carrying the new number has been handed to the WebView.
        StandIn.idleUntil { shadowOf(act.rusterWebView).lastLoadDataWithBaseURL?.data?.contains("IV-0001") == true }
        val end = System.currentTimeMillis() + 2000
        // Runs the main looper in 100 ms steps for up to two seconds of wall time, giving any
        // early print the chance to show up. The loop stops at the first write.
        while (PortManager.written.isEmpty() && System.currentTimeMillis() < end) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        // Nothing may have been printed while the numbered page was still loading.
        assertTrue(PortManager.written.isEmpty())
        // The page finishes loading, as a device's WebView tells its client.
        shadowOf(act.rusterWebView).webViewClient.onPageFinished(act.rusterWebView, null)
        StandIn.idleUntil { PortManager.written.isNotEmpty() }
        // Finishing the page leads to exactly one write, not one per page load.
        assertEquals(1, PortManager.written.size)
        Printer.close()
        // The connection is closed and ReceiptManager is cleared again, so no connection or
        // settings carry into later tests.
        receipts.set(null, null)
    }

    /** The same through the connection manager's screen: the confirmed print waits for the numbered page. */
    @Test
    fun confirmedImageReceiptWaitsForItsNumberedPageThroughTheConnectionManager() {
        val intent = confirmedInvoice().setClass(ctx, PrinterActivity::class.java)
        intent.putExtra("trans", (intent.getSerializableExtra("trans") as Trans).apply { trans_no = ""; is_confirm = 0 })
        ctx.getSharedPreferences("MyPref", Context.MODE_PRIVATE).edit().putInt("printType", 1).commit()
        val act = Robolectric.buildActivity(PrinterActivity::class.java, intent).setup().get()
        // rusterWebView is private in PrinterActivity, so it is read by reflection.
        val page = PrinterActivity::class.java.getDeclaredField("rusterWebView").apply { isAccessible = true }.get(act) as WebView
        givePageAHeight(act, page)
        // A printer connected before.
        DeviceConnFactoryManager.Build().setId(0).setConnMethod(DeviceConnFactoryManager.CONN_METHOD.BLUETOOTH)
            .setMacAddress("00:11:22:33:44:55").build().openPort()
        // Writes made by openPort are dropped, so the checks below count only the confirmed print.
        PortManager.written.clear()

        act.findViewById<Button>(R.id.printBtn).performClick()
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        StandIn.idleUntil { shadowOf(page).lastLoadDataWithBaseURL?.data?.contains("IV-0001") == true }
        // Real time passes here rather than looper time, letting any print made off the main
        // looper land before the check.
        Thread.sleep(1000)
        assertTrue(PortManager.written.isEmpty())
        // As on the other screen, the print must follow only this call.
        shadowOf(page).webViewClient.onPageFinished(page, null)
        StandIn.idleUntil { PortManager.written.isNotEmpty() }
        assertEquals(1, PortManager.written.size)
        // Closing every port leaves no manager open for the next test.
        DeviceConnFactoryManager.closeAllPort()
    }

    @Test
    fun confirmedInvoicePrintsThroughTheConnectionManager() {
        // No connection left open by an earlier test: Print must ask for the device first.
        DeviceConnFactoryManager.closeAllPort()
        val intent = confirmedInvoice().setClass(ctx, PrinterActivity::class.java)
        val act = Robolectric.buildActivity(PrinterActivity::class.java, intent).setup().get()

        // Not connected yet: Print opens the device list; the connected broadcast prints
        PortManager.written.clear()
        act.findViewById<Button>(R.id.printBtn).performClick()
        val picker = shadowOf(act).nextStartedActivityForResult
        assertEquals(BluetoothConnection::class.java.name, picker.intent.component!!.className)
        shadowOf(act).receiveResult(picker.intent, Activity.RESULT_OK, Intent().putExtra("address", "00:11:22:33:44:55"))
        // The manager's connected broadcast starts the print, so the wait is for its write.
        StandIn.idleUntil { PortManager.written.isNotEmpty() }

        val printed = String(PortManager.written.single())
        for (text in listOf("IV-0001", "Bolt", "Nut", "20.00", "30.00", "1.80", "31.80"))
            assertTrue(text, printed.contains(text))
    }

    @Test
    fun textReceiptIsSharedAsAPdfOfTheReceipt() {
        val intent = confirmedInvoice().setClass(ctx, PrinterActivity::class.java)
        val act = Robolectric.buildActivity(PrinterActivity::class.java, intent).setup().get()
        // Share first asks a question, and its positive button goes on to build the PDF.
        shadowOf(act).clickMenuItem(R.id.action_share)
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // The PDF is drawn from an off-screen page of the receipt.
        val page = PrinterActivity::class.java.getDeclaredField("myWebView").apply { isAccessible = true }
        // myWebView may still be null until the off-screen page has been made, hence the nullable
        // cast and the safe calls.
        StandIn.idleUntil { (page.get(act) as WebView?)?.let { shadowOf(it).lastLoadDataWithBaseURL?.data?.contains("IV-0001") } == true }
        assertTrue(shadowOf(page.get(act) as WebView).lastLoadDataWithBaseURL.data.contains("Bolt"))
    }

    @Test
    fun confirmedInvoicePrintsOnTheBuiltInPrinter() {
        val intent = confirmedInvoice().setClass(ctx, PrinterThreeActivity::class.java)
        val act = Robolectric.buildActivity(PrinterThreeActivity::class.java, intent).setup().get()
        // PrintMe.printed is shared between tests, so it is cleared before printing.
        PrintMe.printed.clear()
        // btnReceiptPrint is called directly, with the preview field passed as its View.
        act.btnReceiptPrint(act.findViewById(R.id.previewEditTxt))
        // One second of looper time lets the delayed print work run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        // The receipt must reach the built-in printer as one printed string.
        val printed = PrintMe.printed.single()
        for (text in listOf("IV-0001", "Bolt", "Nut", "20.00", "30.00", "1.80", "31.80"))
            assertTrue(text, printed.contains(text))
    }
}
