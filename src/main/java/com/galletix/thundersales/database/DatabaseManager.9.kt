package com.galletix.thundersales.database

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.util.Log
import com.galletix.thundersales.models.Stock
import com.galletix.thundersales.models.StockBrand
import com.galletix.thundersales.models.StockCategory
import com.galletix.thundersales.models.StockGroup
import com.galletix.thundersales.views.tab.setting.configuration.getMyPrefKey
import com.galletix.thundersales.views.tab.setting.configuration.getShowSoldQtyKey
import com.galletix.thundersales.views.tab.setting.configuration.getSoldQtyFilter
import java.util.ArrayList
import java.util.Calendar
import java.util.Date

/**
 * Every public method opens the database, asserts myDataBase is set, and closes it before
 * returning. Every query is limited to the company in compID.
 */
class DatabaseManager : SQLiteOpenHelper {

    private lateinit var myContext: Context
    private var myDataBase: SQLiteDatabase? = null

    private var compID: Int = 0

    fun getStockInfo(
        code: String,
        uom: String,
        location: String,
        viewLocationQty: Boolean
    ): Stock {
        val instance = Stock()
        openDatabase()

        val db = myDataBase!!
        var queryString = if (viewLocationQty) {
            "SELECT stk.company_id, " +
                "stk.stock_code, " +
                "stk.description, " +
                "stk.description2, " +
                "stk.description3, " +
                "stk.bal_qty, " +
                "stk.tax_code, " +
                "stk.tax_rate," +
                "stk.stock_group, " +
                "stk.stock_category, " +
                "stk.remark1, " +
                "stk.remark2," +
                "uom.uom, " +
                "uom.rate, " +
                "uom.barcode, " +
                "uom.ref_price, " +
                "uom.min_sale_price, " +
                "uom.max_sale_price, " +
                "uom.ref_cost, " +
                "img.img_path, " +
                "stk.stock_brand, " +
                "stk.udf1, " +
                "stk.is_service_item, " +
                "uom.udf1 " +
                ", stkloc.bal_qty " +
                "FROM stock stk "
        }
        else {
            "SELECT stk.company_id, " +
                "stk.stock_code, " +
                "stk.description, " +
                "stk.description2, " +
                "stk.description3, " +
                "stk.bal_qty, " +
                "stk.tax_code, " +
                "stk.tax_rate," +
                "stk.stock_group, " +
                "stk.stock_category, " +
                "stk.remark1, " +
                "stk.remark2," +
                "uom.uom, " +
                "uom.rate, " +
                "uom.barcode, " +
                "uom.ref_price, " +
                "uom.min_sale_price, " +
                "uom.max_sale_price, " +
                "uom.ref_cost, " +
                "img.img_path, " +
                "stk.stock_brand, " +
                "stk.udf1, " +
                "stk.is_service_item, " +
                "uom.udf1 " +
                "FROM stock stk "
        }

        // The inner join on stock_uom means an item without a UOM row is never returned. Only the
        // image with seq 1 is joined, and a missing image leaves img_path as "".
        queryString += "INNER JOIN stock_uom uom ON stk.company_id = uom.company_id AND stk.stock_code = uom.stock_code " +
                "LEFT JOIN stock_img img ON uom.company_id = img.company_id AND uom.stock_code = img.stock_code AND img.seq = 1 "

        if (viewLocationQty) {
            queryString += "LEFT JOIN stock_location_qty stkloc ON stkloc.company_id = uom.company_id AND stkloc.stock_code = uom.stock_code AND stkloc.uom = uom.uom "
            // The location test sits in the LEFT JOIN's ON clause rather than in WHERE. An item
            // with no row at that location is still returned, just with a NULL location balance.
            if (location.length > 0) {
                queryString += "AND stkloc.location = '${location.replace("'", "''")}' "
            }
        }

        // code and uom are bound parameters, while compID is an Int written straight into the SQL.
        // Grouping leaves at most one row for the requested code and UOM.
        queryString += "WHERE stk.company_id = $compID AND stk.stock_code = ? AND uom.uom = ? GROUP BY stk.stock_code,uom.uom ORDER BY stk.stock_code ASC"

        Log.d("dbtrace", queryString)

        val cursor = db.rawQuery(queryString, arrayOf(code, uom))

        // With at most one row the loop body runs once. When nothing matches, the default Stock()
        // is returned unchanged.
        if (cursor.moveToFirst()) {
            do {
                instance.company_id = cursor.getInt(0)

                // getString returns null for a NULL column, and every text field here falls back
                // to "".
                var temp = cursor.getString(1) ?: ""

                instance.stock_code = temp

                temp = cursor.getString(2) ?: ""
                instance.description = temp

                temp = cursor.getString(3) ?: ""
                instance.description2 = temp

                temp = cursor.getString(4) ?: ""
                instance.description3 = temp

                instance.bal_qty = cursor.getDouble(5)

                temp = cursor.getString(6) ?: ""
                instance.tax_code = temp

                temp = cursor.getString(7) ?: ""
                instance.tax_rate =temp

                temp = cursor.getString(8) ?: ""
                instance.stock_group = temp

                temp = cursor.getString(9) ?: ""
                instance.stock_category = temp

                temp = cursor.getString(10) ?: ""
                instance.remark1 = temp

                temp = cursor.getString(11) ?: ""
                instance.remark2 = temp

                temp = cursor.getString(12) ?: ""
                instance.uom = temp

                instance.rate = cursor.getDouble(13)

                temp = cursor.getString(14) ?: ""
                instance.barcode = temp

                instance.ref_price = cursor.getDouble(15)
                instance.min_sales_price = cursor.getDouble(16)
                instance.max_sales_price = cursor.getDouble(17)
                instance.ref_cost = cursor.getDouble(18)

                temp = cursor.getString(19) ?: ""
                instance.img_path = temp

                temp = cursor.getString(20) ?: ""
                instance.stock_brand = temp

                temp = cursor.getString(21) ?: ""
                instance.udf1 = temp

                instance.is_service_item = cursor.getInt(22)

                // Unlike the other text columns, this one has no empty-string fallback, so a NULL
                // uom.udf1 stays null.
                instance.udf1_uom = cursor.getString(23)

                // The stored balance is in base units, and dividing by this row's rate gives the
                // balance in this UOM. For example, 24 base units at rate 12 shows as 2.
                instance.bal_qty = instance.bal_qty / instance.rate

                // With location quantities on, the converted balance is discarded. The
                // stock_location_qty figure for this UOM replaces it as stored, without the rate
                // division, and no matching row gives 0.
                if (viewLocationQty) {
                    instance.bal_qty = 0.0
                    if (!cursor.isNull(24)) {
                        instance.bal_qty  = cursor.getDouble(24)
                    }
                }
            } while (cursor.moveToNext())
        }

        cursor.close()
        closeDataBase()

        return instance
    }

