/*
 * Shows price details for one stock item on a sale and returns a chosen price to the calling
 * screen as the activity result. onCreate reads the transaction, stock and company info from the
 * intent or saved state, then loads purchase history and UDF data from DatabaseManager. It then
 * builds one flat row list and up to three pager tabs: Info, Price Tag and Other. The Info adapter
 * holds listItemArrayList itself, so generateSectionList must refill that same list before the
 * adapter is told to update. updatePrice packs price, quantity and discount into a result Intent
 * and finishes.
 */
package com.galletix.thundersales.views.tab.order.addtocart.priceinfo

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import com.galletix.thundersales.R
import com.galletix.thundersales.database.DatabaseManager
import com.galletix.thundersales.models.AppLabel
import com.galletix.thundersales.models.CompanyInfo
import com.galletix.thundersales.models.SalesInvHistDtl
import com.galletix.thundersales.models.SectionPriceChild
import com.galletix.thundersales.models.SectionPriceHeader
import com.galletix.thundersales.models.Stock
import com.galletix.thundersales.models.StockPriceTag
import com.galletix.thundersales.models.Trans
import com.galletix.thundersales.utils.SettingManager
import com.galletix.thundersales.utils.TransManager
import com.galletix.thundersales.utils.extension.toStringAsFixed
import com.galletix.thundersales.utils.extension.trimToOneDisc
import com.galletix.thundersales.views.adapter.PriceInfoCustomAdapter
import com.galletix.thundersales.views.adapter.PriceOtherAdapter
import com.galletix.thundersales.views.adapter.PriceTagAdapter
import com.galletix.thundersales.views.tab.setting.configuration.showCostKey
import org.json.JSONObject

class PriceInfoActivity : AppCompatActivity() {

    /**
     * Row contract for the Info list. SectionPriceHeader and SectionPriceChild rows both go into
     * one list of this type, so it can hold price, UDF and history rows together. salesInvDtlSeq
     * is writable because generateSectionList sets it to the row's index in historyList.
     */
    interface ListOfItem {
        val isHeader: Boolean

        val name: String

        val price: Double

        val otherPrice: String

        val type: Int

        val salesInvDtl: SalesInvHistDtl?

        var salesInvDtlSeq: Int
    }

    private lateinit var myPref: SharedPreferences
    private lateinit var db: DatabaseManager
    private lateinit var transManager: TransManager
    private lateinit var settMgr: SettingManager

    private lateinit var viewPager: ViewPager
    private lateinit var pagerAdapter: ViewPagerPriceInfoAdapter
    private lateinit var tabLayout: TabLayout

    private lateinit var priceInfoFrag: PriceInfoFragment
    private lateinit var priceAdapter: PriceInfoCustomAdapter

    private lateinit var priceTagFrag: PriceTagFragment
    private lateinit var priceTagAdapter: PriceTagAdapter

    private lateinit var priceOtherFrag: PriceOtherFragment
    private lateinit var priceOtherAdapter: PriceOtherAdapter

    /**
     * trans, stk and compInfo come from the launching intent and are saved and restored under the
     * keys trans, stock and compInfo.
     */
    private lateinit var trans: Trans
    private lateinit var stk: Stock
    private var compInfo = CompanyInfo()
    private var historyList = ArrayList<SalesInvHistDtl>()
    /**
     * Rows shown by the Info tab. The adapter keeps this exact list, so it is cleared and
     * refilled, never replaced.
     */
    private var listItemArrayList = ArrayList<ListOfItem>()
    private var appLabelList = ArrayList<AppLabel>()
    /**
     * Starts with the stock's own UDFs. generateSectionList may clear it and append editable UOM
     * UDFs, and each entry becomes one Info row read through its caption and value keys.
     */
    private var udfList = ArrayList<JSONObject>()
    private var udfUOMList = ArrayList<JSONObject>()

    /**
     * UOM UDFs whose udfUOMEditable flag is set. These go into the Info list instead of the Other
     * tab.
     */
    private var stkUdfUOMList = ArrayList<JSONObject>()

    /**
     * Read-only UDF entries for the Other tab. That tab is created only when this list is not
     * empty.
     */
    private val allUDFList = ArrayList<JSONObject>()

    /**
     * Passed back unchanged in every result, alongside stk.
     */
    private var isAdd = false
    private var idxDtl = 0

    /**
     * Unit price of the first history row in the current UOM with a price above zero. It stays 0.0
     * when no row matches.
     */
    private var historyPrice = 0.0
    private var lastDisc = ""

