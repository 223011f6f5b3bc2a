/*
 * Builds the home screen as a vertical list of sections, where each row hosts a nested
 * RecyclerView. The row's position alone picks its title, orientation and inner adapter: 0 is the
 * image slider, 1 is Transaction, 2 is Dashboard, 3 is Module and 4 is Other. Rows 1 and 2 reuse
 * adapters that the caller assigns to lateinit fields, and the two update methods push new lists
 * into them. A null section list yields no rows, and any position past 4 gets no inner adapter.
 */
package com.galletix.thundersales.views.adapter

import android.annotation.SuppressLint
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.galletix.thundersales.R
import com.galletix.thundersales.models.SectionDataModel
import com.galletix.thundersales.models.Features

class HomeRecViewDataAdapter(private val mContext: Context, private val dataList: ArrayList<SectionDataModel>?) : RecyclerView.Adapter<HomeRecViewDataAdapter.ItemRowHolder>() {

    private var currentView: View? = null

    /**
     * The caller must assign both adapters before rows 1 and 2 bind or before an update method
     * runs, or the access throws UninitializedPropertyAccessException.
     */
    lateinit var dashDataAdapter: HomeDashDataAdapter
    lateinit var recentUseAdapter: HomeRecentUseDataAdapter

    var username: String = ""

    /**
     * This flag only sets the slider row height: 480 when true, 400 otherwise.
     */
    var isPhone = true

    /**
     * These keep the last lists passed to the update methods.
     */
    var transTypeList = ArrayList<Features>()
    var dashBoardList = ArrayList<String>()

    /**
     * Only the nested adapter's reloadData refreshes the dashboard; row 2 of this list is not
     * rebound.
     */
    public fun updateDashAdapter(list: ArrayList<String>) {
        dashBoardList = list
        dashDataAdapter.reloadData(dashBoardList)
    }

    public fun updateRecentUseAdapter(list: ArrayList<Features>) {
        transTypeList = list
        recentUseAdapter.reloadData(transTypeList)
        // Rebinding the Transaction row reattaches recentUseAdapter with a fresh horizontal layout
        // manager.
        notifyItemChanged(1) // target home index
    }

    override fun onCreateViewHolder(parent: ViewGroup, p1: Int): ItemRowHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.list_home_row, null)

        currentView = view

        return ItemRowHolder(view)
    }

    @SuppressLint("SetTextI18n")
    override fun onBindViewHolder(holder: ItemRowHolder, position: Int) {
        // The non-null assertion holds because getItemCount returns 0 for a null list, so no bind
        // happens then. Rows 1 and 2 ignore the section items, while rows 0, 3 and 4 assert them
        // non-null.
        val singleSectionItems = dataList!![position].allItemsInSection
        when (position) {
            0 -> {
                holder.homeLinearLayout.setPadding(0,0,0,-8)
                holder.homeRelativeLayout.setPadding(0,0,0,0)
                holder.itemTitle.visibility = View.GONE
                // A new slider adapter is built on every bind of row 0, so the slider's setup runs
                // again each time.
                val itemListDataAdapter = HomeSliderDataAdapter(mContext, singleSectionItems!!)
                holder.recyclerViewList.layoutManager = LinearLayoutManager(mContext, RecyclerView.VERTICAL, false)
                holder.recyclerViewList.adapter = itemListDataAdapter
                if(isPhone) {
                    // The height is a raw pixel value, not dp, and the width matches the parent.
                    val mParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
                    mParams.height = 480
                    holder.recyclerViewList.layoutParams = mParams
                }else{
                    val mParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
                    mParams.height = 400
                    holder.recyclerViewList.layoutParams = mParams
                }
            }
            1 -> {
                holder.itemTitle.text = "Transaction"
                holder.recyclerViewList.setHasFixedSize(true)

                // Rows 1 to 3 scroll horizontally, while rows 0 and 4 stack vertically.
                holder.recyclerViewList.layoutManager = LinearLayoutManager(mContext, RecyclerView.HORIZONTAL, false)
                holder.recyclerViewList.adapter = recentUseAdapter
            }
            2 -> {
                holder.itemTitle.text = "Dashboard"
                holder.recyclerViewList.setHasFixedSize(true)

                holder.recyclerViewList.layoutManager = LinearLayoutManager(mContext, RecyclerView.HORIZONTAL, false)
                holder.recyclerViewList.adapter = dashDataAdapter
            }
            3 -> {
                // Module and Other rows get new adapters over their own section items on every
                // bind.
                val itemListDataAdapter = HomeModuleDataAdapter(mContext, singleSectionItems!!)
                holder.itemTitle.text = "Module"
                holder.recyclerViewList.setHasFixedSize(true)
                holder.recyclerViewList.layoutManager = LinearLayoutManager(mContext, RecyclerView.HORIZONTAL, false)
                holder.recyclerViewList.adapter = itemListDataAdapter
            }
            4 -> {
                val itemListDataAdapter = HomeOtherDataAdapter(mContext, singleSectionItems!!)
                holder.itemTitle.text = "Other"
                holder.recyclerViewList.layoutManager = LinearLayoutManager(mContext, RecyclerView.VERTICAL, false)
                holder.recyclerViewList.adapter = itemListDataAdapter
            }
        }

        holder.btnMore.setOnClickListener {
        }

    }

    override fun getItemCount(): Int {
        return if (dataList != null) dataList.size else 0

    }

    /**
     * Each row reports its own view type, so a holder is only reused for the same section.
     * Each branch still replaces the layout manager and adapter on every bind.
     */
    override fun getItemViewType(position: Int): Int {
        return position
    }

    /**
     * If the inflated layout lacks any of these five ids, findViewById returns null and the
     * non-null cast throws while the holder is built.
     */
    class ItemRowHolder(view: View) : RecyclerView.ViewHolder(view) {
        var homeLinearLayout = itemView.findViewById<View>(R.id.homeLinearLayout) as LinearLayout
        var homeRelativeLayout = itemView.findViewById<View>(R.id.homeRelativeLayout) as RelativeLayout
        var itemTitle: TextView = itemView.findViewById<View>(R.id.itemTitle) as TextView
        var recyclerViewList: RecyclerView = itemView.findViewById<View>(R.id.recycler_view_list) as RecyclerView
        var btnMore: Button = itemView.findViewById<View>(R.id.btnMore) as Button
    }
}
