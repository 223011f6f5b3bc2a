/*
 * Shows stock take search results in a RecyclerView, using a StockTakeSearchAdapter that receives
 * this fragment. The adapter is built in onCreate and attached in onCreateView, so it must exist
 * before the view is inflated. reloadData does not fetch anything itself; it tells the
 * RecyclerView to rebind every row from whatever the adapter currently holds.
 */
package com.galletix.thundersales.views.modules.stocktake.summary

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.galletix.thundersales.R
import com.galletix.thundersales.utils.ConfigureManager
import com.galletix.thundersales.views.adapter.StockTakeSearchAdapter

import kotlin.jvm.JvmStatic

class StockTakeSearchFragment : Fragment() {

    /*
    * Configure Manager Object
    * */
    lateinit var confM: ConfigureManager

    /*
    * For use adapter
    * */
    var dtlAdapter: StockTakeSearchAdapter? = null

    /*
    * Root View
    * */
    private lateinit var rootView: View

    /*
    * Additional Component
    * */
    private lateinit var recView: RecyclerView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        initObject()
        // Runs before onCreateView, so dtlAdapter is non-null when initRecyclerView dereferences
        // it.
        onCreateComponent()

    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_stock_take_search, container, false)

        initView()

        return rootView
    }

    private fun initObject(){
        confM = ConfigureManager(requireActivity())
    }

    private fun initView(){

        initRecyclerView()

    }

    /*
    * Assign layout manager and adapter object to specified RecyclerView component
    * */
    private fun initRecyclerView(){
        recView = rootView.findViewById<RecyclerView>(R.id.searchRecView).apply{
            setHasFixedSize(true)
            layoutManager = LinearLayoutManager(activity)
            // The !! throws a NullPointerException if the adapter has not been created yet.
            adapter = dtlAdapter!!
        }
    }

    private fun onCreateComponent(){
        dtlAdapter = StockTakeSearchAdapter(this)
    }

    fun reloadData(){
        // Rebinds every visible row from the adapter's current data, and throws if the fragment's
        // onCreate has not run yet.
        dtlAdapter!!.notifyDataSetChanged()
    }

    companion object {
        /**
         * JvmStatic lets Java code call newInstance directly on the class without going through
         * Companion.
         */
        @JvmStatic
        fun newInstance() = StockTakeSearchFragment()
    }
}
