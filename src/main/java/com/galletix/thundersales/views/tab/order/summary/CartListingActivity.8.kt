package com.galletix.thundersales.views.tab.order.summary

import android.app.AlertDialog
import android.content.ContentValues
import android.view.View
import android.widget.Button
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.galletix.thundersales.R
import com.galletix.thundersales.database.DatabaseManager
import com.galletix.thundersales.models.Payment
import com.galletix.thundersales.models.PriceRule
import com.galletix.thundersales.models.StockLocationQty
import com.galletix.thundersales.models.TransDtl
import com.galletix.thundersales.utils.MyUtils
import com.galletix.thundersales.utils.SettingManager
import com.galletix.thundersales.utils.TransManager

class CartListingActivity : AppCompatActivity(),
    SummaryPayFragment.OnFragmentInteractionListener {

    lateinit var transM: TransManager
    lateinit var db: DatabaseManager
    private lateinit var setM: SettingManager

    private lateinit var addMoreBtn: Button // order summary

    var priceRuleList = ArrayList<PriceRule>()
    private var cartItemLimit = 0

    // payment
    private var isEditMode = false
    private var isTransPaid = false

    private var isPriceRule = false

    fun cancelPayment(pay: Payment, position: Int) {
        val builder = AlertDialog.Builder(this)

        builder.setTitle("Cancel Payment")
        builder.setMessage("Are you sure you want to cancel this payment?").setCancelable(false)
            .setPositiveButton(getString(R.string.txt_ok)) { _, _ ->

                pay.is_cancelled = 1 // set cancelled
                // The list is written back before the refresh so the summary fragment shows the
                // cancellation.
                transM.mPayList[position] = pay

                // update cancelled payment to DB
                val cv = ContentValues()
                cv.put("is_cancelled", pay.is_cancelled)
                db.updateTableRow("temp_payment", cv, "id = ?", pay.id.toString())

                // show toast
                val t = "Payment no. " + pay.trans_no + " has been cancelled"
                Toast.makeText(this, t, Toast.LENGTH_SHORT).show()

                // update list
                callSummaryPayFragment()
            }
            .setNegativeButton("Cancel") { dialog, i ->
                dialog.cancel()
            }


        val alert = builder.create()
        alert.show()
    }

    private fun checkPaymentListStatus() {
        // update status here
        isTransPaid = false

        // Only trans_type 3 can count as paid. One payment that is not cancelled is enough.
        val mTrans = transM.mTrans!!

        if (mTrans.trans_type == 3) {
            if (transM.mPayList.size > 0) {
                for (pay in transM.mPayList) {
                    // break if exist trans payment active
                    if (pay.is_cancelled == 0) {
                        isTransPaid = true
                        break
                    }
                }
            }
        }
    }

    private fun hideViewBasedOnPayStatus() {
        // Nothing here makes the button visible again. It stays hidden once hidden.
        if (isEditMode) {
            // force transaction does not allow to change status
            if (transM.mTrans!!.is_cancelled == 1 || transM.mTrans!!.is_confirm == 1 || isTransPaid) {
                addMoreBtn.visibility = View.INVISIBLE //hide
            }
        } else { // is adding
            addMoreBtn.visibility = View.INVISIBLE //hide
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    // PURPOSE: get final price after price rule
    ///////////////////////////////////////////////////////////////////////////
    fun checkPriceRule(dtl: TransDtl): TransDtl {

        // check option default item/service price >> get from setting
        if (dtl.type == 2 && setM.userSetting.applyPriceTagToItemType == 0) {
            return dtl
        }

        var _dtl = dtl

        // do checking here
        if (isPriceRule) {

            // return unchanged when setting 10 is not in the user's settings
            var hasSetting = false
            for (setHasSetting in setM.userHasSettingList) {
                if (setHasSetting.setting_id == 10) {
                    hasSetting = true
                    break
                }
            }
            if (!hasSetting) {
                return _dtl
            }


            if (priceRuleList.size > 0) {

                for (priceRule in priceRuleList.iterator()) {

                    if (priceRule.name == "Price Tag" && priceRule.seq == 1) {

                        // getFinalPrice may return a new detail, so the result is reassigned
                        // rather than assumed to change dtl in place.
                        _dtl = transM.getFinalPrice(
                            transM.mTrans!!,
                            _dtl,
                            priceRuleList
                        )

                        // format price
                        val price =
                            transM.priceFormatDouble(transM.mCompInfo.price_decimal, _dtl.unit_price).toDoubleOrNull()
                        // If the formatted price does not parse back to a Double, the unformatted
                        // final price is kept.
                        if (price != null) {
                            _dtl.unit_price = price
                        }
                    }
                    // Only the first rule in the list is ever checked. The price changes only when
                    // that first rule is "Price Tag" with seq 1.
                    break // by pass for first loop only
                }
            }
        }

        return _dtl
    }




    ///////////////////////////////////////////////////////////////////////////
    // PURPOSE: to check stock on hand from local database
    ///////////////////////////////////////////////////////////////////////////
    fun checkStkBalQtyCtrl(orderQty: Double, dtl: TransDtl, myCallback: (Boolean) -> Unit) {



        // Location-quantity mode takes precedence over stkBalQtyCtrl: balance = bal_qty -
        // outstanding_qty - quantity already in the cart, e.g. 10 - 3 - 4 = 3. Any other mode
        // reads bal_qty from the stock record, and with no control the balance is 0.0.
        val balQty: Double = when {
            transM.isSOQtyControl && setM.userSetting.isViewLocationQty -> {
                // qty in cart list
                val totalCartLocationQty = transM.getTotalQtyFromDtl(dtl)
                // qty from table stock_loc_qty
                val qtyObj: StockLocationQty = db.getStockLocationQty(db.compID.toString(), dtl.stock_code, dtl.location, dtl.uom)
                // clc Balance Qty
                (qtyObj.bal_qty - qtyObj.outstanding_qty - totalCartLocationQty)
            }
            setM.userSetting.stkBalQtyCtrl == "1" -> {
                val stock = getStockInfoFromDb(dtl)
                stock.bal_qty
            }
            setM.userSetting.stkBalQtyCtrl == "2" -> {
                val stock = getStockInfoFromDb(dtl)
                stock.bal_qty
            }
            else -> {
                0.0
            }
        }



        // Mode "1" only warns. Each path calls myCallback exactly once, and in the dialog paths
        // that happens only when a button is pressed, not when this method returns.
        if (setM.userSetting.stkBalQtyCtrl == "1") {
            when {
                // This is checked before the over-quantity case, so a zero or negative balance
                // always shows the general alert rather than the over-quantity one.
                balQty <= 0 -> {
                    val builder = AlertDialog.Builder(this)
                    builder.setTitle(getString(R.string.title_item_bal_qty_alert))
                    builder.setMessage(getString(R.string.desc_item_bal_qty_alert)).setCancelable(false)
                        .setPositiveButton("Ok") { _, _ ->
                            myCallback(true)
                        }
                        .setNegativeButton("Cancel") { dialog, _ ->
                            myCallback(false)
                            dialog.cancel()
                        }
                    val alert = builder.create()
                    alert.show()
                }
                orderQty > balQty -> { // qty over bal qty

                    val builder = AlertDialog.Builder(this)
                    builder.setTitle(getString(R.string.title_item_bal_qty_alert))

                    if (transM.isSOQtyControl) {
                        builder.setMessage(getString(R.string.desc_item_available_qty_alert_over))
                    } else {
                        builder.setMessage(getString(R.string.desc_item_bal_qty_alert_over))
                    }

                    builder.setCancelable(false)
                        .setPositiveButton("Ok") { _, _ ->
                            myCallback(true)
                        }
                        .setNegativeButton("Cancel") { dialog, _ ->
                            myCallback(false)
                            dialog.cancel()
                        }

                    val alert = builder.create()
                    alert.show()
                }
                else -> {
                    myCallback(true)
                }
            }


        } else if (setM.userSetting.stkBalQtyCtrl == "2") {
            // Mode "2" blocks. myCallback(false) runs right away without waiting for the dialog,
            // and an order equal to the balance is allowed.
            when {
                orderQty > balQty -> {
                    val title = getString(R.string.title_item_bal_qty_block)
                    val message = getString(R.string.desc_item_bal_qty_block)

                    // show dialog
                    MyUtils.showDialog(this, title, message)

                    myCallback(false)
                }
                else -> myCallback(true)
            }
        } else { // not apply
            myCallback(true)
        }
    }

    private fun checkCartItemLimit(): Boolean {
        var allow = true

        // A limit of 0 or below means no limit. With a limit of 5, five lines already in the cart
        // refuse the sixth.
        if (cartItemLimit > 0) {
            if (cartItemLimit <= transM.mTransDtlList.size) {

                val title = String.format(
                    getString(R.string.title_cart_item_limit),
                    cartItemLimit
                )
                val message = String.format(
                    getString(R.string.desc_cart_item_limit),
                    cartItemLimit
                )

                MyUtils.showDialog(this, title, message)

                allow = false
            }
        }

        return allow
    }

    private fun checkSettingOnly(sID: Int, status: String): Boolean {
        var result = false

        for (setHasSetting in setM.userHasSettingList) {
            // Both id and value must match. Returns false when the setting is absent.
            if (setHasSetting.setting_id == sID && setHasSetting.value == status) {
                result = true
                break
            }
        }

        return result
    }

    private fun getSettingValue(sID: Int): String {
        // Returns an empty string when the setting is absent. The first entry with that id wins.
        var value = ""
        for (setHasSetting in setM.userHasSettingList) {
            if (setHasSetting.setting_id == sID) {
                value = setHasSetting.value
                break
            }
        }

        return value
    }


    ///////////////////////////////////////////////////////////////////////////
    // PURPOSE: to update total trans
    ///////////////////////////////////////////////////////////////////////////
    fun calculateTransHdrAndDtl(dtl: TransDtl, idx: Int) {

        // calculate dtl
        transM.mTransDtlList[idx] = calculateTransDetail(dtl)
        // The detail must be stored in mTransDtlList before calculateTrans, which totals from that
        // list.
        db.updateTransDtlAmount(transM.mTransDtlList[idx])

        // for bottom title
        calculateTrans()
        updateBottomTitle()
    }

    private fun calculateTrans(){
        // calculate trans
        transM.mTrans = transM.calculateTransTotal(transM.mTrans!!, transM.mTransDtlList)
        db.updateTransAmount(transM.mTrans!!)

        // Payment amounts are checked against the totals only after they have been recalculated
        // and saved.
        transM.checkAndUpdatePayAmount()
    }
}
