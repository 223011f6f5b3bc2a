package com.galletix.thundersales.views.tab.order.addtocart

import android.app.DatePickerDialog
import android.content.Intent
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.galletix.thundersales.R
import com.galletix.thundersales.models.Stock
import com.galletix.thundersales.models.TransDtl
import com.galletix.thundersales.utils.TransManager
import com.galletix.thundersales.utils.extension.formatToServerDateDefaults
import com.galletix.thundersales.utils.extension.toDate
import com.galletix.thundersales.views.modules.stock.StockAttachmentActivity
import com.galletix.thundersales.views.modules.stock.StockBatchActivity
import com.galletix.thundersales.views.modules.stock.image.ImageFragment
import com.galletix.thundersales.views.tab.order.addtocart.desc.StockDesc3Activity
import com.galletix.thundersales.views.tab.order.addtocart.location.LocationQtyActivity

import java.util.Calendar

@Suppress("ConstantConditionIf")
class CartDetailActivity : AppCompatActivity(), ImageFragment.OnCardActionListener {

    private var isEditUOM = false
    private var isEditDeliveryDate = false

    private lateinit var transM: TransManager

    private lateinit var stkDeliveryDateTxtView: TextView

    private lateinit var subtotalTxtView: TextView
    private lateinit var taxAmtTxtView: TextView
    private lateinit var totalAmtTxtView: TextView

    private var remark1Length = 700
    private lateinit var remark1EditTxt: EditText
    private lateinit var remark1TitleTxt: TextView
    private var remark2Length = 100
    private lateinit var remark2EditTxt: EditText
    private lateinit var remark2TitleTxt: TextView
    private lateinit var focRemark1EditTxt: EditText
    private lateinit var focRemark1TitleTxt: TextView

    private var isTransPaid = false

    private var idxDtl: Int = 0

    private fun setupOnClickListener() {
        setupOnclickListener(R.id.deliveryByBatchTxtView) {
            val intent = Intent(this, StockBatchActivity::class.java)
            intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
            intent.putExtra("stock", stk)
            intent.putExtra("compInfo", transM.mCompInfo)
            intent.putExtra("isFromStkDetail", false)
            // The request code tells this result apart from the location (10040) and description
            // (10042) screens.
            startActivityForResult(intent, 10027)
            overridePendingTransition(R.anim.anim_slide_in_left, R.anim.anim_slide_in_right)
        }

        setupOnclickListener(R.id.stkDelivDateLayout) {
            // The delivery date can be changed only while the transaction is editable, not paid,
            // and delivery-date editing is switched on. Otherwise a tap does nothing.
            if (transM.mTrans!!.isTransEditable && !isTransPaid && isEditDeliveryDate) {
                // delivery_date is parsed as "yyyy-MM-dd" to seed the picker with the stored date.
                val delivDate = dtl.delivery_date.toDate("yyyy-MM-dd")
                val calendar = Calendar.getInstance()
                calendar.time = delivDate
                DatePickerDialog(this@CartDetailActivity,
                        DatePickerDialog.OnDateSetListener { _, year, month, day ->
                            val newCal = Calendar.getInstance()
                            newCal.timeInMillis = System.currentTimeMillis()

                            // The picker's month is zero-based, as Calendar.set expects, so it is
                            // passed unchanged. The time of day stays at the current time, since
                            // only year, month and day are overwritten.
                            newCal.set(year, month, day)

                            dtl.delivery_date = newCal.formatToServerDateDefaults()
                            stkDeliveryDateTxtView.text = dtl.delivery_date
                        },
                        calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
                        calendar.get(Calendar.DAY_OF_MONTH)).show()
            }
        }

        setupOnclickListener(R.id.locationLayout) {
            // When isAdd is set and SO quantity control is on, the location screen is not opened.
            if (isAdd) {
                if(transM.isSOQtyControl){
                    return@setupOnclickListener
                }
            }

            val intent = Intent(this, LocationQtyActivity::class.java)
            intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
            intent.putExtra("stock", stk)
            intent.putExtra("compInfo", transM.mCompInfo)
            intent.putExtra("location", dtl.location)
            startActivityForResult(intent, 10040)

            overridePendingTransition(R.anim.anim_slide_in_left, R.anim.anim_slide_in_right)
        }

        setupOnclickListener(R.id.stk_attachment_txtview) {
            val intent = Intent(this, StockAttachmentActivity::class.java)
            intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
            intent.putExtra("stock", stk)
            startActivity(intent)
            overridePendingTransition(R.anim.anim_slide_in_left, R.anim.anim_slide_in_right)
        }

        setupOnclickListener(R.id.uomLayout) {
            // The UOM editor opens only when UOM editing is allowed and the transaction is
            // editable. In every other case the tap shows the balance-quantity dialog.
            if (isEditUOM && transM.mTrans!!.isTransEditable){
                displayDialogUOM()
            }else{
                displayDialogBalQty()
            }
        }

        setupOnclickListener(R.id.stkDesciption3) {
            val intent = Intent(this, StockDesc3Activity::class.java)
            intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
            intent.putExtra("desc3", dtl!!.description3)
            intent.putExtra("isEditable", transM!!.mTrans!!.isTransEditable)
            startActivityForResult(intent, 10042)
            overridePendingTransition(R.anim.anim_slide_in_left, R.anim.anim_slide_in_right)
        }

        setupOnclickListener(R.id.priceDetailLayout) {
            displayDialogPriceAndPoint()
        }

        // foc1Btn selects with true and foc2Btn with false.
        setupOnclickListener(R.id.foc1Btn) {
            setFOCTypeSelection(true)
        }
        setupOnclickListener(R.id.foc2Btn) {
            setFOCTypeSelection(false)
        }
    }