    private var isChangePriceFromPriceInfo = true

    private var isShowItemCost = false
    private var isShowMinPrice = true

    /**
     * Section titles picked by titleIdx. The first entry is never read, because the price header
     * builds its own text.
     */
    private val titleList = arrayOf("Price List", "Other Price", "Purchase History")
    /**
     * Only the size of this array (4) is used, to size the price block. The row labels come from
     * checkAppLabel.
     */
    private var priceList = arrayOf(
        "Last Purchase Price",
        "Reference Price",
        "Minimum Price",
        "Maximum Price"
    )

    /** ####################
     * ACTIVITY BASE
     */

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_price_info)
        title = "Price Info"
        // Order matters here. initData sets stk and the lists, and getUdfList splits the UDFs
        // before generateSectionList merges the editable ones. createFragment then needs the
        // finished row list and allUDFList to decide which tabs exist.
        initObject()
        initView()
        initData(savedInstanceState)
        getUdfList()
        generateSectionList()
        createFragment()
    }

    /**
     * This runs after onCreate, which already read the same keys from this bundle, so these
     * assignments repeat the values the rows were built from.
     */
    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        trans = savedInstanceState.getSerializable("trans") as Trans
        stk = savedInstanceState.getSerializable("stock") as Stock
        compInfo = savedInstanceState.getSerializable("compInfo") as CompanyInfo
        isAdd = savedInstanceState.getBoolean("isAdd", false)
        idxDtl = savedInstanceState.getInt("idxDtl", 0)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        outState.putSerializable("trans", trans)
        outState.putSerializable("stock", stk)
        outState.putSerializable("compInfo", compInfo)
        outState.putBoolean("isAdd", isAdd)
        outState.putInt("idxDtl", idxDtl)
        super.onSaveInstanceState(outState)
    }

    /** ########################
     * INIT
     */

    private fun initObject() {
        myPref = getSharedPreferences("MyPref", Context.MODE_PRIVATE)
        db = DatabaseManager.getInstance(this)
        transManager = TransManager.getInstance(this)
        settMgr = SettingManager.getInstance(this)

        // Created here so initView can attach it to the pager before any fragment is added.
        // createFragment fills it later.
        pagerAdapter = ViewPagerPriceInfoAdapter(supportFragmentManager)
    }

    private fun initView() {
        viewPager = findViewById(R.id.viewPagerPriceInfo)
        tabLayout = findViewById(R.id.tabLayoutPriceInfo)

        viewPager.adapter = pagerAdapter
        tabLayout.setupWithViewPager(viewPager)
    }

    private fun initData(savedInstanceState: Bundle?) {
        // Last state of the cost toggle, or false if it was never saved.
        isShowItemCost = myPref.getBoolean(showCostKey, false)
        // After recreation the saved bundle wins over the intent. On a fresh start the extras must
        // hold trans, stock and compInfo, or the non-null assertion throws.
        if (savedInstanceState != null) {
            trans = savedInstanceState.getSerializable("trans") as Trans
            stk = savedInstanceState.getSerializable("stock") as Stock
            compInfo = savedInstanceState.getSerializable("compInfo") as CompanyInfo
            isAdd = savedInstanceState.getBoolean("isAdd", false)
            idxDtl = savedInstanceState.getInt("idxDtl", 0)
        } else {
            trans = intent.extras!!.get("trans") as Trans
            stk = intent.extras!!.get("stock") as Stock
            compInfo = intent.extras!!.get("compInfo") as CompanyInfo
            isAdd = intent.getBooleanExtra("isAdd", false)
            idxDtl = intent.getIntExtra("idxDtl", 0)
        }

        // All history for this customer and item, shown in the Purchase History section. The
        // second query is narrowed to the stock's current uom.
        historyList =
            db.getHistoryDtlBasedOnItem(trans.cust_code, stk.stock_code, "")

        val historyListByCurUOM =
            db.getHistoryDtlBasedOnItem(trans.cust_code, stk.stock_code, stk.uom)
        if (historyListByCurUOM.size > 0) {
            // Only the first entry is checked
            for (dtl in historyListByCurUOM) {
                // Only the first row is read. A first row with an empty or 0 pattern leaves
                // lastDisc empty, even if later rows have a pattern.
                if (dtl.disc_pattern != "" && dtl.disc_pattern != "0") {
                    lastDisc = dtl.disc_pattern
                }
                break
            }
        }

        setupSetting()

        appLabelList = db.getAllAppLabel()

        // Example: rows with uom BOX at 0.0 and then BOX at 12.5 give historyPrice 12.5. Rows in
        // other UOMs are skipped.
        for (dtl in historyList) {
            if (dtl.uom == stk.uom && dtl.unit_price > 0) {
                historyPrice = dtl.unit_price
                break
            }
        }
        if (stk.udf1.isNotEmpty()) {
            udfList = stk.getUdfList(trans.created_by)
        }

        if (stk.udf1_uom.isNotEmpty()) {
            udfUOMList = stk.getUdfUOMList(trans.created_by)
        }
    }

    private fun setupSetting() {
        // Both checks only clear a flag. With neither setting, the defaults keep price change
        // allowed and the minimum price shown.
        if (settMgr.checkSettingWithF(26)) {
            isChangePriceFromPriceInfo = false
        }

        if (settMgr.checkSettingWithF(66)) { //66 - Hide Min Price
            isShowMinPrice = false
        }

    }

    /**
     * Splits UDFs by their editable flags. Non-editable ones go to allUDFList for the Other tab,
     * and editable UOM ones go to stkUdfUOMList for the Info list. Editable stock UDFs stay in
     * udfList only.
     */
    private fun getUdfList() {
        if (udfList.isNotEmpty()) {
            if (!stk.stockPrice.udfEditable) {
                allUDFList.addAll(udfList)
            }
        }

        if (udfUOMList.isNotEmpty()) {
            for (item in udfUOMList) {
                val stkItem = JSONObject()
                val caption = item.optString("caption")
                val value = item.opt("value")

                // A JSONObject value is read through its price_info array, and only the first
                // element's value is shown. A value that parses as a double is reformatted with
                // toStringAsFixed(2); other text is kept as is. An object without a non-empty
                // price_info array adds nothing.
                if (value is JSONObject) {

                    if (value.has("price_info")) {
                        val jsonArray = value.getJSONArray("price_info")
                        if (jsonArray.length() > 0) {
                            var jObjectValue = jsonArray.getJSONObject(0)
                            val stringValue = jObjectValue.getString("value")
                            val dValue = stringValue.toDoubleOrNull()
                            var result = dValue?.toStringAsFixed(2) ?: stringValue

                            stkItem.put("value", result)
                            stkItem.put("caption", caption)

                            if (!stk.stockPrice.udfUOMEditable) {
                                allUDFList.add(stkItem)
                            } else {
                                stkUdfUOMList.add(stkItem)
                            }
                        }
                    }
                } else {
                    // Non-object values are copied unchanged with their caption.
                    stkItem.put("value", value)
                    stkItem.put("caption", caption)
                    if (!stk.stockPrice.udfUOMEditable) {
                        allUDFList.add(stkItem)
                    } else {
                        stkUdfUOMList.add(stkItem)
                    }
                }
            }
        }
    }


    /** ########################
     * PRIVATE FUNCTION
     */

    private fun createFragment() {
        // INFO
        priceInfoFrag = supportFragmentManager.fragments.filterIsInstance<PriceInfoFragment>().firstOrNull()
            ?: PriceInfoFragment.newInstance()
        // A fragment the FragmentManager restored after recreation is reused. The adapter,
        // however, is rebuilt each time and handed the shared row list, so later refills of
        // listItemArrayList reach it.
        priceAdapter = PriceInfoCustomAdapter(
            this,
            listItemArrayList,
            lastDisc,
            settMgr
        )
        priceAdapter.transManager = transManager
        priceAdapter.compInfo = compInfo

        priceAdapter.isChangePriceFromPriceInfo = isChangePriceFromPriceInfo
        priceInfoFrag.priceAdapter = priceAdapter
        pagerAdapter.addFrag(priceInfoFrag, "Info")

        // PRICE TAG
        var stkPriceTagList = db.getStockPriceTagForList(trans, stk, 0)
        // Tags are looked up first with 0. Only when that returns nothing and the customer has a
        // price tag is the lookup repeated with 1.
        if (stkPriceTagList.size == 0) {
            if (trans.cust_price_tag.isNotEmpty()) {
                stkPriceTagList = db.getStockPriceTagForList(trans, stk, 1)
            }
        }

        // The Price Tag tab exists only when one of the lookups returned rows. Otherwise
        // priceTagFrag and priceTagAdapter stay uninitialised.
        if (stkPriceTagList.size > 0) {
            priceTagFrag = supportFragmentManager.fragments.filterIsInstance<PriceTagFragment>().firstOrNull()
                ?: PriceTagFragment.newInstance()
            priceTagFrag.secTitle = "Price Tag for ${stk.stock_code} (${stk.uom})"
            priceTagAdapter =
                PriceTagAdapter(this, stkPriceTagList)
            priceTagAdapter.transManager = transManager
            priceTagAdapter.compInfo = compInfo

            priceTagAdapter.isChangePriceFromPriceInfo = isChangePriceFromPriceInfo
            priceTagFrag.priceTagAdapter = priceTagAdapter
            pagerAdapter.addFrag(priceTagFrag, "Price Tag")
        }

        // UDF
        if (allUDFList.isNotEmpty()) {
            priceOtherFrag = supportFragmentManager.fragments.filterIsInstance<PriceOtherFragment>().firstOrNull()
                ?: PriceOtherFragment.newInstance()
            priceOtherAdapter =
                PriceOtherAdapter(this, allUDFList)
            priceOtherFrag.priceOtherAdapter = priceOtherAdapter
            pagerAdapter.addFrag(priceOtherFrag, "Other")
        }

        // The pager adapter was attached in initView while it was empty, so it must be told that
        // pages were added.
        pagerAdapter.notifyDataSetChanged()
    }

    /**
     * The first label whose id equals type and whose caption is not empty wins; otherwise a fixed
     * English default is used. Example: with no label of id 4, type 4 gives Last Purchase Price.
     */
    private fun checkAppLabel(type: Int): String {
        if (appLabelList.size > 0) {
            for (label in appLabelList) {
                if (label.id == type &&
                    label.caption.isNotEmpty()
                ) {
                    return label.caption
                }
            }
        }
        return when (type) {
            1 -> "Reference Price"
            2 -> "Minimum Price"
            3 -> "Maximum Price"
            4 -> "Last Purchase Price"
            else -> "Price"
        }
    }

    /**
     * Sends the chosen price back and closes. Type 0 is a plain price pick: the given price,
     * quantity 1.0 and the lastDisc parameter, which shadows the field. Any other type takes
     * price, quantity and discount from stkPT. When stkPT is null, the result has no price, qty or
     * disc extras.
     */
    fun updatePrice(price: Double, type: Int, stkPT: StockPriceTag?, lastDisc: String) {
        val intent = Intent()
        intent.putExtra("type", type)
        intent.putExtra("stk", stk)
        intent.putExtra("isAdd", isAdd)
        intent.putExtra("idxDtl", idxDtl)
        if (type == 0) {
            intent.putExtra("price", price)
            intent.putExtra("qty", 1.0)
            // Both branches end up storing the lastDisc value, so an empty parameter gives an
            // empty disc extra.
            if (lastDisc != "") {
                intent.putExtra("disc", lastDisc)
            } else {
                intent.putExtra("disc", "")
            }


        } else {
            if (stkPT != null) {
                val priceTag = stkPT.ref_price
                val qty = stkPT.quantity
                var dscPT = stkPT.discount
                // The literal strings 0 and null are both treated as no discount.
                if (dscPT == "0" || dscPT == "null") {
                    dscPT = ""
                }

                // When user setting 74 has value T, the discount is reduced to one number and
                // multiplied by the tag quantity. For example, 2.5 with quantity 4.0 gives 10.0
                // before toStringAsFixed(2). If trimToOneDisc returns null, the discount text is
                // kept.
                val settingList = db.getUserHasSetting(74)
                if (settingList.isNotEmpty()) {
                    if (dscPT.isNotEmpty()) {
                        if (settingList.first().value == "T") {
                            val discConvert = dscPT.trimToOneDisc()
                            if (discConvert != null) {
                                val calculatePrice = (discConvert * qty).toStringAsFixed(2)
                                dscPT = calculatePrice
                            }
                        }
                    }
                }

                intent.putExtra("price", priceTag)
                intent.putExtra("qty", qty)
                intent.putExtra("disc", dscPT)

            }
        }
        // The caller receives RESULT_OK even when no price extra was added.
        setResult(Activity.RESULT_OK, intent)
        finish()
        overridePendingTransition(R.anim.slide_enter, R.anim.slide_exit)
    }

    /**
     * Builds the Info rows in display order: price header, price rows, an optional Other Price
     * block of editable UDFs, then the Purchase History header and rows. Slot positions are
     * computed first, and the loop over rw fills each slot. Example without cost or editable UDFs,
     * with 2 history rows: finishPriceRw 4, headHisIdx 5, maxRw 9. Rows 0 to 4 are prices, 5 is
     * Purchase History (2), 6 and 7 are history, and 8 and 9 add nothing.
     */
    private fun generateSectionList() {
        val isShowCostItem: Boolean = settMgr.checkSettingWithT(14)
        listItemArrayList.clear()

        // Set Udf with uom when there is list of JSON
        if (stkUdfUOMList.isNotEmpty()) {
            // getUdfList already copied non-editable stock UDFs to allUDFList, so clearing udfList
            // here keeps those entries only on the Other tab.
            if (stk.stockPrice.udfUOMEditable) {

                // Clear udfList if there are no editable udf
                if (stk.udf1.isNotEmpty()) {
                    if (!stk.stockPrice.udfEditable) {
                        udfList.clear()
                    }
                }

                // The contains check stops a second call, from the cost toggle, from adding the
                // same entries twice.
                for (stkItem in stkUdfUOMList) {
                    if (!udfList.contains(stkItem)) {
                        udfList.add(stkItem)
                    }
                }
            }
        }

        ///////////////////////////////////////////////////////////


        var headPriceIdx = 0
        val startPriceRw = headPriceIdx + 1
        // With 4 price labels, the price slots are 1 to 4, or 1 to 5 when the cost row is on.
        var finishPriceRw = startPriceRw + priceList.size - 1

        if (isShowCostItem && isShowItemCost) finishPriceRw = finishPriceRw.plus(1)

        val headOtherIdx: Int = finishPriceRw + 1

        // Without an editable UDF section the history header takes the UDF header row
        var headHisIdx: Int = headOtherIdx

        // With an editable UDF block, the history header moves past the UDF header and its rows.
        // Example: finishPriceRw 5 and two UDFs give headOtherIdx 6, UDFs at 7 and 8, and
        // headHisIdx 9.
        if ((stk.udf1.isNotEmpty() && stk.stockPrice.udfEditable) ||
            (stkUdfUOMList.isNotEmpty() && stk.stockPrice.udfUOMEditable)
        ) {
            val startOtherRw = headOtherIdx + 1
            headHisIdx = startOtherRw + udfList.size
        }

        ///////////////////////////////////////////////////////////

        val maxRw = titleList.size + priceList.size + historyList.size + udfList.size
        // The loop runs maxRw + 1 times. That equals one header, up to five price rows, the UDF
        // header, the history header, and one slot per UDF and history entry. Unused slots add
        // nothing.
        var titleIdx = 0
        var idxHistory = 0
        var idxUDF = 0

        for (rw in 0..maxRw) {
            // Load Price List
            if (rw == headPriceIdx) {
                val sectionHeader = SectionPriceHeader()
                sectionHeader.setHeader("Price List for ${stk.stock_code} (${stk.uom})")
                listItemArrayList.add(sectionHeader)

                // titleIdx points at Other Price when an editable UDF block will follow; otherwise
                // it points straight at Purchase History.
                titleIdx += if (stk.udf1.isNotEmpty() && stk.stockPrice.udfEditable) {
                    1
                } else if (stkUdfUOMList.isNotEmpty()) {
                    if (stk.stockPrice.udfUOMEditable) {
                        1
                    } else {
                        2
                    }
                } else {
                    2
                }
            } else if (rw in startPriceRw..finishPriceRw) {
                when (rw) {
                    1 -> {  // Load Last Purchase Price
                        val sectionItem = SectionPriceChild()
                        sectionItem.setChild(checkAppLabel(4), historyPrice)
                        listItemArrayList.add(sectionItem)
                    }

                    2 -> {  // Load Reference Price
                        val sectionItem = SectionPriceChild()
                        sectionItem.setChild(checkAppLabel(1), stk.ref_price)
                        listItemArrayList.add(sectionItem)
                    }

                    3 -> {  // Load Min Sales price
                        // A hidden minimum price leaves its slot empty, so the list simply has one
                        // row fewer.
                        if (isShowMinPrice) {
                            val sectionItem = SectionPriceChild()
                            sectionItem.setChild(checkAppLabel(2), stk.min_sales_price)
                            listItemArrayList.add(sectionItem)
                        }
                    }

                    4 -> {  // Load Max Sales price
                        val sectionItem = SectionPriceChild()
                        sectionItem.setChild(checkAppLabel(3), stk.max_sales_price)
                        listItemArrayList.add(sectionItem)
                    }

                    5 -> {  // Load Cost Price
                        if (isShowCostItem) {
                            if (isShowItemCost) {
                                val sectionItem = SectionPriceChild()
                                sectionItem.setChild("Cost", stk.ref_cost)
                                listItemArrayList.add(sectionItem)
                            }
                        }
                    }
                }
            } else if ((stk.stockPrice.udfEditable || stk.stockPrice.udfUOMEditable) &&
                rw == headOtherIdx
            ) {
                // Load UDF Header

                if (stk.udf1.length > 0 || stkUdfUOMList.isNotEmpty()) {
                    // This header uses the Other Price title and moves titleIdx on to Purchase
                    // History.
                    val sectionHeader = SectionPriceHeader()
                    sectionHeader.setHeader(titleList[titleIdx])
                    listItemArrayList.add(sectionHeader)
                    titleIdx++
                }

            } else if (udfList.size > 0 && udfList.size - 1 >= idxUDF &&
                (stk.stockPrice.udfEditable || stk.stockPrice.udfUOMEditable)
            ) {
                // UDF rows take the slots right after the UDF header until idxUDF passes the end
                // of udfList. This branch is checked before the history header, so those slots are
                // not taken by it.
                val sectionItem = SectionPriceChild()
                val json = udfList[idxUDF]
                val udfCaption = json.optString("caption")
                val udfValue = json.optString("value")

                sectionItem.setOtherChild(udfCaption, udfValue)
                listItemArrayList.add(sectionItem)
                idxUDF++

            } else if (rw == headHisIdx) {
                // Load History Header
                val sectionHeader = SectionPriceHeader()
                // The header shows the count of all history rows, for example Purchase History
                // (2).
                sectionHeader.setHeader("${titleList[titleIdx]} (${historyList.size})")
                listItemArrayList.add(sectionHeader)
                titleIdx++

            } else if (historyList.size > 0) {
                if (historyList.size - 1 >= idxHistory) {
                    val sectionItem = SectionPriceChild()
                    val history = historyList[idxHistory]
                    sectionItem.setInvDtl(history)
                    // The index into historyList is stored so the row can be mapped back to its
                    // history entry.
                    sectionItem.salesInvDtlSeq = idxHistory
                    listItemArrayList.add(sectionItem)

                    idxHistory++
                }
            }
        }
    }

    /** ########################
     * MENU
     */

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.price_info_menu, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Handle item selection
        when (item.itemId) {

            // Flips the cost row, rebuilds the shared list and pushes it to the Info adapter. It
            // then saves the choice under showCostKey, so the next open starts the same way.
            R.id.action_item_cost -> {
                isShowItemCost = !isShowItemCost
                generateSectionList()
                priceAdapter.updateList(listItemArrayList)

                val myPref = getSharedPreferences("MyPref", Context.MODE_PRIVATE)
                val edit = myPref.edit()
                edit.putBoolean(showCostKey, isShowItemCost)
                edit.apply()
            }
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        val costMenuItem = menu.findItem(R.id.action_item_cost)
        // The menu title offers the opposite of the current state.
        if (!isShowItemCost) {
            costMenuItem.title = getString(R.string.action_show_item_cost)
        } else {
            costMenuItem.title = getString(R.string.action_hide_item_cost)
        }
        return super.onPrepareOptionsMenu(menu)
    }

    /**
     * Base Activity
     */

    override fun onBackPressed() {
        // super already finishes the activity. The transition call after it applies the slide
        // animation to the exit.
        super.onBackPressed()
        finish()
        overridePendingTransition(R.anim.slide_enter, R.anim.slide_exit)
    }

    /**
     * Up navigation reuses back handling, so both exits animate the same way.
     */
    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

    /**
     * Pages and titles are kept in two lists at matching indexes, so addFrag adds to both. Pages
     * appear in the order they are added: Info first, then Price Tag and Other when present.
     */
    inner class ViewPagerPriceInfoAdapter(manager: FragmentManager) :
        FragmentPagerAdapter(manager) {
        private val mFragmentList: MutableList<Fragment> = ArrayList()
        private val mFragmentTitleList: MutableList<String> = ArrayList()

        override fun getItem(position: Int): Fragment {
            return mFragmentList[position]
        }

        override fun getCount(): Int {
            return mFragmentList.size
        }

        override fun getPageTitle(position: Int): CharSequence? {
            return mFragmentTitleList[position]
        }

        fun addFrag(fragment: Fragment, title: String) {
            mFragmentList.add(fragment)
            mFragmentTitleList.add(title)
        }

    }
}
