/*
 * Turns a list of strings into the home dashboard cards, where a card's position, not its text,
 * picks its title, description label, icon and click target. Position 0 shows the username with
 * the string as its description, 1 shows the string with a sales-target label and targetAchieve, 2
 * shows last sync and 3 to 5 show totals. Taps on cards 0 to 2 open an activity through mContext
 * cast to Activity; card 0 uses startActivityForResult with END_COMPANY_REQUEST, so the hosting
 * activity gets the company screen's result. reloadData swaps in a new list and rebinds every
 * card.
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
import com.galletix.thundersales.views.tab.END_COMPANY_REQUEST
import com.galletix.thundersales.views.tab.home.company.CompanyActivity
import com.galletix.thundersales.views.tab.home.salestarget.SalesTargetActivity
import com.galletix.thundersales.views.tab.home.sync.LastSyncActivity

import java.util.ArrayList

/**
 * mContext has to be an Activity because the click handlers cast it. targetAchieve is fixed at
 * construction, and reloadData replaces only the list, so a new target value needs a new adapter.
 */
class HomeDashDataAdapter(private val mContext: Context, private var username: String, private var dashboardList: ArrayList<String>, private val targetAchieve: String) : RecyclerView.Adapter<HomeDashDataAdapter.SingleItemRowHolder>() {
    override fun onCreateViewHolder(viewGroup: ViewGroup, i: Int): SingleItemRowHolder {
        val v = LayoutInflater.from(viewGroup.context).inflate(R.layout.home_dashboard, null)
        return SingleItemRowHolder(v)
    }
    override fun onBindViewHolder(holder: SingleItemRowHolder, i: Int) {
        val singleItem = dashboardList[i]

        // Hidden on every bind because a recycled holder may still show it from position 1; only
        // branch 1 makes it visible again.
        holder.targetDesc.visibility = View.INVISIBLE
        // Default tap shows a toast of the current title. Branches 0 to 2 replace this listener,
        // so cards 3 to 5 keep only the toast.
        holder.itemView.setOnClickListener { Toast.makeText(holder.itemView.context, holder.tvTitle.text, Toast.LENGTH_SHORT).show() }

        // The index decides the meaning. For example, with ["Acme", "1200", "10:30", "5", "8",
        // "40"], card 0 shows the username over "Acme", card 1 shows "1200" with the target text,
        // and card 5 shows "40" as total stock. Only indices 0 to 5 set text, icons and targets
        // here.
        when (i) {
            0 -> {
                holder.tvTitle.text = username
                // An empty string at index 0 shows "-" so the description line is never blank.
                holder.tvDesc.text = if(singleItem.isEmpty()) "-" else singleItem
                holder.itemImage.setImageResource(R.drawable.ic_me_black_24dp)

                holder.itemView.setOnClickListener {
                    val myIntent = Intent(mContext, CompanyActivity::class.java)
                    // FLAG_ACTIVITY_SINGLE_TOP reuses the activity when it is already on top
                    // instead of stacking a second copy; every branch here sets it.
                    myIntent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
                    (mContext as Activity).startActivityForResult(myIntent, END_COMPANY_REQUEST)
                    (mContext as Activity).overridePendingTransition(R.anim.anim_slide_in_left, R.anim.anim_slide_in_right)
                }
            }
            1 -> {
                holder.tvTitle.text = singleItem
                holder.tvDesc.text = mContext.getString(R.string.home_str_estimate_sales_target)
                holder.targetDesc.visibility = View.VISIBLE
                // targetAchieve goes into the extra line, while the list entry at index 1 becomes
                // the title.
                holder.targetDesc.text = targetAchieve
                holder.itemImage.setImageResource(R.drawable.ic_money_black)

                holder.itemView.setOnClickListener {
                    val myIntent = Intent(mContext, SalesTargetActivity::class.java)
                    myIntent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
                    (mContext as Activity).startActivity(myIntent)
                    (mContext as Activity).overridePendingTransition(R.anim.anim_slide_in_left, R.anim.anim_slide_in_right)
                }
            }
            2 -> {
                holder.tvTitle.text = singleItem
                holder.tvDesc.text = mContext.getString(R.string.home_str_last_sync_time)
                holder.itemImage.setImageResource(R.drawable.ic_sync_black)

                holder.itemView.setOnClickListener {
                    val myIntent = Intent(mContext, LastSyncActivity::class.java)
                    myIntent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
                    (mContext as Activity).startActivity(myIntent)
                    (mContext as Activity).overridePendingTransition(R.anim.anim_slide_in_left, R.anim.anim_slide_in_right)
                }
            }
            3 -> {
                holder.tvTitle.text = singleItem
                holder.tvDesc.text = mContext.getString(R.string.home_str_tol_trans)
                holder.itemImage.setImageResource(R.drawable.ic_folder_black_24dp)
            }
            4 -> {
                holder.tvTitle.text = singleItem
                holder.tvDesc.text = mContext.getString(R.string.home_str_tol_cust)
                holder.itemImage.setImageResource(R.drawable.ic_customer_black_24dp)
            }
            5 -> {
                holder.tvTitle.text = singleItem
                holder.tvDesc.text = mContext.getString(R.string.home_str_tol_stk)
                holder.itemImage.setImageResource(R.drawable.ic_stock)
            }
        }
    }
    override fun getItemCount(): Int {
        return dashboardList.size
    }

    /**
     * Stores the caller's list object and calls notifyDataSetChanged, so every visible card
     * rebinds with no diffing; getItemCount then reports the new size.
     */
    fun reloadData(list: ArrayList<String>) {
        dashboardList = list
        notifyDataSetChanged()
    }

    inner class SingleItemRowHolder(view: View) : RecyclerView.ViewHolder(view) {
        var tvTitle: TextView
        var tvDesc: TextView
        var itemImage: ImageView
        var targetDesc: TextView

        init {
            this.tvTitle = view.findViewById(R.id.dashTitle)
            this.tvDesc = view.findViewById(R.id.dashDesc)
            this.itemImage = view.findViewById(R.id.dashImg)
            this.targetDesc = view.findViewById(R.id.targetDesc)

            // Set once when the holder is created. Each bind replaces it, because holder.itemView
            // is this same view.
            view.setOnClickListener { Toast.makeText(view.context, tvTitle.text, Toast.LENGTH_SHORT).show()  }
        }
    }
}
