/*
 * Shows home-screen shortcut tiles built from a list of Features and turns a tap on a tile into
 * navigation to another screen. Each bound row gets its title plus an icon, picked first by the
 * feature's type and then by its id (type 1) or its exact title text (type 2). A tap passes
 * through a debouncing listener, writes the feature id to the "MyPref" preferences under
 * transTypeID, and then launches an activity through mContext, which must therefore be an
 * Activity. Type 1 tiles and "Check In" are started for a result so the host activity gets the
 * outcome back; the other type 2 tiles are started plainly. reloadData swaps the whole backing
 * list and redraws every row.
 */
package com.galletix.thundersales.views.adapter

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.SystemClock
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.recyclerview.widget.RecyclerView

import com.galletix.thundersales.R
import com.galletix.thundersales.models.Features
import com.galletix.thundersales.views.modules.payment.PaymentCustActivity
import com.galletix.thundersales.views.modules.scan.QRScannerActivity
import com.galletix.thundersales.views.modules.stock.StockListActivity
import com.galletix.thundersales.views.modules.stocktake.StockTakeListingActivity
import com.galletix.thundersales.views.tab.END_TRANS_REQUEST
import com.galletix.thundersales.views.tab.home.dailySales.DailySalesActivity
import com.galletix.thundersales.views.tab.home.dashboard.DashboardActivity
import com.galletix.thundersales.views.tab.home.eClaims.EClaimActivity
import com.galletix.thundersales.views.tab.home.offlineReport.OfflineReportActivity
import com.galletix.thundersales.views.tab.home.vansales.VanSalesActivity
import com.galletix.thundersales.views.tab.order.customer.CustomerActivity
import com.galletix.thundersales.views.tab.report.salesenquiry.SalesEnquiryFilterActivity
import com.galletix.thundersales.views.tab.setting.transhistory.TransHistoryActivity

/**
 * mContext is cast to Activity on every tap that launches a screen, so passing an application or
 * service context makes the cast throw at click time rather than at construction. featureList is a
 * var so reloadData can replace it.
 */
