/*
 * Lists each transaction type for the current company together with the number produced by
 * generateNumber for it. onCreate must run initObject, initData and initView in that order. The
 * database handle is needed to load the rows, and the rows must be loaded before the adapter is
 * built. TransNumAdapter binds each TransNumber's trans_type and trans_number into a
 * list_trans_number row held by a TransNumViewHolder.
 */
package com.galletix.thundersales.views.tab.setting.transnumber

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
import com.galletix.thundersales.models.TransNumber

class TransNumberActivity : AppCompatActivity() {

    private var transNoList: ArrayList<TransNumber> = ArrayList()
    private lateinit var dbManager: DatabaseManager

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_trans_number)
        title = "Transaction Number"

        initObject()
        initData()
        initView()
    }

    private fun initObject() {
        dbManager = DatabaseManager.getInstance(this)
    }

    private fun initData() {
        // pivot ends as the id of the last user-company row returned, or stays 0 when there are
        // none.
        var pivot = 0;
        for (uhc in dbManager.getAllUserHasCompany()) {
            pivot = uhc.id
        }

        // This is a WHERE fragment passed to getTransNumberWithType; with a pivot of 7 it reads
        // WHERE s.pivot_id = '7' .
        val pivId = "WHERE s.pivot_id = '$pivot' "
        transNoList = dbManager.getTransNumberWithType(pivId)

        //get next trans number
        for (num in transNoList) {
            // Overwrites trans_number in place with the value generateNumber returns for that same
            // entry.
            num.trans_number = num.generateNumber(num)
        }
    }

    private fun initView() {

        val transNumAdapter = TransNumAdapter(transNoList)
        val linearLayoutManager = LinearLayoutManager(this)

        val recyclerView = findViewById<RecyclerView>(R.id.transNumRecView)
        recyclerView.layoutManager = linearLayoutManager
        recyclerView.itemAnimator = DefaultItemAnimator()
        recyclerView.addItemDecoration(DividerItemDecoration(this, DividerItemDecoration.VERTICAL))
        recyclerView.adapter = transNumAdapter
    }

    override fun onBackPressed() {
        this.finish()
        overridePendingTransition(R.anim.slide_enter, R.anim.slide_exit)
        super.onBackPressed()
    }

    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

    /**
     * The adapter holds the list it was given at construction, so a later reassignment of
     * transNoList does not change what it shows.
     */
    inner class TransNumAdapter(private val transList: ArrayList<TransNumber>) : RecyclerView.Adapter<TransNumViewHolder>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TransNumViewHolder {
            val itemView = LayoutInflater.from(parent.context).inflate(R.layout.list_trans_number, parent, false)
            return TransNumViewHolder(itemView)
        }

        override fun onBindViewHolder(holder: TransNumViewHolder, position: Int) {
            val transNum = transList[position]
            holder.transTitleTxtView.text = transNum.trans_type
            holder.transDtlTxtView.text = transNum.trans_number
        }

        override fun getItemCount(): Int {
            return transList.size
        }

    }

    /**
     * Both row TextViews are looked up once per holder, so onBindViewHolder only has to set their
     * text.
     */
    class TransNumViewHolder(var vm: View): RecyclerView.ViewHolder(vm) {
        var transTitleTxtView: TextView = vm.findViewById(R.id.transTitleTxtView) as TextView
        var transDtlTxtView: TextView = vm.findViewById(R.id.transDtlTxtView) as TextView
    }
}