    fun getAllStockHistory(
        filterBy: Int,
        sortingBy: Int,
        filterByList: Array<String>?,
        location: String,
        viewLocationQty: Boolean
    ): ArrayList<Stock> {
        var temp: String
        val sharedPreferences =
            myContext.getSharedPreferences(getMyPrefKey(), Context.MODE_PRIVATE)

        // A missing preference means sold quantities are neither selected nor shown.
        val showSoldQty = sharedPreferences?.getBoolean(getShowSoldQtyKey(), false) ?: false

        val filterQuery = getStockFilterSql(filterBy)

        var querySorting = getStockSortingSql(sortingBy)
        // Sorts 11 and 12 order by sold quantity, which is only selected when showSoldQty is on.
        // Otherwise the SQL falls back to sort 1.
        if (!showSoldQty) {
            if (sortingBy == 11 || sortingBy == 12) {
                querySorting = getStockSortingSql(1)
            }
        }

        // These sort and filter choices get the stock_page joins added below. Being inner joins,
        // they drop items not placed on any page item.
        val isPageModel = sortingBy == 9 || sortingBy == 10 ||
                filterBy == 5 || filterBy == 6

        // company settings decide which UOM rows are listed
        val companyInfo = getOneCompanyInfo()
        val isShowMultiUOM = companyInfo.is_show_multi_uom == 1
        val isShowSellingUOM = companyInfo.is_show_sales_uom == 1
        // Base-UOM mode simply means multi-UOM is off. It then lists one UOM per item: the sales
        // UOM if that setting is on, else the base UOM.
        val isShowBaseUOM = isShowMultiUOM != true

        val arrayList = ArrayList<Stock>()

        openDatabase()
        val db = myDataBase!!
        var queryString = if (viewLocationQty) {
            "SELECT stk.company_id, " +
                "stk.stock_code, " +
                "stk.description, " +
                "stk.description2, " +
                "stk.description3, " +
                "stk.bal_qty, " +
                "stk.tax_code, " +
                "stk.tax_rate," +
                "stk.stock_group, " +
                "stk.stock_category, " +
                "stk.remark1, " +
                "stk.remark2," +
                "uom.uom, " +
                "uom.rate, " +
                "uom.barcode, " +
                "uom.ref_price, " +
                "uom.min_sale_price, " +
                "uom.max_sale_price, " +
                "uom.ref_cost, " +
                "img.img_path, " +
                "stk.is_service_item " +
                ", stkloc.bal_qty "
        }
        else {
            "SELECT stk.company_id, " +
                "stk.stock_code, " +
                "stk.description, " +
                "stk.description2, " +
                "stk.description3, " +
                "stk.bal_qty, " +
                "stk.tax_code, " +
                "stk.tax_rate," +
                "stk.stock_group, " +
                "stk.stock_category, " +
                "stk.remark1, " +
                "stk.remark2," +
                "uom.uom, " +
                "uom.rate, " +
                "uom.barcode, " +
                "uom.ref_price, " +
                "uom.min_sale_price, " +
                "uom.max_sale_price, " +
                "uom.ref_cost, " +
                "img.img_path, " +
                "stk.is_service_item "
        }

        if (showSoldQty) {
            // This sums every joined invoice line in the group, and IFNULL turns an empty sum into
            // 0 instead of NULL.
            queryString += ", IFNULL(SUM(dtl.quantity), 0) as sold_qty "
        }

        queryString += "FROM stock stk " +
                "INNER JOIN stock_uom uom ON stk.company_id = uom.company_id AND stk.stock_code = uom.stock_code " +
                "LEFT JOIN stock_img img ON uom.company_id = img.company_id AND uom.stock_code = img.stock_code AND img.seq = 1 " +
                "INNER JOIN sales_inv_history_dtl dtl ON dtl.stock_code = uom.stock_code AND dtl.uom = uom.uom AND dtl.company_id = stk.company_id " +
                "INNER JOIN sales_inv_history his ON his.trans_no = dtl.trans_no AND his.company_id = stk.company_id "

        if (viewLocationQty) {
            queryString += "LEFT JOIN stock_location_qty stkloc ON stkloc.company_id = uom.company_id AND stkloc.stock_code = uom.stock_code AND stkloc.uom = uom.uom "
            if (location.length > 0) {
                queryString += "AND stkloc.location = '${location.replace("'", "''")}' "
            }
        }

        if (isPageModel) {
            queryString += "INNER JOIN stock_page sp ON sp.company_id = stk.company_id " +
                    "INNER JOIN stock_page_group spg ON sp.id = spg.page_id " +
                    "INNER JOIN stock_page_item spi ON spg.id = spi.group_id AND stk.stock_code = spi.stock_code "
        }

        // rawQuery binds each ? in order, so filterByList must start with the customer code,
        // followed by any values filterQuery asks for. A null array leaves the customer
        // placeholder as NULL, which matches no row.
        queryString += "WHERE stk.company_id = $compID AND his.cust_code = ? $filterQuery " +
                (if (isShowBaseUOM) {
                    if (isShowSellingUOM) {
                        "AND uom.is_sales_uom = 1 "
                    } else {
                        "AND uom.is_base = 1 "
                    }
                } else {
                    ""
                })

        // In base-UOM mode the WHERE clause already leaves one UOM per item, so grouping by stock
        // code alone gives one row per item. In multi-UOM mode each item and UOM pair is its own
        // row.
        queryString += (if (isShowBaseUOM) "GROUP BY stk.stock_code " else "GROUP BY stk.stock_code, uom.uom ") + querySorting

        val cursor = db.rawQuery(queryString, filterByList)

        if (cursor.moveToFirst()) {
            do {
                val groups = Stock()
                groups.company_id = cursor.getInt(0)

                temp = cursor.getString(1) ?: ""

                groups.stock_code = temp

                temp = cursor.getString(2) ?: ""
                groups.description = temp

                temp = cursor.getString(3) ?: ""
                groups.description2 = temp

                temp = cursor.getString(4) ?: ""
                groups.description3 = temp

                groups.bal_qty = cursor.getDouble(5)

                temp = cursor.getString(6) ?: ""
                groups.tax_code = temp

                temp = cursor.getString(7) ?: ""
                groups.tax_rate =temp

                temp = cursor.getString(8) ?: ""
                groups.stock_group = temp

                temp = cursor.getString(9) ?: ""
                groups.stock_category = temp

                temp = cursor.getString(10) ?: ""
                groups.remark1 = temp

                temp = cursor.getString(11) ?: ""
                groups.remark2 = temp

                temp = cursor.getString(12) ?: ""
                groups.uom = temp

                groups.rate = cursor.getDouble(13)

                temp = cursor.getString(14) ?: ""
                groups.barcode = temp

                groups.ref_price = cursor.getDouble(15)
                groups.min_sales_price = cursor.getDouble(16)
                groups.max_sales_price = cursor.getDouble(17)
                groups.ref_cost = cursor.getDouble(18)

                temp = cursor.getString(19) ?: ""
                groups.img_path = temp


                groups.is_service_item = cursor.getInt(20)

                // the sold qty column follows the location qty column when both are selected
                var index = 21

                groups.bal_qty = groups.bal_qty / groups.rate

                if (viewLocationQty) {
                    groups.bal_qty = 0.0
                    if (!cursor.isNull(index)) {
                        groups.bal_qty  = cursor.getDouble(index)
                    }

                    index++
                }

                // This is reset to 0 so rows keep a defined value when sold quantities are not
                // selected or the sum is NULL.
                groups.iv_sold_qty = 0.0
                if (showSoldQty && !cursor.isNull(index)) {
                    groups.iv_sold_qty = cursor.getDouble(index)
                }

                arrayList.add(groups)
            } while (cursor.moveToNext())
        }

        cursor.close()
        closeDataBase()

        // Sold-quantity sorts are applied here, on the loaded list. sortBy is stable, so when
        // showSoldQty is off every iv_sold_qty is 0.0 and the sort-1 order from SQL is kept.
        if (sortingBy == 11) {
            arrayList.sortBy { it.iv_sold_qty }
        }
        else if (sortingBy == 12) {
            arrayList.sortByDescending { it.iv_sold_qty }
        }

        return arrayList
    }

