/*
 * Lets the user pick agents to filter by. It loads agents from DatabaseManager and restores the
 * earlier choice, a JSON array of names stored in the "agentFilter" preference, into selectedList.
 * Each row's check icon toggles that row's agent in selectedList. Apply saves the selection and
 * reset clears it; both finish with RESULT_OK so the caller can reread the preference. The adapter
 * reads agentList and selectedList straight from the activity, so the rows and the saved filter
 * share that state.
 */
package com.galletix.thundersales.views.tab.order.customer

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.galletix.thundersales.database.DatabaseManager
import com.galletix.thundersales.models.Customer

class FilterAgentActivity : AppCompatActivity() {

    private lateinit var db: DatabaseManager
    private lateinit var myPref: SharedPreferences
    private lateinit var adapter: AgentFilterAdapter
    /**
     * The adapter reads this when rows are bound, so replacing it in initData after the adapter is
     * attached still shows the loaded agents.
     */
    private var agentList: ArrayList<Customer> = arrayListOf()
    /**
     * Holds the ticked agent names, kept in step with each row's selected_icon visibility and
     * serialised on apply.
     */
    private var selectedList: ArrayList<String> = arrayListOf()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(com.galletix.thundersales.R.layout.activity_filter_agent)
        title = "Filter Agent"

        // initObject must run first because initData uses db and myPref. initView may come before
        // initData because the adapter reads the lists only at bind time.
        initObject()
        initView()
        initData()
    }

    private fun initObject() {
        db = DatabaseManager.getInstance(this)
        myPref = getSharedPreferences("MyPref", Context.MODE_PRIVATE)
    }

    private fun initData() {
        agentList = db.getAgentList()
        // The saved value is a JSON array such as ["A","B"], which adds A and B to selectedList.
        // The null and emptiness check below skips anything that parses to no entries.
        val savedArray = myPref.getString("agentFilter", "")
        val gson = Gson()
        val listType = object : TypeToken<Array<String>>() {}.type
        val filterList: Array<String>? = gson.fromJson(savedArray, listType)
        if (filterList != null && filterList.isNotEmpty()) {
            for (s in filterList) {
                selectedList.add(s)
            }
        }
    }

    private fun initView() {
        adapter = AgentFilterAdapter()
        val agentFilterRecView = findViewById<RecyclerView>(com.galletix.thundersales.R.id.agentFilterRecView)
        agentFilterRecView.layoutManager = LinearLayoutManager(this)
        agentFilterRecView.itemAnimator = DefaultItemAnimator()
        agentFilterRecView.adapter = adapter

        findViewById<Button>(com.galletix.thundersales.R.id.btnApply).setOnClickListener {
            btnApplyOnClick()
        }
    }

    private fun btnApplyOnClick() {
        // An empty selection is stored as an empty string rather than "[]". The reset action
        // writes the same value, so readers of agentFilter see one form for no filter.
        if (selectedList.isEmpty()) {
            val editor = getSharedPreferences("MyPref", Context.MODE_PRIVATE).edit()
            editor.putString("agentFilter", "")
            editor.apply()
        } else {
            val selectedString = Gson().toJson(selectedList)
            val editor = getSharedPreferences("MyPref", Context.MODE_PRIVATE).edit()
            editor.putString("agentFilter", selectedString)
            editor.apply()
        }

        // The Intent carries no data; the choice reaches the caller through the agentFilter
        // preference.
        setResult(RESULT_OK, Intent())
        finish()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(com.galletix.thundersales.R.menu.filter_menu, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Reset clears the stored filter and closes without reading selectedList, so ticks that
        // were not applied are dropped. Other items fall through to the default handling.
        if (item.itemId == com.galletix.thundersales.R.id.action_reset) {
            val editor = getSharedPreferences("MyPref", Context.MODE_PRIVATE).edit()
            editor.putString("agentFilter", "")
            editor.apply()
            setResult(RESULT_OK, Intent())
            finish()
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onBackPressed() {
        finish()
        super.onBackPressed()
        overridePendingTransition(
            com.galletix.thundersales.R.anim.slide_enter,
            com.galletix.thundersales.R.anim.slide_exit
        )
    }

    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

    /**
     * Binds one agent per row, with a check icon that both reflects and edits selectedList.
     */
    inner class AgentFilterAdapter : RecyclerView.Adapter<ReportFilterViewHolder>()  {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ReportFilterViewHolder {
            val v = LayoutInflater.from(parent.context)
                .inflate(com.galletix.thundersales.R.layout.list_filter_agent, parent, false)
            return ReportFilterViewHolder(v)
        }

        override fun onBindViewHolder(holder: ReportFilterViewHolder, position: Int) {
            val data = agentList[position]
            holder.agentNameTxtView.text = data.agent

            //Image setup
            holder.vm.findViewById<ImageView>(com.galletix.thundersales.R.id.selected_icon).visibility = View.GONE
            // Rows are recycled, so the icon is hidden first and shown only when this row's agent
            // name is in selectedList. Without that reset, a tick from a previously bound agent
            // would stay visible.
            if (selectedList.isNotEmpty() && selectedList.contains(holder.vm.findViewById<TextView>(com.galletix.thundersales.R.id.agentNameTxtView).text))
                holder.vm.findViewById<ImageView>(com.galletix.thundersales.R.id.selected_icon).visibility = View.VISIBLE

            // The click toggles on the icon's current visibility. Visible means hide it and remove
            // the name; hidden means show it and add the name.
            holder.vm.setOnClickListener {
                if (holder.vm.findViewById<ImageView>(com.galletix.thundersales.R.id.selected_icon).visibility == View.VISIBLE) {
                    holder.vm.findViewById<ImageView>(com.galletix.thundersales.R.id.selected_icon).visibility = View.GONE
                    selectedList.remove(data.agent)
                } else {
                    holder.vm.findViewById<ImageView>(com.galletix.thundersales.R.id.selected_icon).visibility = View.VISIBLE
                    selectedList.add(data.agent)
                }
            }
        }

        override fun getItemCount(): Int {
            return agentList.size
        }
    }

    /**
     * Caches the row's name TextView; selected_icon is looked up through vm each time it is
     * needed.
     */
    class ReportFilterViewHolder(var vm: View) : RecyclerView.ViewHolder(vm) {
        var imgView: ImageView
        var agentNameTxtView: TextView

        init {
            imgView = vm.findViewById<View>(com.galletix.thundersales.R.id.imgView) as ImageView
            agentNameTxtView = vm.findViewById<View>(com.galletix.thundersales.R.id.agentNameTxtView) as TextView
        }
    }
}
