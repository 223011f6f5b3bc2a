/*
 * Loads every stock row from the local database once and hands it to StockListAdapter, which
 * filters it as the user types in the search action view. The image base URL from preferences and
 * the first company row are read before the adapter is built, because the adapter takes them in
 * its constructor. viewDetail passes the same values on. viewDetail is public so the adapter can
 * call it for a tapped row. It sends the stock, its position and the company info of that stock's
 * own company.
 */
package com.galletix.thundersales.views.modules.stock

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SearchView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.galletix.thundersales.R
import com.galletix.thundersales.database.DatabaseManager
import com.galletix.thundersales.models.CompanyInfo
import com.galletix.thundersales.models.Stock
import com.galletix.thundersales.utils.ConfigureManager
import com.galletix.thundersales.utils.SettingManager
import com.galletix.thundersales.views.adapter.StockListAdapter
import java.io.Serializable

/**
 * The stock list opened from the Home feature grid; a tapped row opens StockDetailActivity.
 */
class StockListActivity : AppCompatActivity() {

    private lateinit var db: DatabaseManager
    private lateinit var adapter: StockListAdapter
    private lateinit var layoutManager: GridLayoutManager
    private var imgPathURL = ""
    private var compInfo = CompanyInfo()
    private var stockList = ArrayList<Stock>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_stock_list)
        title = "Stock List"

        db = DatabaseManager.getInstance(this)
        // A missing key yields the empty default, so the !! only turns the platform type into a
        // non-null String.
        imgPathURL = getSharedPreferences("MyPref", Context.MODE_PRIVATE).getString("imageURL", "")!!
        // With no company rows a blank CompanyInfo is used, so later reads of compInfo never meet
        // null.
        compInfo = db.getCompanyInfo().firstOrNull() ?: CompanyInfo()

        // One span gives the detailed table rows of the adapter.
        layoutManager = GridLayoutManager(this, 1)
        // The adapter keeps the layout manager it is given, so the same instance is then attached
        // to the RecyclerView.
        adapter = StockListAdapter(this, layoutManager, imgPathURL, compInfo,
            SettingManager.getInstance(this), ConfigureManager(this))
        findViewById<RecyclerView>(R.id.stkRecView).also {
            it.layoutManager = layoutManager
            it.adapter = adapter
        }
        loadStockList()
    }

    private fun loadStockList() {
        // The arguments are passed as they stand. The title shows the row count, e.g. 42 rows give
        // "Stock List (42)". The count does not change while the search filters the list.
        stockList = db.getAllStock(1, 1, null, 1, "", false, null)
        adapter.setStockList(stockList)
        title = "Stock List (${stockList.size})"
    }

    fun viewDetail(stk: Stock, position: Int) {
        Intent(this, StockDetailActivity::class.java).apply {
            // SINGLE_TOP reuses a detail screen that is already on top instead of stacking a
            // second one.
            flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
            putExtra("stock", stk as Serializable)
            putExtra("imgPathURL", imgPathURL)
            // The stock's own company is preferred; when that company has no row, the company
            // loaded in onCreate is sent.
            putExtra("compInfo", (db.getCompanyInfo(stk.company_id).firstOrNull() ?: compInfo) as Serializable)
            putExtra("stkIndex", position)
            putExtra("location", stk.location)
        }.also {
            startActivity(it)
        }
        overridePendingTransition(R.anim.anim_slide_in_left, R.anim.anim_slide_in_right)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.stock_list_menu, menu)
        (menu.findItem(R.id.action_search).actionView as SearchView).setOnQueryTextListener(
            object : SearchView.OnQueryTextListener {
                override fun onQueryTextSubmit(query: String): Boolean {
                    // Submitting and every keystroke both refilter the adapter. Returning false
                    // leaves the search view's default handling in place.
                    adapter.getFilter().filter(query)
                    return false
                }

                override fun onQueryTextChange(newText: String): Boolean {
                    adapter.getFilter().filter(newText)
                    return false
                }
            })
        return true
    }

    override fun onBackPressed() {
        // overridePendingTransition only affects the close when it is called right after finish,
        // so the two stay in this order.
        finish()
        overridePendingTransition(R.anim.slide_enter, R.anim.slide_exit)
        super.onBackPressed()
    }

    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }
}
