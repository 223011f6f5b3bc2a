package com.galletix.thundersales.views.tab.order.addtocart

import android.app.ProgressDialog
import android.content.Intent
import android.os.SystemClock
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.galletix.thundersales.database.DatabaseManager
import com.galletix.thundersales.models.ParentInfo
import com.galletix.thundersales.models.Promotion
import com.galletix.thundersales.models.Stock
import com.galletix.thundersales.models.StockPackage
import com.galletix.thundersales.models.StockPage
import com.galletix.thundersales.models.StockPageGroup
import com.galletix.thundersales.utils.MyUtils
import com.galletix.thundersales.utils.SettingManager
import com.galletix.thundersales.utils.TransManager
import com.galletix.thundersales.views.adapter.AddToCartAdapter
import com.galletix.thundersales.views.tab.order.addtocart.page.StockPageActivity
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class AddToCartActivity : AppCompatActivity(), AddToCartAdapter.AdapterOnClick {

    private lateinit var setM: SettingManager
    lateinit var db: DatabaseManager
    lateinit var transM: TransManager
    private lateinit var proDialog: ProgressDialog

    private var filterTxtView: TextView? = null

    var page = 0
    var position = 0
    var pageFilterType = 0
    var isAllPage = false
    var isAllGroup = false

    private var stockList = ArrayList<Stock>()
    var promotionList = ArrayList<Promotion>()
    var packageList = ArrayList<StockPackage>()
    var filterType = 1
    var filterTypeSec = 1
    var sortingType = 1
    var selectedGroup = ""
    var selectedCategory = ""
    var selectedBrand = ""
    var selectedPage = StockPage()
    var stkPageList = ArrayList<StockPageGroup>()
    var pInfo = ParentInfo()

    private lateinit var previousBtn: FloatingActionButton
    private lateinit var nextBtn: FloatingActionButton

    private fun onPreviousBtnClick(previousBtnLastClickTime: Ref.LongRef, count: Ref.IntRef, view: View) {
        // to prevent double click
        if (SystemClock.elapsedRealtime() - previousBtnLastClickTime.element < 500) {
            return
        }
        // The time is stored before the page check, so a click that changes nothing still starts a
        // new 500 ms window.
        previousBtnLastClickTime.element = SystemClock.elapsedRealtime()

        // When page is 0 there are no pages to move through, so the click does nothing.
        if (page != 0) {
            if ((position - 1) > -1) {
                count.element -= 1
                position -= 1

                stkPageList()
                prepareRefreshStock()
            } else {
                // At the first page this wraps to the last one. With page = 5 and position 0,
                // position becomes 4 and count becomes 5, so count stays at position + 1.
                count.element = page
                position = page - 1

                stkPageList()
                prepareRefreshStock()
            }
        }
    }

    /**
     * position must be a valid index into stkPageList, or the lookups below throw. Earlier
     * selections are cleared first so only the page filter remains.
     */
    private fun stkPageList() {
        clearSelectedData()

        selectedPage.type = pageFilterType
        selectedPage.seq = position

        // When every page is listed, each entry's own id is used. Otherwise the entry's page_id is
        // used.
        selectedPage.id = if (isAllPage) {
            stkPageList[position].id
        } else {
            stkPageList[position].page_id
        }
        selectedPage.name = stkPageList[position].name
        selectedPage.group = stkPageList[position].stock_group
    }

    private fun setupOnLongClickListener() {
        nextBtn.setOnLongClickListener {
            val intent = Intent(this@AddToCartActivity, StockPageActivity::class.java)
            intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
            intent.putExtra("pageName", selectedPage.name) // page name
            intent.putExtra("pageId", selectedPage.id) // page id
            intent.putExtra("description", pInfo.name) // description

            // for page group
            if (!isAllPage) {
                intent.putExtra("isFromLongClickGrp", true)

                if (stkPageList.isNotEmpty()) {

                    if (position != -1) {
                        intent.putExtra("selectedStkPageGrp", stkPageList[position])
                    }
                }
            }

            // Both buttons use request code 10029, so their results come back under that single
            // code.
            startActivityForResult(intent, 10029)
            // Returning true consumes the long press, so the button's normal click does not also
            // fire.
            return@setOnLongClickListener true
        }

        previousBtn.setOnLongClickListener {
            val intent = Intent(this@AddToCartActivity, StockPageActivity::class.java)
            intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
            intent.putExtra("pageName", selectedPage.name) // page name
            intent.putExtra("pageId", selectedPage.id) // page id
            intent.putExtra("description", pInfo.name) // description

            // for page group
            if (!isAllPage) {
                intent.putExtra("isFromLongClickGrp", true)

                if (stkPageList.isNotEmpty()) {

                    if (position != -1) {
                        intent.putExtra("selectedStkPageGrp", stkPageList[position])
                    }
                }
            }

            startActivityForResult(intent, 10029)
            return@setOnLongClickListener true
        }
    }

    private fun loadDefaultData() {
        proDialog = MyUtils.showLoading(this, "Loading....")

        GlobalScope.launch(Dispatchers.Main) {
            delay(200)

            // The database work runs on the IO dispatcher. The view setup after it resumes on Main
            // only once loading has finished.
            withContext(Dispatchers.IO) {
                loadStockList(1, null)
            }

            setupSetting()
            setupView()
            updateCartBadge()
            passDataToAdapter()
            // The dialog stays up until the adapter has received the data.
            proDialog.dismiss()

            showPopupInfo()
        }
    }

    // load transaction detail list
    fun loadTransDtlList() {
        // Details are ordered by id ascending.
        transM.mTransDtlList = db.getAllTransDtl("", transM.mTrans!!, "", "ORDER BY id ASC")
    }

    fun loadStockList(filterBy: Int, filterByValues: Array<String>?) {
        var searchBy: String? = null
        val location: String? = transM.mTrans!!.location

        // A filterTypeSec of 2 overrides filterType and always loads by stock location.
        if (filterTypeSec == 2) {
            // get by stock location
            stockList = db.getAllStock(
                filterBy, sortingType, filterByValues, filterTypeSec, location, setM.userSetting.isViewLocationQty, searchBy
            )

        } else {
            // get by stock
            when (filterType) {
                1 -> {
                    stockList = db.getAllStock(
                        filterBy, sortingType, filterByValues, filterTypeSec, location, setM.userSetting.isViewLocationQty, searchBy)
                }
                2 -> {
                    // purchase history
                    val strArray: MutableList<String> = ArrayList()
                    // For purchase history the customer code is always the first argument,
                    // followed by any filter values.
                    strArray.add(transM.mTrans!!.cust_code)
                    if (filterByValues != null) {
                        for (temp in filterByValues) {
                            strArray.add(temp)
                        }
                    }

                    stockList = db.getAllStockHistory(
                        filterBy, sortingType, strArray.toTypedArray(), location, setM.userSetting.isViewLocationQty)
                }
                // Promotion and package modes empty stockList and fill their own lists instead, so
                // the sold quantity loop below has nothing to do.
                3 -> {
                    // promotion
                    stockList.clear()
                    promotionList = db.getAllPromotion(transM.mTrans!!.cust_code)
                }
                4 -> {
                    // package
                    stockList.clear()
                    packageList = db.getAllStockPackage(null)
                }
                5 -> {
                    // promotion
                    stockList.clear()
                    promotionList = db.getAllPromotion(transM.mTrans!!.cust_code)
                }
            }
        }

        // get stock sold qty for the transaction location
        if (isVanSalesModule()) {
            for (stock in stockList) {
                // stock_location_qty table
                val soldSubQuery = "WHERE company_id = ? AND stock_code = ? AND location = ? AND uom = ?"
                val soldSubQueryArgs = arrayOf(db.compID.toString(), stock.stock_code, transM.mTrans!!.location, stock.uom)
                // This runs one query per stock, so its cost grows with the list size.
                stock.sold_qty = db.getDoubleFromTable("sold_qty", "stock_location_qty", soldSubQuery, false, soldSubQueryArgs)
            }
        }

        // load transaction detail
        loadTransDtlList()
    }

    // set and update the sort and filter type info (small header info)
    private fun setSortAndFilterTitle() {
        var title = ""
        title += generateStockSortingTitle(sortingType)

        // Only the first non-empty selection appears in the title, in the order group, category,
        // brand, page, page group. filterTxtView must be set before this runs.
        when {
            selectedGroup.isNotEmpty() -> {
                title += ", Filter Group > $selectedGroup"
                filterTxtView!!.text = title
            }
            selectedCategory.isNotEmpty() -> {
                title += ", Filter Category > $selectedCategory"
                filterTxtView!!.text = title
            }
            selectedBrand.isNotEmpty() -> {
                title += ", Filter Brand > $selectedBrand"
                filterTxtView!!.text = title
            }
            selectedPage.name.isNotEmpty() && selectedPage.type == 0 -> {
                if (!isAllGroup) {
                    title += ", Filter Page > ${selectedPage.name}"
                    filterTxtView!!.text = title
                } else {
                    title += ", Filter Page > ${selectedPage.name} > All"
                    filterTxtView!!.text = title
                }
            }
            selectedPage.group.isNotEmpty() && selectedPage.type == 1 -> {
                // from page group
                title += ", Filter Page > ${selectedPage.name} > ${selectedPage.group}"
                filterTxtView!!.text = title
            }
            else -> {
                if (!isAllPage) {
                    title += ", No Filter "
                    filterTxtView!!.text = title
                } else {
                    title += ", Filter Page > All"
                    filterTxtView!!.text = title
                }
            }
        }
    }

    // reload the stock list using the current filter
    private fun prepareRefreshStock() {
        // The checks run in the same order as the title, so the filter applied always matches the
        // header text.
        when {
            selectedGroup.isNotEmpty() -> {
                val filterByValues = if (selectedGroup.isNotEmpty()) arrayOf(selectedGroup) else null
                reloadStockList(2, filterByValues)
            }
            selectedCategory.isNotEmpty() -> {
                val filterByValues = if (selectedCategory.isNotEmpty()) arrayOf(selectedCategory) else null
                reloadStockList(3, filterByValues)
            }
            selectedBrand.isNotEmpty() -> {
                val filterByValues = if (selectedBrand.isNotEmpty()) arrayOf(selectedBrand) else null
                reloadStockList(4, filterByValues)
            }
            selectedPage.name.isNotEmpty() && selectedPage.type == 0 -> {
                val filterByValues = if (selectedPage.id.toString().isNotEmpty()) arrayOf(selectedPage.id.toString()) else null
                reloadStockList(5, filterByValues)
            }
            selectedPage.group.isNotEmpty() && selectedPage.type == 1 -> {
                // A page group filter sends the page id first and then the group name.
                reloadStockList(6, arrayOf(selectedPage.id.toString(), selectedPage.group))
            }
            else -> {
                reloadStockList(1, null)
            }
        }
    }

}
