/*
 * Shows pricing details for one stock item in a tabbed pager and returns a chosen price to the
 * calling screen as an activity result. onCreate runs initObject, initView and initData in that
 * order, because the pager adapter must exist before the view binds to it and the data step needs
 * both. initData reads the transaction, stock and company info from saved state or intent extras,
 * and loads purchase history, user settings and labels from DatabaseManager. generateSectionList
 * then builds the flat row list, and createFragment wires adapters into the "Info" tab, plus a
 * "Price Tag" tab when the item has price tags. updatePrice packs the result and closes the
 * screen, while the options menu toggles the cost row and persists that choice.
 */
package com.galletix.thundersales.views.tab.order.priceinfo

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
import com.galletix.thundersales.models.UserHasSetting
import com.galletix.thundersales.utils.TransManager
import com.galletix.thundersales.views.adapter.PriceInfoCustomAdapter
import com.galletix.thundersales.views.adapter.PriceTagAdapter
import com.galletix.thundersales.views.tab.setting.configuration.getShowCostKey

class PriceInfoActivity : AppCompatActivity() {

    private lateinit var dbManager: DatabaseManager
    private lateinit var transManager: TransManager
    private lateinit var myPref: SharedPreferences

    /**
     * Purchase history lines for this customer and item, read once in initData and used both for
     * historyPrice and for the history rows.
     */
    private var historyList = ArrayList<SalesInvHistDtl>()
    /**
     * Rows shown by priceAdapter; generateSectionList clears and refills this same object instead
     * of replacing it.
     */
    private var listItemArrayList = ArrayList<ListOfItem>()
    private var userHasSettingList = ArrayList<UserHasSetting>()
    private var appLabelList = ArrayList<AppLabel>()
    private var priceAdapter: PriceInfoCustomAdapter? = null
    private var priceTagAdapter: PriceTagAdapter? = null

    private lateinit var tabLayout: TabLayout
    private lateinit var viewPager: ViewPager
    private lateinit var pagerAdapter: ViewPagerPriceInfoAdapter
    private lateinit var priceInfoFrag: PriceInfoFragment
    private lateinit var priceTagFrag: PriceTagFragment

    private var trans: Trans? = null
    private var stk: Stock? = null
    private var compInfo = CompanyInfo()
    /**
     * isAdd and idxDtl are only saved, restored and copied unchanged into the result intent.
     */
    private var isAdd: Boolean = false
    /**
     * Starts true and is switched off only when user setting 26 holds "F"; both adapters receive
     * it.
     */
    private var isChangePrice = true
    /**
     * The cost row appears only when this is true and user setting 14 holds "T".
     */
    private var isShowItemCost : Boolean = false
    private var idxDtl: Int = 0
    /**
     * Stays 0.0 when no history line matches the stock's UOM with a positive unit price.
     */
    private var historyPrice: Double = 0.toDouble()

