/*
 * Shows a section title above a vertical list of price tags with dividers between rows, and both
 * the title and the adapter are supplied by the owning code. onCreateView inflates the layout.
 * Then onActivityCreated looks up the title and the list by id in the host activity, copies the
 * title text into its view, and attaches the adapter, layout manager, animator and divider.
 */
package com.galletix.thundersales.views.tab.order.addtocart.priceinfo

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

class PriceTagFragment : Fragment(){

    private var secTitleTxtView : TextView? = null
    private var recyclerView: RecyclerView? = null

    var priceTagAdapter : PriceTagAdapter? = null
    /**
     * Copied into the title view once, during setupView, so it has to be assigned before
     * onActivityCreated; later changes are not shown.
     */
    var secTitle : String = ""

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
        initView()
        // setupView and setRecyclerView both rely on the two fields that initView has just filled,
        // so initView must run first.
        setupView()
        setRecyclerView()
    }

    private fun initView(){
        secTitleTxtView = requireActivity().findViewById<View>(R.id.secTitleTxtView) as TextView
        recyclerView = requireActivity().findViewById<View>(R.id.priceTagRecView) as RecyclerView
    }

    private fun setupView(){
        secTitleTxtView!!.text = secTitle
    }

    private fun setRecyclerView(){
        // The adapter is read here only once, so it must be assigned before this fragment reaches
        // onActivityCreated.
        recyclerView!!.adapter = priceTagAdapter
        recyclerView!!.layoutManager = LinearLayoutManager(activity, RecyclerView.VERTICAL, false)
        recyclerView!!.itemAnimator = DefaultItemAnimator()
        recyclerView!!.addItemDecoration(DividerItemDecoration(activity, DividerItemDecoration.VERTICAL))
    }

    companion object {
        /**
         * Use this factory method to create a new instance of
         * this fragment.
         */
        @JvmStatic
        fun newInstance(): PriceTagFragment {
            return PriceTagFragment()
        }
    }
}
