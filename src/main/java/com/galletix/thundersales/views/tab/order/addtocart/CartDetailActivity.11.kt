package com.galletix.thundersales.views.tab.order.addtocart

import android.app.AlertDialog
import android.content.DialogInterface
import android.os.Build
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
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
import com.galletix.thundersales.utils.extension.toDigits
import com.galletix.thundersales.utils.extension.toStringAsFixed
import com.galletix.thundersales.views.modules.stock.image.ImageFragment

class CartDetailActivity : AppCompatActivity(), ImageFragment.OnCardActionListener {

    companion object {

        private fun hideKeyboardAndCancel(activity: CartDetailActivity, view: TextView, di: DialogInterface, i: Int) {
            val imm = activity.getSystemService(AppCompatActivity.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.hideSoftInputFromWindow(view.windowToken, 0)
            di.cancel()
        }

    }

    private lateinit var db: DatabaseManager
    private lateinit var setM: SettingManager
    private lateinit var transM: TransManager
    private var userHasSettingList = arrayListOf<UserHasSetting>()
    private var priceRuleList = arrayListOf<PriceRule>()
    private var stk: Stock? = null
    private lateinit var dtl: TransDtl
    private var stkLocationQty = StockLocationQty()
    private var isAdd = false
    private var isPriceRule = false
    private lateinit var stkBalQtyTxtView: TextView
    private lateinit var stkCodeTxtView: TextView
    private lateinit var stkLocationTxtView: TextView
    private lateinit var stkPointTxtView: TextView
    private lateinit var unitPriceEditTxt: EditText

    private fun displayDialogPriceAndPoint() {

        val mView = View.inflate(this, R.layout.dialog_stock_point, null)
        val priceEditTxt = mView.findViewById<EditText>(R.id.priceEditTxt)
        val rateEditTxt = mView.findViewById<EditText>(R.id.rateEditTxt)
        val pointEditTxt = mView.findViewById<EditText>(R.id.pointEditTxt)

        // control if user can change price in sale order
        if (!setM.userSetting.isEditPrice) {
            // The rate is locked together with the price, because a rate also changes the unit
            // price.
            priceEditTxt.isEnabled = false
            rateEditTxt.isEnabled = false
        }

        pointEditTxt.setText(toStringAsFixed(dtl.point, 2))
        val builder = AlertDialog.Builder(this)
        builder.setTitle("Unit Price & Point")
        builder.setView(mView)
            .setPositiveButton("Save") { _, _ ->
                if (priceEditTxt.text.isNotEmpty()) {
                    // An unparsable price becomes 0.0. An empty price keeps the existing unit
                    // price.
                    dtl.unit_price = priceEditTxt.text.toString().toDoubleOrNull()?.let {
                        transM.numberFormatDouble(transM.mCompInfo.price_decimal,
                            it
                        ).toDouble() } ?: 0.0
                }
                var tmpRate = 0.0
                if (rateEditTxt.text.isNotEmpty()) {
                    tmpRate = rateEditTxt.text.toString().toDoubleOrNull()?.let {
                        transM.numberFormatDouble(transM.mCompInfo.price_decimal, it)
                            .toDouble() } ?: 0.0
                }
                // When both fields are filled, the typed price is multiplied by the rate and
                // rounded to price_decimal, e.g. 10.00 × 1.5 = 15.00. A rate entered with an empty
                // price is ignored.
                if (priceEditTxt.text.isNotEmpty() && rateEditTxt.text.isNotEmpty()) {
                    dtl.unit_price = toDigits(dtl.unit_price * tmpRate, transM.mCompInfo.price_decimal)
                    unitPriceEditTxt.setText(transM.numberFormatDouble(transM.mCompInfo.price_decimal, dtl.unit_price))
                }
                if (pointEditTxt.text.isNotEmpty()) {
                    // An empty point field resets the point to 0.0. Text that does not parse as a
                    // number leaves the previous point unchanged.
                    pointEditTxt.text.toString().toDoubleOrNull()?.let { dtl.point = toDigits(it, 2) }
                } else {
                    dtl.point = 0.0
                }
                stkPointTxtView.text = toStringAsFixed(dtl.point, 2)
                calculateTransDetail()
                priceEditTxt.clearFocus()
                pointEditTxt.clearFocus()
                val imm = getSystemService(AppCompatActivity.INPUT_METHOD_SERVICE) as InputMethodManager
                imm.hideSoftInputFromWindow(priceEditTxt.windowToken, 0)
                imm.hideSoftInputFromWindow(pointEditTxt.windowToken, 0)
            }.setNegativeButton("Cancel") { di, _ ->
                val imm = getSystemService(AppCompatActivity.INPUT_METHOD_SERVICE) as InputMethodManager
                imm.hideSoftInputFromWindow(priceEditTxt.windowToken, 0)
                imm.hideSoftInputFromWindow(pointEditTxt.windowToken, 0)
                di.cancel()
            }
        val alertDialog = builder.create()
        alertDialog.show()
        // Focus goes to the price only when it can be edited, because disabled fields cannot take
        // focus.
        if (setM.userSetting.isEditPrice) {
            priceEditTxt.requestFocus()
        } else {
            pointEditTxt.requestFocus()
        }
        val imm = getSystemService(AppCompatActivity.INPUT_METHOD_SERVICE) as InputMethodManager
        // A keyboard opened with SHOW_FORCED stays up until it is hidden explicitly. That is why
        // both buttons hide it for each field.
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0)

    }

