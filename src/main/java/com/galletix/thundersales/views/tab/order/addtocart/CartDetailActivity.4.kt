package com.galletix.thundersales.views.tab.order.addtocart

import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.galletix.thundersales.R
import com.galletix.thundersales.models.Stock
import com.galletix.thundersales.models.StockLocationQty
import com.galletix.thundersales.models.TransDtl
import com.galletix.thundersales.utils.SettingManager
import com.galletix.thundersales.utils.TransManager
import com.galletix.thundersales.utils.extension.currency
import com.galletix.thundersales.utils.extension.priceEncrypt
import com.galletix.thundersales.utils.extension.toStringAsFixed
import com.galletix.thundersales.views.modules.stock.image.ImageFragment

class CartDetailActivity : AppCompatActivity(),
    ImageFragment.OnCardActionListener {


    lateinit     var dtl: TransDtl


    var    stk: Stock? = null
    var           stkLocationQty: StockLocationQty=StockLocationQty()


    private lateinit var transM: TransManager
    private lateinit var setM: SettingManager

    var            isAdd = false
    private      var   soldQty: Double = 0.0
    private    var     isEditUOM = false

    private    lateinit     var stkCodeTxtView: TextView
    private       lateinit  var stkDescEditTxt: EditText
    private     lateinit    var stkDesc2EditTxt: EditText
    private     lateinit    var stkDesc3TxtView: TextView
    private     lateinit    var stkBarcodeTxtView: TextView
    private     lateinit    var stkBatchTxtView: TextView
    private    lateinit     var stkBalQtyTxtView: TextView
    private      lateinit   var stkRefPriceTxtView: TextView

    private    lateinit     var stkLocationTxtView: TextView
    private   lateinit      var stkPointTxtView: TextView
    private   lateinit      var stkPointTitleTxtView: TextView
    private   lateinit      var qtyEditTxt: EditText
    private   lateinit      var unitPriceEditTxt: EditText

    private  lateinit       var uomLayout: LinearLayout

    private  lateinit       var remark1EditTxt: EditText
    private   lateinit      var remark2EditTxt: EditText
    private  lateinit       var stkQtyCountLLayout: LinearLayout
    private  lateinit       var stkDeliveryDateTxtView: TextView
    private     lateinit    var discountEditTxt: EditText


    // region ########## Setup Data ##########

    // Fills the item detail views from the current transaction line and stock record
    private fun setupData() {
        // Type 6 is a service line, whose UOM is edited instead of showing a balance
        isEditUOM = (dtl.type == 6)

        stkDescEditTxt.setText(dtl.description)
        stkDesc2EditTxt.setText(dtl.description2)
        stkDesc3TxtView.setText(dtl.description3)

        stkCodeTxtView.text = dtl.stock_code
        // stk must be set before this runs, or the !! throws. The balance comes from the stock
        // record, from the location quantity under SO quantity control, and, in van sales, minus
        // soldQty. For example, 10 on hand and 4 sold shows 6.
        var bal_qty=stk!!.bal_qty
        if (transM.isSOQtyControl) {
            bal_qty=stkLocationQty.bal_qty
        }
        if (isVanSalesModule()){
            bal_qty-=soldQty
        }
        stkBalQtyTxtView.text = "${  transM.numberFormatDouble(transM.mCompInfo.stock_decimal,bal_qty)} ${dtl.uom}"
        // Android before API 23 lacks Context.getColor, so the deprecated Resources call is kept
        // for older devices.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) stkBalQtyTxtView.setTextColor(this.getColor(R.color.colorBalQtyPositive)) else stkBalQtyTxtView.setTextColor(resources.getColor(R.color.colorBalQtyPositive))
        // Zero counts as no stock and gets the negative colour.
        if (bal_qty <= 0.0) {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M)stkBalQtyTxtView.setTextColor(this.getColor(R.color.colorBalQtyNegative))  else stkBalQtyTxtView.setTextColor(resources.getColor(R.color.colorBalQtyNegative))
        }

        // Clears any arrow left from an earlier fill; only a service line puts it back.
        stkBalQtyTxtView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0)
        // Special Edit Display
        if (isEditUOM) {
            // A service line replaces the balance text computed above.
            stkBalQtyTxtView.text = "Service : ${dtl.uom}"
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) stkBalQtyTxtView.setTextColor(this.getColor(R.color.colorText)) else stkBalQtyTxtView.setTextColor(resources.getColor(R.color.colorText))
            stkBalQtyTxtView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_arrow_right_24dp, 0)
        }

        stkBarcodeTxtView.text = dtl.barcode
        if (dtl.batch_code.length > 0){
            stkBatchTxtView.text = dtl.batch_code
        }
        else{
            stkBatchTxtView.text = "See All"
        }
        stkDeliveryDateTxtView.text=dtl.delivery_date


        stkLocationTxtView.text = dtl.location

        // Vansales
        if (isVanSalesModule() && !isAdd){
            // This compares against the stock record's balance, not the location quantity. With 10
            // on hand, 8 sold and 3 on this line, 8 + 3 = 11 exceeds 10, so the line drops to 0.
            // This happens only when editing an existing line, and before the quantity field is
            // filled.
            if (stk!!.bal_qty < soldQty + dtl.quantity )
                dtl.quantity = 0.0
        }


        qtyEditTxt.setText(transM.numberFormatDouble(transM.mCompInfo.stock_decimal,dtl.quantity))

        // common
        val price = transM.numberFormatDouble(transM.mCompInfo.price_decimal, this.stk!!.ref_price)
        stkRefPriceTxtView.text = currency(price)
        // The reference price is masked only when both the user setting and the company flag allow
        // it. It is encoded from the already formatted string.
        if  (setM.userSetting.isEncodePrice && setM.isEncodeRefPrice){
            stkRefPriceTxtView.text = currency(priceEncrypt(price,setM.userSetting.priceEncoding.price_enc_list))
        }
        unitPriceEditTxt.setText(transM.numberFormatDouble(transM.mCompInfo.price_decimal,dtl.unit_price))
        stkPointTitleTxtView.text = "U. Price & Point"
        stkPointTxtView.text = dtl.point.toStringAsFixed(2)

        discountEditTxt.setText(dtl.disc_pattern)
        displayTotalAmount()
        remark1EditTxt.setText(dtl.remark_dtl1)
        remark2EditTxt.setText(dtl.remark_dtl2)
        uomLayout.visibility = if (transM.mCompInfo.is_show_multi_uom == 0) View.VISIBLE else View.GONE

        stkQtyCountLLayout.visibility=View.GONE
        if (transM.isSOQtyControl) stkQtyCountLLayout.visibility = View.VISIBLE

        // The default call comes first so that the type 7 call below overrides it.
        setFOCTypeSelection(true)
        // Type 7 is a free-of-charge line
        if (dtl.type == 7) setFOCTypeSelection(false)
    }




    // endregion


}
