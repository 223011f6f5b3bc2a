/*
 * Shows the line items of the current stock take in a list, and lets the user open, recalculate or
 * delete one line. onCreate sets up the managers and the adapter, and onCreateView then attaches
 * that adapter to the RecyclerView, so the adapter exists before the view is built. The lines live
 * in the shared StockTakeManager header, stM.mStHdr.st_dtl_list, and callers pick a line by its
 * position in that list. Deleting removes the temp table row and the list entry at the same
 * position, then asks the host StockTakeSummaryActivity to show the summary list again.
 */
package com.galletix.thundersales.views.modules.stocktake.summary

import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.galletix.thundersales.R
import com.galletix.thundersales.database.DatabaseManager
import com.galletix.thundersales.models.OutletStockTakeDtl
import com.galletix.thundersales.utils.ConfigureManager
import com.galletix.thundersales.utils.StockTakeManager
import com.galletix.thundersales.views.adapter.StockTakeListAdapter
import com.galletix.thundersales.views.modules.stocktake.detail.StockTakeItemDtlActivity
import com.galletix.thundersales.views.tab.END_VIEW_DTL_REQUEST

import kotlin.jvm.JvmStatic

class StockTakeListFragment : Fragment() {

    /*
    * Stock Take Manager Object
    * */
    lateinit var stM: StockTakeManager

    /*
    * Configure Manager Object
    * */
    lateinit var confM: ConfigureManager

    /*
    * For use adapter
    * */
    var dtlAdapter: StockTakeListAdapter? = null

    /*
    * Database Manager
    * */
    private lateinit var db: DatabaseManager

    /*
    * Root View
    * */
    private lateinit var rootView: View

    /*
    * Additional Component
    * */
    private lateinit var recView: RecyclerView

    /*
    * If true, current on page summary history
    * */
    var isHistory: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Runs before onCreateView, so dtlAdapter is already set when initRecyclerView reads it
        // with !!.
        initObject()
        onCreateComponent()

    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_stock_take_list, container, false)

        initView()

        return rootView
    }

    private fun initObject(){
        db = DatabaseManager.getInstance(requireActivity())
        confM = ConfigureManager(requireActivity())
        stM = StockTakeManager.getInstance(requireActivity())
    }

    private fun initView(){

        initRecyclerView()

    }

    /*
    * Assign layout manager and adapter object to specified RecyclerView component
    * */
    private fun initRecyclerView(){
        recView = rootView.findViewById<RecyclerView>(R.id.listRecView).apply{
            setHasFixedSize(true)
            layoutManager = LinearLayoutManager(activity)
            // Throws a NullPointerException if onCreateComponent has not run, which would only
            // happen if the view were built before onCreate.
            adapter = dtlAdapter!!
        }
    }

    private fun onCreateComponent(){
        dtlAdapter = StockTakeListAdapter(this)
    }

    fun reloadAdapter(){
        dtlAdapter!!.reload()
    }

    fun viewItemDtl(dtl: OutletStockTakeDtl, idx: Int){
        val intent = Intent(requireActivity(), StockTakeItemDtlActivity::class.java)
        intent.apply {
            // With SINGLE_TOP, an existing StockTakeItemDtlActivity already at the top of the task
            // is reused instead of a second one being stacked.
            flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
            putExtra("isNew", false)
            putExtra("isHistory", isHistory)
            putExtra("dtl", dtl)
            putExtra("idx", idx)
        }

        // Started through the host activity, so the result comes back to the activity's
        // onActivityResult under END_VIEW_DTL_REQUEST, not to this fragment.
        requireActivity().startActivityForResult(intent, END_VIEW_DTL_REQUEST)
        requireActivity().overridePendingTransition(R.anim.anim_slide_in_left, R.anim.anim_slide_in_right)
    }

    fun updateAndCalculateDtl(dtl: OutletStockTakeDtl){
        dtl.updateItem(requireContext())
        // Requires mStHdr to be set; the !! throws if no stock take header is loaded.
        stM.mStHdr!!.updateTotalAmt(requireContext())
    }

    fun performDeleteDtl(idx: Int){
        // The row id is read from the list before removeAt, so idx must still point at the same
        // line in both places; the id is placed straight into the WHERE text.
        db.deleteDataFromTable("temp_outlet_stock_take_dtl", "WHERE id = ${stM.mStHdr!!.st_dtl_list[idx].id}")
        stM.mStHdr!!.st_dtl_list.removeAt(idx)
        (requireActivity() as StockTakeSummaryActivity).callSummaryListFragment()
        Toast.makeText(requireContext(), "1 item has been removed from list", Toast.LENGTH_SHORT).show()
    }

    fun showDeleteDialog(idx: Int){
        val builder = AlertDialog.Builder(requireContext())
        builder.setTitle("Delete Item")

        // Not cancelable, so back or an outside tap cannot close it; only Ok, which deletes, or
        // Cancel, which closes it, can.
        builder
            .setMessage("Are you sure you want to delete this item?")
            .setCancelable(false).setPositiveButton("Ok") { _, _ ->
                performDeleteDtl(idx)
            }
            .setNegativeButton("Cancel"){ di, _ ->
                di.cancel()
            }

        val alert = builder.create()
        alert.show()
    }

    companion object {
        /**
         * Takes no arguments, so isHistory keeps its default of false unless the caller sets it
         * after creating the fragment.
         */
        @JvmStatic
        fun newInstance() = StockTakeListFragment()
    }
}
