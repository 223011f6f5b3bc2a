package com.galletix.thundersales.views.tab.home

import android.view.View
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.galletix.thundersales.R
import com.galletix.thundersales.database.DatabaseManager
import com.galletix.thundersales.models.Features
import com.galletix.thundersales.utils.MyUtils
import com.galletix.thundersales.views.adapter.HomeCollectionDataAdapter
import com.galletix.thundersales.views.adapter.HomeDashDataAdapter
import com.galletix.thundersales.views.adapter.HomeOtherDataAdapter
import com.galletix.thundersales.views.adapter.HomeRecentUseDataAdapter
import com.galletix.thundersales.views.adapter.HomeSalesDataAdapter

class HomeFragment : Fragment() {

    private lateinit var rootView: View
    private lateinit var db: DatabaseManager

    private lateinit var dashDataAdapter: HomeDashDataAdapter
    private lateinit var otherDataAdapter: HomeOtherDataAdapter
    private lateinit var salesDataAdapter: HomeSalesDataAdapter
    private lateinit var collectionDataAdapter: HomeCollectionDataAdapter
    private lateinit var recentDataAdapter: HomeRecentUseDataAdapter

    private var dashboardList = arrayListOf<String>()
    private var otherList = arrayListOf<String>()
    private var featureList = arrayListOf<Features>()

    private var salesList = arrayListOf<Double>()
    private var collectionList = arrayListOf<Double>()

    fun updateRecentUseAdapter() {
        // Only the size of tr is used, to decide whether the section is shown.
        val tr = db.allTransType
        recentDataAdapter.reloadData(featureList)

        // Both views are made visible first so that a section hidden by an earlier empty result
        // reappears once transaction types exist.
        rootView.findViewById<View>(R.id.trans_lyt).apply transLayout@{
            findViewById<RecyclerView>(R.id.recycler_view_list).apply {
                this@transLayout.visibility = View.VISIBLE
                visibility = View.VISIBLE

                // hide the section when there are no transaction types
                if (tr.size == 0) {
                    this@transLayout.visibility = View.GONE
                    visibility = View.GONE
                }
            }
        }

    }

    fun updateDashAdapter() {
        getDashboardList()
        dashDataAdapter.reloadData(dashboardList)
    }

    fun updateFeatures() {
        getFeaturesList()
        recentDataAdapter.reloadData(featureList)
        setupFeatureSection()
    }

    fun updateOtherAdapter(time:String) {
        getOtherList(time)
        otherDataAdapter.reloadData(otherList)
    }

    private fun getSalesCollectionData() {
        // sales
        val todayDate = MyUtils.getTodayWithFormat("yyyy-MM-dd")
        val tempRegularSales = db.getDoubleFromTable("SUM(total_amt)", "temp_trans",
                "WHERE trans_type IN ('1','2','3','4','11')")
        val regularSales = db.getDoubleFromTable("SUM(total_amt)", "trans",
                "WHERE trans_type IN ('1','2','3','4','11') AND Date(sent_at) >= " +
                        "'$todayDate'")

        // Index 0 holds the temp_trans total, which has no date filter, and index 1 holds trans
        // rows sent today or later.
        this.salesList.add(tempRegularSales)
        this.salesList.add(regularSales)


        // collection
        val tempCollection = db.getDoubleFromTable("SUM(total_amt)", "temp_payment",
                "WHERE trans_type = 6")
        val collection = db.getDoubleFromTable("SUM(total_amt)", "payment",
                "WHERE trans_type = 6 AND Date(sent_at) >= " +
                        "'$todayDate'")

        // Same order as salesList: temp_payment total first, then today's payment total.
        this.collectionList.add(tempCollection)
        this.collectionList.add(collection)
    }

    fun updateSalesCollectionAdapter() {
        // getSalesCollectionData only appends, so both lists are cleared first; otherwise each
        // refresh would add two more entries.
        salesList.clear()
        collectionList.clear()
        getSalesCollectionData()
        salesDataAdapter.reloadData(salesList)
        collectionDataAdapter.reloadData(collectionList)
    }
}
