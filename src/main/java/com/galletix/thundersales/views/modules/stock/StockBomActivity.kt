/*
 * Shows a stock item's bill-of-materials rows in a scrolling list. onCreate first builds the
 * database handle and adapter, then wires the RecyclerView, then loads data. The Stock passed in
 * the intent under "stock" selects a stock info record, and that record's BOM list, built with the
 * first linked user's id, replaces udfList. BomAdapter reads udfList from the enclosing activity
 * on every call, so it sees that replacement without being recreated. Back and up navigation both
 * close the screen with a slide animation.
 */
package com.galletix.thundersales.views.modules.stock

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.galletix.thundersales.R
import com.galletix.thundersales.database.DatabaseManager
import com.galletix.thundersales.models.Stock
import com.galletix.thundersales.models.UserHasCompany

import org.json.JSONObject

class StockBomActivity : AppCompatActivity() {
    private lateinit var db: DatabaseManager
    private var userHasCompList = ArrayList<UserHasCompany>()
    private lateinit var adapter: BomAdapter
    private var stk: Stock? = null
    /**
     * Holds one JSON object per BOM row and stays empty unless initData replaces it.
     */
    private var udfList: java.util.ArrayList<JSONObject> = java.util.ArrayList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_stock_bom)

        // initView runs before initData, yet the list still shows the loaded rows because the
        // first layout pass happens after onCreate returns and reads udfList then.
        initObject()
        initView()
        initData()
    }

    private fun initObject() {
        db = DatabaseManager.getInstance(this)
        adapter = BomAdapter()
    }

    private fun initData() {
        // Only the first user's id is used
        var userId = ""
        userHasCompList = db.getAllUserHasCompany()
        for (usrComp in userHasCompList) {
            userId = usrComp.user_id.toString()
            break
        }
        val bundle = intent.extras
        // The intent must carry a Stock under "stock"; a missing extras bundle or a value of
        // another type throws here.
        stk = bundle!!.get("stock") as Stock
        val stockInfo = db.getStockInfo(stk!!.stock_code, stk!!.uom)
        // The BOM list is built only when udf1 is non-empty; with an empty udf1 the screen shows
        // no rows.
        if (stockInfo?.udf1!!.isNotEmpty())
            udfList = stockInfo.getUdfStockBomList(userId)
        // The stock code becomes the screen title.
        title = stk!!.stock_code
    }

    private fun initView() {
        val bomRecView = findViewById<RecyclerView>(R.id.bomRecView)
        bomRecView.layoutManager = LinearLayoutManager(this)
        bomRecView.itemAnimator = DefaultItemAnimator()
        bomRecView.adapter = adapter
        bomRecView.addItemDecoration(DividerItemDecoration(this, DividerItemDecoration.VERTICAL))
    }


    override fun onBackPressed() {
        // finish is called first so that the transition set on the next line applies to this
        // activity's exit.
        finish()
        overridePendingTransition(R.anim.slide_enter, R.anim.slide_exit)
        super.onBackPressed()
    }

    override fun onSupportNavigateUp(): Boolean {
        // Up navigation reuses the back behaviour, and returning true marks the event as handled.
        onBackPressed()
        return true
    }

    /**
     * Declared inner so it can read the activity's current udfList field rather than keep its own
     * list.
     */
    inner class BomAdapter : RecyclerView.Adapter<BatchViewHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BatchViewHolder {
            val inflater = LayoutInflater.from(parent.context)
            val view = inflater.inflate(R.layout.list_bom_row, parent, false)
            return BatchViewHolder(view)
        }

        override fun onBindViewHolder(holder: BatchViewHolder, position: Int) {
            // optString yields an empty string for any missing key, so rows with absent fields
            // show blank text instead of failing.
            val obj = udfList[position]
            holder.descTitleTxtView.text = obj.optString("description")
            holder.stkCodeTitleTxtView.text = obj.optString("stock_code")
            holder.stkQtyTxtView.text = obj.optString("qty")
            holder.stkUnitCostTxtView.text = obj.optString("unit_cost")
            holder.stkAmountTxtView.text = obj.optString("amount")
            holder.stkOptionTxtView.text = obj.optString("stock_option")
            holder.stkLocationTxtView.text = obj.optString("location")
            holder.stkUomTxtView.text = obj.optString("uom")
        }

        override fun getItemCount(): Int {
            return udfList.size
        }

    }

    /**
     * Caches each row's TextViews once, so binding does not repeat the view lookups.
     */
    class BatchViewHolder(var vm: View) : RecyclerView.ViewHolder(vm) {
        var descTitleTxtView: TextView = vm.findViewById<View>(R.id.descTitleTxtView) as TextView
        var stkCodeTitleTxtView: TextView = vm.findViewById<View>(R.id.stkCodeTitleTxtView) as TextView
        var stkQtyTxtView: TextView = vm.findViewById<View>(R.id.stkQtyTxtView) as TextView
        var stkUnitCostTxtView: TextView = vm.findViewById<View>(R.id.stkUnitCostTxtView) as TextView
        var stkAmountTxtView: TextView = vm.findViewById<View>(R.id.stkAmountTxtView) as TextView
        var stkOptionTxtView: TextView = vm.findViewById<View>(R.id.stkOptionTxtView) as TextView
        var stkLocationTxtView: TextView = vm.findViewById<View>(R.id.stkLocationTxtView) as TextView
        var stkUomTxtView: TextView = vm.findViewById<View>(R.id.stkUomTxtView) as TextView
    }
}