    fun getStockUOMList(code: String): ArrayList<Stock> {
        val arrayList = ArrayList<Stock>()
        openDatabase()

        val db = myDataBase!!
        // Ascending rate puts the smallest unit first.
        val queryString = "SELECT uom.uom, uom.rate FROM stock stk " +
                "INNER JOIN stock_uom uom ON stk.company_id = uom.company_id AND stk.stock_code = uom.stock_code " +
                "WHERE stk.company_id = $compID AND stk.stock_code = ? " +
                "ORDER BY uom.rate ASC"

        Log.d("dbtrace", queryString)

        val cursor = db.rawQuery(queryString, arrayOf(code))

        if (cursor.moveToFirst()) {
            do {
                val groups = Stock()

                val temp = cursor.getString(0) ?: ""
                groups.uom = temp
                groups.rate = cursor.getDouble(1)

                arrayList.add(groups)
            } while (cursor.moveToNext())
        }

        cursor.close()
        closeDataBase()

        return arrayList
    }

    private fun getStockFilterYear(): String {
        val sharedPreferences =
            myContext.getSharedPreferences(getMyPrefKey(), Context.MODE_PRIVATE)

        val typeFilter = sharedPreferences!!.getInt(getSoldQtyFilter(), 0)

        val calendar = Calendar.getInstance()
        calendar.time = Date()

        val currentYear = calendar.get(Calendar.YEAR).toString()

        // A sold-qty filter setting of 1 selects the previous calendar year. Any other value,
        // including the default 0, selects the current year.
        return if (typeFilter == 1) {
            (calendar.get(Calendar.YEAR) - 1).toString()
        }
        else currentYear
    }

