package com.galletix.thundersales.views.tab.order.summary

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.galletix.thundersales.R
import com.galletix.thundersales.database.DatabaseManager
import com.galletix.thundersales.models.Payment
import com.galletix.thundersales.models.Stock
import com.galletix.thundersales.models.TransDtl
import com.galletix.thundersales.utils.SettingManager
import com.galletix.thundersales.utils.TransManager
import com.galletix.thundersales.views.tab.order.addtocart.CartDetailActivity
import com.galletix.thundersales.views.tab.order.addtocart.packagedtl.PackageDetailActivity

class CartListingActivity : AppCompatActivity(), SummaryPayFragment.OnFragmentInteractionListener {

    /**
     * Request codes tell the two detail screens' results apart.
     */
    companion object {
        /** The Constant REQ_ADD_CART. */
        private const val REQ_ADD_CART = 10002
        /** The Constant REQ_PACKAGE_DTL. */
        private const val REQ_PACKAGE_DTL = 10023
    }

    private var summaryCust: SummaryCustFragment? = null
    var summaryDtl: SummaryDtlFragment? = null

    lateinit var db: DatabaseManager
    private lateinit var setM: SettingManager
    lateinit var transM: TransManager
    private var isTransPaid =false
    private var imgPathURL = ""
    private var isFOCType = true
    private var cartItemLimit: Int = 0

    /**
     * Dismiss first dialog.
     */
    private fun dismissFirstDialog(di: DialogInterface, i: Int) {
        // This matches the DialogInterface.OnClickListener shape so it can be used as a button
        // handler.
        di.cancel()
    }

    /**
     * Discard transaction.
     */
    private fun discardTransaction(di: DialogInterface, i: Int) {
        // Sold quantities are deducted back only for the van sales module with quantity deduction
        // on, and only when checkVSIsDeduct() reports true. This runs before any row is deleted,
        // while mTransDtlList still holds the lines.
        if (setM.getUserSetting().isVanSalesModule()) {
            if (setM.getUserSetting().isDeductQty()) {
                var isSet = transM.checkVSIsDeduct()
                if (isSet) {
                    deductSoldQty(transM.mTransDtlList)
                }
            }
        }
        // Payment rows are removed only for trans_type 4. Payment detail rows are matched by
        // trans_id equal to the payment's own id, not the transaction id.
        if (transM.mTrans!!.trans_type == 4) {
            // only the first payment of the list is removed
            for (pay in transM.mPayList) {
                var delWhere = "WHERE id = " + pay.id
                db.deleteDataFromTable("temp_payment", delWhere)
                delWhere = "WHERE trans_id = " + pay.id
                db.deleteDataFromTable("temp_payment_dtl", delWhere)
                break
            }
        }
        // now delete transHdr
        var delWhere = "WHERE id = " + transM.mTrans!!.id
        db.deleteDataFromTable("temp_trans", delWhere)

        // now delete transDtl
        val whereDtl = "WHERE trans_id = " + transM.mTrans!!.id
        db.deleteDataFromTable("temp_trans_dtl", whereDtl)
        // transM is destroyed only after the last read of mTrans, because the deletes above need
        // mTrans!!.id.
        transM.destroy()
        Toast.makeText(
            this,
            "The transaction has been discarded successful",
            Toast.LENGTH_SHORT
        ).show()

        backToFirstActivity()
    }

    /**
     * Dismiss second dialog.
     */
    private fun dismissSecondDialog(di: DialogInterface, i: Int) {
        di.cancel()
    }

    /**
     * View detail.
     *
     * @param dtl the dtl
     */
    fun viewDetail(dtl: TransDtl, idxDtl: Int) {
        if (dtl.type == 4) {
            val intent = Intent(this, PackageDetailActivity::class.java)
            intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
            intent.putExtra("trans", transM.mTrans)
            intent.putExtra("compInfo", transM.mCompInfo)
            intent.putExtra("isFromCartListing", true)
            val packageDtlList = transM.mTransDtlList.filter { it.type == 4 && it.is_parent == "T" && it.package_line == dtl.package_line }
            // Each match overwrites the "dtl" extra, so only the last matching package parent is
            // sent.
            for (dtlx in packageDtlList){
                intent.putExtra("dtl", dtlx)
            }
            // This count is the full detail list, including package and promotion subrows.
            intent.putExtra("cartItemCount", transM.mTransDtlList.size)
            intent.putExtra("cartItemLimit", cartItemLimit)
            intent.putExtra("userHasSettingList", setM.userHasSettingList)
            startActivityForResult(intent, REQ_PACKAGE_DTL)
        } else {
            val intent = Intent(this, CartDetailActivity::class.java)
            intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
            intent.putExtra("trans", transM.mTrans)
            intent.putExtra("isAdd", true)
            intent.putExtra("transDtl", dtl)
            intent.putExtra("idxDtl", idxDtl)
            intent.putExtra("isFromAddCart", false)
            intent.putExtra("imgPathURL", imgPathURL)
            intent.putExtra("isTransPaid", isTransPaid)
            startActivityForResult(intent, REQ_ADD_CART)
            this.overridePendingTransition(
                R.anim.anim_slide_in_left,
                R.anim.anim_slide_in_right
            )
        }
    }


