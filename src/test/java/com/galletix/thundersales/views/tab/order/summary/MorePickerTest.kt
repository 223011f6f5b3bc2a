/*
 * Opens DriverActivity and DeliveryAddressActivity directly after one customer-info sync, taps a
 * row in each, and checks what each hands back. The driver list returns a code in its name extra.
 * The address picker is opened with isFromSummary and a trans. It returns that trans with
 * d_address1 set and also stores the address on the trans's row.
 */
package com.galletix.thundersales.views.tab.order.summary

import android.app.Activity
import android.content.Intent
import androidx.recyclerview.widget.RecyclerView
import com.galletix.thundersales.R
import com.galletix.thundersales.database.DatabaseManager
import com.galletix.thundersales.models.Trans
import com.galletix.thundersales.views.tab.order.addtocart.CartLogin
import com.galletix.thundersales.views.tab.order.summary.deliveryAddress.DeliveryAddressActivity
import com.galletix.thundersales.views.tab.order.summary.driver.DriverActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The More tab's pickers: the driver list holds the stand-in's shippers, and the address list
 * writes the tapped branch into the draft's delivery address. */
@RunWith(RobolectricTestRunner::class)
class MorePickerTest {

    @Test
    fun driverAndDeliveryAddressPickersHandBackTheTappedRow() {
        CartLogin.api().getCustInfoFromAPI()
        val app = RuntimeEnvironment.getApplication()

        val driver = Robolectric.buildActivity(DriverActivity::class.java).setup().get()
        val drivers = driver.findViewById<RecyclerView>(R.id.recView)
        CartLogin.settle { (drivers.adapter?.itemCount ?: 0) > 0 }
        // The stored drivers come first, then the shippers by their code
        val row = (0 until drivers.adapter!!.itemCount).first { CartLogin.row(drivers, it).last() == "SH1" }
        // The row's first text is its 1-based number, a dot and the shipper's name.
        assertEquals("${row + 1}. City Express", CartLogin.row(drivers, row)[0])
        CartLogin.tapRow(drivers, row)
        // The result carries the code SH1, not the shown name.
        assertEquals("SH1", shadowOf(driver).resultIntent.getStringExtra("name"))

        val db = DatabaseManager.getInstance(app)
        val trans = Trans().apply { company_id = 1; cust_code = "300-0101" }
        trans.id = db.insertIntoTrans(trans)
        val intent = Intent(app, DeliveryAddressActivity::class.java).putExtra("isFromSummary", true)
            .putExtra("trans", trans).putExtra("title", "Select Delivery Address")
        val address = Robolectric.buildActivity(DeliveryAddressActivity::class.java, intent).setup().get()
        // No wait runs before this tap, so row 0 must already be listed once setup returns.
        CartLogin.tapRow(address.findViewById(R.id.deliveryAddrRecView), 0)
        assertEquals(Activity.RESULT_OK, shadowOf(address).resultCode)
        assertEquals("1 Jalan PJ", (shadowOf(address).resultIntent.getSerializableExtra("trans") as Trans).d_address1)
        // The picked address is written to the draft's stored row as well as returned.
        assertEquals("1 Jalan PJ", db.getAllTrans("temp_trans", "AND id = ${trans.id}", "")[0].d_address1)
    }
}
