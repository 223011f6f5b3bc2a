/*
 * Shows a vertical list of other price entries, with dividers between rows, using an adapter that
 * the owning code supplies. onCreateView inflates the layout. Afterwards, onActivityCreated finds
 * the list by its id in the host activity's view hierarchy and attaches the adapter, a vertical
 * layout manager, the default animator and a divider, in that order.
 */
package com.galletix.thundersales.views.tab.order.addtocart.priceinfo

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
import com.galletix.thundersales.views.adapter.PriceOtherAdapter

class PriceOtherFragment : Fragment(){

    private var recyclerView: RecyclerView? = null
    /**
     * Handed to the list once, during onActivityCreated, so the caller sets it right after
     * newInstance; changes made after that point are not picked up.
     */
    var priceOtherAdapter : PriceOtherAdapter? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // The order matters: initView stores the list reference that setRecyclerView then uses
        // with non-null assertions.
        initView()
        setRecyclerView()
    }

    override fun onCreateView( inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle? ): View? {

        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_price_other, container, false)
    }

    private fun initView(){
        recyclerView = requireActivity().findViewById<View>(R.id.priceOtherRecView) as RecyclerView
    }

    private fun setRecyclerView(){
        recyclerView!!.adapter = priceOtherAdapter
        recyclerView!!.layoutManager = LinearLayoutManager(requireActivity(), RecyclerView.VERTICAL, false)
        recyclerView!!.itemAnimator = DefaultItemAnimator()
        recyclerView!!.addItemDecoration(DividerItemDecoration(requireActivity(), DividerItemDecoration.VERTICAL))
    }

    companion object {
        /**
         * Use this factory method to create a new instance of
         * this fragment.
         */
        @JvmStatic
        fun newInstance(): PriceOtherFragment {
            return PriceOtherFragment()
        }
    }
}
