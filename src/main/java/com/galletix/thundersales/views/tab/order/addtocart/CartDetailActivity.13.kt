package com.galletix.thundersales.views.tab.order.addtocart

import android.app.AlertDialog
import android.app.ProgressDialog
import android.content.ContentValues
import android.content.SharedPreferences
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import com.galletix.thundersales.R
import com.galletix.thundersales.database.DatabaseManager
import com.galletix.thundersales.models.Stock
import com.galletix.thundersales.models.TransDtl
import com.galletix.thundersales.models.UserHasSetting
import com.galletix.thundersales.utils.SettingManager
import com.galletix.thundersales.utils.TransManager
import com.galletix.thundersales.utils.extension.toDigitsFloor
import com.galletix.thundersales.utils.extension.toDigitsNumber
import com.galletix.thundersales.views.modules.stock.image.ImageFragment
import com.galletix.thundersales.views.tab.setting.configuration.showRemark1Key
import com.galletix.thundersales.views.tab.setting.configuration.showRemark2Key

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class CartDetailActivity : AppCompatActivity(), ImageFragment.OnCardActionListener {
    var isAdd = false
    var stk: Stock? = null
    lateinit var dtl : TransDtl

    private lateinit var setM : SettingManager
    private lateinit var transM : TransManager
    lateinit var db : DatabaseManager
    private lateinit var focRemark1LL: LinearLayout
    private lateinit var focQty1LL: LinearLayout
    private lateinit var stkDesc3ViewLayout: View
    private lateinit var stkDesc3LLayout: LinearLayout
    private lateinit var stkPointLLayout: LinearLayout
    private lateinit var unitPriceEditTxt: EditText
    private lateinit var stkDesc2EditTxt: EditText
    private lateinit var stkDescEditTxt: EditText
    private lateinit var stkBalQtyTxtView: TextView
    private lateinit var remark1EditTxt: EditText
    private lateinit var remark2EditTxt: EditText
    private lateinit var discountEditTxt: EditText

    private lateinit var myPref: SharedPreferences
    private var soldQty = 0.0
    private var userHasSettingList = arrayListOf<UserHasSetting>()

    private var discountPattern = "1"
    private var disableDiscType = "0"

    /**
     * Fetches this stock item's latest record from the API and writes it to the local stock table
     * so balance checks use current numbers.
     */
    private fun getLatestBalQtyFromApi(stk: Stock) {
        // The dialog cannot be dismissed, so the screen stays blocked until the refresh ends; the
        // finally block hides it on success and on failure alike.
        val progressDialog = ProgressDialog(this)
        progressDialog.setCancelable(false)
        progressDialog.setCanceledOnTouchOutside(false)
        progressDialog.setMessage("Loading....")
        progressDialog.show()
        GlobalScope.launch(Dispatchers.Main) {
            try {
                // Get latest stock info from api
                val currentUserToken = ""
                val currentUserModuleInfo = UitilityManager.getCurrentUserModuleInfo()
                // Throws if the stock has no id; the catch below then keeps the local data.
                val stockApi = transM.getStock(currentUserToken, STOCK_ENTITY, currentUserModuleInfo, stk.id!!.toLong())

                if (stockApi != null) {
                    insertAllStockToWH(stockApi)
                }
            } catch (e: Exception) {
                // A failed refresh keeps the local stock data
            } finally {
                progressDialog.hide()
            }
        }
    }

    /**
     * Inserts every returned record, in list order, through the trans manager.
     */
    private fun insertAllStockToWH(stockList: ArrayList<Stock>) {
        for (s in stockList) {
            transM.insertToStock(s)
        }
    }

    /**
     * Loads the stored sold quantity for this stock code, company, location and UOM. When editing
     * an existing line, one extra unit is counted only if the balance still covers it, e.g.
     * bal_qty 5 and sold 4 gives 5, while sold 5 stays 5.
     */
    fun getSoldQty() {
        soldQty = db.getDoubleFromTable("sold_qty","stock_location_qty",
            "WHERE stock_code = ? AND company_id = ? AND location = ? AND uom = ?",
            true , arrayOf(stk!!.stock_code, db.compID.toString(), transM.mTrans!!.location,stk!!.uom))

        if(!isAdd){
            if(stk!!.bal_qty - (soldQty + 1.0) >= 0.0)
                soldQty += 1.0
        }
    }

    /**
     * Only the van sales module tracks sold quantity. The in-memory stock and its
     * stock_location_qty row are both updated so they stay in step.
     */
    private fun updateSoldQty(dtl : TransDtl) {
        if (isVanSalesModule()) {
            stk!!.sold_qty = soldQty
            val values = ContentValues().apply { put("sold_qty",soldQty ) }
            db.updateTableRow("stock_location_qty", values,
                "company_id = ? AND stock_code = ? AND location = ? AND uom = ?",
                arrayOf(transM.mTrans!!.company_id.toString(),dtl.stock_code, dtl.location,dtl.uom))
        }
    }

    /**
     * Remarks hidden by preference are cleared so no stale text is saved. Both preferences default
     * to shown.
     */
    private fun checkViewBasedOnSetting() {
        val showRemark1 = myPref.getBoolean(showRemark1Key,true)
        val showRemark2 = myPref.getBoolean(showRemark2Key,true)

        if(!showRemark1)
            remark1EditTxt.setText("")

        if(!showRemark2)
            remark2EditTxt.setText("")

        // "F" settings lock or relabel fields, "T" settings show or hide sections. Settings 36 and
        // 37 are read as values, and the defaults "1" and "0" stay when they are absent.
        checkUserSetting(4 ,"F")
        checkUserSetting(6 ,"F")
        checkUserSetting(21,"F")
        getSettingValue(36)
        getSettingValue(37)

        checkUserSetting(30,"T")
        checkUserSetting(31,"F")
        checkUserSetting(32,"F")
        checkUserSetting(55,"T")
        checkUserSetting(33,"F")
        checkUserSetting(34,"F")
        checkUserSetting(56,"T")
    }

    /**
     * Acts on the first entry that matches both id and value, then returns true. Ids without a
     * branch return true and change no view. Returns false when nothing matches.
     */
    private fun checkUserSetting(sID: Int,status : String) : Boolean{
        for(s in userHasSettingList){
            if(s.setting_id == sID && s.value == status){
                when(sID){
                    4 -> {
                        discountEditTxt.isEnabled = false
                        discountEditTxt.setBackgroundResource(R.drawable.edittextdisable_rounded_border)
                        return true
                    }
                    6 -> {
                        unitPriceEditTxt.isEnabled = false
                        return true
                    }
                    21 -> {
                        stkBalQtyTxtView.text = stk!!.uom
                        return true
                    }
                    55 -> {
                        stkDesc3LLayout.visibility = View.VISIBLE
                        stkDesc3ViewLayout.visibility = View.VISIBLE
                        return true
                    }
                    56 -> {
                        stkPointLLayout.visibility = View.VISIBLE
                        return true
                    }
                    30 -> {
                        focQty1LL.visibility = View.GONE
                        focRemark1LL.visibility = View.GONE
                        return true
                    }
                    31 -> {
                        stkDescEditTxt.isEnabled = false
                        return true
                    }
                    32 -> {
                        stkDesc2EditTxt.isEnabled = false
                        return true
                    }
                    33 -> {
                        remark1EditTxt.isEnabled = false
                        return true
                    }
                    34 -> {
                        remark2EditTxt.isEnabled = false
                        return true
                    }
                    else -> {
                        return true
                    }
                }
            }
        }
        return false
    }

    /**
     * Same match rule as checkUserSetting, but changes no views.
     */
    private fun checkSettingOnly(sID: Int,status : String) : Boolean{
        for(s in userHasSettingList){
            if(s.setting_id == sID && s.value == status){
                return true
            }
        }
        return false
    }

    /**
     * The loop never stops early, so if an id appears more than once, the last entry's value wins.
     */
    private fun getSettingValue(sID: Int) {
        for(s in userHasSettingList){
            if(s.setting_id == sID){

                when(sID){
                    36
                    -> {
                        discountPattern = s.value
                    }
                    37 ->{
                        disableDiscType = s.value
                    }
                    else -> {
                        continue
                    }
                }
            }
        }
    }

    /**
     * Returns true only when no dialog is shown. Otherwise it returns false at once, and the
     * dialog buttons finish or undo the action for mode 1 or mode 2.
     */
    private fun checkMinPrice(oriPrice: Double, mode: Int, lastDisc : String) : Boolean{
        // The minimum price is floored to the company's price decimals before it is compared.
        val minPrice = toDigitsFloor(stk!!.min_sales_price,transM.mCompInfo.price_decimal)
        val affterDiscPrice = if(dtl.disc_pattern.length  > 0)
            // The discount is applied to a quantity of 1, so the per-unit price after discount is
            // compared with the minimum.
            transM.calculateItemDiscount(oriPrice,1.0, dtl.disc_pattern)
        else
            oriPrice

        // Setting 16 picks the rule: "2" asks the user to confirm, "3" blocks the price, and a
        // missing setting counts as "1", which skips the check. A minimum price of 0 also skips
        // it.
        var alertMsgTemp = userHasSettingList.firstOrNull { it.setting_id == 16 }?.value ?: "1"
        if(minPrice > affterDiscPrice  && minPrice > 0.0 && alertMsgTemp == "2") {
            //System detected that the Unit Price (%s) is lower than Minimum Price. Still want to proceed?
            var alertMsg = if(setM.userSetting.isShowMinPrice)
                String.format("System detected that the Unit Price (%s) is lower than Minimum Price (%s)! Do you still want to proceed?", affterDiscPrice.toString(),minPrice.toString())
            else
                String.format("System detected that the Unit Price is lower than Minimum Price! Do you still want to proceed?")

            val dialogBuilder = AlertDialog.Builder(this)
            dialogBuilder.setTitle("Reminder")
            dialogBuilder.setMessage(alertMsg)
                .setCancelable(false)
                .setPositiveButton("Ok") { dialog, which ->
                    when(mode){
                        1 -> {
                            // Confirming in mode 1 saves the line despite the low price.
                            saveCartDetail()
                        }
                        2 -> {
                            // Confirming in mode 2 keeps the entered price, rounded to the
                            // company's price decimals, and restores the previous discount
                            // pattern, or clears it if there was none.
                            val priceS = transM.priceFormatDouble(transM.mCompInfo.price_decimal,oriPrice)

                            if(lastDisc != ""){
                                dtl.disc_pattern = lastDisc
                                discountEditTxt.setText(lastDisc)
                            }else{
                                dtl.disc_pattern = ""
                            }
                            dtl.unit_price = priceS.toDouble()
                            unitPriceEditTxt.setText(priceS)
                            calculateTransDetail()
                        }
                    }

                }
                .setNegativeButton("Cancel"
                ) { dialog, which ->
                    when (mode) {
                        1 -> {
                            // Cancelling in mode 1 takes one unit back off both the sold count and
                            // the line quantity, then recalculates.
                            if (stk!!.bal_qty - (soldQty - 1) >= 0.0) {
                                soldQty -= 1.0
                                dtl.qty = dtl.qty - 1.0
                                stkBalQtyTxtView.text = dtl.qty.toString()
                                calculateTransDetail()
                            }
                        }
                        2 -> {
                            // Cancelling in mode 2 adds one unit back, but only while the sold
                            // count stays within the balance quantity.
                            if(soldQty + 1.0 <= stk!!.bal_qty) {
                                soldQty += 1.0
                                dtl.qty = dtl.qty + 1.0
                                stkBalQtyTxtView.text = toDigitsNumber(dtl.qty,setM.qtyDecimal!!.toInt()).toString()
                                calculateTransDetail()
                            }
                        }
                    }
                }

            val alert = dialogBuilder.create()
            alert.show()

            return false
        }else if(minPrice > affterDiscPrice  && minPrice > 0.0 && alertMsgTemp == "3"){
            //System does not allow Unit Price to be cheaper than Minimum Price
            var alertMsg = if(setM.userSetting.isShowMinPrice)
                String.format("System does not allow the Unit Price (%s) to be lower than Minimum Price (%s)!", affterDiscPrice.toString(),minPrice.toString())
            else
                String.format("System does not allow the Unit Price to be lower than Minimum Price!")

            val dialogBuilder = AlertDialog.Builder(this)
            dialogBuilder.setTitle("Warning")
            dialogBuilder.setMessage(alertMsg)
                .setCancelable(false)
                .setPositiveButton("Ok") { dialog, which ->
                    when (mode) {

                        1 -> {
                            // This dialog offers no way to proceed. "Ok" applies the same quantity
                            // rollback as the cancel button of the confirm dialog.
                            if (stk!!.bal_qty - (soldQty - 1) >= 0.0) {
                                soldQty -= 1.0
                                dtl.qty = dtl.qty - 1.0
                                stkBalQtyTxtView.text = dtl.qty.toString()
                                calculateTransDetail()
                            }
                        }
                        2 -> {
                            if(soldQty + 1.0 <= stk!!.bal_qty) {
                                soldQty += 1.0
                                dtl.qty = dtl.qty + 1.0
                                stkBalQtyTxtView.text = toDigitsNumber(dtl.qty,setM.qtyDecimal!!.toInt()).toString()
                                calculateTransDetail()
                            }
                        }
                    }
                }

            val alert = dialogBuilder.create()
            alert.show()
            return false
        }else {
            return true
        }
    }

}
