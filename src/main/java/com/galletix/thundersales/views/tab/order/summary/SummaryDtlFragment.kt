/*
 * Shows summary detail rows in a RecyclerView backed by a SummaryDtlAdapter, which is given this
 * fragment instance. onCreate builds the TransManager and the adapter before onCreateView inflates
 * the layout and attaches the adapter. reloadAdapter relies on that same order.
 */
package com.galletix.thundersales.views.tab.order.summary

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.galletix.thundersales.R
import com.galletix.thundersales.models.CompanyInfo
import com.galletix.thundersales.utils.TransManager
import com.galletix.thundersales.views.adapter.SummaryDtlAdapter

class SummaryDtlFragment : Fragment() {
    lateinit var transM: TransManager
    /**
     * These fields are not read inside this class. They are public for other code that holds the
     * fragment.
     */
    var compInfo = CompanyInfo()
    var imgPathURL = ""
    var isShowPackageHdr = true
    var isShowRemark1 = true
    var isShowDesc2 = true
    var isShowPackageDtl = false
    private lateinit var rootView: View
    var isTransPaid = false
    private lateinit var recView: RecyclerView
    private var dtlAdapter: SummaryDtlAdapter? = null


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Runs in onCreate so that dtlAdapter exists before onCreateView calls initRecyclerView.
        initObject()
        onCreateComponent()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_summary_dtl, container, false)
        initView()

        return rootView
    }

    private fun initObject() {
        transM = TransManager.getInstance(requireActivity())
    }

    private fun initView() {
        // Recycler View
        initRecyclerView()

    }

    private fun initRecyclerView() {
        recView = rootView.findViewById<View>(R.id.summaryDtlRecView) as RecyclerView
        // Lets the RecyclerView skip re-measuring itself when adapter contents change.
        recView.setHasFixedSize(true)
        recView.layoutManager = LinearLayoutManager(activity)
        // Throws if onCreateComponent has not run, which onCreate prevents under the normal
        // lifecycle order.
        recView.adapter = dtlAdapter!!
    }

    private fun onCreateComponent() {
        dtlAdapter = SummaryDtlAdapter(this)
    }

    fun reloadAdapter() {
        // Throws a NullPointerException if called before onCreate has created the adapter.
        dtlAdapter!!.reload()
    }

    companion object {
        /**
         * Takes no arguments, so callers set the public fields after creating the instance.
         */
        @JvmStatic
        fun newInstance() = SummaryDtlFragment()
    }
}
