/*
 * Drives a RecyclerView of sales totals in which each row is bound by its position to a title, an
 * icon and an amount read from salesList at that same index. Tapping a row opens the sales
 * collection summary screen, passing whether the tapped row was the pending one. The constructor
 * supplies the first list, and reloadData later swaps in a new one and rebinds every row.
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
import com.galletix.thundersales.utils.extension.currency
import com.galletix.thundersales.utils.extension.toStringAsFixed
import com.galletix.thundersales.views.tab.home.salesCollection.SalesCollectionSummaryActivity

// Shows the pending sales total (position 0) and today's sales total (position 1)
class HomeSalesDataAdapter(private val mContext: Context,
                           private var salesList: ArrayList<Double>) : RecyclerView.Adapter<HomeSalesDataAdapter.SingleItemRowHolder>() {
    /**
     * Holds no state between taps, because each click sets it again from the tapped position
     * before it is sent.
     */
    private var isPending = true

    override fun onCreateViewHolder( viewGroup: ViewGroup, viewType: Int): SingleItemRowHolder {

        // Inflate layout
        val v = LayoutInflater.from(viewGroup.context).inflate(R.layout.home_sales_collection, null)

        return SingleItemRowHolder(v)
    }

    override fun onBindViewHolder(holder: SingleItemRowHolder, i: Int) {

        when (i) {
            0 -> {
                // Position 0 reads salesList[0] and position 1 reads salesList[1], so each row's
                // amount comes from its own index. The value is formatted to two decimals before
                // currency is applied.
                holder.amountTxtView.text = currency(toStringAsFixed(salesList[0], 2))
                holder.titleTxtView.text = mContext.getString(R.string.txt_pending_sales)
                holder.imgView.setImageResource(R.drawable.in_progress)
            }
            1 -> {
                holder.amountTxtView.text = currency(toStringAsFixed(salesList[1], 2))
                holder.titleTxtView.text = mContext.getString(R.string.txt_today_sales)
                holder.imgView.setImageResource(R.drawable.completed)
            }
        }

        // The lambda captures the position i given at bind time. The itemView is the view passed
        // to the holder, so this listener replaces the toast listener set in the holder's init.
        holder.itemView.setOnClickListener {

            isPending = true

            // Only position 0 counts as pending, so position 0 sends true and every other position
            // sends false.
            if(i != 0)
                isPending = false

            // The click requires mContext to be an Activity, or this cast throws a
            // ClassCastException.
            val activity = mContext as Activity
            val intent = Intent(activity, SalesCollectionSummaryActivity::class.java)
            intent.putExtra("isPending", isPending)
            intent.putExtra("isSales", true)
            // With FLAG_ACTIVITY_SINGLE_TOP, a summary activity already on top is reused rather
            // than a second one being stacked.
            intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
            activity.startActivity(intent)
            activity.overridePendingTransition(R.anim.anim_slide_in_left, R.anim.anim_slide_in_right)
        }
    }

    override fun getItemCount(): Int = salesList.size

    /**
     * Keeps a reference to the caller's list rather than a copy, so later changes to that list
     * show up on the next bind.
     */
    fun reloadData(list: ArrayList<Double>) {
        this.salesList = list
        notifyDataSetChanged()
    }

    inner class SingleItemRowHolder(view: View) : RecyclerView.ViewHolder(view) {

        var titleTxtView: TextView
        var amountTxtView: TextView
        var imgView: ImageView

        init {

            // Each lookup throws if the layout lacks the id or the view is of another type.
            this.titleTxtView = view.findViewById<View>(R.id.titleTxtView) as TextView
            this.amountTxtView = view.findViewById<View>(R.id.amountTxtView) as TextView
            this.imgView = view.findViewById<View>(R.id.imgView) as ImageView

            view.setOnClickListener { v ->

                Toast.makeText(v.context, titleTxtView.text, Toast.LENGTH_SHORT).show()
            }
        }
    }
}
