package com.galletix.thundersales.views.tab.order.addtocart

import android.content.Intent
import androidx.recyclerview.widget.RecyclerView
import com.galletix.thundersales.R
import com.galletix.thundersales.StandIn
import com.galletix.thundersales.models.Trans
import com.galletix.thundersales.views.tab.order.addtocart.priceinfo.PriceInfoActivity
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** A5: the price info of a synced stock lists its prices. */
@RunWith(RobolectricTestRunner::class)
class PriceInfoTest {

    @Test
    fun priceInfoListsTheStockPrices() {
        val api = CartLogin.api()
        api.callAndWaitStockAPI()
        api.callAndWaitStockUOMAPI()
        api.getStkPriceTagFromAPI()
        val stk = api.db.getAllStock(1, 1, null, 1, "", false, false).first()
        val trans = Trans().apply { company_id = 1; trans_type = 3; cust_code = "300-0101" }
        val intent = Intent(RuntimeEnvironment.getApplication(), PriceInfoActivity::class.java)
            .putExtra("trans", trans).putExtra("stock", stk).putExtra("compInfo", api.db.getOneCompanyInfo())
        val info = Robolectric.buildActivity(PriceInfoActivity::class.java, intent).setup().get()
        val list = info.findViewById<RecyclerView>(R.id.priceInfoRecView)
        CartLogin.settle { (list.adapter?.itemCount ?: 0) > 0 }
        val texts = (0 until list.adapter!!.itemCount).flatMap { CartLogin.row(list, it) }
        println("Price info of ${stk.stock_code}: $texts")
        assertTrue(texts.contains("Reference Price"))
    }
}
