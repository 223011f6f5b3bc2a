/*
 * Shows a list of sales agents read from the database and returns the one the user taps to the
 * calling screen. onCreate runs setup in a fixed order: it gets the database and translation
 * singletons, wires the RecyclerView to an inner adapter, then starts a coroutine that fills
 * agentList. The adapter reads agentList from the activity on every count and bind, so swapping
 * the list and calling notifyDataSetChanged is enough to refresh it. A tap puts the agent's
 * sales_agent value under the "data" extra with RESULT_OK and closes the screen.
 */
package com.galletix.thundersales.views.tab.order.customer.agent

import android.app.Activity
import android.app.ProgressDialog
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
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
import com.galletix.thundersales.models.AccSalesAgent
import com.galletix.thundersales.utils.TransManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class SalesAgentActivity : AppCompatActivity() {

    private lateinit var adapter: SalesAgentAdapter
    lateinit var db: DatabaseManager
    private lateinit var transMgr: TransManager
    /**
     * The load replaces this list rather than adding to it, so the adapter shows an empty list
     * until the query returns.
     */
    var agentList: ArrayList<AccSalesAgent> = ArrayList()
    /**
     * The job and dialog are kept in fields so onDestroy can stop a load that is still running.
     */
    private var loadJob: Job? = null
    private var loadDialog: ProgressDialog? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_sales_agent)
        // db must be set before loadDefaultData and adapter before reloadDataInRecView, or the
        // lateinit fields throw when read.
        initObject()
        initView()
        loadDefaultData()
    }

    private fun initObject() {
        db = DatabaseManager.getInstance(this)
        transMgr = TransManager.getInstance(this)
    }

    private fun initView() {
        // The !! throws if the activity theme gives no action bar.
        supportActionBar!!.setHomeAsUpIndicator(R.drawable.ic_clear)
        adapter = SalesAgentAdapter()
        val agentRecView = findViewById<RecyclerView>(R.id.agentRecView)
        agentRecView.layoutManager = LinearLayoutManager(this)
        agentRecView.itemAnimator = DefaultItemAnimator()
        agentRecView.adapter = adapter
        agentRecView.addItemDecoration(DividerItemDecoration(this, DividerItemDecoration.VERTICAL))
    }

    private fun loadDefaultData() {
        // The dialog cannot be cancelled, so the user cannot act on the list until the query
        // finishes.
        var pDialog = ProgressDialog(this)
        pDialog.setCancelable(false)
        pDialog.setCanceledOnTouchOutside(false)
        pDialog.setMessage("Loading....")
        pDialog.show()
        loadDialog = pDialog

        // The coroutine starts on the main thread, waits 300 ms, runs the query on the IO pool,
        // then resumes on main to refresh the list and close the dialog.
        loadJob = GlobalScope.launch(Dispatchers.Main) {
            delay(300)
            withContext(Dispatchers.IO) {
                agentList = db.getAllSalesAgent()
            }
            reloadDataInRecView()
            pDialog.dismiss()
        }
    }

    private fun reloadDataInRecView() {
        adapter.notifyDataSetChanged()
    }

    override fun onBackPressed() {
        super.onBackPressed()
        finish()
    }

    override fun onSupportNavigateUp(): Boolean {
        // Up navigation takes the same path as Back, so it finishes without a result and the
        // caller gets the default RESULT_CANCELED.
        onBackPressed()
        return true
    }

    override fun onDestroy() {
        // Cancelling first stops a pending refresh or dismiss from running on a destroyed
        // activity, and dismissing the dialog keeps its window from outliving the activity.
        loadJob?.cancel()
        loadDialog?.dismiss()
        super.onDestroy()
    }

    inner class SalesAgentAdapter : RecyclerView.Adapter<SalesAgentViewHolder>() {

        override fun onCreateViewHolder(
            parent: ViewGroup,
            viewType: Int
        ): SalesAgentViewHolder {
            val view =
                LayoutInflater.from(parent.context).inflate(R.layout.list_group_row, parent, false)
            return SalesAgentViewHolder(view)
        }

        override fun onBindViewHolder(holder: SalesAgentViewHolder, position: Int) {
            val agent = agentList[position]
            // Numbering starts at 1, so position 0 with agent "A" shows "1. A".
            holder.descTxtView.text = (position + 1).toString() + ". " + agent.sales_agent
            holder.codeTxtView.text = agent.description

            val msg = "You choose " + agent.sales_agent
            holder.vm.setOnClickListener {
                Toast.makeText(it.context, msg, Toast.LENGTH_SHORT).show()
                var intent = Intent()
                intent.putExtra("data", agent.sales_agent)
                // Only this path sets RESULT_OK, and finish then hands the Intent back to the
                // caller.
                setResult(Activity.RESULT_OK, intent)
                finish()
            }
        }

        override fun getItemCount(): Int {
            return agentList.size
        }
    }

    /**
     * Looks up the two text views of list_group_row once per holder so that binding does not
     * search the view tree again.
     */
    class SalesAgentViewHolder(var vm: View) : RecyclerView.ViewHolder(vm) {
        var descTxtView: TextView
                var codeTxtView: TextView

        init {
            descTxtView = vm.findViewById(R.id.groupDescTxtView)
            codeTxtView = vm.findViewById(R.id.groupCodeTxtView)
        }
    }
}
