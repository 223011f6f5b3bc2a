package com.galletix.thundersales.views.tab.order.addtocart

import android.app.ProgressDialog
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SearchView
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.galletix.thundersales.database.DatabaseManager
import com.galletix.thundersales.models.ParentInfo
import com.galletix.thundersales.models.Stock
import com.galletix.thundersales.models.StockPage
import com.galletix.thundersales.models.StockPageGroup
import com.galletix.thundersales.models.Trans
import com.galletix.thundersales.models.TransDtl
import com.galletix.thundersales.utils.MyUtils
import com.galletix.thundersales.utils.TransManager
import com.galletix.thundersales.views.adapter.AddToCartAdapter
import com.galletix.thundersales.views.tab.order.addtocart.page.StockPageActivity
import com.galletix.thundersales.views.tab.setting.configuration.getShowSoldQtyKey
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class AddToCartActivity : AppCompatActivity(), AddToCartAdapter.AdapterOnClick {
    companion object {
        const val REQUEST_QTY_SCREEN = 10002
        const val REQUEST_GROUP_RESULT = 10007
        const val REQUEST_CATEGORY_RESULT = 10008
        private const val REQUEST_SORTING_RESULT = 10015
        private const val REQUEST_FILTER_RESULT = 10016
        private const val REQUEST_FILTER_BRAND_RESULT = 10020
        private const val REQUEST_FILTER_PAGE_RESULT = 10029
        private const val REQUEST_SUBMIT_SALES = 10022
        private const val REQUEST_SUBMIT_FULL_PAYMENT = 10023
    }

    lateinit var db: DatabaseManager
    lateinit var transM: TransManager
    private lateinit var myPref: SharedPreferences
    private var stockList: ArrayList<Stock> = arrayListOf()
    var addCartAdapter: AddToCartAdapter? = null
    private var position = 0
    private var page = 0
    private var filterType = 1
    private var filterTypeSec = 1
    private var sortingType = 1
    var selectedGroup: String = ""
    private var selectedCategory: String = ""
    private var selectedBrand: String = ""
    private var selectedPage: StockPage = StockPage()
    private var stkPageList: ArrayList<StockPageGroup> = arrayListOf()

    private lateinit var proDialog: ProgressDialog
    private var isAllGroup: Boolean = false
    private var isFOCType: Boolean = true
    private var searchView: SearchView? = null
    private var pInfo: ParentInfo = ParentInfo()

    private var pageFilterType: Int = 0
    private lateinit var previousBtn: FloatingActionButton
    private lateinit var nextBtn: FloatingActionButton
    private var isAllPage: Boolean = false

    private var isShowSoldQty: Boolean = false

    // Handles the results of the screens opened from this activity.
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        val myActivity = this@AddToCartActivity

        when (requestCode) {
            REQUEST_SUBMIT_SALES -> {
                if (resultCode == RESULT_OK) {
                    loadTransDtlList()
                    addCartAdapter!!.notifyDataSetChanged()
                    updateCartBadge()
                }
            }

            REQUEST_SUBMIT_FULL_PAYMENT -> {
                if (resultCode == RESULT_OK) {
                    // Each full-payment result makes a new loading dialog, which the coroutine
                    // below dismisses.
                    proDialog = MyUtils.showLoading(myActivity, "Loading....")

                    // The reload runs on the IO dispatcher after a 200 ms pause. The badge, list
                    // refresh and dialog dismissal then run back on Main, in that order.
                    GlobalScope.launch(Dispatchers.Main) {
                        delay(200)
                        withContext(Dispatchers.IO) {
                            loadTransDtlList()
                        }
                        updateCartBadge()
                        addCartAdapter!!.notifyDataSetChanged()
                        proDialog.dismiss()
                    }
                }
            }

            REQUEST_QTY_SCREEN -> {
                if (resultCode == RESULT_OK) {
                    // The extras are read under these keys as they stand: isDelete comes from
                    // "isAdd" and isFOC from "isDelete". Any change must match the keys the
                    // quantity screen puts.
                    val isDelete: Boolean = data!!.getBooleanExtra("isAdd", false)
                    val idxDtl: Int = data.getIntExtra("idxDtl", 0)
                    val dtl: TransDtl = data.getSerializableExtra("transDtl") as TransDtl
                    val stk = data.getSerializableExtra("stock") as Stock
                    val focQty = data.getStringExtra("focQty") ?: ""
                    val focRemark = data.getStringExtra("focRemark") ?: ""
                    val isFOC = data.getBooleanExtra("isDelete", false)
                    isFOCType = data.getBooleanExtra("isFOCType", true)

                    var isAddFOC = true

                    if (isFOC) {
                        if (isDelete) {
                            // This guard stops deleteItemFromCart from running on an empty detail
                            // list.
                            if (transM.mTransDtlList.size > 0) {
                                deleteItemFromCart(dtl, idxDtl)
                                MyUtils.showToast(
                                    myActivity,
                                    "1 item has been removed from cart"
                                )
                            }
                        }
                    } else {
                        // A zero quantity adds or updates no main line, but a FOC quantity below
                        // can still be added.
                        if (dtl.quantity > 0) {
                            if (!isDelete) {
                                isAddFOC = checkCartItemLimit()
                                // Returning here also skips the FOC line and the sold-qty sync
                                // below when checkCartItemLimit() reports the cart is full.
                                if (!isAddFOC) return

                                // The main line is inserted only inside the callback, and only
                                // when it reports enough stock balance for dtl.quantity.
                                checkStkBalQtyCtrl(
                                    stk,
                                    dtl.quantity,
                                    dtl.location,
                                    dtl.id
                                ) { checkStkBalQty ->
                                    if (checkStkBalQty) {
                                        insertNewFromCartDtl(dtl)
                                        MyUtils.showToast(
                                            myActivity,
                                            "1 item added to cart"
                                        )
                                    }
                                }

                            } else {

                                checkStkBalQtyCtrl(
                                    stk,
                                    dtl.quantity,
                                    dtl.location,
                                    dtl.id
                                ) { checkStkBalqty ->
                                    if (checkStkBalqty)
                                        updateItemFromCartDtl(dtl, idxDtl)
                                }
                            }
                        }
                    }

                    if (isAddFOC) {
                        if (focQty.isNotEmpty()) {
                            val nQty = focQty.toDoubleOrNull()

                            if (nQty != null) {
                                if (nQty > 0.0) {
                                    if (checkCartItemLimit()) {

                                        checkStkBalQtyCtrl(
                                            stk,
                                            nQty,
                                            dtl.location,
                                            dtl.id
                                        ) { checkStkBalQty ->
                                            if (checkStkBalQty)
                                                addFOCItem(stk, nQty, focRemark)
                                        }
                                    }
                                }
                            }
                        }
                    }

                    if (isVanSalesModule()) {
                        // A row matches only on all four of code, uom, company and location. Only
                        // the first match takes the new sold_qty.
                        for (stock in stockList) {
                            if (
                                stock.stock_code == stk.stock_code &&
                                stock.uom == stk.uom &&
                                stock.company_id == stk.company_id &&
                                stock.location == stk.location
                            ) {
                                stock.sold_qty = stk.sold_qty
                                break
                            }
                        }

                        addCartAdapter!!.notifyDataSetChanged()
                    }
                }
            }

            10005 -> {
                if (resultCode == RESULT_OK) {
                    val extras = data!!.extras
                    if (extras != null) {
                        // The whole transaction and detail list are replaced before sold
                        // quantities, the badge and the adapter are refreshed from them.
                        transM.mTrans = data.getSerializableExtra("trans") as Trans
                        transM.mTransDtlList =
                            data.getSerializableExtra("transDtlList") as ArrayList<TransDtl>

                        getLatestSoldQty()

                        updateCartBadge()

                        addCartAdapter!!.reloadTransDtl(transM.mTransDtlList, true)
                    }
                }
            }

            REQUEST_GROUP_RESULT -> {
                if (resultCode == RESULT_OK) {
                    // The clear runs before the new group is stored. Swapping the two lines would
                    // let clearSelectedData act on the new value.
                    clearSelectedData()
                    selectedGroup = data!!.getStringExtra("group") ?: ""
                    prepareRefreshStock()
                }
            }

            REQUEST_CATEGORY_RESULT -> {
                if (resultCode == RESULT_OK) {
                    clearSelectedData()
                    selectedCategory = data!!.getStringExtra("category") ?: ""

                    prepareRefreshStock()
                }
            }

            10009 -> {
                if (resultCode == RESULT_OK) {
                    if (data != null) {
                        val type: Int = data.getIntExtra("type", 0)
                        val stk: Stock = data.getSerializableExtra("stk") as Stock
                        val isAdd: Boolean = data.getBooleanExtra("isAdd", false)
                        val idxDtl: Int = data.getIntExtra("idxDtl", 0)
                        val qty = data.getDoubleExtra("qty", 0.0)
                        val price = data.getDoubleExtra("price", 0.0)
                        val disc = data.getStringExtra("disc") ?: ""

                        val min_sales_price = stk.min_sales_price

                        // The detail is built and saved only when the callback accepts the price
                        // against the stock's minimum sales price and the discount text.
                        checkMinPrice(
                            price,
                            min_sales_price,
                            disc
                        ) { isPriceValid ->
                            if (isPriceValid) {
                                // When isAdd is true, idxDtl must index an existing detail. It
                                // defaults to 0 when the extra is absent, and an out-of-range
                                // value throws.
                                val dtl = if (isAdd) transM.mTransDtlList[idxDtl] else TransDtl()
                                dtl.stock_code = stk.stock_code
                                dtl.uom = stk.uom
                                dtl.location = stk.location
                                dtl.type = type
                                dtl.quantity = qty
                                dtl.price = price
                                dtl.disc = disc

                                if (isAdd) {
                                    updateItemFromCartDtl(dtl, idxDtl)
                                } else {
                                    insertNewFromCartDtl(dtl)
                                    MyUtils.showToast(
                                        myActivity,
                                        "1 item added to cart"
                                    )
                                }
                            }
                        }
                    }
                }
            }

            REQUEST_SORTING_RESULT -> {
                if (resultCode == RESULT_OK) {
                    // The show-sold-qty flag is re-read from preferences on every sorting result,
                    // so the adapter follows the stored value.
                    isShowSoldQty = myPref.getBoolean(getShowSoldQtyKey(), false)
                    addCartAdapter!!.setShowSoldQty(isShowSoldQty)

                    sortingType = data!!.getIntExtra("sortByID", 1)
                    val contextPreferences =
                        getSharedPreferences("MyPref", Context.MODE_PRIVATE)
                    val editor = contextPreferences.edit()
                    // The sorting type is saved to "MyPref" under "sortingType". It defaults to 1
                    // when the screen sends no "sortByID".
                    editor.putInt("sortingType", sortingType)
                    editor.apply()

                    prepareRefreshStock()
                }
            }

            REQUEST_FILTER_RESULT -> {
                if (resultCode == RESULT_OK) {
                    clearSelectedData()

                    // Any filter change drops the all-page state and hides the paging buttons.
                    // They come back only through the page result when filterTypeSec is 2.
                    isAllPage = false
                    val isScreenTypeChanged: Boolean =
                        data!!.getBooleanExtra("isFilterbyPage", false)
                    filterTypeSec = data.getIntExtra("filterTypeSec", 1)
                    filterType = data.getIntExtra("filterType", 1)

                    val contextPreferences =
                        getSharedPreferences("MyPref", Context.MODE_PRIVATE)
                    val editor = contextPreferences.edit()
                    // Both filter types are saved before the title and parent info are rebuilt
                    // from them.
                    editor.putInt("filterType", filterType)
                    editor.putInt("filterTypeSec", filterTypeSec)
                    editor.apply()

                    setParentInfo()
                    setBarTitle()

                    nextBtn.visibility = View.GONE
                    previousBtn.visibility = View.GONE

                    if (isScreenTypeChanged) {
                        stkPageList.clear()
                        selectedPage.emptyData()
                        prepareRefreshStock()

                        val intentGroup = Intent(this, StockPageActivity::class.java);
                        intentGroup.putExtra(
                            "description",
                            pInfo.name
                        );
                        intentGroup.putExtra("pageId", selectedPage.id);

                        if (stkPageList.isNotEmpty() && (!isAllGroup && !isAllPage)) {
                            intentGroup.putExtra("selectedStkPageGrp", stkPageList[position])
                        }

                        intentGroup.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP;
                        startActivityForResult(intentGroup, REQUEST_FILTER_PAGE_RESULT);
                    } else {

                        addCartAdapter!!.setFilterTypeSec(filterTypeSec)
                        reloadOrderTab()

                        // A non-empty trans_group on the current transaction overrides the
                        // selected group.
                        if (transM.mTrans!!.trans_group.isNotEmpty()) {
                            selectedGroup = transM.mTrans!!.trans_group
                        }

                        setBarTitle()

                        // This local filterType shadows the field. It reads
                        // "appPrefPageFilterType" rather than the value just saved under
                        // "filterType".
                        val filterType = myPref.getInt(
                            "appPrefPageFilterType",
                            0
                        )

                        stkPageList = db.getAllStockPageGroup(filterType)
                        prepareRefreshStock()
                    }
                }
            }

            REQUEST_FILTER_BRAND_RESULT -> {
                if (resultCode == RESULT_OK) {
                    clearSelectedData()
                    selectedBrand = data!!.getStringExtra("brand") ?: ""
                    prepareRefreshStock()
                }
            }

            REQUEST_FILTER_PAGE_RESULT -> {
                if (resultCode == RESULT_OK) {
                    clearSelectedData()
                    position = 0
                    isAllPage = data!!.getBooleanExtra("isAllPage", false)
                    val group = data.getSerializableExtra("stockPageGroup") as StockPageGroup

                    isAllGroup = false
                    // On an all-page pick, seq is copied from the group. On a type 0 pick it is
                    // left as before and reset to 0 further down.
                    if (isAllPage) {
                        selectedPage.type = group.type
                        selectedPage.seq = group.seq
                        selectedPage.id = group.page_id
                        selectedPage.name = group.name
                        selectedPage.group = group.stock_group
                        pageFilterType = selectedPage.type
                    } else {
                        selectedPage.type = group.type
                        pageFilterType = group.type
                        if (selectedPage.type == 0) {
                            selectedPage.name = group.name
                            selectedPage.id = group.page_id
                            selectedPage.group = group.stock_group
                            isAllGroup = true
                        } else {
                            selectedPage.group = group.stock_group
                            selectedPage.id = group.page_id
                            selectedPage.name = group.name
                            selectedPage.seq = group.seq
                        }
                    }

                    // Page filter type 0 loads every page group. Any other type loads only the
                    // groups of the selected page.
                    if (pageFilterType == 0) {
                        stkPageList = db.getAllStockPageGroup(pageFilterType)
                    } else {
                        stkPageList = db.getStockPageGroup(selectedPage.id)
                    }

                    // The next and previous buttons are shown only for filterTypeSec 2.
                    if (filterTypeSec == 2) {
                        nextBtn.visibility = View.VISIBLE
                        previousBtn.visibility = View.VISIBLE
                    } else {
                        nextBtn.visibility = View.GONE
                        previousBtn.visibility = View.GONE
                    }

                    prepareRefreshStock()

                    // After the refresh, an all-group pick switches to type 1 and reloads that
                    // page's groups. page holds the group count, so 4 groups give page = 4, and
                    // position -1 sits before the first index.
                    if (isAllGroup) {
                        pageFilterType = 1
                        stkPageList = db.getStockPageGroup(selectedPage.id)

                        page = stkPageList.size

                        selectedPage.seq = 0
                        position = -1
                    } else {
                        // A seq of 0 leaves position at the 0 set above.
                        if (selectedPage.seq != 0) {
                            position = selectedPage.seq
                        }
                    }

                    setupOnLongClickListener()
                    setupNextPreviousBtn()
                }
            }

            10030 -> {
                if (resultCode == RESULT_OK) {
                    if (data != null) {
                        val result = data.getStringExtra("result") ?: ""
                        // Passing true submits the query, so the search runs as soon as the
                        // scanned result is set.
                        searchView!!.setQuery(result, true)
                    }
                }
            }

            10024 -> {
                if (resultCode == RESULT_OK && data != null) {
                    val strData = data.getStringExtra("location") ?: ""

                    // The location is changed in memory and also written to the temp_trans row
                    // with the same id.
                    transM.mTrans!!.location = strData

                    val newValues = ContentValues()
                    newValues.put("location", transM.mTrans!!.location)

                    db.updateTableRow(
                        "temp_trans",
                        newValues,
                        "id = ?",
                        transM.mTrans!!.id.toString()
                    )
                }
            }
        }
    }
}