    var isAdd: Boolean = false
    lateinit var dtl: TransDtl
    var stk: Stock? = null

    private fun setBarTitle() {
        // The position is 1-based, e.g. idxDtl 0 with 3 detail lines gives "(1/3)".
        val stkTitle = "(" + (idxDtl + 1) + "/" + transM.mTransDtlList.size + ")"
        val politeTitle = if (dtl!!.type == 2) "(FOC)" else ""
        if (transM.mTrans!!.isTransEditable && !isTransPaid) {
            // While editable, isAdd true gives an "Edit" title and false gives "New Item". Types 3
            // and 5 read as promo items, and type 2 adds "(FOC)".
            title = if (isAdd)
                if (dtl!!.type == 3 || dtl!!.type == 5) "Edit Promo. Item $stkTitle" else "Edit Item $stkTitle $politeTitle"
            else
                "New Item"
        } else {
            title = if (dtl!!.type == 3 || dtl!!.type == 5) "View Promo. Item $stkTitle" else "View Item $stkTitle $politeTitle"
        }
    }

    private fun setLabelTitle() {
        // Each counter shows typed length against its limit, e.g. "Remark 1 (12/700)". The FOC
        // remark shares the Remark 1 limit.
        remark1TitleTxt.text = "Remark 1 (%d/%d)".format(remark1EditTxt.text.toString().length, remark1Length)
        remark2TitleTxt.text = "Remark 2 (%d/%d)".format(remark2EditTxt.text.toString().length, remark2Length)
        focRemark1TitleTxt.text = "Remark 1 (%d/%d)".format(focRemark1EditTxt.text.toString().length, remark1Length)
    }

    private fun displayTotalAmount() {
        // Posted to the UI thread so this can be called from any thread.
        runOnUiThread {
            subtotalTxtView.text = "%.2f".format(dtl!!.sub_total)
            // Shows tax code, rate with "%", then the tax amount to two decimals.
            taxAmtTxtView.text = StringBuilder()
                    .append(dtl!!.tax_code)
                    .append(" ").append(dtl!!.tax_rate)
                    .append("%").append(" %.2f".format(dtl!!.tax_amt)).toString()
            totalAmtTxtView.text = "%.2f".format(dtl!!.tax_inc_amt)
        }
    }

    private fun displayDialogUOM() {
        val v = View.inflate(this, R.layout.dialog_edit_uom, null)
        val inputView = v.findViewById<View>(R.id.uomDetailTxtView) as TextView
        val uomEditTxt = v.findViewById<View>(R.id.applyUOMEditTxt) as EditText
        uomEditTxt.setText(dtl!!.uom)

        val alertDialog = AlertDialog.Builder(this)
        alertDialog.setTitle(R.string.txt_edit_uom)
        alertDialog.setView(v)
        alertDialog.setPositiveButton("Save") { _, _ ->
            uomEditTxt!!.clearFocus()
            dtl!!.uom = uomEditTxt!!.text.toString()

            // Re-render the screen so the new UOM shows.
            setupData()
            (getSystemService(android.app.Activity.INPUT_METHOD_SERVICE) as InputMethodManager).hideSoftInputFromWindow(inputView.windowToken, 0)
        }
        alertDialog.setNegativeButton("Cancel") { _, _ -> (getSystemService(android.app.Activity.INPUT_METHOD_SERVICE) as InputMethodManager).hideSoftInputFromWindow(inputView.windowToken, 0) }

        val dialog = alertDialog.create()
        dialog.show()
        // Focus is requested after show() so the field sits in a live window. The keyboard is then
        // forced open for immediate typing.
        uomEditTxt!!.requestFocus()
        (getSystemService(android.app.Activity.INPUT_METHOD_SERVICE) as InputMethodManager).toggleSoftInput(InputMethodManager.SHOW_FORCED, 0)
    }



}
