package com.galletix.thundersales.views.tab.order.addtocart

import android.app.Activity
import android.content.Intent
import android.widget.Button
import androidx.recyclerview.widget.RecyclerView
import com.galletix.thundersales.R
import com.galletix.thundersales.models.Trans
import com.galletix.thundersales.models.UserHasSetting
import com.galletix.thundersales.views.tab.order.addtocart.packagedtl.PackageDetailActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** A7: a synced package, ordered once, goes into the cart as its master row and one row per item. */
@RunWith(RobolectricTestRunner::class)
class PackageDetailTest {

    @Test
    fun orderedPackageAddsItsRowsToTheCart() {
        val api = CartLogin.api()
        // The database outlives each test (DatabaseManager keeps the first one): order 7's cart starts empty.
        api.db.runAnySQLQuery("DELETE FROM temp_trans_dtl WHERE trans_id = 7")
        api.callAndWaitStockAPI()
        api.callAndWaitStockUOMAPI()
        api.getStkPackageFromAPI()
        val pack = api.db.getAllStockPackage(null).first { it.package_code == "PKG1" }
        val trans = Trans().apply { id = 7; company_id = 1; trans_type = 3; cust_code = "300-0101" }
        val intent = Intent(RuntimeEnvironment.getApplication(), PackageDetailActivity::class.java)
            .putExtra("trans", trans).putExtra("pack", pack).putExtra("compInfo", api.db.getOneCompanyInfo())
            .putExtra("isFromCartListing", false).putExtra("cartItemCount", 0).putExtra("cartItemLimit", 0)
            .putExtra("userHasSettingList", ArrayList<UserHasSetting>())
        val screen = Robolectric.buildActivity(PackageDetailActivity::class.java, intent).setup().get()
        val items = screen.findViewById<RecyclerView>(R.id.packageItemRecView)
        CartLogin.settle { (items.adapter?.itemCount ?: 0) > 0 }
        assertEquals(2, items.adapter!!.itemCount)

        screen.findViewById<Button>(R.id.plusBtn).performClick()
        shadowOf(screen).clickMenuItem(R.id.action_save)
        CartLogin.settle { screen.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(screen).resultCode)
        assertEquals(3, api.db.getTableCountInt("temp_trans_dtl", "WHERE trans_id = 7"))
    }

    /** A package picked on the add-to-cart screen's package list and saved sets the order's total. */
    @Test
    fun savedPackageSetsTheOrderTotal() {
        val api = CartLogin.api()
        // The company's package_calculation comes with the user's info, as Home's sync brings it.
        api.getUserInfoFromAPI()
        api.callAndWaitStockAPI()
        api.callAndWaitStockUOMAPI()
        api.getStkPackageFromAPI()
        val app = RuntimeEnvironment.getApplication()
        // the list type "package", as the filter screen saves it
        app.getSharedPreferences("MyPref", 0).edit().putInt("filterType", 4).commit()
        val trans = Trans().apply { company_id = 1; trans_type = 2; cust_code = "300-0101"; cust_name = "Ace Mart"; location = "HQ" }
        trans.id = api.db.insertIntoTrans(trans)
        val cart = Robolectric.buildActivity(AddToCartActivity::class.java, Intent(app, AddToCartActivity::class.java).putExtra("trans", trans)).setup().get()
        val list = cart.findViewById<RecyclerView>(R.id.addToCartRecView)
        CartLogin.settle { (list.adapter?.itemCount ?: 0) > 0 }
        CartLogin.tapRow(list, 0)

        val started = shadowOf(cart).nextStartedActivityForResult
        val screen = Robolectric.buildActivity(PackageDetailActivity::class.java, started.intent).setup().get()
        CartLogin.settle { (screen.findViewById<RecyclerView>(R.id.packageItemRecView).adapter?.itemCount ?: 0) > 0 }
        screen.findViewById<Button>(R.id.plusBtn).performClick()
        shadowOf(screen).clickMenuItem(R.id.action_save)
        CartLogin.settle { screen.isFinishing }
        shadowOf(cart).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(screen).resultIntent)
        // the cart recalculates on the IO dispatcher after the result
        val header = { api.db.getAllTrans("temp_trans", "AND id = ${trans.id}", "").single() }
        CartLogin.settle { header().total_amt != 0.0 }

        // The companies' package_calculation 1: the package line counts, its items are not counted again.
        val lines = api.db.getAllTransDtl("", trans, "", "")
        assertTrue(lines.any { it.is_parent == "F" })
        assertEquals(lines.filter { it.is_parent == "T" }.sumOf { it.tax_inc_amt }, header().total_amt, 0.001)
    }
}
