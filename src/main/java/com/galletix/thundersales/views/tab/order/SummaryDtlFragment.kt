/*
 * Shows transaction detail lines in a RecyclerView through a SummaryDtlAdapter, which is given
 * this fragment. The fragment also has setters that replace the transaction or its detail list and
 * then reload the adapter. The adapter is built in onCreate, before onCreateView attaches it to
 * the list, so the setters only work once onCreate has run.
 */
package com.galletix.thundersales.views.tab.order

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
import com.galletix.thundersales.views.adapter.SummaryDtlAdapter
import kotlin.jvm.JvmStatic

class SummaryDtlFragment : Fragment() {
    /**
     * This is null until onCreate runs. Every use dereferences it with !!, so any call made
     * earlier throws.
     */
    private var dtlAdapter: SummaryDtlAdapter? = null
    lateinit var transManager: TransManager

    var trans: Trans = Trans()
    var transDtlList: ArrayList<TransDtl> = ArrayList()

    var compInfo: CompanyInfo = CompanyInfo()

    var isTransPaid : Boolean = false

    private lateinit var recView : RecyclerView
    private lateinit var rootView : View

    var imgPathURL = ""

    var isShowPackageDtl: Boolean = false
    var isShowPackageHdr :Boolean = true

    companion object {
        @JvmStatic
        fun newInstance() = SummaryDtlFragment()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // initObject and onCreateComponent both run here, before onCreateView, so transManager and
        // the adapter exist when the view is built.
        initObject()
        onCreateComponent()
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        rootView = inflater.inflate(R.layout.fragment_summary_dtl, container, false)
        initView()
        return rootView

    }

    private fun initObject() {
        // onCreate runs while the fragment is attached, so activity is non-null here.
        transManager = TransManager.getInstance(activity!!)
    }

    private fun initView() {
        initRecyclerView()
    }

    private fun initRecyclerView() {
        recView = rootView.findViewById(R.id.summaryDtlRecView)
        recView.setHasFixedSize(true)
        recView.layoutManager = LinearLayoutManager(activity)
        recView.adapter = dtlAdapter!!
    }

    private fun onCreateComponent() {
        dtlAdapter = SummaryDtlAdapter(this)
    }

    fun updateTransPaidStatus(transPaid: Boolean) {
    }

    fun setTranDtlList(listOfDtl: ArrayList<TransDtl>) {
        // The list reference is swapped, not copied, so later changes the caller makes to
        // listOfDtl are seen here too.
        this.transDtlList = listOfDtl
        dtlAdapter!!.reload()
    }

    fun setTransData(tempTrans: Trans) {
        this.trans = tempTrans
        dtlAdapter!!.reload()
    }

}
