/*
 * Copies the edited text fields of a package item screen into its detail object and returns that
 * object to the calling screen. The function is a suspend extension on PackageItemDetail. It takes
 * one of three paths, chosen by pack.orderQty and isFromCartListing. Only the cart path writes to
 * the database. The stock path changes only the in-memory object. Each path dismisses the passed
 * progress dialog, sets RESULT_OK, finishes and slides out on the UI thread.
 */
package com.galletix.thundersales.views.tab.order.addtocart.packagedtl

import android.app.Activity
import android.app.ProgressDialog
import android.content.ContentValues
import android.content.Intent
import android.widget.Toast

import com.galletix.thundersales.R

import java.io.Serializable

import kotlinx.coroutines.coroutineScope

//Saves the edited fields and hands the result back to the caller on the ui thread.
@Suppress("NULLABILITY_MISMATCH_BASED_ON_JAVA_ANNOTATIONS")
internal suspend fun PackageItemDetail.saveDataBlock(
    pg: ProgressDialog
) = coroutineScope {
    // A quantity of zero or less takes the "Nothing to save" path, which still reports RESULT_OK
    // but carries no extras.
    if (pack.orderQty > 0) {
        if (isFromCartListing) {
            // update data from table temp_trans_dtl.
            dtl!!.remark_dtl1 = remark1EditTxt.text.toString()
            dtl!!.remark_dtl2 = remark2EditTxt.text.toString()
            // update and save stock descriptions.
            dtl!!.description = stkDescEditTxt.text.toString()
            dtl!!.description2 = stkDesc2EditTxt.text.toString()

            // Only the columns put here are updated; batch_code is written back as dtl already
            // holds it, since no field on this screen changes it.
            var data = ContentValues().apply {
                put("description", dtl!!.description)
                put("description2", dtl!!.description2)
                put("remark_dtl1", dtl!!.remark_dtl1)
                put("remark_dtl2", dtl!!.remark_dtl2)
                // update and save batch code
                put("batch_code", dtl!!.batch_code)
                // discount pattern edits only apply when the user setting allows it.
                if (setM.userSetting.editPackageItemDisc) {
                    dtl!!.disc_pattern = discountEditTxt.text.toString()
                    // tax inclusive amount follows the sub total.
                    dtl!!.tax_inc_amt = dtl!!.sub_total
                    put("disc_pattern", dtl!!.disc_pattern)
                    // The stored sub_total is dtl's current value, and disc_total_amt is stored
                    // from disc_amt, so both pairs of columns hold the same amounts.
                    put("tax_inc_amt", dtl!!.sub_total)
                    put("sub_total", dtl!!.sub_total)
                    put("disc_amt", dtl!!.disc_amt)
                    put("disc_total_amt", dtl!!.disc_amt)
                }
            }
            // The where arguments follow the placeholder order: id, package_code, package_line,
            // then stock_code.
            db.updateTableRow(
                "temp_trans_dtl", data, "id = ? AND package_code = ? AND package_line = ? AND stock_code = ?",
                arrayOf<String>(dtl!!.id.toString(), dtl!!.package_code, dtl!!.package_line.toString(), dtl!!.stock_code)
            )

            runOnUiThread(object : Runnable {
                override fun run() {
                    // The dialog is dismissed before finish() so it is not left showing on a
                    // finishing activity.
                    pg.dismiss()
                    var data = Intent()
                    data.putExtra("position", position)
                    // The caller gets the edited row under "dtl" along with its list position.
                    data.putExtra("dtl", dtl as Serializable?)
                    setResult(Activity.RESULT_OK, data)
                    finish()
                    overridePendingTransition(R.anim.slide_enter, R.anim.slide_exit)
                }
            })

        } else {
            // The stock path saves nothing to a table; the edits reach the caller only through the
            // "stock" extra.
            stockDtl!!.remark1 = remark1EditTxt.text.toString()
            stockDtl!!.remark2 = remark2EditTxt.text.toString()

            stockDtl!!.description = stkDescEditTxt.text.toString()
            stockDtl!!.description2 = stkDesc2EditTxt.text.toString()

            // The discount pattern is copied here without the editPackageItemDisc check used on
            // the cart path.
            stockDtl!!.disc_pattern = discountEditTxt.text.toString()

            runOnUiThread(object : Runnable {
                override fun run() {
                    pg.dismiss()
                    var data = Intent()
                    data.putExtra("position", position)
                    data.putExtra("stock", stockDtl as Serializable?)
                    setResult(Activity.RESULT_OK, data)
                    finish()
                    overridePendingTransition(R.anim.slide_enter, R.anim.slide_exit)
                }
            })
        }

    } else {
        runOnUiThread(object : Runnable {
            override fun run() {
                Toast.makeText(this@saveDataBlock, "Nothing to save", Toast.LENGTH_SHORT).show()
                pg.dismiss()
                var data = Intent()
                setResult(Activity.RESULT_OK, data)
                finish()
                overridePendingTransition(R.anim.slide_enter, R.anim.slide_exit)
            }
        })
    }
}
