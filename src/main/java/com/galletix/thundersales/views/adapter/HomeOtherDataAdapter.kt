/*
 * Fills the home screen's "other" section with three fixed rows chosen by position: app version,
 * the web features page and the sync log. Each row's text comes from the list, while its icon and
 * click target depend only on its index. mContext is cast to MainActivity on every tap, and row 0
 * calls its showCheckVersionDialog, so the adapter only works inside that activity. reloadData
 * replaces the list and rebinds all rows.
 */
package com.galletix.thundersales.views.adapter

import android.content.Context
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.galletix.thundersales.R
import com.galletix.thundersales.views.tab.MainActivity
import com.galletix.thundersales.views.tab.home.sync.MobileSyncLog
import com.galletix.thundersales.views.tab.home.thunderSalesWeb.ThunderSalesWebActivity

import java.util.ArrayList

class HomeOtherDataAdapter(private val mContext: Context, private var itemsList: ArrayList<String>) : RecyclerView.Adapter<HomeOtherDataAdapter.SingleItemRowHolder>() {
    override fun onCreateViewHolder(viewGroup: ViewGroup, i: Int): SingleItemRowHolder {
        val v = LayoutInflater.from(mContext).inflate(R.layout.list_home_other, null)
        return SingleItemRowHolder(v)
    }
    override fun onBindViewHolder(holder: SingleItemRowHolder, i: Int) {
        val singleItem = itemsList[i]
        // Only indices 0 to 2 get an icon and title; any further list entries match no branch
        // here.
        when (i) {
            0 -> {
                // The version icon is set before the check, so a row that no longer says "New
                // Version" goes back to it. For example, "New Version 2 available" contains the
                // phrase and shows new1.
                holder.imgView.setImageResource(R.drawable.app_version)
                if (singleItem.contains("New Version")) {
                    holder.imgView.setImageResource(R.drawable.new1)
                }
                holder.tvTitle.text = itemsList[i]
            }
            1 -> {
                holder.imgView.setImageResource(R.drawable.info)
                holder.tvTitle.text = itemsList[i]
            }
            2 -> {
                holder.imgView.setImageResource(R.drawable.sync)
                holder.tvTitle.text = itemsList[i]
            }
        }
        // vm is the row's root view. The listener captures i from this bind, and each bind
        // replaces it, so the row runs the action for its current position.
        holder.vm.setOnClickListener {
            when (i) {
                0 -> {
                    (mContext as MainActivity).showCheckVersionDialog()
                }
                1 -> {
                    val myIntent = Intent(mContext, ThunderSalesWebActivity::class.java)
                    // Opens the web screen with the page extra set to "features".
                    myIntent.putExtra("page", "features")
                    (mContext as MainActivity).startActivity(myIntent)
                    (mContext as MainActivity).overridePendingTransition(R.anim.anim_slide_in_left, R.anim.anim_slide_in_right)
                }
                2 -> {
                    val myIntent = Intent(mContext, MobileSyncLog::class.java)
                    (mContext as MainActivity).startActivity(myIntent)
                    (mContext as MainActivity).overridePendingTransition(R.anim.anim_slide_in_left, R.anim.anim_slide_in_right)
                }
            }
        }
    }

    override fun getItemCount(): Int {
        return itemsList.size
    }

    fun reloadData(list: ArrayList<String>) {
        itemsList = list
        notifyDataSetChanged()
    }

    /**
     * A nested class rather than an inner one; it keeps the root view as vm, which the adapter
     * uses for clicks.
     */
    class SingleItemRowHolder(var vm: View) : RecyclerView.ViewHolder(vm) {
        var tvTitle: TextView = vm.findViewById(R.id.titleTxtView)
        var imgView: ImageView

        init {
            this.imgView = vm.findViewById(R.id.imgView)
        }
    }
}
