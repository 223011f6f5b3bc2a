/*
 * Shows the stock brands from the local database in a searchable list and returns the tapped
 * brand's code to the calling screen as an activity result. onCreate sets up the database manager,
 * then the list and adapter, then starts the load. The load runs in a coroutine that reads brands
 * off the main thread and hands the list to the adapter. A search box filters rows through a
 * lazily built BrandFilter. A row tap or the reset menu item finishes with RESULT_OK and a "brand"
 * extra.
 */
package com.galletix.thundersales.views.tab.order.brand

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
import com.galletix.thundersales.models.StockBrand
import com.galletix.thundersales.views.adapter.BrandFilter

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class BrandActivity : AppCompatActivity() {

    private var lastPosition:Int = 0
    lateinit var dbManager : DatabaseManager
    var stkBrandList = ArrayList<StockBrand>()
    private lateinit var adapter: BrandAdapter
    /**
     * Main-thread scope that owns the load coroutine; it is cancelled in onDestroy.
     */
    private val uiScope = MainScope()
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_brand)
        title = "Brand"
        // Order matters: initData's coroutine uses both dbManager and adapter, so these two must
        // be set up first.
        initObject()
        initView()
        initData()
    }

    private fun initObject() {
        dbManager = DatabaseManager.getInstance(this)
    }

    private fun initData() {
        // A blocking dialog that cannot be cancelled by touch or back, so the user waits until the
        // list is filled.
        val loading = ProgressDialog(this)
        loading.apply {
            setCancelable(false)
            setCanceledOnTouchOutside(false)
            setMessage("Loading....")
            show()
        }
        // Starts on Main, waits 300 ms, reads the brands on IO, then resumes on Main to touch
        // views and dismiss the dialog.
        uiScope.launch(Dispatchers.Main) {
            delay(300)
            withContext(Dispatchers.IO){
                stkBrandList = dbManager.getAllStockBrand()
            }
            reloadDataInRecView()
            loading.dismiss()
        }
    }

    private fun initView() {
        adapter =
            BrandAdapter()
        findViewById<RecyclerView>(R.id.brandRecView).run {
            layoutManager = LinearLayoutManager(this@BrandActivity)
            scrollToPosition(lastPosition)
            itemAnimator = DefaultItemAnimator()
            adapter = this@BrandActivity.adapter
            addItemDecoration(DividerItemDecoration(this@BrandActivity, DividerItemDecoration.VERTICAL))
        }
    }

    /**
     * Gives the adapter the same list reference and shows the count in the title; for example, 12
     * brands gives "Brand (12)".
     */
    fun reloadDataInRecView() {
        adapter.setBrandList(stkBrandList)
        title = "Brand (${stkBrandList.size})"
    }


    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.brand_menu, menu)
        val item = menu.findItem(R.id.action_brand_search)
        val searchView = MenuItemCompat.getActionView(item) as SearchView
        searchView.queryHint = "Search"
        searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextChange(newText: String): Boolean {
                // Every keystroke reruns the filter on the adapter's rows.
                adapter.lazyFilter().filter(newText)
                // Returning false leaves the SearchView's default handling in place.
                return false
            }

            override fun onQueryTextSubmit(query: String): Boolean {
                return false
            }
        })
        return true
    }
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // The reset item finishes with RESULT_OK and a "brand" extra, just as a row tap does.
            R.id.action_brand_reset -> {
                Intent().run {
                    putExtra("brand", "")
                    setResult(RESULT_OK, this)
                    finish()
                }
            }
        }
        // This is still reached after finish() has been called for the reset item.
        return super.onOptionsItemSelected(item)
    }

    override fun onBackPressed() {
        super.onBackPressed()
        finish()
    }

    override fun onSupportNavigateUp(): Boolean {
        // Sends the toolbar up arrow through the same back handling.
        onBackPressed()
        return true
    }

    override fun onDestroy() {
        // Stops a load that is still running, so it never updates views after the activity is
        // gone.
        uiScope.cancel()
        super.onDestroy()
    }

    /**
     * An inner class, so row clicks can call the activity's setResult and finish.
     */
    inner class BrandAdapter : RecyclerView.Adapter<BrandViewHolder>() {
        private var stkBrandList: ArrayList<StockBrand> = ArrayList()

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BrandViewHolder {
            val vm = LayoutInflater.from(parent.context).inflate(R.layout.list_brand_row, parent, false)
            return BrandViewHolder(vm)
        }

        override fun onBindViewHolder(holder: BrandViewHolder, position: Int) {
            val stkBrand = stkBrandList[position]
            // Numbering is 1-based: position 0 shows as "1. " followed by the description.
            holder.descTxtView.text = "${position+1}. ${stkBrand.description}"
            holder.codeTxtView.text = stkBrand.stock_brand
            val msg = "You choose ${stkBrand.stock_brand}"
            // Shows a toast, returns the brand code as the "brand" extra, and closes the screen.
            holder.vm.setOnClickListener {
                Toast.makeText(it.context, msg, Toast.LENGTH_SHORT).show()
                Intent().run { putExtra("brand", stkBrand.stock_brand)
                    setResult(RESULT_OK,this)
                    finish()
                }
            }
        }


        override fun getItemCount(): Int {
            return stkBrandList.size
        }

        var filter: BrandFilter? = null

        // Creates the filter on first use and keeps it for later queries.
        fun lazyFilter(): Filter {
            if (filter == null) {
                // The filter is given the list the adapter holds at this moment, along with the
                // adapter itself.
                filter = BrandFilter(stkBrandList, this)
            }
            return filter!!
        }

        fun setBrandList(listOfBrand: ArrayList<StockBrand>) {
            stkBrandList = listOfBrand
            // Redraws every row, because the whole list reference is replaced.
            notifyDataSetChanged()
        }
    }

    /**
     * Looks up the two text views once for each inflated row, so binding a row only sets their
     * text.
     */
    class BrandViewHolder(var vm: View) : RecyclerView.ViewHolder(vm) {
        var descTxtView: TextView
        var codeTxtView: TextView

        init {
            descTxtView = vm.findViewById(R.id.brandDescTxtView)
            codeTxtView = vm.findViewById(R.id.brandCodeTxtView)
        }
    }
}
