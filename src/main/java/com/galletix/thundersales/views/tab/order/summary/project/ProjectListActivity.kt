/*
 * Shows a searchable list of projects and hands the one the user taps back to the calling activity
 * as a result intent. On creation it gets the database and API helpers, builds the RecyclerView
 * with the inner adapter, then reads projects from the local database on an IO thread while a
 * progress dialog that cannot be cancelled stays up. The refresh menu item forces an API fetch
 * followed by a fresh database read. The search field passes text to a ProjectFilter built over
 * the adapter's current list. Both load paths replace projectList and drop the adapter's cached
 * filter, so later searches see the new data.
 */
package com.galletix.thundersales.views.tab.order.summary.project

import android.app.ProgressDialog
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Filter
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SearchView
import androidx.core.view.MenuItemCompat
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.galletix.thundersales.R
import com.galletix.thundersales.database.DatabaseManager
import com.galletix.thundersales.models.Project
import com.galletix.thundersales.utils.APIManager
import com.galletix.thundersales.utils.NetworkManager
import com.galletix.thundersales.views.adapter.ProjectFilter

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ProjectListActivity : AppCompatActivity() {
    lateinit var db: DatabaseManager
    lateinit var apiM: APIManager
    private lateinit var adapter: ProjectAdapter
    var projectList: ArrayList<Project> = arrayListOf()
    /**
     * Holds only the initial load's coroutine so onDestroy can cancel it; the coroutine launched
     * by syncProjectList is not stored here.
     */
    private var loadJob: Job? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_project_list)
        title = "Project List"

        initObject()
        initView()
        // Order matters: loadProjectList ends in reloadDataInRecView, which needs the adapter from
        // initView, and its IO block needs db and apiM from initObject.
        initData()

    }

    private fun initObject() {
        db = DatabaseManager.getInstance(this)
        apiM = APIManager(this)
    }

    private fun initData() {
        this.loadProjectList()
    }

    private fun initView() {
        adapter = ProjectAdapter()
        val recView = findViewById<RecyclerView>(R.id.recView)
        recView.layoutManager = LinearLayoutManager(this)
        recView.itemAnimator = DefaultItemAnimator()
        recView.adapter = adapter
        recView.addItemDecoration(DividerItemDecoration(this, DividerItemDecoration.VERTICAL))
    }

    private fun reloadDataInRecView(){
        // Dropping the cached filter makes obtainFilter build a new ProjectFilter over the list
        // passed next, instead of one still holding the previous tempList reference.
        adapter.filter = null
        adapter.setList(projectList)
    }

    private fun loadProjectList(){
        val pd = ProgressDialog(this)
        pd.setCancelable(false)
        pd.setCanceledOnTouchOutside(false)
        pd.setMessage("Loading....")
        pd.show()

        loadJob = GlobalScope.launch(Dispatchers.Main) {
            delay(300)

            // Read from the local database; fetch from the API only when it is empty
            withContext(Dispatchers.IO) {
                // The field is assigned on the IO thread and read on the main thread only after
                // withContext returns.
                projectList = db.getProjectList()
                if (projectList.size == 0) {
                    apiM.getProjectFromAPI()
                    // The database is read again after the API call, so the list shows whatever
                    // the table holds then, which may still be empty.
                    projectList = db.getProjectList()
                }
            }

            reloadDataInRecView()

            pd.dismiss()

        }
    }

    private fun syncProjectList(){

        val pd = ProgressDialog(this)
        pd.setCancelable(false)
        pd.setCanceledOnTouchOutside(false)
        pd.setMessage("Loading....")
        pd.show()

        // Unlike loadProjectList, this job is not kept, so onDestroy does not cancel it.
        GlobalScope.launch(Dispatchers.Main) {
            delay(300)

            withContext(Dispatchers.IO) {
                apiM.getProjectFromAPI()
                projectList = db.getProjectList()
            }

            reloadDataInRecView()
            pd.dismiss()
        }
    }

    inner class ProjectAdapter : RecyclerView.Adapter<ProjectViewHolder>() {
        /**
         * The rows currently shown; setList swaps in the caller's list reference rather than
         * copying it.
         */
        private var tempList: ArrayList<Project> = arrayListOf()
        var filter: ProjectFilter? = null

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ProjectViewHolder {
            val itemView = LayoutInflater.from(parent.context)
                .inflate(R.layout.list_driver_row, parent, false)

            return ProjectViewHolder(itemView)
        }

        override fun onBindViewHolder(holder: ProjectViewHolder, position: Int) {

            val pj = tempList[position]

            // Numbers follow the bound position, so position 0 reads "1. " plus the description,
            // in the order of the list currently set.
            holder.nameTxtView.text = (position +1).toString() + ". "  + pj.description
            // Reset on every bind because holders are recycled; a row with an empty code would
            // otherwise keep the previous row's visible code.
            holder.codeTxtView.visibility = View.GONE

            if (pj.project_code.isNotEmpty()) {
                holder.codeTxtView.text = pj.project_code
                holder.codeTxtView.visibility = View.VISIBLE
            }

            val description = pj.description
            // The toast prefers the project code and falls back to the description when the code
            // is empty.
            val msg = "You choose " + (if (pj.project_code.isNotEmpty()) pj.project_code else description)

                holder.vm.setOnClickListener {

                    Toast.makeText(it.context, msg, Toast.LENGTH_SHORT).show()

                    val intent = Intent()
                    // Put even when the code is empty, so an item without a code returns the same
                    // empty value as the reset action.
                    intent.putExtra("code", pj.project_code)
                    // The caller reads the chosen code from the "code" extra.
                    setResult(RESULT_OK, intent)

                    finish()

                }

        }

        override fun getItemCount(): Int {
            return this.tempList.size
        }

        fun obtainFilter(): Filter {
            // Built once and reused until reloadDataInRecView clears it.
            if (filter == null) {
                filter = ProjectFilter(tempList, this)
            }

            return filter!!
        }

        fun setList(list: ArrayList<Project>) {
            this.tempList = list
            notifyDataSetChanged()
        }

    }

    class ProjectViewHolder(var vm: View) : RecyclerView.ViewHolder(vm) {
        var nameTxtView: TextView = vm.findViewById(R.id.nameTxtView)
        var codeTxtView: TextView = vm.findViewById(R.id.codeTxtView)
    }


    //toolbar

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.driver_menu, menu)

        val searchViewItem: MenuItem = menu.findItem(R.id.action_search)
        val searchView: SearchView = MenuItemCompat.getActionView(searchViewItem) as SearchView
        searchView.queryHint = "Search"

        searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextSubmit(query: String): Boolean {

                return false
            }

            override fun onQueryTextChange(newText: String): Boolean {

                // Filters on every keystroke; returning false leaves the SearchView's default
                // handling in place.
                adapter.obtainFilter().filter(newText)

                return false
            }
        })

        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {

        when (item.itemId) {

            R.id.action_refresh -> {

                if (NetworkManager.isOnline(this)) {
                    syncProjectList()
                } else {
                    Toast.makeText(this, "No internet connection", Toast.LENGTH_SHORT).show()
                }


            }
            R.id.action_reset -> {
                val intent = Intent()
                // An empty code with RESULT_OK lets the caller clear its selection, unlike backing
                // out, which sets no result.
                intent.putExtra("code", "")
                setResult(RESULT_OK, intent)

                finish()
            }
        }

        // Reached for every item, including after finish(), so home/up handling still goes to the
        // superclass.
        return super.onOptionsItemSelected(item)
    }

    override fun onBackPressed() {
        super.onBackPressed()
        finish()
    }

    override fun onDestroy() {
        // Cancelling makes delay or the return from withContext throw, so the list reload and
        // pd.dismiss do not run on a destroyed activity.
        loadJob?.cancel()
        super.onDestroy()
    }

    override fun onSupportNavigateUp(): Boolean {
        // Up navigation reuses back behaviour and reports it as handled.
        onBackPressed()
        return true
    }

}
