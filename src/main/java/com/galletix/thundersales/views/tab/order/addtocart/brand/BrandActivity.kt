/*
 * Lets the user pick a stock brand from the local database and hands it back to the calling
 * activity as a "brand" extra. onCreate gets the database handle, builds the list, then loads
 * brands on an IO thread inside a main-thread coroutine scope. The loaded list goes to the inner
 * adapter, and the count goes into the title. Typing in the search action view drives the
 * adapter's filter, while tapping a row or the reset item sets RESULT_OK and finishes. The scope
 * is cancelled in onDestroy so the steps after a pending load do not run.
 */
package com.galletix.thundersales.views.tab.order.addtocart.brand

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
import com.galletix.thundersales.utils.MyUtils
import com.galletix.thundersales.views.adapter.BrandFilter

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class BrandActivity : AppCompatActivity() {

    lateinit var dbManager: DatabaseManager

    private lateinit var adapter: BrandAdapter

    var stkBrandList = ArrayList<StockBrand>()

    /**
     * Never changed in this class, so the list always opens scrolled to the top.
     */
    private var lastPosition = 0
    private val uiScope = MainScope()


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_brand)
        title = "Brand"
        // The order matters: initData needs dbManager from initObject, and its reload step needs
        // the adapter created in initView.
        initObject()
        initView()
        initData()
    }

    private fun initObject() {
        dbManager = DatabaseManager.getInstance(this)
    }

    private fun initData() {
        val dialog = MyUtils.showLoading(this, "Loading....")
        uiScope.launch(Dispatchers.Main) {
            delay(300)
            withContext(Dispatchers.IO) {
                // The field is given a new list reference rather than filled in place, and the
                // adapter only sees it after the next step.
                stkBrandList = dbManager.getAllStockBrand()
            }
            // After withContext returns, execution is back on the main thread, which the
            // RecyclerView and title updates need.
            reloadDataInRecView()
            dialog.dismiss()
        }
    }

    private fun initView() {
        adapter = BrandAdapter()

        val brandRecView = findViewById<RecyclerView>(R.id.brandRecView)
        val layoutManager = LinearLayoutManager(this)
        brandRecView.layoutManager = layoutManager
        brandRecView.scrollToPosition(lastPosition)
        brandRecView.itemAnimator = DefaultItemAnimator()
        brandRecView.adapter = adapter
        brandRecView.addItemDecoration(DividerItemDecoration(this, LinearLayoutManager.VERTICAL))
    }

    private fun reloadDataInRecView() {
        adapter.setBrandList(stkBrandList)
        // A load of 12 brands shows "Brand (12)".
        title = "Brand (" + stkBrandList.size + ")"
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.brand_menu, menu)

        val myActionMenuItem = menu.findItem(R.id.action_brand_search)
        val searchView = MenuItemCompat.getActionView(myActionMenuItem) as SearchView
        searchView.queryHint = "Search"
        searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextSubmit(query: String): Boolean {
                return false
            }

            override fun onQueryTextChange(newText: String): Boolean {
                // The filter is built on first use from the adapter's list at that moment and then
                // reused for every later query.
                adapter.getOrCreateFilter().filter(newText)
                return false
            }
        })
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.action_brand_reset) {
            val intent = Intent()
            // Reset returns an empty brand string instead of a chosen code.
            intent.putExtra("brand", "")
            setResult(RESULT_OK, intent)
            finish()
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onBackPressed() {
        super.onBackPressed()
        finish()
    }

    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

    override fun onDestroy() {
        uiScope.cancel()
        super.onDestroy()
    }

    inner class BrandAdapter : RecyclerView.Adapter<BrandViewHolder>() {
        var filter: BrandFilter? = null

        /**
         * This shadows the activity's field of the same name; after setBrandList both point to the
         * same ArrayList object.
         */
        private var stkBrandList = ArrayList<StockBrand>()

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BrandViewHolder {
            val itemView = LayoutInflater.from(parent.context)
                .inflate(R.layout.list_brand_row, parent, false)
            return BrandViewHolder(itemView)
        }

        override fun onBindViewHolder(holder: BrandViewHolder, position: Int) {
            val brand = stkBrandList[position]

            // Numbering is 1-based on the current list position, so position 0 shows "1. " before
            // the description.
            holder.descTxtView.text = "${position + 1}. ${brand.description}"
            holder.codeTxtView.text = brand.stock_brand

            val name = brand.stock_brand
            val msg = "You choose $name"
            // The listener is set again on every bind because holders are recycled across rows. It
            // returns the row's brand code and closes the screen.
            holder.vm.setOnClickListener {
                Toast.makeText(it.context, msg, Toast.LENGTH_SHORT).show()
                val intent = Intent()
                intent.putExtra("brand", name)
                setResult(RESULT_OK, intent)
                finish()
            }
        }

        override fun getItemCount(): Int {
            return stkBrandList.size
        }

        fun getOrCreateFilter(): Filter {
            if (filter == null) {
                filter = BrandFilter(stkBrandList, this)
            }
            // Not null here, since the branch above assigns it on the first call.
            return filter!!
        }

        fun setBrandList(listOfBrand: ArrayList<StockBrand>) {
            this.stkBrandList = listOfBrand
            // A full refresh is used because the whole list reference is swapped.
            notifyDataSetChanged()
        }

    }

    /**
     * Looks up both text views once, when the row layout is inflated, so binding only sets their
     * text.
     */
    class BrandViewHolder(var vm: View) : RecyclerView.ViewHolder(vm) {
        var descTxtView: TextView = vm.findViewById<View>(R.id.brandDescTxtView) as TextView
        var codeTxtView: TextView = vm.findViewById<View>(R.id.brandCodeTxtView) as TextView
    }
}
