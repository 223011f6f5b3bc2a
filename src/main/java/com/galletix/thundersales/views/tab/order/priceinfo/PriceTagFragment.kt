/*
 * Shows a section title above a vertical, divided list of price tags, both supplied by the caller
 * through secTitle and priceTagAdapter. onCreateView inflates the layout, then onActivityCreated
 * finds the views, writes the title and attaches the adapter, layout manager, animator and
 * divider.
 */
package com.galletix.thundersales.views.tab.order.priceinfo

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.galletix.thundersales.R
import com.galletix.thundersales.views.adapter.PriceTagAdapter

class PriceTagFragment : Fragment()  {
    private var recyclerView: RecyclerView? = null
    private var secTitleTxtView: TextView? = null
    /**
     * Attached only once, in setRecyclerView, so it must be assigned before onActivityCreated for
     * the list to show it.
     */
    var priceTagAdapter: PriceTagAdapter? = null
    /**
     * Copied into the label once, in setupView; the empty default leaves the label blank, and
     * later changes are not shown.
     */
    var secTitle:String = ""
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_price_tag, container, false)

    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // This order matters: setupView and setRecyclerView both use the views found here through
        // !!, so they fail if initView has not run first.
        initView()
        setupView()
        setRecyclerView()

    }

    private fun initView() {

        // Both lookups go through the activity's view hierarchy, so they take the first views with
        // these ids anywhere in the activity.
        secTitleTxtView = activity!!.findViewById<View>(R.id.secTitleTxtView) as TextView
        recyclerView = activity!!.findViewById<View>(R.id.priceTagRecView) as RecyclerView

    }

    private fun setupView() {
        secTitleTxtView!!.text = secTitle
    }

    private fun setRecyclerView() {
        recyclerView!!.adapter = priceTagAdapter
        recyclerView!!.layoutManager = LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false)
        recyclerView!!.itemAnimator = DefaultItemAnimator()
        recyclerView!!.addItemDecoration(DividerItemDecoration(activity, DividerItemDecoration.VERTICAL))
    }

    companion object {
        @JvmStatic
        fun newInstance() = PriceTagFragment()
    }
}
