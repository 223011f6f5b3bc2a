package com.galletix.thundersales.views.tab.order.summary.printer

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.webkit.WebView
import android.widget.Button
import com.galletix.thundersales.R
import com.galletix.thundersales.StandIn
import com.galletix.thundersales.database.DatabaseManager
import com.galletix.thundersales.models.Payment
import com.galletix.thundersales.models.Trans
import com.galletix.thundersales.models.TransDtl
import com.galletix.thundersales.views.tab.order.summary.printer.view.PrinterActivity
import com.galletix.thundersales.views.tab.order.summary.printer.view.PrinterThreeActivity
import com.galletix.thundersales.views.tab.order.summary.printer.view.printer4.BluetoothConnection
import com.galletix.thundersales.views.tab.order.summary.printer.view.printer4.PrinterFourActivity
import com.ahmedelsayed.sunmiprinterutill.PrintMe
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
import java.time.Duration

/** A confirmed invoice prints with its lines and totals, to the Bluetooth and to the built-in printer stand-ins. */
@RunWith(RobolectricTestRunner::class)
class PrintersTest {
    private val ctx = RuntimeEnvironment.getApplication()

    /** A confirmed invoice of two lines, as the print screens get it. */
    private fun confirmedInvoice(): Intent {
        DatabaseManager::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        ctx.getSharedPreferences("MyPref", Context.MODE_PRIVATE).edit()
            .putString("username", "tester").putInt("companyID", 1).commit()
        val db = DatabaseManager.getInstance(ctx).apply { createDatabase(); compID = 1 }
        val trans = Trans().apply {
            company_id = 1; trans_type = 3; trans_no = "IV-0001"; is_confirm = 1; cust_code = "C1"; cust_name = "Shop"
            bef_tax_amt = 30.0; tax_amt = 1.8; total_amt = 31.8
        }
        trans.id = db.insertIntoTrans(trans)
        db.insertIntoTransDtl(TransDtl().apply { trans_id = trans.id; stock_code = "S1"; description = "Bolt"; uom = "PCS"; quantity = 2.0; unit_price = 10.0; sub_total = 20.0 })
        db.insertIntoTransDtl(TransDtl().apply { trans_id = trans.id; stock_code = "S2"; description = "Nut"; uom = "BOX"; quantity = 1.0; unit_price = 10.0; sub_total = 10.0 })
        val saved = db.getAllTrans("", "", "").single()

        shadowOf(ctx).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        return Intent()
            .putExtra("trans", saved)
            .putExtra("transDtlList", db.getAllTransDtl("", saved, "", ""))
            .putExtra("payList", ArrayList<Payment>())
    }

    @Test
    fun confirmedInvoicePrintsOverBluetooth() {
        val intent = confirmedInvoice().setClass(ctx, PrinterFourActivity::class.java)
        val act = Robolectric.buildActivity(PrinterFourActivity::class.java, intent).setup().get()

        // Not connected yet: Print opens the device list, whose answer connects and prints
        PortManager.written.clear()
        act.findViewById<Button>(R.id.printBtn).performClick()
        val picker = shadowOf(act).nextStartedActivityForResult
        assertEquals(BluetoothConnection::class.java.name, picker.intent.component!!.className)
        shadowOf(act).receiveResult(picker.intent, Activity.RESULT_OK, Intent().putExtra("address", "00:11:22:33:44:55"))
        StandIn.idleUntil { PortManager.written.isNotEmpty() }

        val printed = String(PortManager.written.single())
        for (text in listOf("IV-0001", "Bolt", "Nut", "20.00", "30.00", "1.80", "31.80"))
            assertTrue(text, printed.contains(text))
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
        StandIn.idleUntil { PortManager.written.isNotEmpty() }

        val printed = String(PortManager.written.single())
        for (text in listOf("IV-0001", "Bolt", "Nut", "20.00", "30.00", "1.80", "31.80"))
            assertTrue(text, printed.contains(text))
    }

    @Test
    fun textReceiptIsSharedAsAPdfOfTheReceipt() {
        val intent = confirmedInvoice().setClass(ctx, PrinterActivity::class.java)
        val act = Robolectric.buildActivity(PrinterActivity::class.java, intent).setup().get()
        shadowOf(act).clickMenuItem(R.id.action_share)
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // The PDF is drawn from an off-screen page of the receipt.
        val page = PrinterActivity::class.java.getDeclaredField("myWebView").apply { isAccessible = true }
        StandIn.idleUntil { (page.get(act) as WebView?)?.let { shadowOf(it).lastLoadDataWithBaseURL?.data?.contains("IV-0001") } == true }
        assertTrue(shadowOf(page.get(act) as WebView).lastLoadDataWithBaseURL.data.contains("Bolt"))
    }

    @Test
    fun confirmedInvoicePrintsOnTheBuiltInPrinter() {
        val intent = confirmedInvoice().setClass(ctx, PrinterThreeActivity::class.java)
        val act = Robolectric.buildActivity(PrinterThreeActivity::class.java, intent).setup().get()
        PrintMe.printed.clear()
        act.btnReceiptPrint(act.findViewById(R.id.previewEditTxt))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        val printed = PrintMe.printed.single()
        for (text in listOf("IV-0001", "Bolt", "Nut", "20.00", "30.00", "1.80", "31.80"))
            assertTrue(text, printed.contains(text))
    }
}
