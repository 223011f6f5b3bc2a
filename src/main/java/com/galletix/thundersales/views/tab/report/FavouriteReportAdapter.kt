/*
 * Shows the user's favourite reports as a tappable list and routes each tap to a report screen
 * chosen by the row's sub_module text. Unknown names open a custom report when the row carries a
 * udf link, and a subscription notice otherwise. A long press asks for confirmation, then removes
 * the report from both lists and saves the remaining names as JSON in shared preferences. It then
 * asks the owning fragment to rebuild its sections. favReportList holds the models that drive the
 * rows, while favReport holds the plain names that are saved, so the two must stay in step.
 */
package com.galletix.thundersales.views.tab.report

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast

import androidx.recyclerview.widget.RecyclerView

import com.google.gson.Gson
import com.galletix.thundersales.R
import com.galletix.thundersales.models.ReportHasModule
import com.galletix.thundersales.views.tab.report.aging.AgingCustActivity
import com.galletix.thundersales.views.tab.report.customreport.CustomReportActivity
import com.galletix.thundersales.views.tab.report.orderstatus.OrderStatusActivity
import com.galletix.thundersales.views.tab.report.outstandingso.OutstandingSOActivity
import com.galletix.thundersales.views.tab.report.salescn.SalesCNActivity
import com.galletix.thundersales.views.tab.report.salesdo.SalesDOActivity
import com.galletix.thundersales.views.tab.report.salesenquiry.SalesEnquiryActivity
import com.galletix.thundersales.views.tab.report.salesiv.SalesIVActivity
import com.galletix.thundersales.views.tab.report.summary.SummaryReportActivity

/**
 * Both lists are var so reloadData can swap them in. mContext must be an Activity, because the
 * click handler casts it to one.
 */
