/*
 * Shows one row per van-sales feature title and turns a tap on a row into a report request on
 * VanSalesActivity. Each bind sets the row's title and icon and attaches a click listener keyed on
 * the exact title text. Closing and stock-on-hand titles call the activity straight away.
 * Transaction and collection titles first ask for a date range, either today or a range picked in
 * a MaterialDatePicker, and then call transReport with yyyy-MM-dd strings. The list can be swapped
 * later through reloadData or setFeatureList, which redraw every row.
 */
package com.galletix.thundersales.views.adapter

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.util.Pair
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.datepicker.MaterialDatePicker
import com.galletix.thundersales.R
import com.galletix.thundersales.utils.MyUtils
import com.galletix.thundersales.views.tab.home.vansales.VanSalesActivity
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

class VanSalesFeaturesAdapter(private val adapterOnClick: VanSalesActivity, private val mContext: Context,
                               private var featureList: ArrayList<String>)
    : RecyclerView.Adapter<VanSalesFeaturesAdapter.SingleItemRowHolder>() {

     /**
      * Holds the title and icon views of one vansales_row, looked up once when the holder is
      * built.
      */
     inner class SingleItemRowHolder(view: View) : RecyclerView.ViewHolder(view) {
        var titleTxtView: TextView = itemView.findViewById(R.id.titleTxtView)
        var imgView: ImageView = itemView.findViewById(R.id.imgView)
    }

     /**
      * Callbacks for the three report kinds, with the date range passed as yyyy-MM-dd strings.
      */
     interface AdapterOnClick {
        fun closingReport()
        fun transReport(dateFromStr: String, dateToStr: String, transType: Int)
        fun stkReport(isStkOnHand: Boolean)
    }

    override fun onCreateViewHolder(viewGroup: ViewGroup, i: Int): SingleItemRowHolder {
        val v = LayoutInflater.from(mContext).inflate(R.layout.vansales_row, null)
        return SingleItemRowHolder(v)
    }

    override fun onBindViewHolder(holder: SingleItemRowHolder, i: Int) {

        val feature = featureList[i]

        holder.titleTxtView.text = feature

        // Titles outside these four leave imgView as the layout or an earlier bind left it.
        when (feature) {
            "Closing Report" -> holder.imgView.setImageResource(R.drawable.business_report_4)
            "Transaction Report" -> holder.imgView.setImageResource(R.drawable.business_report_4)
            "Collection Report" -> holder.imgView.setImageResource(R.drawable.business_report_4)
            "Stock Onhand Report" -> holder.imgView.setImageResource(R.drawable.business_report_4)
        }

        // Matching is on the exact title string, so a title with other spelling or casing does
        // nothing when tapped.
        holder.itemView.setOnClickListener {
            when (feature) {
                "Closing Report" -> adapterOnClick.closingReport()
                "Transaction Report", "Collection Report" -> {
                    // Report type passed to transReport: 3 for transactions, 6 for collections
                    val type = if(feature == "Transaction Report") 3 else 6
                    // The order of these entries fixes the indexes 0, 1 and 2 that the item
                    // handler below switches on.
                    val items = ArrayList<CharSequence>()
                    items.add("Today")
                    items.add("Custom Date")
                    items.add("Cancel")
                    val charSequences: Array<CharSequence> = items.toTypedArray()
                    val builder = AlertDialog.Builder(mContext)
                    builder.setTitle("Filter By")


                    builder.setItems(charSequences) { dialog: DialogInterface, selection: Int ->
                        when (selection) {
                            0 -> {
                                // The same date is passed as both start and end, so the range
                                // covers this day only.
                                val today = MyUtils.getTodayWithFormat("yyyy-MM-dd")
                                adapterOnClick.transReport(today, today, type)
                            }
                            1 -> {
                                val builder =
                                    MaterialDatePicker.Builder.dateRangePicker()
                                        .setTheme(R.style.MyDatePickerTheme).build()
                                // mContext must be a FragmentActivity, since its support fragment
                                // manager hosts the picker.
                                builder.show((mContext as FragmentActivity).supportFragmentManager, "DatePicker")
                                builder.addOnPositiveButtonClickListener { selection: Pair<*, *> ->
                                    val format =
                                        SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).apply {
                                            // The range picker reports UTC-midnight milliseconds,
                                            // so formatting in UTC keeps the chosen day. For
                                            // example, 0 gives 1970-01-01 here, but would give
                                            // 1969-12-31 in a UTC-5 zone.
                                            timeZone = TimeZone.getTimeZone("UTC")
                                        }
                                    val startDate = format.format(Date((selection.first as Number).toLong()))
                                    val endDate = format.format(Date((selection.second as Number).toLong()))
                                    adapterOnClick.transReport(startDate, endDate, type)
                                }
                                // Closing the picker by its negative button or by cancelling sends
                                // no report.
                                builder.addOnNegativeButtonClickListener { }
                                builder.addOnCancelListener { }
                            }
                            // Cancel only closes the dialog, and no report is requested.
                            2 -> dialog.cancel()
                        }
                    }

                    // Create the alert dialog
                    val dialog = builder.create()
                    dialog.show()
                }
                "Stock Onhand Report" -> adapterOnClick.stkReport(true)

            }
        }
    }

    override fun getItemCount(): Int {
        return featureList.size
    }
    /**
     * Points the adapter at the caller's list and redraws all rows, which is the same work
     * setFeatureList does.
     */
    fun reloadData(features: java.util.ArrayList<String>) {
        featureList = features
        notifyDataSetChanged()
    }

    @SuppressLint("NotifyDataSetChanged")
    fun setFeatureList(tempList: ArrayList<String>) {
        featureList = tempList
        notifyDataSetChanged()
    }

}
