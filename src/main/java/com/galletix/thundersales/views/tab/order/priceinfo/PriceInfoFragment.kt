/*
 * Shows a vertical, divided list of price information whose adapter is assigned to priceAdapter by
 * the caller. onCreateView only inflates the layout, and onActivityCreated then finds the list and
 * attaches the adapter, layout manager, animator and divider.
 */
package com.galletix.thundersales.views.tab.order.priceinfo

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.galletix.thundersales.R
import com.galletix.thundersales.views.adapter.PriceInfoCustomAdapter

class PriceInfoFragment : Fragment() {
    private var recyclerView: RecyclerView? = null
    /**
     * Read only once, in setRecyclerView, so it must be set before onActivityCreated; assigning it
     * later does not reach the list.
     */
    var priceAdapter: PriceInfoCustomAdapter? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_price_info, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        initView()
        // initView must run first, because setRecyclerView dereferences recyclerView with !!.
        setRecyclerView()

    }

    private fun initView() {
        // Searched in the whole activity's view hierarchy rather than this fragment's own root
        // view, so the first view with this id anywhere in the activity is used.
        recyclerView = activity!!.findViewById<View>(R.id.priceInfoRecView) as RecyclerView


    }

    private fun setRecyclerView() {
        recyclerView!!.adapter = priceAdapter
        recyclerView!!.layoutManager = LinearLayoutManager(activity, LinearLayoutManager.VERTICAL,false)
        recyclerView!!.itemAnimator = DefaultItemAnimator()
        recyclerView!!.addItemDecoration(DividerItemDecoration(activity, DividerItemDecoration.VERTICAL))

    }

    companion object {
        @JvmStatic
        fun newInstance() = PriceInfoFragment()
    }
}
