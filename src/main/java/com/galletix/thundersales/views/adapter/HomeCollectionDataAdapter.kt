/*
 * Shows collection totals on the home screen as a RecyclerView of cards, each bound from one
 * Double in collectionList. Position 0 is labelled as pending collections and position 1 as
 * today's collections, each with its own icon. Tapping a card opens SalesCollectionSummaryActivity
 * with extras saying which of the two was chosen and that the launch is for collections rather
 * than sales. reloadData swaps in a new list and redraws every card.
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

class HomeCollectionDataAdapter(
    private val mContext: Context,
    private var collectionList: ArrayList<Double>
) :
    RecyclerView.Adapter<HomeCollectionDataAdapter.SingleItemRowHolder>() {
    /**
     * Set from the tapped position just before each launch; its starting value is not read before
     * a click sets it.
     */
    private var isPending = true

    override fun onCreateViewHolder(viewGroup: ViewGroup, i: Int): SingleItemRowHolder {
        val v: View =
            LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.home_sales_collection, null)

        return SingleItemRowHolder(v)
    }

    override fun onBindViewHolder(holder: SingleItemRowHolder, i: Int) {
        // Only positions 0 and 1 get a title, amount and icon here; any further position is not
        // filled in by this method.
        when (i) {

            0 -> {
                // The amount goes through toStringAsFixed with 2 and then currency before display.
                holder.amountTxtView.text = currency(toStringAsFixed(collectionList[0], 2))
                holder.titleTxtView.text = mContext.getString(R.string.txt_pending_collection)
                holder.imgView.setImageResource(R.drawable.in_progress)
            }

            1 -> {
                holder.amountTxtView.text = currency(toStringAsFixed(collectionList[1], 2))
                holder.titleTxtView.text = mContext.getString(R.string.txt_today_collection)
                holder.imgView.setImageResource(R.drawable.completed)
            }

        }

        holder.itemView.setOnClickListener {
            var mIntent: Intent

            // The first item shows pending collections, the second today's collections
            isPending = i == 0
            // The cast requires the adapter to be built with an Activity as its context, since
            // starting the screen and overriding the transition need one.
            val activity = mContext as Activity
            mIntent = Intent(activity, SalesCollectionSummaryActivity::class.java)
            // SINGLE_TOP reuses the summary screen if it is already on top of the task instead of
            // stacking a second copy.
            mIntent.apply { flags = Intent.FLAG_ACTIVITY_SINGLE_TOP }
            mIntent.putExtra("isPending", isPending)
            // isSales is always false here, marking the launch as a collection view; isPending
            // carries true for position 0 and false for position 1.
            mIntent.putExtra("isSales", false)
            activity.startActivity(mIntent)
            activity.overridePendingTransition(
                R.anim.anim_slide_in_left,
                R.anim.anim_slide_in_right
            )

        }
    }

    override fun getItemCount(): Int {
        return collectionList.size
    }

    /**
     * Replaces the list reference rather than copying it, then redraws all cards; a list of
     * [1200.0, 350.5] yields two cards.
     */
    fun reloadData(list: ArrayList<Double>) {
        this.collectionList = list
        notifyDataSetChanged()
    }

    inner class SingleItemRowHolder(view: View) : RecyclerView.ViewHolder(view) {
        var titleTxtView: TextView
        var amountTxtView: TextView
        var imgView: ImageView

        init {
            titleTxtView = view.findViewById(R.id.titleTxtView)
            amountTxtView = view.findViewById(R.id.amountTxtView)
            imgView = view.findViewById(R.id.imgView)

            view.setOnClickListener {
                Toast.makeText(view.context, titleTxtView.text, Toast.LENGTH_SHORT).show()
            }
        }


    }

}
