/*
 * Shows a transaction's detail lines in a RecyclerView through TransDtlHistoryAdapter. The caller
 * sets trans, transDtlList, imgPathURL and compInfo after newInstance, and onCreate fetches the
 * shared TransManager. onCreateView then inflates the layout and passes all five objects to a new
 * adapter. The lifecycle runs onCreate before onCreateView, so transManager is set before
 * initRecyclerView reads it.
 */
package com.galletix.thundersales.views.tab.setting.transhistory

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.galletix.thundersales.R
import com.galletix.thundersales.models.CompanyInfo
import com.galletix.thundersales.models.Trans
import com.galletix.thundersales.models.TransDtl
import com.galletix.thundersales.utils.TransManager
import com.galletix.thundersales.views.adapter.TransDtlHistoryAdapter

class HistoryDtlFragment : Fragment() {
    var trans = Trans()
    var transDtlList = ArrayList<TransDtl>()
    var imgPathURL = ""
    private var summaryView: View? = null
    private lateinit var recyclerView: RecyclerView
    private lateinit var dtlAdapter: TransDtlHistoryAdapter
    /**
     * lateinit, and set in onCreate; reading it before onCreate throws
     * UninitializedPropertyAccessException.
     */
    lateinit var transManager: TransManager
    var compInfo = CompanyInfo()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        initObject()
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        summaryView = inflater.inflate(R.layout.fragment_history_dtl, container, false)
        initView()
        return summaryView
    }

    private fun initObject(){
        // requireContext throws if the fragment is not attached; by onCreate it already is.
        transManager = TransManager.getInstance(requireContext())
    }

    private fun initView(){
        initRecyclerView()
    }

    private fun initRecyclerView(){
        // A new adapter is built on each view creation, so it picks up whatever values the public
        // properties hold at that moment.
        dtlAdapter = TransDtlHistoryAdapter()
        dtlAdapter.trans = trans
        dtlAdapter.transDtlList = transDtlList
        dtlAdapter.imgPathURL = imgPathURL
        dtlAdapter.compInfo = compInfo
        dtlAdapter.transManager = transManager
        recyclerView = summaryView!!.findViewById(R.id.summaryHisRecView)
        recyclerView.adapter = dtlAdapter
        // Tells the RecyclerView that its own size does not change with adapter content, so it can
        // skip some relayout when items change.
        recyclerView.setHasFixedSize(true)
        // A LinearLayoutManager with only a context lays out the items as a vertical list.
        recyclerView.layoutManager = LinearLayoutManager(activity)
    }

    companion object {
        @JvmStatic
        fun newInstance(): HistoryDtlFragment {
            return HistoryDtlFragment()
        }
    }
}
