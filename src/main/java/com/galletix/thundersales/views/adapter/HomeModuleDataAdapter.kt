/*
 * Shows the home module tiles, where each list entry is a module label and the exact text picks
 * the tile's icon and the screen it opens. The position does not matter, so the caller can reorder
 * or leave out modules freely. Labels that match no case keep the placeholder icon, and tapping
 * them only shows a toast. "Customer List" and "Check In" both open CustomerActivity, told apart
 * only by their intent extras. "Check In" is the one started for a result, under
 * END_TRANS_REQUEST, so the hosting activity handles its outcome. reloadData replaces the list and
 * rebinds every tile.
 */
package com.galletix.thundersales.views.adapter

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.recyclerview.widget.RecyclerView

import com.galletix.thundersales.R
import com.galletix.thundersales.views.modules.scan.QRScannerActivity
import com.galletix.thundersales.views.modules.stock.StockListActivity
import com.galletix.thundersales.views.modules.stocktake.StockTakeListingActivity
import com.galletix.thundersales.views.tab.END_TRANS_REQUEST
import com.galletix.thundersales.views.tab.home.dashboard.DashboardActivity
import com.galletix.thundersales.views.tab.order.customer.CustomerActivity
import com.galletix.thundersales.views.tab.setting.transhistory.TransHistoryActivity

import java.util.ArrayList

/**
 * mContext is used for inflation and is also cast to Activity on every tap, so it has to be an
 * Activity.
 */
class HomeModuleDataAdapter(private val mContext: Context, private var itemsList: ArrayList<String>) : RecyclerView.Adapter<HomeModuleDataAdapter.SingleItemRowHolder>() {

    override fun onCreateViewHolder(viewGroup: ViewGroup, i: Int): SingleItemRowHolder {
        // Inflates through mContext rather than the parent's context; both give the same layout
        // here.
        val v = LayoutInflater.from(mContext).inflate(R.layout.list_home_trans, null)
        return SingleItemRowHolder(v)
    }

    override fun onBindViewHolder(holder: SingleItemRowHolder, i: Int) {
        val singleItem = itemsList[i]
        holder.tvTitle.text = singleItem
        // The placeholder is set first, so a recycled holder whose new label matches nothing does
        // not keep the previous module's icon.
        holder.itemImage.setImageResource(R.drawable.dummy)

        // Matching is exact and case-sensitive, so "stock list" or a trailing space falls through
        // to the placeholder. The caller's labels must be spelled exactly as written here.
        when(singleItem) {
            "Customer List" -> holder.itemImage.setImageResource(R.drawable.mod_customers)
            "Dashboard" -> holder.itemImage.setImageResource(R.drawable.business_report)
            "Stock List" -> holder.itemImage.setImageResource(R.drawable.mod_stocks)
            "Stock Take" -> holder.itemImage.setImageResource(R.drawable.stock_take)
            "Data Scanner" -> holder.itemImage.setImageResource(R.drawable.mod_scanning)
            "Check In" -> holder.itemImage.setImageResource(R.drawable.check_in)
            "History" -> holder.itemImage.setImageResource(R.drawable.trans_history)
        }

        // The lambda captures singleItem from this bind, and every rebind installs a new listener,
        // so a recycled tile opens the module it now shows.
        holder.itemView.setOnClickListener {
            // Each tap toasts the label first, whether or not it matches a module.
            Toast.makeText(mContext, singleItem, Toast.LENGTH_SHORT).show()

            when(singleItem) {
                "Customer List" -> {
                    val myIntent = Intent(mContext, CustomerActivity::class.java)
                    myIntent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
                    // These two flags mark a plain customer list opened from the home module grid,
                    // in contrast with the Check In launch below.
                    myIntent.putExtra("isFromHome", true)
                    myIntent.putExtra("isFromModule", true)
                    (mContext as Activity).startActivity(myIntent)
                    (mContext as Activity).overridePendingTransition(R.anim.anim_slide_in_left, R.anim.anim_slide_in_right)
                }
                "Dashboard" -> {
                    val myIntent = Intent(mContext, DashboardActivity::class.java)
                    // The remaining modules start plain activities with no extras and no result
                    // expected.
                    myIntent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
                    (mContext as Activity).startActivity(myIntent)
                    (mContext as Activity).overridePendingTransition(R.anim.anim_slide_in_left, R.anim.anim_slide_in_right)
                }
                "Stock List" -> {
                    val myIntent = Intent(mContext, StockListActivity::class.java)
                    myIntent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
                    (mContext as Activity).startActivity(myIntent)
                    (mContext as Activity).overridePendingTransition(R.anim.anim_slide_in_left, R.anim.anim_slide_in_right)
                }
                "Stock Take" -> {
                    val myIntent = Intent(mContext, StockTakeListingActivity::class.java)
                    myIntent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
                    (mContext as Activity).startActivity(myIntent)
                    (mContext as Activity).overridePendingTransition(R.anim.anim_slide_in_left, R.anim.anim_slide_in_right)
                }

                "Data Scanner" -> {
                    val myIntent = Intent(mContext, QRScannerActivity::class.java)
                    myIntent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
                    (mContext as Activity).startActivity(myIntent)
                    (mContext as Activity).overridePendingTransition(R.anim.anim_slide_in_left, R.anim.anim_slide_in_right)
                }

                "Check In" -> {
                    // Check In reuses the customer screen with isFromModule set to false,
                    // isCheckIn set to true and transaction type 9. It is started for a result, so
                    // the activity hosting this adapter gets the outcome under END_TRANS_REQUEST.
                    val myIntent = Intent(mContext, CustomerActivity::class.java)
                    myIntent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
                    myIntent.putExtra("isFromHome", true)
                    myIntent.putExtra("isFromModule", false)
                    myIntent.putExtra("isCheckIn", true)
                    myIntent.putExtra("transTypeID", 9)
                    (mContext as Activity).startActivityForResult(myIntent,
                        END_TRANS_REQUEST)
                    (mContext as Activity).overridePendingTransition(R.anim.anim_slide_in_left, R.anim.anim_slide_in_right)
                }

                "History" -> {
                    val myIntent = Intent(mContext, TransHistoryActivity::class.java)
                    myIntent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
                    (mContext as Activity).startActivity(myIntent)
                    (mContext as Activity).overridePendingTransition(R.anim.anim_slide_in_left, R.anim.anim_slide_in_right)
                }
            }
        }
    }
    override fun getItemCount(): Int {
        return itemsList.size
    }
    /**
     * Keeps a reference to tempList rather than a copy and redraws every tile through
     * notifyDataSetChanged.
     */
    fun reloadData(tempList: ArrayList<String>) {
        itemsList = tempList
        notifyDataSetChanged()
    }
    /**
     * Finds the title and icon views once per holder so each bind skips the lookups.
     */
    inner class SingleItemRowHolder(view: View) : RecyclerView.ViewHolder(view) {
        var tvTitle: TextView
        var itemImage: ImageView
        init {
            this.tvTitle = view.findViewById(R.id.tvTitle)
            this.itemImage = view.findViewById(R.id.itemImage)
        }
    }
}
