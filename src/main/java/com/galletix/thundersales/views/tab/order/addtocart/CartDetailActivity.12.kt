package com.galletix.thundersales.views.tab.order.addtocart

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.os.Build
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.galletix.thundersales.R
import com.galletix.thundersales.models.Stock
import com.galletix.thundersales.models.TransDtl
import com.galletix.thundersales.utils.TransManager
import com.galletix.thundersales.views.modules.stock.image.ImageFragment
import com.galletix.thundersales.views.tab.order.addtocart.priceinfo.PriceInfoActivity
import java.io.Serializable

class CartDetailActivity : AppCompatActivity(), ImageFragment.OnCardActionListener {
    private lateinit var transM: TransManager
    private var isTransPaid: Boolean = false
    private var isFromAddCart: Boolean = true
    private var idxDtl: Int = 0
    private var isAdd: Boolean = false
    private var stk: Stock? = null
    private lateinit var dtl: TransDtl
    private var soldQty: Double = 0.0
    private lateinit var stkBalQtyTxtView: TextView

    internal fun reloadPage() {
        // Data must be loaded before the views and the stock count read it.
        setupData()
        setupView()
        setupStkQtyCount()
    }

    // Updates the sold quantity (capped at the stock balance) and shows the remaining balance.
    private fun refreshDisplayQty(isAddQty: Boolean, qty: Double) {
        // Runs only in the van sales module, and then requires stk to be non-null.
        if (isVanSalesModule()) {
            val balQty: Double
            if (isAddQty) {
                val tmpSoldQty: Double = soldQty + qty
                // Adding never pushes the sold quantity past the stock balance. For example, with
                // bal_qty 10, soldQty 8 and qty 5, soldQty becomes 10 and the shown balance is 0.
                if (tmpSoldQty > stk!!.bal_qty) {
                    soldQty = stk!!.bal_qty
                } else {
                    soldQty += qty
                }
            } else {
                soldQty -= qty
            }
            balQty = stk!!.bal_qty - soldQty
            val balQtyStr: String = transM.numberFormatDouble(transM.mCompInfo.stock_decimal, balQty)+" "+dtl.uom
            stkBalQtyTxtView.text = balQtyStr
            // Context.getColor needs API 23, so older devices use the deprecated
            // Resources.getColor.
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                stkBalQtyTxtView.setTextColor(getColor(R.color.colorBalQtyPositive))
            } else {
                stkBalQtyTxtView.setTextColor(resources.getColor(R.color.colorBalQtyPositive))
            }
            // A balance of exactly zero also takes the negative colour, not just an overdrawn one.
            if (balQty <= 0.0) {
                if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    stkBalQtyTxtView.setTextColor(getColor(R.color.colorBalQtyNegative))
                } else {
                    stkBalQtyTxtView.setTextColor(resources.getColor(R.color.colorBalQtyNegative))
                }
            }
        }
    }

    private lateinit var unitPriceEditTxt: EditText
    private lateinit var qtyEditTxt: EditText
    private lateinit var discountEditTxt: EditText
    private lateinit var focOption: TextView
    private lateinit var claimOption: TextView
    private lateinit var focQtyEditTxt: EditText
    private lateinit var focRemark1EditTxt: EditText
    private var isFOCType: Boolean = true

    /**
     * Exactly one of the two options is selected at a time. isFOCType is sent back with the
     * result.
     */
    private fun setFOCTypeSelection(isFOCT: Boolean) {
        if (isFOCT) {
            focOption.isSelected = true
            focOption.setBackgroundResource(R.drawable.btn_rounded_corner_white)
            claimOption.isSelected = false
            claimOption.background = null
            isFOCType = true
        } else {
            focOption.isSelected = false
            focOption.background = null
            claimOption.isSelected = true
            claimOption.setBackgroundResource(R.drawable.btn_rounded_corner_white)
            isFOCType = false
        }
    }

    private fun saveCartDetail() {
        var tmpQty: Double?
        updateSoldQty(dtl)
        // A result is returned only for an editable, unpaid transaction. Otherwise the screen
        // closes without setting one, so the caller sees RESULT_CANCELED.
        if (transM.mTrans!!.isTransEditable && !isTransPaid) {
            if (isFromAddCart) {
                val intent = Intent()
                intent.putExtra("isAdd", isAdd)
                intent.putExtra("transDtl", dtl as Serializable)
                intent.putExtra("idxDtl", idxDtl)
                intent.putExtra("stock", stk as Serializable?)
                // A zero or negative quantity tells the caller to remove this line.
                intent.putExtra("isDelete", dtl.quantity <= 0)

                // Normalises the FOC quantity before sending it. A positive number is reformatted
                // to the stock decimals, and zero, negative or unparsable input becomes an empty
                // string.
                tmpQty = focQtyEditTxt.text.toString().toDoubleOrNull()
                if (tmpQty != null && tmpQty!! > 0) {
                    focQtyEditTxt.setText(
                        transM.numberFormatDouble(
                            transM.mCompInfo.stock_decimal,
                            tmpQty!!
                        )
                    )
                } else {
                    focQtyEditTxt.setText("")
                }

                intent.putExtra("isFOCType", isFOCType)
                intent.putExtra("focQty", focQtyEditTxt.text.toString())
                intent.putExtra("focRemark", focRemark1EditTxt.text.toString())

                setResult(Activity.RESULT_OK, intent)
                finish()
                // Called after finish() so the closing transition uses these animations.
                overridePendingTransition(
                    R.anim.slide_enter,
                    R.anim.slide_exit
                )
            } else {
                val intent = Intent()
                intent.putExtra("isAdd", isAdd)
                intent.putExtra("transDtl", dtl as Serializable)
                intent.putExtra("idxDtl", idxDtl)
                intent.putExtra("stock", stk as Serializable?)
                intent.putExtra("isDelete", dtl.quantity <= 0)

                tmpQty = focQtyEditTxt.text.toString().toDoubleOrNull()
                if (tmpQty != null && tmpQty!! > 0) {
                    focQtyEditTxt.setText(
                        transM.numberFormatDouble(
                            transM.mCompInfo.stock_decimal,
                            tmpQty!!
                        )
                    )
                } else {
                    focQtyEditTxt.setText("")
                }

                intent.putExtra("isFOCType", isFOCType)
                intent.putExtra("focQty", focQtyEditTxt.text.toString())
                intent.putExtra("focRemark", focRemark1EditTxt.text.toString())
                setResult(Activity.RESULT_OK, intent)
                finish()
                overridePendingTransition(
                    R.anim.slide_enter,
                    R.anim.slide_exit
                )
            }
        } else {
            finish()
            overridePendingTransition(
                R.anim.slide_enter,
                R.anim.slide_exit
            )
        }
    }

    private fun viewPriceInfo() {
        val prcIntent = Intent(this, PriceInfoActivity::class.java)
            .setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
            .putExtra("trans", transM.mTrans as Serializable?)
            .putExtra("stock", stk as Serializable?)
            .putExtra("isAdd", isAdd)
            .putExtra("idxDtl", idxDtl)
            .putExtra("compInfo", transM.mCompInfo as Serializable)
        // The chosen price comes back in onActivityResult under this request code.
        startActivityForResult(
            prcIntent,
            10009
        )
        overridePendingTransition(R.anim.anim_slide_in_left, R.anim.anim_slide_in_right)
    }

    private var priceInfoDialog: AlertDialog? = null

    private fun changePriceTagInfo(price: Double, qty: Double, disc: String) {
        val newPrice: String = transM.priceFormatDouble(transM.mCompInfo.price_decimal, price)
        // Stores the value parsed back from the formatted text, so the detail keeps the same
        // precision the field displays.
        dtl.unit_price = newPrice.toDouble()
        unitPriceEditTxt.setText(newPrice)

        // The quantity is rounded to stock_decimal, not price_decimal.
        val newQty: String = transM.priceFormatDouble(transM.mCompInfo.stock_decimal, qty)
        dtl.quantity = newQty.toDouble()
        qtyEditTxt.setText(newQty)

        dtl.disc_pattern = disc
        discountEditTxt.setText(dtl.disc_pattern)

        calculateTransDetail()
    }

    fun dismissPriceInfo() {
        // Does nothing when no price info dialog has been created.
        if (priceInfoDialog != null) {
            priceInfoDialog!!.dismiss()
        }
    }

    fun changePrice(price: Double, lastDisc: String) {
        // The price is left unchanged when checkMinPrice rejects it.
        if(!checkMinPrice(price, 2, lastDisc)) {
            return
        }
        val newPrice: String = transM.priceFormatDouble(transM.mCompInfo.price_decimal, price)

        dtl.unit_price = newPrice.toDouble()
        unitPriceEditTxt.setText(newPrice)

        if(lastDisc != "") {
            dtl.disc_pattern = lastDisc
        } else {
            dtl.disc_pattern = ""
        }
        discountEditTxt.setText(dtl.disc_pattern)

        // Totals are recalculated only after price and discount are both set.
        calculateTransDetail()
    }

}
