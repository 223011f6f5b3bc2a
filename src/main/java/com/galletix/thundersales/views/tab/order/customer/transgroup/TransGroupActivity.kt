/*
 * Lets the user pick a transaction group for the customer in the current transaction and returns
 * the choice to the caller. On create it shows a blocking progress dialog, fetches that customer's
 * coins from the server and reads coin_stock on the IO dispatcher, then expands the first row's
 * group_used JSON into one CoinHistory per group and hands the list to the inner adapter. Tapping
 * a row finishes with RESULT_OK and a "trans_group" extra, Skip finishes with RESULT_OK and no
 * extra, and back or up deletes the temp_trans row and destroys the TransManager. Every step reads
 * transMgr.mTrans, so it must be set before this screen starts.
 */
package com.galletix.thundersales.views.tab.order.customer.transgroup

import android.app.Activity
import android.app.ProgressDialog
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.galletix.thundersales.R
import com.galletix.thundersales.database.DatabaseManager
import com.galletix.thundersales.models.CoinHistory
import com.galletix.thundersales.models.CoinStock
import com.galletix.thundersales.utils.APIManager
import com.galletix.thundersales.utils.TransManager
import com.galletix.thundersales.utils.extension.jsonToStringList
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class TransGroupActivity : AppCompatActivity() {

    lateinit var db:DatabaseManager
    private lateinit var transMgr: TransManager
    /**
     * Replaced wholesale on the IO thread by the rows of coin_stock; only the first row is ever
     * read.
     */
    var coinStockList = ArrayList<CoinStock>()
    /**
     * Filled by performJsonParseForGroup and given to the adapter by reference, so both hold the
     * same list object.
     */
    private var coinHistoryList = ArrayList<CoinHistory>()
    private lateinit var adapter: TransGroupAdapter
    /**
     * The job and the dialog are kept so onDestroy can cancel a load and dismiss its dialog if the
     * activity closes mid-load.
     */
    private var loadJob: Job? = null
    private var loadDialog: ProgressDialog? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_trans_group)

        initObject()
        initView()
        loadDefaultData()
    }

    override fun onDestroy() {
        loadJob?.cancel()
        loadDialog?.dismiss()
        super.onDestroy()
    }

    private fun initObject() {
        db = DatabaseManager.getInstance(this)
        transMgr = TransManager.getInstance(this)
    }

    private fun initView() {
        title = "Choose a Group"
        supportActionBar!!.setHomeAsUpIndicator(R.drawable.ic_clear)

        adapter = TransGroupAdapter()

        findViewById<RecyclerView>(R.id.transGroupRecView).apply {
            layoutManager = LinearLayoutManager(this@TransGroupActivity)
            itemAnimator = DefaultItemAnimator()
            adapter = this@TransGroupActivity.adapter
            addItemDecoration(DividerItemDecoration(this@TransGroupActivity, DividerItemDecoration.VERTICAL))
        }
    }

    private fun loadDefaultData() {
        val progressDialog = ProgressDialog(this)
        progressDialog.setCancelable(false)
        progressDialog.setCanceledOnTouchOutside(false)
        progressDialog.setMessage("Loading....")
        progressDialog.show()
        loadDialog = progressDialog

        // Launched on Main, so parsing and the adapter update run on the UI thread once
        // withContext returns; only the API call and the coin_stock read run on IO.
        loadJob = GlobalScope.launch(Dispatchers.Main) {
            // The dialog stays up for at least 300 ms before the IO work begins.
            delay(300)
            withContext(Dispatchers.IO) {
                // The picked customer's coins come from the server first; only this call fills coin_stock.
                transMgr.mTrans!!.apply { APIManager(this@TransGroupActivity).getCoinByCustFromAPI(cust_code, company_id) }
                coinStockList = db.getAllCoinStock()
            }

            performJsonParseForGroup()

            reloadDataInRecView()

            progressDialog.dismiss()
        }
    }

    private fun reloadDataInRecView() {
        adapter.setList(coinHistoryList)
    }

    /**
     * Only the first coin_stock row is used, because the break ends the loop after one pass; with
     * no rows nothing is added and the adapter shows an empty list. A row whose group_used parses
     * to ["A","B"] yields two entries, each with its coin looked up in coin history.
     */
    private fun performJsonParseForGroup() {
        //Get the only row
        for (row in coinStockList) {

            //parse the group_used from Json into single string array list
            val mGroupStringList = row.group_used.jsonToStringList()

            //Insert list into ArrayList<CoinHistory>
            for (group in mGroupStringList) {
                val mCoinHistory = CoinHistory()
                mCoinHistory.group_used = group

                val mListCoin = db.getAllCoinHistory("WHERE " +
                        "cust_code = ? AND " +
                        "company_id = ? AND " +
                        "group_used = ?",
                    arrayOf( transMgr.mTrans!!.cust_code,
                        transMgr.mTrans!!.company_id.toString(),
                        mCoinHistory.group_used))

                // If several history rows match, the coin of the last one wins; if none match,
                // coin keeps its default from CoinHistory().
                for (coinStr in mListCoin) {
                    mCoinHistory.coin = coinStr.coin
                }

                coinHistoryList.add(mCoinHistory)
            }
            break
        }
    }

    inner class TransGroupAdapter : RecyclerView.Adapter<TransGroupViewHolder>() {
        /**
         * Shadows the activity's list of the same name and is replaced only through setList.
         */
        private var coinHistoryList = ArrayList<CoinHistory>()

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TransGroupViewHolder {
            val rowView = LayoutInflater.from(parent.context)
                .inflate(R.layout.list_group_row, parent, false)
            return TransGroupViewHolder(rowView)
        }

        override fun onBindViewHolder(holder: TransGroupViewHolder, position: Int) {
            val mCoinHistory = coinHistoryList[position]

            // Position is zero-based, so the first row reads "1. " followed by the group.
            holder.descTxtView.text =  "${position + 1}. ${mCoinHistory.group_used}"
            holder.codeTxtView.text = String.format("Coin : %d", mCoinHistory.coin)


            val strMgs = "You choose " + mCoinHistory.group_used

            // Returns the row's group under "trans_group" with RESULT_OK and closes the screen.
            holder.vm.setOnClickListener {
                Toast.makeText(it.context, strMgs, Toast.LENGTH_SHORT).show()

                val intenGroup = Intent()
                intenGroup.putExtra("trans_group", mCoinHistory.group_used)
                setResult(Activity.RESULT_OK, intenGroup)
                finish()
            }
        }

        override fun getItemCount(): Int {
            return coinHistoryList.size
        }

        /**
         * Stores the given list itself rather than a copy, and notifyDataSetChanged redraws every
         * row.
         */
        fun setList(tempList: ArrayList<CoinHistory>) {
            coinHistoryList = tempList
            notifyDataSetChanged()
        }
    }

    class TransGroupViewHolder(var vm: View): RecyclerView.ViewHolder(vm) {
        var descTxtView: TextView = vm.findViewById(R.id.groupDescTxtView)
        var codeTxtView: TextView = vm.findViewById(R.id.groupCodeTxtView)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.trans_group_menu, menu)
        return true
    }

    /**
     * Skip also returns RESULT_OK but with no "trans_group" extra, so the caller can tell a skip
     * from a pick only by the missing extra.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when {
            item.itemId == R.id.action_skip -> {
                val intent = Intent()
                setResult(Activity.RESULT_OK, intent)
                finish()
            }
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onBackPressed() {
        // The pending temp_trans row for this transaction id is deleted and the manager destroyed
        // before finishing, so backing out discards the transaction.
        db.deleteDataFromTable("temp_trans", "WHERE id = ${transMgr.mTrans!!.id}")

        transMgr.destroy()
        finish()
        super.onBackPressed()
    }

    /**
     * The up arrow, drawn as a clear icon, takes the same discard path as back.
     */
    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }
}
