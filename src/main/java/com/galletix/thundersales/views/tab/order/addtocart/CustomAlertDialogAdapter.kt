/*
 * Shows the cart's line items in a RecyclerView inside a dialog and sends taps to the owning
 * AddToCartActivity. Each row shows a numbered description, the stock code, a price-times-quantity
 * line and an image loaded with Picasso. Tapping most parts of a row cancels the cart dialog and
 * opens viewDetail for that line. The delete icon or a long press goes through showDialog to
 * confirm removal. Both paths show a loading dialog, wait 200 ms, do their work inside an IO
 * context, then dismiss the loading dialog on the main thread.
 */
package com.galletix.thundersales.views.tab.order.addtocart

import android.app.AlertDialog
import android.app.Dialog
import android.content.DialogInterface
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.galletix.thundersales.R
import com.galletix.thundersales.models.Stock
import com.galletix.thundersales.models.TransDtl
import com.galletix.thundersales.utils.MyUtils
import com.galletix.thundersales.utils.extension.toStringAsFixed
import com.galletix.thundersales.views.tab.mCurrency
import com.squareup.picasso.Picasso
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Asks for confirmation before removing transDtl from the cart; setCancelable(false) means only
 * the Ok or Cancel button can close it.
 */
internal fun showDialog(ctx: AddToCartActivity, dialogBox: Dialog, transDtl: TransDtl) {
    val builder = AlertDialog.Builder(ctx)
    builder.setTitle("Delete Item")
    builder.setMessage("Are you sure you want to delete this item?")
        .setCancelable(false)
        .setPositiveButton("Ok"){ di:DialogInterface, i:Int ->
            val dialog = MyUtils.showLoading(ctx, "Loading....")

            // The work starts 200 ms after the loading dialog is shown, and the loading dialog is
            // dismissed on Main only after the withContext block returns.
            GlobalScope.launch(Dispatchers.Main) {
                delay(200)
                withContext(Dispatchers.IO){
                    dialogBox.cancel()
                    // This block runs in the IO context, so the deletion and toast are posted back
                    // to the UI thread; the item's position is looked up when Ok is pressed, not
                    // when the row was bound.
                    ctx.runOnUiThread {
                        ctx.deleteItemFromCart(transDtl, ctx.getItemPosition(transDtl))
                        MyUtils.showToast(ctx,"1 item has been removed from cart")
                    }
                }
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

/**
 * Rows come from cartItemList in order; the same stock object is passed to viewDetail whichever
 * row is tapped, and adapterOnClick supplies imgPathURL, getItemPosition and viewDetail.
 */
class CustomAlertDialogAdapter(
    private var cartItemList: ArrayList<TransDtl>,
    var stock: Stock,
    val adapterOnClick: AddToCartActivity,
    val dialogBox: Dialog
) :
    RecyclerView.Adapter<CustomAlertDialogAdapter.SingleItemRowHolder>() {


    inner class SingleItemRowHolder(view: View) : RecyclerView.ViewHolder(view) {
        var stkImgView: ImageView = view.findViewById(R.id.stockImgView)
        var stkDesc: TextView = view.findViewById(R.id.stkDescTxtView)
        var stkCode: TextView = view.findViewById(R.id.stkCodeTxtView)
        var stkPrice: TextView = view.findViewById(R.id.stkPriceTxtView)
        var stkDeleteImgView: ImageView = view.findViewById(R.id.stkDeleteImgView)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SingleItemRowHolder {
        // With a null parent, the row layout's root width and height attributes are not applied as
        // layout params.
        val v: View = LayoutInflater.from(parent.context).inflate(R.layout.cart_item, null)
        return SingleItemRowHolder(v)
    }

    override fun onBindViewHolder(holder: SingleItemRowHolder, i: Int) {
        val stockList = cartItemList[i]
        // The URL is imgPathURL and img_path joined directly with no separator, so any slash must
        // already be in one of them.
        val stockPicURL = adapterOnClick.imgPathURL + stockList.img_path
        // Holders are recycled, so any pending load for the previous item is cancelled and the
        // placeholder is set first; when img_path is empty the placeholder stays.
        Picasso.get().cancelRequest(holder.stkImgView)
        holder.stkImgView.setImageResource(R.drawable.stock_dummy)
        if (stockList.img_path.isNotEmpty()) {
            Picasso.get()
                .load(stockPicURL)
                .resize(400, 400)
                .centerInside()
                .into(holder.stkImgView)
        }

        // Numbering is one-based: position 0 with description "Bolt" shows "1. Bolt".
        val stockDesc = "${i + 1}. ${stockList.description}"
        holder.stkDesc.text = stockDesc
        holder.stkCode.text = stockList.stock_code

        // Reads as mCurrency, unit price, "x", quantity and uom, with each number passed through
        // toStringAsFixed(2).
        val itemPriceTxt = "$mCurrency ${stockList.unit_price.toStringAsFixed(2)} x ${
            stockList.quantity.toStringAsFixed(
                2
            )
        } ${stockList.uom}"
        holder.stkPrice.text = itemPriceTxt
        // The row, image, description, code and price all get the same handler: loading dialog,
        // 200 ms delay, cancel the cart dialog and call viewDetail for this line's current
        // position in the IO context, then dismiss the loading dialog.
        holder.itemView.setOnClickListener {
            val pd = MyUtils.showLoading(adapterOnClick, "Loading....")
            GlobalScope.launch(Dispatchers.Main) {
                delay(200L)
                withContext(Dispatchers.IO) {
                    dialogBox.cancel()
                    adapterOnClick.viewDetail(
                        stock,
                        adapterOnClick.getItemPosition(stockList),
                        true,
                        false
                    )

                }
                pd.dismiss()
            }
        }
        holder.stkImgView.setOnClickListener {
            val pd = MyUtils.showLoading(adapterOnClick, "Loading....")
            GlobalScope.launch(Dispatchers.Main) {
                delay(200L)
                withContext(Dispatchers.IO) {
                    dialogBox.cancel()
                    adapterOnClick.viewDetail(
                        stock,
                        adapterOnClick.getItemPosition(stockList),
                        true,
                        false
                    )

                }
                pd.dismiss()
            }
        }
        holder.stkDesc.setOnClickListener {
            val pd = MyUtils.showLoading(adapterOnClick, "Loading....")
            GlobalScope.launch(Dispatchers.Main) {
                delay(200L)
                withContext(Dispatchers.IO) {

                    dialogBox.cancel()
                    adapterOnClick.viewDetail(
                        stock,
                        adapterOnClick.getItemPosition(stockList),
                        true,
                        false
                    )
                }
                pd.dismiss()

            }
        }

        holder.stkCode.setOnClickListener {
            val pd = MyUtils.showLoading(adapterOnClick, "Loading....")
            GlobalScope.launch(Dispatchers.Main) {
                delay(200L)
                withContext(Dispatchers.IO) {

                    dialogBox.cancel()
                    adapterOnClick.viewDetail(
                        stock,
                        adapterOnClick.getItemPosition(stockList),
                        true,
                        false
                    )
                }
                pd.dismiss()

            }
        }

        holder.stkPrice.setOnClickListener {
            val pd = MyUtils.showLoading(adapterOnClick, "Loading....")
            GlobalScope.launch(Dispatchers.Main) {
                delay(200L)
                withContext(Dispatchers.IO) {
                    dialogBox.cancel()
                    adapterOnClick.viewDetail(
                        stock,
                        adapterOnClick.getItemPosition(stockList),
                        true,
                        false
                    )
                }
                pd.dismiss()
            }
        }

        // Delete does not remove the line directly; it goes through the confirmation in
        // showDialog.
        holder.stkDeleteImgView.setOnClickListener {
            showDialog(adapterOnClick, dialogBox, stockList)
        }
        // Long presses return true to consume the event so the click handler does not also fire;
        // the image has no long-press handler.
        holder.itemView.setOnLongClickListener {
            showDialog(adapterOnClick, dialogBox, stockList)
            true
        }
        holder.stkDesc.setOnLongClickListener {
            showDialog(adapterOnClick, dialogBox, stockList)
            true
        }
        holder.stkCode.setOnLongClickListener {
            showDialog(adapterOnClick, dialogBox, stockList)
            true
        }
        holder.stkPrice.setOnLongClickListener {
            showDialog(adapterOnClick, dialogBox, stockList)
            true
        }

    }

    override fun getItemCount(): Int {
        return cartItemList.size
    }

    /**
     * Rebinds every row, which also renumbers the prefixes after a line is removed.
     */
    fun reloadData() {
        notifyDataSetChanged()
    }

}
