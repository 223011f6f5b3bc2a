/*
 * Drives two picker screens after CartLogin.api() logs in and opens MainActivity. The brand picker
 * is filled from the misc sync; a tapped row must finish it with RESULT_OK and the brand in the
 * "brand" extra. The page picker is filled from the customer-group and page syncs, and only its
 * counted title is checked. All expected counts and names follow the synced data.
 */
package com.galletix.thundersales.views.tab.order.addtocart

import android.app.Activity
import androidx.recyclerview.widget.RecyclerView
import com.galletix.thundersales.R
import com.galletix.thundersales.views.tab.order.addtocart.brand.BrandActivity
import com.galletix.thundersales.views.tab.order.addtocart.page.StockPageActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** A3: the brand picker lists the synced brands and hands the tapped one back; the page picker lists the catalogs' pages. */
@RunWith(RobolectricTestRunner::class)
class PickerTest {

    @Test
    fun brandPickerReturnsTheTappedBrand() {
        // The sync runs before the screen is built, so the picker reads brands already in the
        // database.
        CartLogin.api().getStkMISCOnlyFromAPI()
        val brand = Robolectric.buildActivity(BrandActivity::class.java).setup().get()
        val list = brand.findViewById<RecyclerView>(R.id.brandRecView)
        CartLogin.settle { (list.adapter?.itemCount ?: 0) > 0 }
        assertEquals("Brand (2)", brand.title)
        // tapRow binds row 1 through the adapter and clicks its view; with two brands listed, the
        // second is expected back as "PREMIUM".
        CartLogin.tapRow(list, 1)
        assertEquals(Activity.RESULT_OK, shadowOf(brand).resultCode)
        assertEquals("PREMIUM", shadowOf(brand).resultIntent.getStringExtra("brand"))
    }

    @Test
    fun pagePickerListsThePagesOfTheSyncedCatalogs() {
        val api = CartLogin.api()
        api.getCustGroupFromAPI()
        api.getStockPageFromAPI()
        val page = Robolectric.buildActivity(StockPageActivity::class.java).setup().get()
        // Waits on the title rather than the list; once it starts with "Page (" the exact count is
        // asserted.
        CartLogin.settle { page.title.startsWith("Page (") }
        assertEquals("Page (1)", page.title)
    }
}