class HomeRecentUseDataAdapter(
    private val mContext: Context,
    private var featureList: ArrayList<Features>,
    private val isPhone: Boolean
) : RecyclerView.Adapter<HomeRecentUseDataAdapter.SingleItemRowHolder>() {

    /**
     * Every row uses the same list_home_trans layout whatever viewType is, since getItemViewType
     * is not overridden.
     */
    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): SingleItemRowHolder {
        val v: View = LayoutInflater.from(mContext).inflate(R.layout.list_home_trans, null)
        return SingleItemRowHolder(v)
    }

    /**
     * Binding runs again each time a recycled holder is reused, so every value set here must be
     * set afresh rather than assumed from an earlier row.
     */
    override fun onBindViewHolder(holder: SingleItemRowHolder, position: Int) {

        val features: Features = featureList[position]
        // The title is reset on each bind, which undoes a "GRN" override left over from a
        // previously bound id-10 row.
        holder.tvTitle.text = features.title

        // The placeholder is set before the lookup so that a type, id or title matching no branch
        // below shows the dummy image rather than the icon of whatever row last used this holder.
        holder.itemImage.setImageResource(R.drawable.dummy)

        when (features.type) {
            1 -> {
                // Type 1 tiles are keyed by numeric id; any id not listed here, such as 7, keeps
                // the dummy icon.
                when (features.id) {
                    1 -> holder.itemImage.setImageResource(R.drawable.trans_qt)
                    2 -> holder.itemImage.setImageResource(R.drawable.trans_so)
                    3 -> holder.itemImage.setImageResource(R.drawable.trans_iv)
                    4 -> holder.itemImage.setImageResource(R.drawable.trans_cs)
                    5 -> holder.itemImage.setImageResource(R.drawable.trans_cn)
                    6 -> holder.itemImage.setImageResource(R.drawable.trans_or)
                    11 -> holder.itemImage.setImageResource(R.drawable.trans_do)
                    10 -> {
                        holder.itemImage.setImageResource(R.drawable.trans_grn)
                        // For id 10 the displayed text replaces features.title, but the click
                        // handler and its Toast still use the original features.title.
                        holder.tvTitle.text = "GRN"

                    }
                }
            }
            2 -> {
                // Type 2 tiles are matched on exact, case-sensitive title text, so a title that
                // differs in spelling or spacing falls through to the dummy icon.
                when (features.title) {
                    "Check In" -> holder.itemImage.setImageResource(R.drawable.check_in)

                    "Dashboard" -> holder.itemImage.setImageResource(R.drawable.sales_dashboard1)
                    "Van Sales" -> holder.itemImage.setImageResource(R.drawable.vansales)
                    "Sales Enquiry" -> holder.itemImage.setImageResource(R.drawable.sales_enquiry)
                    "Daily Sales" -> holder.itemImage.setImageResource(R.drawable.daily_sales_report)
                    "E-Claims" -> holder.itemImage.setImageResource(R.drawable.e_claim)
                    "Offline Report" -> holder.itemImage.setImageResource(R.drawable.business_report_4)
                    "Customer List" -> holder.itemImage.setImageResource(R.drawable.mod_customers)
                    "Stock Take" -> holder.itemImage.setImageResource(R.drawable.stock_take)
                    "Stock List" -> holder.itemImage.setImageResource(R.drawable.mod_stocks)
                    "History" -> holder.itemImage.setImageResource(R.drawable.trans_history_1)
                }
            }
        }

        // A new SafeClickListener is created on every bind, so the one-second debounce window
        // starts fresh whenever a holder is rebound. The lambda captures this bind's features, so
        // a recycled holder always acts on the row it currently shows.
        holder.itemView.setSafeOnClickListener { v ->
            Toast.makeText(mContext, features.title, Toast.LENGTH_SHORT).show()

            // The id is stored before any screen is launched, so the next screen can read
            // transTypeID from "MyPref". apply() updates the in-memory preferences at once and
            // writes to disk in the background. Titles with no launch branch still show the Toast
            // and write the preference.
            val sharedPref: SharedPreferences =
                mContext.getSharedPreferences("MyPref", Context.MODE_PRIVATE)
            val editor: SharedPreferences.Editor = sharedPref.edit()
            editor.putInt("transTypeID", features.id)
            editor.apply()

            // A type other than 1 or 2 matches nothing here, so the tap does nothing beyond the
            // Toast and the preference write.
            when (features.type) {
                1 -> {
                    // Id 6 goes to the payment flow under request code 10001; every other type 1
                    // id goes to the customer picker under END_TRANS_REQUEST, so the host's
                    // onActivityResult can tell the two apart by request code.
                    if (features.id == 6) {
                        val intent = Intent(mContext as Activity, PaymentCustActivity::class.java)
                        // FLAG_ACTIVITY_SINGLE_TOP reuses the target if it is already on top of
                        // the task, delivering the intent through onNewIntent instead of creating
                        // a second copy.
                        intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
                        intent.putExtra("isFromHome", true)
                        intent.putExtra("isFromModule", false)
                        intent.putExtra("transTypeID", features.id)
                        mContext.startActivityForResult(
                            intent,
                            10001
                        )
                        // Called directly after the start call, this sets the animations for that
                        // transition; calling it later would not affect the transition just
                        // started.
                        mContext.overridePendingTransition(
                            R.anim.anim_slide_in_left, R.anim.anim_slide_in_right
                        )
                    } else {
                        val intent = Intent(mContext as Activity, CustomerActivity::class.java)
                        intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
                        intent.putExtra("isFromHome", true)
                        intent.putExtra("isFromModule", false)
                        intent.putExtra("transTypeID", features.id)
                        // The result goes to the Activity that mContext refers to, not to this
                        // adapter.
                        mContext.startActivityForResult(intent, END_TRANS_REQUEST)
                        mContext.overridePendingTransition(
                            R.anim.anim_slide_in_left,
                            R.anim.anim_slide_in_right
                        )
                    }
                }
                2 -> {
                    when (features.title) {
                        "Check In" -> {
                            val intent = Intent(mContext as Activity, CustomerActivity::class.java)
                            intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
                            intent.putExtra("isFromHome", true)
                            intent.putExtra("isFromModule", false)
                            intent.putExtra("isCheckIn", true)
                            // The extra carries the fixed value 9 whatever features.id is, while
                            // the preference written above still holds features.id.
                            intent.putExtra("transTypeID", 9)
                            mContext.startActivityForResult(
                                intent,
                                END_TRANS_REQUEST
                            )
                            mContext.overridePendingTransition(
                                R.anim.anim_slide_in_left,
                                R.anim.anim_slide_in_right
                            )
                        }
                        "Stock List" -> {
                            // From here on, each title only opens its screen with startActivity,
                            // so no result comes back to the host.
                            val intent = Intent(mContext as Activity, StockListActivity::class.java)
                            intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
                            mContext.startActivity(intent)
                            mContext.overridePendingTransition(
                                R.anim.anim_slide_in_left,
                                R.anim.anim_slide_in_right
                            )
                        }
                        "Stock Take" -> {
                            val intent = Intent(mContext as Activity, StockTakeListingActivity::class.java)
                            intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
                            mContext.startActivity(intent)
                            mContext.overridePendingTransition(
                                R.anim.anim_slide_in_left,
                                R.anim.anim_slide_in_right
                            )
                        }
                        "Customer List" -> {
                            // Unlike the type 1 and "Check In" launches, this one sets
                            // isFromModule to true, passes no transTypeID extra, and expects no
                            // result.
                            val intent = Intent(mContext as Activity, CustomerActivity::class.java)
                            intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
                            intent.putExtra("isFromHome", true)
                            intent.putExtra("isFromModule", true)
                            mContext.startActivity(intent)
                            mContext.overridePendingTransition(
                                R.anim.anim_slide_in_left,
                                R.anim.anim_slide_in_right
                            )
                        }
                        "Data Scanner" -> {
                            // No icon branch in onBindViewHolder matches "Data Scanner", so a tile
                            // with this title shows the dummy image.
                            val intent = Intent(mContext as Activity, QRScannerActivity::class.java)
                            intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
                            mContext.startActivity(intent)
                            mContext.overridePendingTransition(
                                R.anim.anim_slide_in_left,
                                R.anim.anim_slide_in_right
                            )
                        }
                        "History" -> {
                            val intent = Intent(mContext as Activity, TransHistoryActivity::class.java)
                            intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
                            mContext.startActivity(intent)
                            mContext.overridePendingTransition(
                                R.anim.anim_slide_in_left,
                                R.anim.anim_slide_in_right
                            )
                        }
                        "Dashboard" -> {
                            val intent = Intent(mContext as Activity, DashboardActivity::class.java)
                            intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
                            mContext.startActivity(intent)
                            mContext.overridePendingTransition(
                                R.anim.anim_slide_in_left,
                                R.anim.anim_slide_in_right
                            )
                        }
                        "Van Sales" -> {
                            val intent = Intent(mContext as Activity, VanSalesActivity::class.java)
                            intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
                            mContext.startActivity(intent)
                            mContext.overridePendingTransition(
                                R.anim.anim_slide_in_left,
                                R.anim.anim_slide_in_right
                            )
                        }
                        "Sales Enquiry" -> {
                            val intent = Intent(mContext as Activity, SalesEnquiryFilterActivity::class.java)
                            intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
                            mContext.startActivity(intent)
                            mContext.overridePendingTransition(
                                R.anim.anim_slide_in_left,
                                R.anim.anim_slide_in_right
                            )
                        }
                        "Daily Sales" -> {
                            val intent = Intent(mContext as Activity, DailySalesActivity::class.java)
                            intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
                            mContext.startActivity(intent)
                            mContext.overridePendingTransition(
                                R.anim.anim_slide_in_left,
                                R.anim.anim_slide_in_right
                            )
                        }
                        "E-Claims" -> {
                            val intent = Intent(mContext as Activity, EClaimActivity::class.java)
                            intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
                            mContext.startActivity(intent)
                            mContext.overridePendingTransition(
                                R.anim.anim_slide_in_left,
                                R.anim.anim_slide_in_right
                            )
                        }
                        "Offline Report" -> {
                            val intent = Intent(mContext as Activity, OfflineReportActivity::class.java)
                            intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
                            mContext.startActivity(intent)
                            mContext.overridePendingTransition(
                                R.anim.anim_slide_in_left,
                                R.anim.anim_slide_in_right
                            )
                        }
                    }
                }
            }
        }
    }

    /**
     * Reads the current list on each call, so the count follows a swap done by reloadData.
     */
    override fun getItemCount(): Int {
        return featureList.size
    }

    /**
     * Inner so it can refer to the enclosing adapter; both ids must exist in list_home_trans,
     * otherwise findViewById returns null and the non-null property assignment throws when the
     * holder is created.
     */
    inner class SingleItemRowHolder(view: View) : RecyclerView.ViewHolder(view) {
        var tvTitle: TextView = view.findViewById(R.id.tvTitle)
        var itemImage: ImageView = view.findViewById(R.id.itemImage)
    }

    // Ignores clicks arriving within defaultInterval ms of the last accepted one.
    class SafeClickListener(
        private var defaultInterval: Int = 1000,
        private val onSafeCLick: (View) -> Unit
    ) :
        View.OnClickListener {
        /**
         * Starts at 0 and elapsedRealtime counts from boot, so the first tap is accepted unless
         * the device booted less than defaultInterval ms earlier.
         */
        private var lastTimeClicked: Long = 0
        override fun onClick(v: View) {
            // Example: a tap accepted at 5000 ms, another at 5600 ms gives 600 < 1000 and is
            // dropped, while one at 6100 ms gives 1100 and goes through. A dropped tap does not
            // move lastTimeClicked, so a steady stream of taps still lets one through each
            // interval.
            if (SystemClock.elapsedRealtime() - lastTimeClicked < defaultInterval) {
                return
            }
            // The time is recorded before the callback runs, so a tap that arrives while
            // onSafeCLick is still running is measured against this click.
            lastTimeClicked = SystemClock.elapsedRealtime()
            onSafeCLick(v)
        }
    }

    /**
     * A member extension, so it can only be called inside this adapter; it always uses the default
     * 1000 ms interval.
     */
    fun View.setSafeOnClickListener(onSafeClick: (View) -> Unit) {
        val safeClickListener = SafeClickListener {
            onSafeClick(it)
        }
        setOnClickListener(safeClickListener)
    }

    /**
     * Keeps a reference to the caller's list rather than a copy, so later changes the caller makes
     * to typeList show up here without a notify call. notifyDataSetChanged rebinds every visible
     * row and does not animate individual changes.
     */
    fun reloadData(typeList: ArrayList<Features>) {
        featureList = typeList
        notifyDataSetChanged()
    }
}
