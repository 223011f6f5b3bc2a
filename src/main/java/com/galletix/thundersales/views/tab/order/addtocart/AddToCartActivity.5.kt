package com.galletix.thundersales.views.tab.order.addtocart

import android.app.ProgressDialog
import android.content.ContentValues
import android.view.MotionEvent
import android.view.View
import android.view.inputmethod.InputMethodManager
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SearchView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.galletix.thundersales.database.DatabaseManager
import com.galletix.thundersales.models.Promotion
import com.galletix.thundersales.models.Stock
import com.galletix.thundersales.models.StockPackage
import com.galletix.thundersales.models.StockPage
import com.galletix.thundersales.utils.MyUtils
import com.galletix.thundersales.utils.SettingManager
import com.galletix.thundersales.utils.TransManager
import com.galletix.thundersales.views.adapter.AddToCartAdapter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class AddToCartActivity : AppCompatActivity(), AddToCartAdapter.AdapterOnClick {

    lateinit var db: DatabaseManager
    lateinit var transM: TransManager
    private lateinit var setM: SettingManager

    private var searchView: SearchView? = null
    private var addCartRecView: RecyclerView? = null

    private var addCartLayout: GridLayoutManager? = null
    var addCartAdapter: AddToCartAdapter? = null

    private var stockList = ArrayList<Stock>()
    private var promotionList = ArrayList<Promotion>()
    private var packageList = ArrayList<StockPackage>()

    private var layoutType = 1
    private var filterType = 1
    private var filterTypeSec = 1

    var selectedGroup = ""
    private var selectedCategory = ""
    private var selectedBrand = ""
    private var selectedPage = StockPage()

    private lateinit var proDialog: ProgressDialog

    private fun reloadStockList(filterBy: Int, filterByValues: Array<String?>?) {
        proDialog = MyUtils.showLoading(this, "Loading....")

        GlobalScope.launch(Dispatchers.Main) {
            delay(200)

            // Catalog selection and sold quantity reads run off the main thread; the adapter and
            // views are touched only after they finish.
            withContext(Dispatchers.IO) {
                setParentInfo()
                getLatestSoldQty()
            }

            setSortAndFilterTitle()
            changeAdapterView()
            addCartAdapter!!.notifyDataSetChanged()
            searchView?.let {
                // Re-run the current search so the reloaded list is filtered again
                if (it.query.isNotEmpty()) it.setQuery(it.query, true)
            }
            // The loading dialog stays up until the list, layout and search have all been
            // refreshed.
            proDialog.dismiss()
        }
    }

    private fun generateStockSortingTitle(type: Int): String {
        return MyUtils.getStockSortingTitle(type)
    }

    private fun clearSelectedData() {
        selectedGroup = ""
        selectedCategory = ""
        selectedBrand = ""
        // selectedPage is emptied in place, so the same object is kept.
        selectedPage.emptyData()
    }

    private fun setParentInfo() {
        // The catalog id follows filterType only when filterTypeSec is 2; every other mode resets
        // it to 0.
        if (filterTypeSec == 2) {
            db.setCatalogID(filterType)
        } else {
            db.setCatalogID(0)
        }
    }

    fun reloadData() {
        // Posting defers the refresh until the RecyclerView's current work on the UI thread is
        // done.
        addCartRecView!!.post { addCartAdapter!!.notifyDataSetChanged() }
    }

    fun checkVanSalesIsOverQty(stk: Stock, qty: Double): Boolean {

        // Outside van sales mode there is no limit and this always returns false.
        if (isVanSalesModule()) {
            var getSoldQty = 0.0
            for (stock in stockList) {
                // A row matches on stock code, uom, company and location together; with no match
                // the sold quantity counts as 0.
                if (stock.stock_code == stk.stock_code && stock.uom == stk.uom && stock.company_id == stk.company_id && stock.location == stk.location) {
                    getSoldQty = stock.sold_qty
                    break
                }
            }

            // Over the limit when already sold plus the new qty exceeds bal_qty, e.g. sold 3 + qty
            // 2 = 5 > bal 4 gives true; exactly equal is allowed.
            if (getSoldQty + qty > stk.bal_qty) {
                return true
            }
        }

        return false
    }

    fun updateSoldQty(stk: Stock, qty: Double, isAdd: Boolean) {

        if (isVanSalesModule()) {
            var getSoldQty = 0.0
            for (stock in stockList) {
                if (stock.stock_code == stk.stock_code && stock.uom == stk.uom && stock.company_id == stk.company_id && stock.location == stk.location) {
                    getSoldQty = stock.sold_qty
                    break
                }
            }

            // Example: sold 5 and qty 2 gives 7 when adding and 3 when removing.
            val newSoldQty = if (isAdd) {
                getSoldQty + qty
            } else {
                getSoldQty - qty
            }

            // Only the first matching in-memory row is updated, the same row the read above used.
            for (stock in stockList) {
                if (stock.stock_code == stk.stock_code && stock.uom == stk.uom && stock.company_id == stk.company_id && stock.location == stk.location) {
                    stock.sold_qty = newSoldQty
                    break
                }
            }

            val newValue = ContentValues()
            newValue.put("sold_qty", newSoldQty)

            // The new total is also written to stock_location_qty so a later reload reads the same
            // value back.
            db.updateTableRow(
                "stock_location_qty",
                newValue,
                "company_id = ? AND stock_code = ? AND location = ? AND uom = ?",
                arrayOf(
                    transM.mTrans!!.company_id.toString() + "",
                    stk.stock_code,
                    transM.mTrans!!.location,
                    stk.uom
                )
            )
        }
    }

    fun isVanSalesModule(): Boolean {
        // All three settings must be on before sold quantities are tracked or limited.
        return setM.userSetting.isVanSalesModule && setM.userSetting.isDeductQty && transM.checkVSIsDeduct()
    }

    private fun getLatestSoldQty() {

        if (isVanSalesModule()) {
            for (stock in stockList) {
                stock.sold_qty = db.getDoubleFromTable(
                    "sold_qty",
                    "stock_location_qty",
                    "WHERE company_id = ? AND stock_code = ? AND location = ? AND uom = ?",
                    false,
                    transM.mCompInfo.company_id.toString() + "",
                    stock.stock_code, transM.mTrans!!.location, stock.uom
                )
            }
        }
    }

    private fun changeAdapterView() {

        // Filter types 3, 4 and 5 always use one column and ignore layoutType.
        if (filterTypeSec == 1) {
            if (filterType == 3) {
                addCartAdapter!!.filterType = filterType
                addCartLayout!!.spanCount = 1
                // The range uses the adapter's item count from before its lists are replaced
                // below.
                addCartAdapter!!.notifyItemRangeChanged(0, addCartAdapter!!.getItemCount())
                addCartAdapter!!.stockList = stockList
                addCartAdapter!!.promotionList = promotionList
                return
            } else if (filterType == 4) {
                addCartAdapter!!.filterType = filterType
                addCartLayout!!.spanCount = 1
                addCartAdapter!!.notifyItemRangeChanged(0, addCartAdapter!!.getItemCount())
                addCartAdapter!!.stockList = stockList
                addCartAdapter!!.packageList = packageList
                return
            } else if (filterType == 5) {
                addCartAdapter!!.filterType = filterType
                addCartLayout!!.spanCount = 1
                addCartAdapter!!.notifyItemRangeChanged(0, addCartAdapter!!.getItemCount())
                addCartAdapter!!.stockList = stockList
                addCartAdapter!!.promotionList = promotionList
                return
            }
        }

        // layoutType 1 gives one column; otherwise 2 columns when checkIsPhoneOrTablet returns
        // true, else 3.
        addCartLayout!!.spanCount = if (layoutType == 1) {
            1
        } else {
            if (MyUtils.checkIsPhoneOrTablet(this)) 2 else 3
        }

        addCartAdapter!!.notifyItemRangeChanged(0, addCartAdapter!!.getItemCount())
        addCartAdapter!!.filterType = filterType
        addCartAdapter!!.stockList = stockList
    }

    fun hideKeyboard(view: View) {
        val imm = getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(view.windowToken, 0)
    }

    override fun dispatchTouchEvent(ev: MotionEvent?): Boolean {
        // Any touch while a view has focus hides the keyboard; the event is still dispatched as
        // usual.
        currentFocus?.run {
            val imm = getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
            imm.hideSoftInputFromWindow(currentFocus!!.windowToken, 0)
        }

        return super.dispatchTouchEvent(ev)
    }
}
