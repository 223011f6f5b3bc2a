package com.galletix.thundersales.views.tab.order.summary

import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.galletix.thundersales.models.Payment
import com.galletix.thundersales.models.Stock
import com.galletix.thundersales.models.Trans
import com.galletix.thundersales.models.TransDtl
import com.galletix.thundersales.utils.MyUtils
import com.galletix.thundersales.utils.TransManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Cart summary screen that applies the results of the screens it starts. Each request code acts
 * only on RESULT_OK; any other result code is ignored.
 */
class CartListingActivity: AppCompatActivity(), SummaryPayFragment.OnFragmentInteractionListener{

    internal lateinit var transM: TransManager

    private lateinit var addMoreBtn: Button
    private lateinit var remarkBarLL: LinearLayout
    private lateinit var transRemark1Txt: TextView

    internal var summaryDtl: SummaryDtlFragment? = null
    private var summaryCust: SummaryCustFragment? = null

    /**
     * Overwritten by every 10002 result and kept afterwards; true when that result carries no
     * "isFOCType" extra.
     */
    private var isFOCType: Boolean = true

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            10002 -> {
                when (resultCode) {
                    // add, edit or delete of a cart item
                    RESULT_OK -> {
                        // RESULT_OK is assumed to always carry an Intent; a null one throws here.
                        val isAdd   = data!!.getBooleanExtra("isAdd", true)
                        val idxDtl  = data!!.getIntExtra   ("idxDtl", 0)
                        // Both casts throw if the extra is missing, so callers must always send
                        // "transDtl" and "stock".
                        val transDtl= data!!.getSerializableExtra("transDtl") as TransDtl
                        val stock   = data!!.getSerializableExtra("stock") as Stock
                        val focQty      = data!!.getStringExtra("focQty") ?: ""
                        val focRemark   = data!!.getStringExtra("focRemark") ?: ""
                        val isDelete= data!!.getBooleanExtra("isDelete", false)
                        isFOCType   = data!!.getBooleanExtra("isFOCType", true)

                        // Gates only the FOC step below. It can turn false only through the
                        // cart-limit check on the insert path. A zero quantity without delete
                        // leaves it true, so a FOC item can still be added.
                        var isFinLoop = true

                        if (isDelete) {
                            val msg: String
                            deleteDtlFromCart(idxDtl)
                            msg = if (transDtl.type == 3 /*SEF*/)  "1 sef of promotion has been removed from cart"
                            else                                "1 item has been removed from cart"
                            Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
                            isFinLoop = true
                        }
                        else  if (transDtl.quantity > 0) {
                            // When isAdd is true, the existing line at idxDtl is updated; when
                            // false, a new line is inserted and the cart limit is checked first.
                            if (isAdd) {
                                checkStkBalQtyCtrl(transDtl.quantity, transDtl) { result ->
                                    // Handle the result here
                                    if (result)
                                        updateItemFromCartDtl(transDtl, idxDtl)
                                }
                            }
                            else {
                                isFinLoop = checkCartItemLimit()
                                if (isFinLoop) {
                                    checkStkBalQtyCtrl(transDtl.quantity, transDtl) { result ->
                                        // Handle the result here
                                        if (result) {
                                            insertNewFromCartDtl(transDtl)
                                            Toast.makeText(
                                                this,
                                                "1 item added to cart",
                                                Toast.LENGTH_SHORT
                                            ).show()
                                        }
                                    }
                                }
                            }
                        }

                        // Reflects the cart-limit check, not the stock-check result, so the FOC
                        // step runs even if the main item's stock check fails.
                        if (isFinLoop) {
                            // check if its has foc item and add it to cart
                            if(focQty.isNotEmpty()) {
                                // Text that isn't a number becomes 0.0 and is skipped: "2.5" adds
                                // 2.5, "abc" adds nothing.
                                val focQtyDouble = focQty.toDoubleOrNull() ?: 0.0
                                if(focQtyDouble > 0.0 && checkCartItemLimit()) {
                                    // Stock is checked against the main line's transDtl with the
                                    // FOC quantity.
                                    checkStkBalQtyCtrl(focQtyDouble, transDtl) { result->
                                        if(result)
                                            addFOCItem(stock, focQtyDouble, focRemark)
                                    }
                                }
                            }
                        }
                    }
                }
            }
            10003 -> {
                when (resultCode) {
                    RESULT_OK -> {
                        // Replaces both the transaction and the payment list. The list cast is
                        // unchecked.
                        transM.mTrans = data!!.getSerializableExtra("trans") as Trans
                        transM.mPayList = data!!.getSerializableExtra("payList") as ArrayList<Payment>

                        updateBottomTitle()

                        // GlobalScope means the reload keeps running even if the activity
                        // finishes. The reload runs on IO, while the fragment refresh and dismiss
                        // run back on Main.
                        var showLoading = MyUtils.showLoading(this, "Loading....")
                        GlobalScope.launch(Dispatchers.Main) {
                            delay(200)
                            withContext(Dispatchers.IO) {
                                reloadCartOnActivityResult1(this@CartListingActivity)
                            }

                            callSummaryDtlFragment()
                            showLoading.dismiss()
                        }
                    }
                }
            }
            10011 -> {
                when (resultCode) {
                    RESULT_OK -> {
                        transM.mTrans = data!!.getSerializableExtra("trans") as Trans
                        transM.mPayList = data!!.getSerializableExtra("payList") as ArrayList<Payment>

                        // The new transaction is stored either way, but the UI is refreshed only
                        // once it is confirmed. Both fragments must already exist.
                        if(transM.mTrans!!.is_confirm == 1) {
                            // x allow to add more once done confirm
                            addMoreBtn.visibility = View.INVISIBLE

                            summaryDtl!!.reloadAdapter()
                            summaryCust!!.updateTransInfo()
                            summaryCust!!.showOrHideButton()
                        }
                    }
                }
            }
            10006 -> {
                when (resultCode) {
                    RESULT_OK -> {
                        transM.mTrans = data!!.getSerializableExtra("trans") as Trans

                        // update the remark lable
                        remarkBarLL.visibility = View.GONE
                        transRemark1Txt.text = ""

                        if(transM.mTrans!!.remark1.isNotEmpty()) {
                            remarkBarLL.visibility = View.VISIBLE
                            val remark = "Remark 1 : %s".format(transM!!.mTrans!!.remark1)
                            transRemark1Txt.text = remark
                        }
                    }
                }
            }
            10036 -> {
                when (resultCode) {
                    RESULT_OK -> {
                        updateBottomTitle()
                    }
                }
            }
            10051 -> {
                when (resultCode) {
                    RESULT_OK -> {
                        transM.mTrans = data!!.getSerializableExtra("trans") as Trans

                        if(transM.mTrans!!.is_confirm == 1) {
                            // x allow to add more once done confirm
                            addMoreBtn.visibility = View.INVISIBLE

                            summaryDtl!!.reloadAdapter()
                            summaryCust!!.updateTransInfo()
                            summaryCust!!.showOrHideButton()
                        }

                        // With no transaction number, the user picks a PDF option; otherwise the
                        // report is shown directly.
                        if(transM.mTrans!!.trans_no.isNullOrEmpty()) {
                            pdfOptionAlertDialog()
                        }
                        else {
                            showPDFReport()
                        }
                    }
                }
            }
            10022 -> {
                when (resultCode) {
                    RESULT_OK -> {
                        // Unlike 10003, only the transaction is replaced; the payment list is
                        // kept.
                        transM.mTrans = data!!.getSerializableExtra("trans") as Trans

                        updateBottomTitle()

                        var showLoading = MyUtils.showLoading(this, "Loading....")
                        GlobalScope.launch(Dispatchers.Main) {
                            delay(200)
                            withContext(Dispatchers.IO) {
                                reloadCartOnActivityResult6(this@CartListingActivity)
                            }

                            callSummaryDtlFragment()
                            showLoading.dismiss()
                        }
                    }
                }
            }
            // This branch reads no extras. The bottom title is updated after the reload, not
            // before, and a null summaryDtl is tolerated.
            10023 -> {
                when (resultCode) {
                    RESULT_OK -> {
                        var showLoading = MyUtils.showLoading(this, "Loading....")
                        GlobalScope.launch(Dispatchers.Main) {
                            delay(200)
                            withContext(Dispatchers.IO) {
                                reloadCartOnActivityResult7(this@CartListingActivity)
                            }

                            callSummaryDtlFragment()
                            updateBottomTitle()

                            summaryDtl?.reloadAdapter()
                            showLoading.dismiss()
                        }
                    }
                }
            }

        }
    }

}
