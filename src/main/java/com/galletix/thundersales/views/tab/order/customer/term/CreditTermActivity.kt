/*
 * Shows the credit terms read from the database as a numbered list and sends the term the user
 * taps back to the screen that opened it. The steps run in order: the database is fetched, the
 * RecyclerView is set up with an inner adapter, and a coroutine loads termList behind a blocking
 * progress dialog. Because the inner adapter reads termList directly, assigning a new list and
 * calling notifyDataSetChanged redraws every row. Choosing a row returns its terms value under the
 * "data" extra with RESULT_OK. Leaving by Back or Up returns no result.
 */
package com.galletix.thundersales.views.tab.order.customer.term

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
import com.galletix.thundersales.models.AccCreditTerm
import com.galletix.thundersales.utils.TransManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class CreditTermActivity : AppCompatActivity() {

    private lateinit var adapter: CreditTermAdapter
    lateinit var db: DatabaseManager
    private lateinit var transMgr: TransManager
    /**
     * The loader assigns a new list here instead of filling this one, and the adapter counts zero
     * rows until it does.
     */
    var termList: ArrayList<AccCreditTerm> = ArrayList()
    private var loadJob: Job? = null
    private var loadDialog: ProgressDialog? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_credit_term)
        initObject()
        initView()
        // This must run after initObject and initView, since the coroutine uses db and then
        // adapter.
        loadDefaultData()
    }

    private fun initObject() {
        db = DatabaseManager.getInstance(this)
        transMgr = TransManager.getInstance(this)
    }

    private fun initView() {
        // The !! throws when the activity has no action bar.
        supportActionBar!!.setHomeAsUpIndicator(R.drawable.ic_clear)
        adapter = CreditTermAdapter()
        val termRecView = findViewById<RecyclerView>(R.id.termRecView)
        termRecView.layoutManager = LinearLayoutManager(this)
        termRecView.itemAnimator = DefaultItemAnimator()
        termRecView.adapter = adapter
        termRecView.addItemDecoration(DividerItemDecoration(this, DividerItemDecoration.VERTICAL))
    }

    private fun loadDefaultData() {
        var pDialog = ProgressDialog(this)
        pDialog.setCancelable(false)
        pDialog.setCanceledOnTouchOutside(false)
        pDialog.setMessage("Loading....")
        pDialog.show()
        loadDialog = pDialog

        // After a 300 ms pause the query runs on the IO pool, and the code resumes on main before
        // touching the adapter or dialog.
        loadJob = GlobalScope.launch(Dispatchers.Main) {
            delay(300)
            withContext(Dispatchers.IO) {
                termList = db.getAllCreditTerm()
            }
            reloadDataInRecView()
            pDialog.dismiss()
        }
    }

    private fun reloadDataInRecView() {
        adapter.notifyDataSetChanged()
    }

    override fun onDestroy() {
        // Cancelling stops the coroutine from updating the adapter or dialog after destruction,
        // and dismissing the dialog stops it from leaking the window.
        loadJob?.cancel()
        loadDialog?.dismiss()
        super.onDestroy()
    }

    override fun onBackPressed() {
        super.onBackPressed()
        finish()
    }

    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

    inner class CreditTermAdapter : RecyclerView.Adapter<CreditTermViewHolder>() {

        override fun onCreateViewHolder(
            parent: ViewGroup,
            viewType: Int
        ): CreditTermViewHolder {
            val view =
                LayoutInflater.from(parent.context).inflate(R.layout.list_group_row, parent, false)
            return CreditTermViewHolder(view)
        }

        override fun onBindViewHolder(holder: CreditTermViewHolder, position: Int) {
            val term = termList[position]
            // A row at position 2 with terms "X" reads "3. X".
            holder.descTxtView.text = (position + 1).toString() + ". " + term.terms
            holder.codeTxtView.text = term.description

            // The message and the row's term are captured when the row is bound, so a recycled
            // holder gets a new listener for its current row.
            val msg = "You choose " + term.terms
            holder.vm.setOnClickListener {
                Toast.makeText(it.context, msg, Toast.LENGTH_SHORT).show()
                var intent = Intent()
                // The caller reads the chosen term from the "data" extra, and only this tap sets
                // RESULT_OK before the screen closes.
                intent.putExtra("data", term.terms)
                setResult(Activity.RESULT_OK, intent)
                finish()
            }
        }

        override fun getItemCount(): Int {
            return termList.size
        }
    }

    class CreditTermViewHolder(var vm: View) : RecyclerView.ViewHolder(vm) {
        var descTxtView: TextView
                var codeTxtView: TextView

        init {
            descTxtView = vm.findViewById(R.id.groupDescTxtView)
            codeTxtView = vm.findViewById(R.id.groupCodeTxtView)
        }
    }
}