    //stock group
    fun insertIntoStockGroup(tempList: ArrayList<StockGroup>): Boolean {
        openDatabase()
        val db = myDataBase!!
        // All rows go into one transaction, so the whole batch is written in a single commit.
        db.beginTransaction()
        for (i: Int in 0 until tempList.size) {
            val stockGroupRow = tempList[i]
            val values = ContentValues()

            values.put("id", 0)
            values.put("company_id", stockGroupRow.company_id)
            values.put("stock_group", stockGroupRow.stock_group)
            values.put("description", stockGroupRow.description)
            values.put("parent_id", stockGroupRow.parent_id)

            // insert returns -1 instead of throwing when a row is rejected. That neither stops the
            // loop nor undoes the other rows, and the method still returns true.
            db.insert("stock_group", null, values)
        }
        // setTransactionSuccessful must come before endTransaction, or the whole batch is rolled
        // back.
        db.setTransactionSuccessful()
        db.endTransaction()

        closeDataBase()
        return true
    }

    fun getAllStockGroup(): ArrayList<StockGroup> {
        var arrayList = ArrayList<StockGroup>()

        openDatabase()
        val db = myDataBase!!

        // Only the current company's rows are listed, ordered by code, and NULL text is passed
        // through as null here.
        val cursor = db.rawQuery("SELECT stock_group,description FROM stock_group WHERE company_id = $compID ORDER BY stock_group ASC", null)

        if (cursor.moveToFirst()) {
            do {
                val groups = StockGroup()

                groups.stock_group = cursor.getString(0)
                groups.description = cursor.getString(1)

                arrayList.add(groups)
            } while (cursor.moveToNext())
        }

        cursor.close()
        closeDataBase()

        return arrayList
    }

