package com.galletix.thundersales.views.tab.order.addtocart

import android.graphics.Color
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.galletix.thundersales.R
import com.galletix.thundersales.database.DatabaseManager
import com.galletix.thundersales.models.PriceRule
import com.galletix.thundersales.models.Stock
import com.galletix.thundersales.models.StockLocationQty
import com.galletix.thundersales.models.TransDtl
import com.galletix.thundersales.models.UserHasSetting
import com.galletix.thundersales.utils.SettingManager
import com.galletix.thundersales.utils.TransManager
import com.galletix.thundersales.views.modules.stock.image.ImageFragment

class CartDetailActivity : AppCompatActivity(), ImageFragment.OnCardActionListener {
    internal lateinit var db: DatabaseManager
    internal var stk: Stock? = null

    // Trans
    internal lateinit var dtl: TransDtl

    // Manager
    private lateinit var transM: TransManager

    // Views
    private lateinit var balQtyCountTxtView: TextView
    private lateinit var SOqtyCountTxtView: TextView
    private lateinit var qtyCountTxtView: TextView
    private lateinit var availableQtyTxtView: TextView
    private lateinit var stkQtyCountLLayout: LinearLayout

    // Setting
    private var userHasSettingList = arrayListOf<UserHasSetting>()
    private var priceRuleList = arrayListOf<PriceRule>()
    private var isPriceRule = false
    private var isEditDeliveryDate = false

    // Values
    private var orderedQty = 0.0
    internal var stkLocationQty = StockLocationQty()

    // Manager
    private lateinit var setM: SettingManager

    /**
     * Available stock is the balance, minus outstanding SO quantity, minus everything ordered. For
     * example, balance 10, outstanding 3 and ordered 8 give -1.
     */
    private fun setupStkQtyCount() {
        // Reset before summing so repeated calls do not pile up earlier totals.
        orderedQty = 0.0
        orderedQty += transM.getTotalQtyFromDtl(dtl)
        // The current detail's quantity is added on top of the total returned for the detail.
        orderedQty += dtl.quantity
        var qtyBal =  0.0
        // Stays 0 in the stock-balance branch, so outstanding SO is not deducted there.
        var outstandingSO =  0.0
        // Location quantities are used only when both location view and SO quantity control are on
        if(setM.userSetting.isViewLocationQty && transM.isSOQtyControl()) {
            qtyBal = stkLocationQty.bal_qty
            outstandingSO = stkLocationQty.outstanding_qty
        } else {
            // Throws if stk is null when this branch runs.
            qtyBal = stk!!.bal_qty
        }
        val available = qtyBal - outstandingSO - orderedQty

        balQtyCountTxtView.text = "Bal. Qty : " + transM.numberFormatDouble(
                transM.mCompInfo.stock_decimal, qtyBal)
        SOqtyCountTxtView.text = "Outstanding SO Qty : " + transM.numberFormatDouble(
                transM.mCompInfo.stock_decimal, outstandingSO)
        qtyCountTxtView.text = "Total Order Qty : " + transM.numberFormatDouble(
                transM.mCompInfo.stock_decimal, orderedQty)
        availableQtyTxtView.text = "Available Qty : " + transM.numberFormatDouble(
                transM.mCompInfo.stock_decimal, available)
        // Reset to the primary colour on every call, so a red background from an earlier shortfall
        // does not stay.
        stkQtyCountLLayout.setBackgroundResource(R.color.colorPrimary )
        if(available < 0) {
            stkQtyCountLLayout.setBackgroundColor( Color.RED)
        }
    }

    // Get User Setting
    private fun setupSetting() {
        this.userHasSettingList = db.userHasSetting
        this.isPriceRule = checkSettingOnly(8, "T")
        this.priceRuleList = db.getPriceRule(10)
        this.isEditDeliveryDate = checkSettingOnly(48, "T")
    }
}
