package com.galletix.thundersales.views.tab.order.addtocart

import android.app.AlertDialog
import android.app.Dialog
import android.content.DialogInterface

import com.galletix.thundersales.models.TransDtl
import com.galletix.thundersales.utils.MyUtils

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Ok removes transDtl from the cart and closes dialogBox, and Cancel closes both dialogs.
 */
internal fun showDialog(ctx: AddToCartActivity, dialogBox: Dialog, transDtl: TransDtl) {
    val builder = AlertDialog.Builder(ctx)
    builder.setTitle("Delete Item")
    builder.setMessage("Are you sure you want to delete this item?")
        .setCancelable(false)
        .setPositiveButton("Ok"){ di:DialogInterface, i:Int ->
            val dialog = MyUtils.showLoading(ctx, "Loading....")

            // GlobalScope is not bound to the activity, so this coroutine outlives it.
            GlobalScope.launch(Dispatchers.Main) {
                delay(200)
                withContext(Dispatchers.IO){
                    dialogBox.cancel()
                    ctx.runOnUiThread {
                        // The position is looked up on the UI thread right before the delete.
                        ctx.deleteItemFromCart(transDtl, ctx.getItemPosition(transDtl))
                        MyUtils.showToast(ctx,"1 item has been removed from cart")
                    }
                }
                // Reached only after the IO block returns, so the loading dialog stays up until
                // then.
                dialog.dismiss()
            }
        }
    .setNegativeButton("Cancel"){ di:DialogInterface, i:Int ->
        dialogBox.cancel()
        di.cancel()
    }
    val deleteDialog = builder.create()
    deleteDialog.show()
}
