package com.galletix.thundersales.views.tab.order.summary

import android.content.ContentValues
import android.content.Context
import androidx.appcompat.app.AppCompatActivity
import com.galletix.thundersales.database.DatabaseManager
import com.galletix.thundersales.models.Stock
import com.galletix.thundersales.models.TransDtl
import com.galletix.thundersales.utils.SettingManager
import com.galletix.thundersales.utils.TransManager
import com.galletix.thundersales.views.tab.setting.configuration.getShowDesc2Key

class CartListingActivity : AppCompatActivity(), SummaryPayFragment.OnFragmentInteractionListener {

    lateinit var db: DatabaseManager
    internal lateinit var transM: TransManager
    private var summaryCust: SummaryCustFragment? = null
    internal var summaryDtl: SummaryDtlFragment? = null
    private var stk: Stock? = null
    private lateinit var setM: SettingManager
    private var imgPathURL = ""
    private var isShowPackageHdr = true
    private var isShowRemark1 = true
    private var isShowPackageDtl = false
    private val stkList = ArrayList<Stock>()
    private lateinit var pagerAdapter: ViewPagerAdapter

    internal fun loadTransDtlList() {
        // Get All Transaction Detail List
        transM.mTransDtlList = db.getAllTransDtl("", transM.mTrans!!, "", "ORDER BY id ASC")
    }

    private fun getStockInfoFromDb(dtl: TransDtl?): Stock {
        // Get Stock Information from Table
        if (stk == null ||
            stk!!.stock_code != dtl!!.stock_code || stk!!.uom != dtl.uom) {
            // Reloads the cached stock only when there is none yet or the stock code or uom
            // differs from the cached one, so repeated calls for the same item skip the query; dtl
            // must be non-null whenever a reload happens.
            stk = db.getStockInfo(
                dtl!!.stock_code, dtl.uom, dtl.location, setM.userSetting.isViewLocationQty)
        }

        return stk!!
    }

    fun updateSoldQty(dtl: TransDtl, qty: Double, isAdd: Boolean) {
        if (setM.userSetting.isVanSalesModule) {
            if (setM.userSetting.isDeductQty &&
                transM.checkVSIsDeduct()) {

                // Get Sql Information
                var selection = "WHERE stock_code = ? AND company_id = ? AND location = ? AND uom = ?"
                var selectionArgs = arrayOf(dtl.stock_code, db.compID.toString(),
                    transM.mTrans!!.location, dtl.uom)

                // Get Sold Quantity From Database
                var soldQty = db.getDoubleFromTable("sold_qty", "stock_location_qty",
                    selection, true, selectionArgs)
                // Adding or removing a line moves the stored total by qty, e.g. stored 5 with qty
                // 2 gives 7 when adding and 3 when removing.
                soldQty = if (isAdd) soldQty + qty else soldQty - qty

                // Update Sold Quantity into List
                for (i in 0 until stkList.size) {
                    val stock = stkList[i]

                    if (dtl.stock_code == stock.stock_code &&
                        dtl.uom == stock.uom &&
                        dtl.location == stock.location) {

                        stock.sold_qty = soldQty
                        break
                        }
                    }

                // Prepare For ContentValues
                val values = ContentValues()
                values.put("sold_qty", soldQty)

                // Update SQL Transaction
                selection = "company_id = ? AND stock_code = ? AND location = ? AND uom = ?"
                selectionArgs = arrayOf(transM.mTrans!!.company_id.toString(), dtl.stock_code,
                    dtl.location, dtl.uom)
                // Writes the same total back so the table and the cached list agree.
                db.updateTableRow("stock_location_qty", values, selection, selectionArgs)
                }
            }
    }

    private fun deductSoldQty(transDtlList: ArrayList<TransDtl>?) {
        // The list must be non-null; each line's quantity is taken off its stored sold_qty, e.g. 7
        // sold minus 2 on the line leaves 5.
        for (dtl in transDtlList!!) {
            // Get Sql Information
            var selection = "WHERE stock_code = ? AND company_id = ? AND location = ? AND uom = ?"
            var selectionArgs = arrayOf(dtl.stock_code, db.compID.toString(),
                transM.mTrans!!.location, dtl.uom)

            // Get Sold Quantity From Database
            val soldQty = db.getDoubleFromTable("sold_qty", "stock_location_qty",
                selection, true, selectionArgs) - dtl.quantity

            // Prepare For ContentValues
            val values = ContentValues()
                values.put("sold_qty", soldQty)

            // Update SQL Transaction
            selection = "company_id = ? AND stock_code = ? AND location = ? AND uom = ?"
            selectionArgs = arrayOf(transM.mCompInfo.company_id.toString(), dtl.stock_code,
            dtl.location, dtl.uom)
            db.updateTableRow("stock_location_qty", values, selection, selectionArgs)
        }
    }