    private val titleList = arrayOf("Price List", "Purchase History")
    /**
     * Only this array's size is used, to size the price section; row captions come from
     * checkAppLabel.
     */
    private val priceList = arrayOf("Last Purchase Price", "Reference Price", "Minimum Price", "Maximum Price")

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_price_info)
        title = "Price Info"

        initObject()
        initView()
        initData(savedInstanceState)
    }

    /**
     * Runs after onCreate has already built the rows from the same bundle, so this only reassigns
     * the fields and rebuilds nothing.
     */
    public override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        trans = savedInstanceState.getSerializable("trans") as Trans
        stk = savedInstanceState.getSerializable("stock") as Stock
        compInfo = savedInstanceState.getSerializable("compInfo") as CompanyInfo
        isAdd = savedInstanceState.getBoolean("isAdd", false)
        idxDtl = savedInstanceState.getInt("idxDtl", 0)
    }

    /**
     * Keys must match those read in initData and onRestoreInstanceState; rows and adapters are not
     * saved but rebuilt from these values and the database.
     */
    public override fun onSaveInstanceState(outState: Bundle) {
        outState.putSerializable("trans", trans)
        outState.putSerializable("stock", stk)
        outState.putSerializable("compInfo", compInfo)
        outState.putBoolean("isAdd", isAdd)
        outState.putInt("idxDtl", idxDtl)
        super.onSaveInstanceState(outState)
    }

    private fun initObject() {
        dbManager = DatabaseManager.getInstance(this)
        transManager = TransManager.getInstance(this)
        myPref = getSharedPreferences("MyPref", Context.MODE_PRIVATE)
        this.pagerAdapter = ViewPagerPriceInfoAdapter(this.supportFragmentManager)
    }

    private fun initView() {
        this.viewPager = findViewById(R.id.viewPagerPriceInfo)
        this.tabLayout = findViewById(R.id.tabLayoutPriceInfo)
        // The adapter is still empty here; createFragment adds the fragments and then calls
        // notifyDataSetChanged.
        this.viewPager!!.adapter = this.pagerAdapter
        this.tabLayout.setupWithViewPager(this.viewPager)
    }

    private fun initData(savedInstanceState: Bundle?) {
        isShowItemCost = myPref.getBoolean(getShowCostKey(), false)

        // A saved bundle takes priority over the intent; without one, the trans, stock and
        // compInfo extras must be present or the casts and !! throw.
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

        historyList = dbManager.getHistoryDtlBasedOnItem(trans!!.cust_code, stk!!.stock_code, "")
        userHasSettingList = dbManager.getUserHasSetting()
        // Must follow the loading of userHasSettingList, and appLabelList must be loaded before
        // generateSectionList reads captions.
        setupSetting()
        appLabelList = dbManager.getAllAppLabel()

        // Takes the first match in the order the database returns, skipping other UOMs and zero
        // prices; for example, lines priced 0.0 then 12.5 in the stock's UOM give 12.5.
        for (d in historyList!!) {
            if (d.uom == stk!!.uom) {
                if (d.unit_price > 0) {
                    historyPrice = d.unit_price
                    break
                }
            }
        }

        generateSectionList()
        createFragment()
    }

    private fun setupSetting() {
        // Any other value or a missing setting 26 leaves price changes allowed.
        if (checkUserSetting(26, "F"))
            isChangePrice = false
    }

    private fun createFragment() {
        // Reuses a fragment the FragmentManager restored after recreation, because
        // FragmentPagerAdapter shows the restored instance instead of calling getItem again, so a
        // new instance would never get the adapter.
        this.priceInfoFrag = supportFragmentManager.fragments.filterIsInstance<PriceInfoFragment>().firstOrNull()
            ?: PriceInfoFragment.newInstance()

        this.priceAdapter = PriceInfoCustomAdapter(this, this.listItemArrayList)
        priceAdapter!!.setTransManager(this.transManager)
        this.priceAdapter!!.setCompInfo(this.compInfo)
        this.priceAdapter!!.setChangePrice(this.isChangePrice)
        this.priceInfoFrag!!.setPriceAdapter(this.priceAdapter)

        this.pagerAdapter.addFrag(this.priceInfoFrag, "Info")

        // Price Tag Fragment
        var listStkPriceTag = dbManager.getStockPriceTagForList(trans!!, stk!!, 0)
        // Flag 0 is tried first, and flag 1 is queried only when that returns nothing and the
        // transaction carries a customer price tag.
        if (listStkPriceTag!!.size ==0 ){
            if (trans!!.cust_price_tag.isNotEmpty()){
                listStkPriceTag = dbManager.getStockPriceTagForList(trans!!, stk!!, 1)
            }
        }
        // When neither query returns tags, the pager has just the "Info" tab.
        if (listStkPriceTag!!.size > 0) {
            this.priceTagFrag = supportFragmentManager.fragments.filterIsInstance<PriceTagFragment>().firstOrNull()
                ?: PriceTagFragment.newInstance()
            this.priceTagFrag!!.setSecTitle(stk!!.stock_code +" - "+stk!!.uom+" Price Tag")
            this.priceTagAdapter = PriceTagAdapter(this, listStkPriceTag!!)
            priceTagAdapter!!.setTransManager(this.transManager)
            this.priceTagAdapter!!.setCompInfo(this.compInfo)
            this.priceTagAdapter!!.setChangePrice(this.isChangePrice)
            this.priceTagFrag!!.setPriceTagAdapter(this.priceTagAdapter!!)

            this.pagerAdapter.addFrag(this.priceTagFrag, "Price Tag")
        }
        // Needed because the pager was bound to this adapter while it was still empty.
        this.pagerAdapter.notifyDataSetChanged()
    }

    /**
     * Returns true only when some setting with this id has exactly this value; an empty list or an
     * absent id gives false.
     */
    private fun checkUserSetting(id: Int, value: String): Boolean {
        for (u in userHasSettingList!!) {
            if (u.setting_id == id) {
                if (u.value == value) {
                    return true
                }
            }
        }
        return false
    }

    /**
     * Prefers the first non-empty caption for the id from appLabelList and falls back to a
     * built-in name, so id 4 with no custom caption yields "Last Purchase Price".
     */
    private fun checkAppLabel(id: Int): String {
        val v: String
        if (appLabelList!!.size > 0) {
            for (a in appLabelList!!) {
                if (a.id == id) {
                    if (a.caption.length > 0) {
                        return a.caption
                    }
                }
            }
        }

        if (id == 1) {
            v = "Reference Price"
        } else if (id == 2) {
            v = "Minimum Price"
        } else if (id == 3) {
            v = "Maximum Price"
        } else if (id == 4) {
            v = "Last Purchase Price"
        } else {
            v = "Price"
        }

        return v
    }

     /**
      * Type 0 returns the given price with quantity 1.0 and an empty discount, and any other type
      * copies the reference price, quantity and discount from stkPT; stk, isAdd and idxDtl are
      * echoed back unchanged.
      */
     fun updatePrice(price: Double, type:Int, stkPT:StockPriceTag?){
        val intent = Intent()
        intent.putExtra("type", type)
        intent.putExtra("stk", stk!!)
        intent.putExtra("isAdd", isAdd!!)
        intent.putExtra("idxDtl", idxDtl!!)


        if (type==0){
            intent.putExtra("price", price!!)
            intent.putExtra("qty", 1.0)
            intent.putExtra("disc", "")
        } else if (stkPT != null) {
            intent.putExtra("price", stkPT!!.ref_price)
            intent.putExtra("qty", stkPT!!.quantity)
            intent.putExtra("disc", stkPT!!.discount)
        }

        // Back and up navigation never reach this call, so those exits leave the caller with the
        // default cancelled result.
        setResult(Activity.RESULT_OK, intent)
        finish()
        overridePendingTransition(R.anim.slide_enter, R.anim.slide_exit)
    }

    /**
     * Builds a header, the price rows, a "Purchase History (n)" header and one row per history
     * line. With 3 history lines and cost hidden, lengthPrice is 4 and costIdx is 5: i=0 gives the
     * header, 1 to 4 the prices, 5 the second header and 6 to 8 the history rows, while i=9 adds
     * nothing because sIdx is already 3. With cost shown, lengthPrice 5 and costIdx 6 use up that
     * spare step exactly.
     */
    private fun generateSectionList() {
        listItemArrayList!!.clear()
        var lengthPrice = priceList.size
        var costIdx = 5

        if (checkUserSetting(14, "T") && this.isShowItemCost) {
            lengthPrice += 1
            costIdx += 1
        }

        // Counts 2 headers, 4 price slots and the history lines, and the loop runs to this value
        // inclusive, which leaves one slot for the optional cost row.
        val lengthList = this.titleList.size + this.priceList.size + historyList!!.size
        var hIdx = 0
        var sIdx = 0

        // Price list header, price rows, purchase history header, then history rows
        var i = 0
        while (i <= lengthList) {
            if (i == 0) {
                val header = SectionPriceHeader()
                header.setHeader(stk!!.stock_code+" - "+stk!!.uom+" Price List")
                listItemArrayList!!.add(header)
                hIdx++
            } else if (lengthPrice>=i) {
                val child = SectionPriceChild()
                when (i) {
                    1 -> {
                        val name = checkAppLabel(4)
                        child.setChild(name, historyPrice)
                    }
                    2 -> {
                        val name = checkAppLabel(1)
                        child.setChild(name, stk!!.ref_price)
                    }
                    3 -> {
                        val name = checkAppLabel(2)
                        child.setChild(name, stk!!.min_sales_price)
                    }
                    4 -> {
                        val name = checkAppLabel(3)
                        child.setChild(name, stk!!.max_sales_price)
                    }
                    5 -> if (checkUserSetting(14, "T") && this.isShowItemCost) {
                        child.setChild("Cost", stk!!.ref_cost)
                    }
                }
                listItemArrayList!!.add(child)
            } else if (i == costIdx) {
                val header = SectionPriceHeader()
                header.setHeader(titleList[hIdx] + " (" + historyList!!.size + ")")
                listItemArrayList!!.add(header)
                hIdx++
            } else {
                if (historyList!!.size > 0) {
                    // Covers the spare loop step left when the cost row is hidden, so no index
                    // past the end of historyList is read.
                    if (historyList!!.size - 1 >= sIdx) {
                        val child = SectionPriceChild()
                        child.setInvDtl(historyList!![sIdx])
                        listItemArrayList!!.add(child)
                        sIdx++
                    }
                }
            }
            i++
        }

    }

    /**
     * Common row type of listItemArrayList; SectionPriceHeader and SectionPriceChild are both
     * stored through it, and isHeader tells them apart.
     */
    interface ListOfItem {
        fun getName(): String

        fun getPrice(): Double

        fun getSalesInvDtl(): SalesInvHistDtl?

        fun getType(): Int

        fun isHeader(): Boolean
    }

    /**
     * Keeps fragments and titles in two parallel lists, so position i in getItem and getPageTitle
     * refers to the same addFrag call.
     */
    inner class ViewPagerPriceInfoAdapter : FragmentPagerAdapter {

        private val mFragmentList = java.util.ArrayList<Fragment>()
        private val mFragmentTitleList = java.util.ArrayList<String>()

        constructor(manager: FragmentManager) : super(manager)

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

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.price_info_menu, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId

        if (id == R.id.action_item_cost){
            // Flipping the flag changes the rows only when user setting 14 holds "T"; the rebuilt
            // list is pushed to priceAdapter, and onPrepareOptionsMenu switches the menu title.
            this.isShowItemCost = !this.isShowItemCost
            generateSectionList()
            this.priceAdapter!!.updateList(this.listItemArrayList)

            // Saved under the same key that initData reads, so the choice carries over to the next
            // time this screen opens.
            val sp = getSharedPreferences("MyPref", Context.MODE_PRIVATE)
            val editor = sp.edit()
            editor.putBoolean(getShowCostKey(), this.isShowItemCost)
            editor.apply()
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        val showCost = menu.findItem(R.id.action_item_cost)
        if (!this.isShowItemCost) {
            showCost.title = this.getString(R.string.action_show_item_cost)
        } else {
            showCost.title = this.getString(R.string.action_hide_item_cost)
        }
        return super.onPrepareOptionsMenu(menu)
    }

    /**
     * Uses the same slide animation as updatePrice but sets no result.
     */
    override fun onBackPressed() {
        super.onBackPressed()
        finish()
        overridePendingTransition(R.anim.slide_enter, R.anim.slide_exit)
    }

    /**
     * Routes the toolbar up arrow through onBackPressed so both exits behave the same.
     */
    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }
}