    //stock category
    fun insertIntoStockCategory(tempList: ArrayList<StockCategory>): Boolean {
        openDatabase()
        val db = myDataBase!!
        // As with stock groups, every row is inserted inside one transaction and committed
        // together.
        db.beginTransaction()
        for (i: Int in 0 until tempList.size) {
            val stockCategoryRow = tempList[i]
            val values = ContentValues()

            values.put("id", 0)
            values.put("company_id", stockCategoryRow.company_id)
            values.put("stock_category", stockCategoryRow.stock_category)
            values.put("description", stockCategoryRow.description)

            db.insert("stock_category", null, values)
        }
        db.setTransactionSuccessful()
        db.endTransaction()

        closeDataBase()
        return true
    }

    fun getAllStockCategory(): ArrayList<StockCategory> {
        var arrayList = ArrayList<StockCategory>()

        openDatabase()
        val db = myDataBase!!

        val cursor = db.rawQuery("SELECT stock_category,description FROM stock_category WHERE company_id = $compID ORDER BY stock_category ASC", null)

        if (cursor.moveToFirst()) {
            do {
                val groups = StockCategory()

                groups.stock_category = cursor.getString(0)
                groups.description = cursor.getString(1)

                arrayList.add(groups)
            } while (cursor.moveToNext())
        }

        cursor.close()
        closeDataBase()

        return arrayList
    }

    //stock brand
    fun insertIntoStockBrand(tempList: ArrayList<StockBrand>): Boolean {
        openDatabase()
        val db = myDataBase!!
        // As with stock groups, every row is inserted inside one transaction and committed
        // together.
        db.beginTransaction()
        for (i: Int in 0 until tempList.size) {
            val stockBrandRow = tempList[i]
            val values = ContentValues()

            values.put("id", 0)
            values.put("company_id", stockBrandRow.company_id)
            values.put("stock_brand", stockBrandRow.stock_brand)
            values.put("description", stockBrandRow.description)

            db.insert("stock_brand", null, values)
        }
        db.setTransactionSuccessful()
        db.endTransaction()

        closeDataBase()
        return true
    }

    fun getAllStockBrand(): ArrayList<StockBrand> {
        var arrayList = ArrayList<StockBrand>()

        openDatabase()
        val db = myDataBase!!

        val cursor = db.rawQuery("SELECT stock_brand,description FROM stock_brand WHERE company_id = $compID ORDER BY stock_brand ASC", null)

        if (cursor.moveToFirst()) {
            do {
                val groups = StockBrand()

                groups.stock_brand = cursor.getString(0)
                groups.description = cursor.getString(1)

                arrayList.add(groups)
            } while (cursor.moveToNext())
        }

        cursor.close()
        closeDataBase()

        return arrayList
    }


}
