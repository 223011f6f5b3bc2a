/*
 * Saves the package detail screen and closes it with RESULT_OK. Opened from the cart listing, it
 * updates one temp_trans_dtl row; with a positive order quantity, it adds the package to the cart;
 * otherwise it only reports nothing to save. Each branch dismisses the passed progress dialog on
 * the UI thread.
 */
package com.galletix.thundersales.views.tab.order.addtocart.packagedtl

import android.app.Activity
import android.app.ProgressDialog
import android.content.ContentValues
import android.content.Intent
import android.widget.Toast

fun PackageDetailActivity.saveDataToDb(pg: ProgressDialog, isCheckBalQty: Boolean) {
        if (isFromCartListing) {
            val newDtlVal = ContentValues()

            dtl.remark_dtl1 = remarkEditTxt.text.toString()
            newDtlVal.put("remark_dtl1", dtl.remark_dtl1)

            // Unit price is written back only when the user setting allows editing package item
            // discounts.
            if (setM.userSetting.editPackageItemDisc) {
                newDtlVal.put("unit_price", dtl.unit_price)
            }

            dbManager.updateTableRow("temp_trans_dtl", newDtlVal, "id = ?", dtl.id.toString())

            runOnUiThread {
                pg.dismiss()

                val i = Intent()
                setResult(Activity.RESULT_OK, i)
                finish()
            }
        } else if (pack.orderQty > 0.0) {
            pack.remark1 = remarkEditTxt.text.toString()

            runOnUiThread {
                // If adding to the cart fails, the dialog still closes but the activity stays
                // open.
                val isSaved = addPackageToCart(isCheckBalQty)

                pg.dismiss()

                if (isSaved) {
                    val i = Intent()
                    setResult(Activity.RESULT_OK, i)
                    finish()
                }
            }
        } else {
            runOnUiThread {
                Toast.makeText(this, "Nothing to save", Toast.LENGTH_SHORT).show()
                pg.dismiss()

                val i = Intent()
                setResult(Activity.RESULT_OK, i)
                finish()
            }
        }
}