    private fun displayDialogBalQty() {
        val mView = View.inflate(this, R.layout.dialog_bal_qty, null)
        val stkCodeTxtView: TextView = mView.findViewById(R.id.stkCodeTxtView)
        val stkUomTxtView: TextView = mView.findViewById(R.id.stkUomTxtView)
        val stkLocationTxtView: TextView = mView.findViewById(R.id.stkLocationTxtView)
        val stkBalQtyTxtView: TextView = mView.findViewById(R.id.stkBalQtyTxtView)
        val stkOSQTxtView: TextView = mView.findViewById(R.id.stkOSQTxtView)
        val stkAvailableTxtView: TextView = mView.findViewById(R.id.stkAvailableTxtView)
        // The available qty is location balance minus outstanding only when location qty is
        // viewable and SO qty control is on. In every other case it falls back to the stock
        // balance.
        val mQty = if (setM.userSetting.isViewLocationQty) {
            if (transM.isSOQtyControl) {
                stkLocationQty.bal_qty - stkLocationQty.outstanding_qty
            } else {
                stk!!.bal_qty
            }
        } else {
            stk!!.bal_qty
        }
        stkCodeTxtView.text = ": ${stkLocationQty.stock_code}"
        stkUomTxtView.text = ": ${stkLocationQty.uom}"
        stkBalQtyTxtView.text = ": ${stk!!.bal_qty}"
        if (setM.userSetting.isViewLocationQty) {
            stkLocationTxtView.text = ": ${stkLocationQty.location}"
            stkOSQTxtView.text = ": ${stkLocationQty.outstanding_qty}"
            stkAvailableTxtView.text = ": $mQty"
        } else {
            // Without location viewing, the location comes from the transaction and outstanding is
            // shown as zero.
            stkLocationTxtView.text = ": ${transM.mTrans!!.location}"
            stkOSQTxtView.text = ": 0.0"
            stkAvailableTxtView.text = ": ${stk!!.bal_qty}"
        }
        // The balance colour is decided by the location balance, and zero or below counts as
        // negative.
        if (stkLocationQty.bal_qty <= 0.0) {
            // Context.getColor needs API 23, so older devices use Resources.getColor.
            if (Build.VERSION.SDK_INT >= 23) {
                stkBalQtyTxtView.setTextColor(getColor(R.color.colorBalQtyNegative))
            } else {
                stkBalQtyTxtView.setTextColor(resources.getColor(R.color.colorBalQtyNegative))
            }
        } else {
            if (Build.VERSION.SDK_INT >= 23) {
                stkBalQtyTxtView.setTextColor(getColor(R.color.colorBalQtyPositive))
            } else {
                stkBalQtyTxtView.setTextColor(resources.getColor(R.color.colorBalQtyPositive))
            }
        }
        if (mQty == 0.0) {
            if (Build.VERSION.SDK_INT >= 23) {
                stkAvailableTxtView.setTextColor(getColor(R.color.colorBalQtyNegative))
            } else {
                stkAvailableTxtView.setTextColor(resources.getColor(R.color.colorBalQtyNegative))
            }
        } else {
            if (Build.VERSION.SDK_INT >= 23) {
                stkAvailableTxtView.setTextColor(getColor(R.color.colorBalQtyPositive))
            } else {
                stkAvailableTxtView.setTextColor(resources.getColor(R.color.colorBalQtyPositive))
            }
        }
        val builder = AlertDialog.Builder(this)
        builder.setView(mView)
        builder.setNegativeButton("Close") { di, _ -> di.cancel() }
        val alertDialog = builder.create()
        alertDialog.show()
    }

    fun createNewItem() {
        val mStkCode = stk!!.stock_code
        val mUom = stk!!.uom
        val mLocation = transM.mTrans!!.location
        // This reloads the stock for the transaction's current location so the new line uses fresh
        // balance and price data. stk must already be set.
        stk = db.getStockInfo(mStkCode, mUom, mLocation, setM.userSetting.isViewLocationQty)
        // In add mode the existing detail is reused instead of being replaced.
        if (!isAdd) {
            dtl = TransDtl()
        }
        dtl.addNewItem(transM.mTrans!!, stk!!, 1.0)
        dtl.getStockTax(transM.mCompInfo, stk!!, transM.mTrans!!)
        // The price rule applies only when the flag is set, the user holds setting 10, and at
        // least one rule is loaded. getFinalPrice returns a replacement detail, so dtl is
        // reassigned.
        if (isPriceRule && userHasSettingList.any { uhs -> uhs.setting_id == 10 }) {
            if (priceRuleList.isNotEmpty()) {
                dtl = transM.getFinalPrice(transM.mTrans!!, dtl, priceRuleList)
            }
        }

        // set remark1 & remark2
        if (checkUserSetting(13, "F")) {
            dtl.remark_dtl1 = ""
        }
        if (checkUserSetting(15, "F")) {
            dtl.remark_dtl2 = ""
        }
        // Totals are recalculated after the price rule and remarks so they reflect the final
        // price.
        calculateTransDetail()
    }

}
