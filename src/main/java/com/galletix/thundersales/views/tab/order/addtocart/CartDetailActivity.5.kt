package com.galletix.thundersales.views.tab.order.addtocart

import android.graphics.Color
import android.text.InputFilter
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.galletix.thundersales.models.TransDtl
import com.galletix.thundersales.utils.SettingManager
import com.galletix.thundersales.utils.TransManager
import com.galletix.thundersales.views.modules.stock.image.ImageFragment

// Cart detail screen. Sets up the input limits, enables or hides fields according
// to the transaction state and item type, and chooses the button labels.
class CartDetailActivity : AppCompatActivity(),
    ImageFragment.OnCardActionListener {
    private lateinit var dtl : TransDtl

    private lateinit var setM : SettingManager
    private lateinit var transM : TransManager

    private var remark1Length = 700
    private var remark2Length = 100

    private var isTransPaid = false

    private lateinit var stkDescEditTxt : EditText
    private lateinit var stkDesc2EditTxt : EditText
    private lateinit var qtyEditTxt : EditText
    private lateinit var plusBtn : Button
    private lateinit var minusBtn : Button
    private lateinit var unitPriceEditTxt : EditText
    private lateinit var discountEditTxt : EditText
    private lateinit var remark1EditTxt : EditText
    private lateinit var remark2EditTxt : EditText
    private lateinit var stkPointLLayout : LinearLayout
    private lateinit var stkBatchLLayout : LinearLayout
    private lateinit var stkDeliveryDateLLayout : LinearLayout
    private lateinit var stkLocationLLayout : LinearLayout
    private lateinit var stkAttachmentLLayout : LinearLayout
    private lateinit var saveOrUpdateBtn : Button

    private lateinit var focQtyEditTxt : EditText
    private lateinit var focOption : TextView
    private lateinit var claimOption : TextView
    private lateinit var focMinusBtn : Button
    private lateinit var focPlusBtn : Button
    private lateinit var focRemark1EditTxt : EditText

    private lateinit var focOptionLL : LinearLayout

    var isAdd = false


    private fun setupView(){
        // Assigning filters replaces any filters the field already had. The FOC remark shares the
        // 700-character limit of remark 1.
        remark1EditTxt.filters = arrayOf(InputFilter.LengthFilter(remark1Length))
        remark2EditTxt.filters = arrayOf(InputFilter.LengthFilter(remark2Length))

        focRemark1EditTxt.filters = arrayOf(InputFilter.LengthFilter(remark1Length))

        setBarTitle()
        setLabelTitle()
        checkViewBasedOnSetting()
        // A transaction that is not editable, or is already paid, makes the whole item read-only.
        // mTrans must be set before this, or the !! throws. Hints are cleared so disabled empty
        // fields show nothing.
        if (!transM.mTrans!!.isTransEditable ||
            isTransPaid){
            stkDescEditTxt.isEnabled = false
            stkDesc2EditTxt.isEnabled = false
            plusBtn.isEnabled = false
            qtyEditTxt.isEnabled = false
            minusBtn.isEnabled = false
            unitPriceEditTxt.isEnabled = false
            discountEditTxt.isEnabled = false
            remark1EditTxt.isEnabled = false
            remark2EditTxt.isEnabled = false

            focPlusBtn.isEnabled = false
            focQtyEditTxt.isEnabled = false
            focMinusBtn.isEnabled = false
            focOption.isEnabled = false
            claimOption.isEnabled = false
            focRemark1EditTxt.isEnabled = false

            stkPointLLayout.visibility = View.GONE

            // The disabled plus and minus buttons are greyed by hand here.
            plusBtn.setTextColor(Color.LTGRAY)
            minusBtn.setTextColor(Color.LTGRAY)

            focPlusBtn.setTextColor(Color.LTGRAY)
            focMinusBtn.setTextColor(Color.LTGRAY)

            stkDescEditTxt.hint = ""
            stkDesc2EditTxt.hint = ""
            discountEditTxt.hint = ""
            remark1EditTxt.hint = ""
            remark2EditTxt.hint = ""

            focQtyEditTxt.hint = ""
            focRemark1EditTxt.hint = ""
        }else {
            // For type 3 items on an editable transaction, only quantity, price and discount are
            // locked. Descriptions, remarks and the FOC fields stay editable.
            if (dtl.type == 3){
                plusBtn.isEnabled = false
                qtyEditTxt.isEnabled = false
                minusBtn.isEnabled = false
                unitPriceEditTxt.isEnabled = false
                discountEditTxt.isEnabled = false
                stkPointLLayout.visibility = View.GONE
                plusBtn.setTextColor(Color.LTGRAY)
                minusBtn.setTextColor(Color.LTGRAY)
                discountEditTxt.hint = ""
            }
        }

        //saveOrUpdateBtn
        if (isAdd) {
            // The same editable and unpaid test as above decides the label, so a read-only item
            // only offers Close.
            if (transM.mTrans!!.isTransEditable && !isTransPaid) {
                saveOrUpdateBtn.text = "Update to Cart"
            }else
                saveOrUpdateBtn.text = "Close"
        } else {
            saveOrUpdateBtn.text = "Add to Cart"
        }

         // Hidden by default and shown only when the user setting allows claims, whatever the
         // read-only state.
         focOptionLL.visibility = View.GONE
        if (setM.userSetting.isAllowClaim){
            focOptionLL.visibility = View.VISIBLE
        }
    }

    /**
     * All extra-info sections start hidden.
     */
    private fun setupShowMoreInfo() {
        stkBatchLLayout.visibility = View.GONE
        stkDeliveryDateLLayout.visibility = View.GONE
        stkLocationLLayout.visibility = View.GONE
        stkAttachmentLLayout.visibility = View.GONE
    }
}