class FavouriteReportAdapter(private val mContext: Context, private var favReportList: ArrayList<ReportHasModule>, private var favReport: ArrayList<String>, private val myPref: SharedPreferences, private val reportFrag: ReportFragment) : RecyclerView.Adapter<FavouriteReportAdapter.SingleItemRowHolder>() {

    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): SingleItemRowHolder {
        val view = LayoutInflater.from(mContext).inflate(R.layout.list_fav_report, null)
        return SingleItemRowHolder(view)
    }

    override fun onBindViewHolder(holder: SingleItemRowHolder, position: Int) {
        val singleModule = favReportList[position]

        // The row shows sub_module as is, except that "Aging" is shown as "Aging Report". The
        // click still matches on the raw sub_module, which is why the when below accepts both
        // spellings for the aging screen.
        holder.reportTitle.text = singleModule.sub_module
        if (singleModule.sub_module == "Aging") {
            holder.reportTitle.text = "Aging Report"
        }

        val sectionName = singleModule.sub_module
        holder.itemView.setOnClickListener { v ->
            val act = mContext as Activity
            Toast.makeText(v.context, sectionName, Toast.LENGTH_SHORT).show()
            when (singleModule.sub_module) {
                "Aging Report", "Aging" -> {
                    val mIntent = Intent(act, AgingCustActivity::class.java)
                    // SINGLE_TOP reuses the target activity if it is already on top of the stack,
                    // so a double tap does not stack a duplicate screen. Every branch below
                    // follows the same start-then-animate pattern.
                    mIntent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
                    mContext.startActivity(mIntent)
                    mContext.overridePendingTransition(R.anim.anim_slide_in_left, R.anim.anim_slide_in_right)
                }
                "Credit Note Report" -> {
                    val cnIntent = Intent(act, SalesCNActivity::class.java)
                    cnIntent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
                    mContext.startActivity(cnIntent)
                    mContext.overridePendingTransition(R.anim.anim_slide_in_left, R.anim.anim_slide_in_right)
                }
                "Summary Report" -> {
                    val summaryIntent = Intent(act, SummaryReportActivity::class.java)
                    summaryIntent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
                    mContext.startActivity(summaryIntent)
                    mContext.overridePendingTransition(R.anim.anim_slide_in_left, R.anim.anim_slide_in_right)
                }
                "Delivery Order Report" -> {
                    val doIntent = Intent(act, SalesDOActivity::class.java)
                    doIntent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
                    mContext.startActivity(doIntent)
                    mContext.overridePendingTransition(R.anim.anim_slide_in_left, R.anim.anim_slide_in_right)
                }
                "Outstanding SO Report" -> {
                    val ostIntent = Intent(act, OutstandingSOActivity::class.java)
                    ostIntent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
                    mContext.startActivity(ostIntent)
                    mContext.overridePendingTransition(R.anim.anim_slide_in_left, R.anim.anim_slide_in_right)
                }
                "Sales Invoice Report" -> {
                    val ivIntent = Intent(act, SalesIVActivity::class.java)
                    ivIntent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
                    mContext.startActivity(ivIntent)
                    mContext.overridePendingTransition(R.anim.anim_slide_in_left, R.anim.anim_slide_in_right)
                }
                "Sales Enquiry" -> {
                    val seIntent = Intent(act, SalesEnquiryActivity::class.java)
                    seIntent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
                    mContext.startActivity(seIntent)
                    mContext.overridePendingTransition(R.anim.anim_slide_in_left, R.anim.anim_slide_in_right)
                }
                "Order Status Report" -> {
                    val osIntent = Intent(act, OrderStatusActivity::class.java)
                    osIntent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
                    mContext.startActivity(osIntent)
                    mContext.overridePendingTransition(R.anim.anim_slide_in_left, R.anim.anim_slide_in_right)
                }
                else -> {
                    // The link must be non-empty and not the literal text "null". For example, a
                    // udf of "" or "null" falls through to the subscription dialog.
                    if (singleModule.udf.length > 0 && singleModule.udf != "null") {
                        val customIntent = Intent(act, CustomReportActivity::class.java)
                        customIntent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
                        // CustomReportActivity receives the link and the raw sub_module as its
                        // title under these two extra keys.
                        customIntent.putExtra("udfLink", singleModule.udf)
                        customIntent.putExtra("reportTitle", singleModule.sub_module)
                        mContext.startActivity(customIntent)
                        mContext.overridePendingTransition(R.anim.anim_slide_in_left, R.anim.anim_slide_in_right)
                    } else {
                        // The dialog cannot be dismissed by tapping outside or pressing back; only
                        // "Ok" closes it.
                        val builder3 = AlertDialog.Builder(act)
                        builder3.setTitle("Report")
                        builder3.setMessage("Please subscribe to view this report")
                                .setCancelable(false)
                                .setNegativeButton("Ok") { dialog, _ -> dialog.cancel() }
                        val alert = builder3.create()
                        alert.show()
                    }
                }
            }
        }

        // Returning true consumes the long press, so the normal click handler does not also fire.
        holder.itemView.setOnLongClickListener {
            val builder = AlertDialog.Builder(mContext)
            builder.setTitle("Confirmation Message")
            builder.setMessage("Remove from favourite list ?")
                    .setCancelable(false)
                    .setPositiveButton("Yes") { _, _ ->
                        favReport.remove(singleModule.sub_module)
                        // Removes the model found at the position captured when this row was
                        // bound. The adapter sends no notify call itself, so refreshing the list
                        // depends on the fragment call below.
                        favReportList.remove(favReportList[position])
                        // Only the list of names is persisted; the model list lives in memory
                        // only.
                        saveFavourite(favReport)
                        reportFrag.generateSectionList()
                    }
                    .setNegativeButton("No") { dialog, _ -> dialog.cancel() }
            val alert = builder.create()
            alert.show()
            true
        }
    }

    override fun getItemCount(): Int {
        // The row count comes from the model list alone, so the names list never affects how many
        // rows appear.
        return favReportList.size
    }

    inner class SingleItemRowHolder(view: View) : RecyclerView.ViewHolder(view) {

        /**
         * The title view is looked up once per holder and reused each time the holder is rebound.
         */
        var reportTitle: TextView = view.findViewById(R.id.reportTitle)

    }

    /**
     * The parameter named favReportList actually carries the names and is stored in favReport,
     * while favModuleList becomes the row models. A full data-set change is signalled because any
     * row may differ.
     */
    fun reloadData(favModuleList: ArrayList<ReportHasModule>, favReportList: ArrayList<String>) {
        this.favReportList = favModuleList
        this.favReport = favReportList
        notifyDataSetChanged()
    }

    private fun saveFavourite(favouriteList: ArrayList<String>) {
        val editor = myPref.edit()
        val gson = Gson()
        // Saved under "favourite_report" as a JSON string array, e.g. ["Summary Report","Sales
        // Enquiry"]. apply() writes asynchronously without blocking the tap.
        editor.putString("favourite_report", gson.toJson(favouriteList))
        editor.apply()
    }
}