    /**
     * Delete dtl from cart.
     *
     * @param idx the idx
     */
    fun deleteDtlFromCart(idx: Int) {
        if (transM.mTransDtlList.size > 0) {
            // idx must be a valid index. The size check only guards an empty list, so an
            // out-of-range idx still throws.
            when { //if its package parent, also delete package child inside transDtlList
                transM.mTransDtlList[idx].type == 4 -> {
                    val dtl = transM.mTransDtlList[idx]
                    // A package row removes every type 4 row sharing its package_line, both in the
                    // table and in the list, so the parent and its subitems go together.
                    val where = ("WHERE trans_id = " + transM.mTrans!!.id + " AND package_line = " + dtl.package_line + " AND type = 4")
                    db.deleteDataFromTable("temp_trans_dtl", where)
                    // now delete from list
                    transM.mTransDtlList.removeAll { it1: TransDtl -> it1.package_line == dtl.package_line && it1.type == 4 }
                }
                transM.mTransDtlList[idx].type == 3 -> {
                    val dtl = transM.mTransDtlList[idx]
                    // A promotion row likewise removes every type 3 row sharing its package_line.
                    val where = ("WHERE trans_id = " + transM.mTrans!!.id + " AND package_line = " + dtl.package_line + " AND type = 3")
                    db.deleteDataFromTable("temp_trans_dtl", where)
                    // now delete from list
                    transM.mTransDtlList.removeAll { it1: TransDtl -> it1.package_line == dtl.package_line && it1.type == 3 }
                }
                else -> {
                    db.deleteFromTransDtl(transM.mTransDtlList[idx])
                    transM.mTransDtlList.removeAt(idx)
                }
            }
        }
        //transaction list view update
        callSummaryDtlFragment()
        //---------------- update Trans_hdr
        calculateTrans()
        //-----update title
        updateBottomTitle()
    }

    /**
     * Show delete dialog.
     *
     * @param idx the idx
     */
    fun showDeleteDialog(idx: Int) {
        if (transM.mTransDtlList.isNotEmpty()) {
            // dtl is captured before the dialog opens, so the toast after deletion still reports
            // the removed row's type even though the list has changed.
            val dtl = transM.mTransDtlList[idx]
            val title: String
            val msg: String
            if (dtl.type == 4) {
                title = "Delete Package"
                msg =
                    "Are you sure you want to delete this Package? Package and it's subitem will be deleted"
            } else if (dtl.type == 3) {
                title = "Delete Promotion"
                msg =
                    "Are you sure you want to delete this Promotion Item?" + " All the related promotion items will be deleted"
            } else {
                title = "Delete Item"
                msg = "Are you sure you want to delete this item?"
            }

            val builder = AlertDialog.Builder(this)
            builder.setTitle(title)
            builder.setMessage(msg)
                .setCancelable(false)
                .setPositiveButton(getString(R.string.txt_ok)) { d, id ->
                    deleteDtlFromCart(idx)
                    val message: String
                    if (dtl.type == 4) {
                        message = "1 set of package has been removed from cart"
                    } else if (dtl.type == 3) {
                        message = "1 sef of promotion has been removed from cart"
                    } else {
                        message = "1 item has been removed from cart"
                    }
                    Toast.makeText(
                        this@CartListingActivity,
                        message,
                        Toast.LENGTH_SHORT
                    ).show()
                }
                .setNegativeButton("Cancel") { dialog, id ->
                    dialog.cancel()
                }
            //Creating dialog box
            val alert = builder.create()
            alert.show()

        }
    }

    /**
     * Adds the foc item.
     *
     * @param stk
     * the stk
     * @param qty
     * the qty
     */
    private fun addFOCItem(stk: Stock, qty: Double, remark: String) {
        val dtl = TransDtl()
        dtl.addFOCItem(transM.mTrans!!, stk, qty, remark, isFOCType)
        dtl.getStockTax(transM.mCompInfo, stk, transM.mTrans!!)
        // The database id is set before the row joins the in-memory list, so later updates and
        // deletes can find it.
        dtl.id = db.insertIntoTransDtl(dtl)
        transM.mTransDtlList.add(dtl)
        //transaction list view update
        callSummaryDtlFragment()
    }

    /**
     * Update item.
     *
     * @param dtl the dtl
     * @param idx the idx
     */
    private fun updateItemFromCartDtl(dtl: TransDtl, idx: Int) {
        // The row is written to the database before the header and line totals are recalculated
        // for position idx.
        db.updateAllTransDtl(dtl)
        calculateTransHdrAndDtl(dtl, idx)
        //transaction list view update
        callSummaryDtlFragment()
    }

    /**
     * Insert new dtl item.
     *
     * @param dtl
     * the dtl
     */
    private fun insertNewFromCartDtl(dtl: TransDtl) {
        val newDtl = calculateTransDetail(dtl)
        // The calculated copy is what gets stored and listed, not the dtl that was passed in.
        newDtl.id = db.insertIntoTransDtl(newDtl)
        transM.mTransDtlList.add(newDtl)
        //---------------- update Trans_hdr
        calculateTrans()
        //transaction list view update
        callSummaryDtlFragment()
    }

    /**
     * Adds the payment to list and reload.
     *
     * @param pay the pay
     */
    fun addPaymentToListAndReload(pay: Payment) {
        transM.mPayList.add(pay)
        // Payment status is evaluated before the views that depend on it are hidden or reloaded.
        checkPaymentListStatus()

        // hide option action or button based on payment status
        hideViewBasedOnPayStatus()
        callSummaryPayFragment()

        // Both fragments must already be attached here; a null fragment throws.
        summaryDtl!!.reloadAdapter()
        summaryCust!!.showOrHideButton()
    }
}