    internal fun getVanSalesSoldQty() {
        if (setM.userSetting.isVanSalesModule) {
            if (setM.userSetting.isDeductQty &&
                transM.checkVSIsDeduct()) {
                // Rebuilt from scratch on each call so the cache holds one entry per current
                // detail line, with sold and balance quantities read fresh.
                stkList.clear()

                for (dtl in transM.mTransDtlList) {
                    // Get Sql Information
                    var selection =
                        "WHERE company_id = ? AND stock_code = ? AND location = ? AND uom = ?"
                    var selectionArgs = arrayOf(transM.mCompInfo.company_id.toString(), dtl.stock_code,
                        transM.mTrans!!.location, dtl.uom)

                    // Get Sold Quantity From Database
                    val soldQty = db.getDoubleFromTable("sold_qty", "stock_location_qty",
                        selection, false, selectionArgs)

                    // Get Balance Quantity
                    selection =
                        "WHERE company_id = ? AND stock_code = ? AND location = ? AND uom = ?"
                    selectionArgs = arrayOf(transM.mCompInfo.company_id.toString(), dtl.stock_code,
                        transM.mTrans!!.location, dtl.uom)
                    val balQty = db.getDoubleFromTable("bal_qty", "stock_location_qty",
                        selection, false, selectionArgs)

                    // These copied fields are the ones the over-quantity check and the sold
                    // quantity update match on.
                    val stock = Stock()
                    stock.stock_code = dtl.stock_code
                    stock.location = dtl.location
                    stock.company_id = transM.mTrans!!.company_id
                    stock.uom = dtl.uom
                    stock.sold_qty = soldQty
                    stock.bal_qty = balQty
                    stkList.add(stock)
                }
            }
        }
    }

    /**
     * Returns false when the van sales module or deduction is off, or when no cached entry matches
     * the line.
     */
    fun checkVanSalesIsOverQty(dtl: TransDtl, qty: Double): Boolean {
        var isOverQty = false

        if (setM.userSetting.isVanSalesModule) {
            if (setM.userSetting.isDeductQty &&
                transM.checkVSIsDeduct()) {
                for (i in 0 until stkList.size) {
                    val stock = stkList[i]

                    if (dtl.stock_code == stock.stock_code &&
                        dtl.uom == stock.uom &&
                        dtl.location == stock.location) {
                        // Over only when the total would exceed the balance; reaching it exactly
                        // is allowed. Example: sold 8, balance 10, qty 2 gives 10 (not over), qty
                        // 3 gives 11 (over).
                        if (stock.sold_qty + qty > stock.bal_qty) {
                            isOverQty = true
                        }
                        break
                    }
                }
            }
        }

        return isOverQty
    }

    private fun passDataToFragment() {
        val pref = getSharedPreferences("MyPref", Context.MODE_PRIVATE)

        summaryDtl!!.compInfo = transM.mCompInfo
        summaryDtl!!.imgPathURL = imgPathURL
        summaryDtl!!.showPackageHdr = isShowPackageHdr
        summaryDtl!!.showPackageDtl = isShowPackageDtl
        summaryDtl!!.showRemark1 = isShowRemark1
        // The second description is shown when the preference has never been set.
        summaryDtl!!.showDesc2 = pref.getBoolean(getShowDesc2Key(), true)

        summaryCust!!.showOrHideButton()

        // Payments are loaded only for transaction type 4.
        if (transM.mTrans!!.trans_type != 3 &&
            transM.mTrans!!.trans_type == 4) {
            transM.mPayList = db.getAllPayment("temp_payment",
                "AND doc_trans_id = ${transM.mTrans!!.id}", "ORDER BY ID ASC")
        }

        callSummaryDtlFragment()
        pagerAdapter.notifyDataSetChanged()
    }

    private fun callSummaryDtlFragment() {
        // The detail list and tab title are refreshed only once the pager has pages.
        if (pagerAdapter.count > 0) {
            summaryDtl!!.reloadAdapter()
            val title = "Cart (${getCartCount()})"
            pagerAdapter.updateTitle(title)
        }
    }
}
