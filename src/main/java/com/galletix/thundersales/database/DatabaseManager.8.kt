package com.galletix.thundersales.database

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import com.galletix.thundersales.models.Customer
import com.galletix.thundersales.models.CustomerAging
import com.galletix.thundersales.models.Stock
import com.galletix.thundersales.views.tab.setting.configuration.getMyPrefKey
import com.galletix.thundersales.views.tab.setting.configuration.getShowSoldQtyKey

class DatabaseManager(context: Context, name: String, factory: SQLiteDatabase.CursorFactory?, version: Int) :
    SQLiteOpenHelper(context, name, factory, version) {

    private var catalogID = 0
    private var compID = 0
    private var myDataBase: SQLiteDatabase? = null
    private var myContext: Context = context

    /**
     * Inserts every row inside one transaction, so the rows commit together when endTransaction
     * runs after setTransactionSuccessful. The return value of each insert is not checked, so the
     * method returns true whatever happens to each row.
     */
    fun insertIntoCustAging(agingList: ArrayList<CustomerAging>): Boolean {
        openDatabase()
        val db = this.myDataBase
        db!!.beginTransaction()
        val tempSize = agingList.size

        for (i in 0 until tempSize) {
            val data = agingList[i]
            val cv = ContentValues()
            cv.put("company_id", data.company_id)
            cv.put("trans_no", data.trans_no)
            cv.put("trans_type", data.trans_type)
            cv.put("created_at", data.created_at)
            cv.put("cust_code", data.cust_code)
            cv.put("cust_name", data.cust_name)
            cv.put("agent", data.agent)
            cv.put("term", data.term)
            cv.put("total_amt", data.total_amt)
            cv.put("pdc", data.pdc)
            cv.put("one_month", data.one_month)
            cv.put("two_month", data.two_month)
            cv.put("three_month", data.three_month)
            cv.put("four_month", data.four_month)
            cv.put("five_month", data.five_month)
            cv.put("six_month", data.six_month)
            cv.put("sync_count", data.sync_count)
            cv.put("pdc_date", data.pdc_date)

            db.insert("customer_aging", null, cv)
        }

        db.setTransactionSuccessful()
        db.endTransaction()
        closeDataBase()
        return true
    }

    /**
     * whereSql and orderBy go into the query text unchanged, so callers must include the WHERE and
     * ORDER BY keywords themselves. bindValue fills the ? marks in whereSql, in order.
     */
    fun getCustAging(whereSql: String, orderBy: String, bindValue: Array<String>?): ArrayList<CustomerAging> {
        val custAgingList = ArrayList<CustomerAging>()
        openDatabase()
        val db:SQLiteDatabase = this.myDataBase!!
        // DATE() keeps only the YYYY-MM-DD part of created_at, so column 3 holds no time of day.
        val query = "SELECT " +
                "a.company_id, " +
                "a.trans_no, " +
                "a.trans_type, " +
                "DATE(a.created_at), " +
                "a.cust_code, " +
                "a.cust_name, " +
                "a.agent, " +
                "a.term, " +
                "a.total_amt, " +
                "a.pdc, " +
                "a.one_month, " +
                "a.two_month, " +
                "a.three_month, " +
                "a.four_month, " +
                "a.five_month, " +
                "a.six_month, " +
                "a.sync_count, " +
                "a.pdc_date " +
                "FROM customer_aging a " +
                whereSql + " " +
                orderBy
        val cursor = db.rawQuery(query, bindValue)

        if (cursor.moveToFirst()) {
            do {
                val custAging = CustomerAging()
                custAging.company_id = cursor.getInt(0)
                // Null text columns become "" so the model never holds null strings.
                custAging.trans_no = cursor.getString(1) ?: ""
                custAging.trans_type = cursor.getInt(2)
                custAging.created_at = cursor.getString(3) ?: ""
                custAging.cust_code = cursor.getString(4) ?: ""
                custAging.cust_name = cursor.getString(5) ?: ""
                custAging.agent = cursor.getString(6) ?: ""
                custAging.term = cursor.getString(7) ?: ""
                custAging.total_amt = cursor.getDouble(8)
                custAging.pdc = cursor.getDouble(9)
                custAging.one_month = cursor.getDouble(10)
                custAging.two_month = cursor.getDouble(11)
                custAging.three_month = cursor.getDouble(12)
                custAging.four_month = cursor.getDouble(13)
                custAging.five_month = cursor.getDouble(14)
                custAging.six_month = cursor.getDouble(15)
                custAging.sync_count = cursor.getInt(16)
                custAging.pdc_date = cursor.getString(17) ?: ""
                custAgingList.add(custAging)
            } while (cursor.moveToNext())
        }
        cursor.close()
        closeDataBase()
        return custAgingList
    }

    /**
     * When type is 1, an INNER JOIN to customer adds cust_name2 as column 3, and aging rows with
     * no matching customer drop out of the list.
     */
    fun getCustListAging(type: Int): ArrayList<Customer> {
        var cust_name2 = ""
        var join = ""

        if (type == 1) {
            cust_name2 = ", c.cust_name2 "
            join = "INNER JOIN customer c ON a.cust_code = c.cust_code AND a.company_id = c.company_id "
        }

        val itemList = ArrayList<Customer>()
        openDatabase()
        val db = this.myDataBase
        val query = "SELECT " +
                "a.company_id, " +
                "a.cust_code, " +
                "a.cust_name " +
                cust_name2 + " " +
                "FROM customer_aging a " +
                join + " " +
                "WHERE a.company_id = " + compID + " " +
                "GROUP BY a.cust_code " +
                "ORDER BY a.cust_name ASC" // GROUP BY to remove duplicates

        val cursor = db!!.rawQuery(query, null)

        if (cursor.moveToFirst()) {
            do {
                val cust = Customer()
                cust.company_id = cursor.getInt(0)
                cust.cust_code = cursor.getString(1) ?: ""
                cust.cust_name = cursor.getString(2) ?: ""
                if(type == 1){
                    cust.cust_name2 = cursor.getString(3) ?: ""
                }

                // Outstanding is the sum over all of this customer's aging rows of the six month
                // buckets, leaving out pdc and total_amt. For example, rows with one_month 100 and
                // two_month 50 give 150.
                val where = String.format("WHERE cust_code = ? AND company_id = ?")
                cust.outstanding = getDoubleFromTable("SUM(six_month + five_month + four_month + three_month + two_month + one_month)",
                    "customer_aging", where, false, arrayOf(cust.cust_code, cust.company_id.toString()))

                itemList.add(cust)
            } while (cursor.moveToNext())
        }

        cursor.close()
        closeDataBase()
        return itemList
    }

    /**
     * temp_stock and stock take exactly the same columns; isTemp only chooses the target table.
     */
    fun insertIntoStock(tempList: ArrayList<Stock>, isTemp: Boolean): Boolean {

        openDatabase()

        val db = this.myDataBase
        // The same single-transaction pattern as insertIntoCustAging, with no per-row insert
        // result checked.
        db!!.beginTransaction()

        val tempSize = tempList.size

        for (i in 0 until tempSize){
            val data = tempList[i]

            val cv = ContentValues()

            cv.put("id", data.id)
            cv.put("company_id", data.company_id)
            cv.put("stock_code", data.stock_code)
            cv.put("description", data.description)
            cv.put("description2", data.description2)
            cv.put("description3", data.description3)
            cv.put("bal_qty", data.bal_qty)
            cv.put("tax_code", data.tax_code)
            cv.put("tax_rate", data.tax_rate)
            cv.put("tax_type", data.tax_type)
            cv.put("stock_group", data.stock_group)
            cv.put("stock_category", data.stock_category)
            cv.put("stock_brand", data.stock_brand)
            cv.put("stock_type", data.stock_type)
            cv.put("back_order_control", data.back_order_control)
            cv.put("is_active", data.is_active)
            cv.put("udf1", data.udf1)
            cv.put("udf2", data.udf2)
            cv.put("udf3", data.udf3)
            cv.put("remark1", data.remark1)
            cv.put("remark2", data.remark2)
            cv.put("remark3", data.remark3)
            cv.put("remark4", data.remark4)
            cv.put("remark5", data.remark5)
            cv.put("created_type", data.created_type)
            cv.put("created_at", data.created_at)
            cv.put("created_by", data.created_by)
            cv.put("updated_at", data.updated_at)
            cv.put("updated_by", data.updated_by)
            cv.put("deleted_at", data.deleted_at)
            cv.put("deleted_by", data.deleted_by)
            cv.put("sync_count", data.sync_count)
            cv.put("parent_id", data.parent_id)
            cv.put("is_service_item", data.is_service_item)

            if (isTemp) {
                db.insert("temp_stock", null, cv)
            } else {
                db.insert("stock", null, cv)
            }
        }

        db.setTransactionSuccessful()
        db.endTransaction()
        closeDataBase()
        return true
    }

    /**
     * The column layout depends on the flags. Columns 0 to 22 are always present, then sp.name if
     * filterTypeSec is 2, then the location balance if viewLocationQty, then sold_qty if
     * showSoldQty. The reading loop must follow this same order.
     */
    fun getAllStock(filterBy: Int, sortingBy: Int, filterByList: Array<String>?, filterTypeSec: Int, location: String, viewLocationQty: Boolean, viewGroupByCode: Boolean?): ArrayList<Stock> {
        val prefManager = myContext.getSharedPreferences(getMyPrefKey(), Context.MODE_PRIVATE)
        // A missing preference counts as false.
        val showSoldQty = prefManager?.getBoolean(getShowSoldQtyKey(), false) ?: false
        var year = ""

        if(showSoldQty){
            // The year is only needed by the sold qty join, which is only added when showSoldQty
            // is true.
            year = getStockFilterYear()
        }

        val filter = getStockFilterSql(filterBy)
        var sorting = getStockSortingSql(sortingBy)

        // Sorting by sold qty needs the sold qty join; fall back to sorting type 1
        if (!showSoldQty){
            if(sortingBy == 11 || sortingBy == 12){
                sorting = getStockSortingSql(1)
            }
        }

        // These sortings, filters and the section type 2 read from the stock page tables
        var isCatalog = false
        if (sortingBy == 9 ||
            sortingBy == 10 ||
            filterBy == 5 ||
            filterBy == 6 ||
            filterTypeSec == 2
        ) {
            isCatalog = true
        }

        val comInfo = getOneCompanyInfo()
        val isShowMultiUom = comInfo.is_show_multi_uom == 1
        val isShowSalesUom = comInfo.is_show_sales_uom == 1

        // By default, rows collapse to one per stock code unless the company shows multiple UOMs.
        // A non-null viewGroupByCode overrides this.
        var isViewGroupByCode = !isShowMultiUom
        if (viewGroupByCode != null){
            isViewGroupByCode = viewGroupByCode
        }

        val list = ArrayList<Stock>()
        openDatabase()
        val db = this.myDataBase

        var query = if(filterTypeSec == 2)
            "SELECT " +
                "stk.company_id, " +    //0
                "stk.stock_code, " +    //1
                "stk.description, " +   //2
                "stk.description2, " +  //3
                "stk.description3, " +  //4
                "stk.bal_qty, " +       //5
                "stk.tax_code, " +      //6
                "stk.tax_rate," +       //7
                "stk.stock_group, " +   //8
                "stk.stock_category, " + //9
                "stk.remark1, " +       //10
                "stk.remark2," +        //11
                "uom.uom, " +       //12
                "uom.rate, " +      //13
                "uom.barcode, " +   //14
                "uom.ref_price, " + //15
                "uom.min_sale_price, " +    //16
                "uom.max_sale_price, " +    //17
                "uom.ref_cost, " +  //18
                "img.img_path, " +  //19
                "stk.stock_brand, " + //20
                "uom.shelf, " +          //21
                "stk.is_service_item " + //22
                ", sp.name "       //23
        else
            "SELECT " +
                    "stk.company_id, " +    //0
                    "stk.stock_code, " +    //1
                    "stk.description, " +   //2
                    "stk.description2, " +  //3
                    "stk.description3, " +  //4
                    "stk.bal_qty, " +       //5
                    "stk.tax_code, " +      //6
                    "stk.tax_rate," +       //7
                    "stk.stock_group, " +   //8
                    "stk.stock_category, " + //9
                    "stk.remark1, " +       //10
                    "stk.remark2," +        //11
                    "uom.uom, " +       //12
                    "uom.rate, " +      //13
                    "uom.barcode, " +   //14
                    "uom.ref_price, " + //15
                    "uom.min_sale_price, " +    //16
                    "uom.max_sale_price, " +    //17
                    "uom.ref_cost, " +  //18
                    "img.img_path, " +  //19
                    "stk.stock_brand, " + //20
                    "uom.shelf, " +          //21
                    "stk.is_service_item " //22

        if (viewLocationQty) {
            query += ", stkloc.bal_qty "
        }

        if (showSoldQty) {
            query += ", IFNULL(SUM(ivDtl.quantity), 0) as sold_qty "
        }

        query += "FROM stock stk "

        // The location value binds ahead of the filter values
        var queryArgs = filterByList

        if (isCatalog) {

            var catalog = ""

            if(filterTypeSec == 2){
                // The stock page filter by catalogID is only applied, and sp.name only selected,
                // for section type 2.
                catalog = "AND sp.parent_id = $catalogID"
            }

            query += "INNER JOIN stock_uom uom ON stk.company_id = uom.company_id AND stk.stock_code = uom.stock_code " +
                    "LEFT JOIN stock_img img ON uom.company_id = img.company_id AND uom.stock_code = img.stock_code AND img.seq = 1 "

            if (viewLocationQty) {
                query += "LEFT JOIN stock_location_qty stkloc ON stkloc.company_id = uom.company_id AND stkloc.stock_code = uom.stock_code AND stkloc.uom = uom.uom "

                // With an empty location, the join has no location condition, so one stock row can
                // match location rows for every location. queryArgs then stays as filterByList
                // alone.
                if (location.length > 0) {
                    query += "AND stkloc.location = ? "
                    // If filterByList is null, the only bound value is the location.
                    queryArgs = arrayOf(location) + (filterByList ?: arrayOf())
                }
            }

            query += "INNER JOIN stock_page sp " +
                    "ON sp.company_id = stk.company_id " +
                    catalog + " " +
                    "INNER JOIN stock_page_group spg " +
                    "ON sp.id = spg.page_id " +
                    "INNER JOIN stock_page_item spi " +
                    "ON spg.id = spi.group_id " +
                    "AND stk.stock_code = spi.stock_code "
            if (showSoldQty) {
                // Sold quantity is totalled per stock code, UOM and company for invoices whose
                // created_at year equals year. strftime('%Y') yields text, so the year is compared
                // as a quoted string.
                query += "LEFT JOIN " +
                        "(" +
                        "SELECT dtl.stock_code, dtl.uom, sih.company_id, " +
                        "SUM(dtl.quantity) as quantity " +
                        "FROM sales_inv_history sih " +
                        "INNER JOIN sales_inv_history_dtl dtl " +
                        "ON sih.company_id = dtl.company_id AND sih.trans_no = dtl.trans_no " +
                        "WHERE sih.company_id = ${compID} AND strftime('%Y', sih.created_at) = '${year}' " +
                        "GROUP BY dtl.stock_code, dtl.uom, sih.company_id) ivDtl " +
                        "ON ivDtl.stock_code = stk.stock_code " +
                        "AND ivDtl.uom = uom.uom " +
                        "AND ivDtl.company_id = stk.company_id "

            }
        } else {
            query += "INNER JOIN stock_uom uom ON stk.company_id = uom.company_id AND stk.stock_code = uom.stock_code " +
                    "LEFT JOIN stock_img img ON uom.company_id = img.company_id AND uom.stock_code = img.stock_code AND img.seq = 1 "


            if (viewLocationQty) {
                query += "LEFT JOIN stock_location_qty stkloc ON stkloc.company_id = uom.company_id AND stkloc.stock_code = uom.stock_code AND stkloc.uom = uom.uom "

                if (location.length > 0) {
                    query += "AND stkloc.location = ? "
                    queryArgs = arrayOf(location) + (filterByList ?: arrayOf())
                }
            }

            if (showSoldQty) {
                query += "LEFT JOIN " +
                        "(" +
                        "SELECT dtl.stock_code, dtl.uom, sih.company_id, " +
                        "SUM(dtl.quantity) as quantity " +
                        "FROM sales_inv_history sih " +
                        "INNER JOIN sales_inv_history_dtl dtl " +
                        "ON sih.company_id = dtl.company_id AND sih.trans_no = dtl.trans_no " +
                        "WHERE sih.company_id = ${compID}  AND strftime('%Y', sih.created_at) = '${year}' " +
                        "GROUP BY dtl.stock_code, dtl.uom, sih.company_id) ivDtl " +
                        "ON ivDtl.stock_code = stk.stock_code " +
                        "AND ivDtl.uom = uom.uom " +
                        "AND ivDtl.company_id = stk.company_id "

            }
        }

        // filter is appended straight after the company condition, so it must begin with AND or be
        // empty.
        query += "WHERE stk.company_id = " + compID + " " + filter + " "

        // When grouping by stock code alone, only the sales UOM row (or otherwise the base UOM
        // row) is kept, so the UOM columns come from that one row.
        if (isViewGroupByCode){
            if(isShowSalesUom){
                query += "AND uom.is_sales_uom = 1 "
            } else{
                query += "AND uom.is_base = 1 "
            }
        }

        if (isViewGroupByCode) {
            query += "GROUP BY stk.stock_code "
        } else {
            query += "GROUP BY stk.stock_code, uom.uom "
        }

        query += sorting

        // queryArgs may be null when the query has no ? marks.
        val cursor: Cursor = db!!.rawQuery(query, queryArgs)

        if (cursor.moveToFirst()) {
            do {
                val stock = Stock()
                stock.company_id = cursor.getInt(0)
                stock.stock_code = cursor.getString(1) ?: ""
                stock.description = cursor.getString(2) ?: ""
                stock.description2 = cursor.getString(3) ?: ""
                stock.description3 = cursor.getString(4) ?: ""
                stock.bal_qty = cursor.getDouble(5)
                stock.tax_code = cursor.getString(6) ?: ""
                stock.tax_rate = cursor.getString(7) ?: ""
                stock.stock_group = cursor.getString(8) ?: ""
                stock.stock_category = cursor.getString(9) ?: ""
                stock.remark1 = cursor.getString(10) ?: ""
                stock.remark2 = cursor.getString(11) ?: ""
                stock.uom = cursor.getString(12) ?: ""
                stock.rate = cursor.getDouble(13)
                stock.barcode = cursor.getString(14) ?: ""
                stock.ref_price = cursor.getDouble(15)
                stock.min_sales_price = cursor.getDouble(16)
                stock.max_sales_price = cursor.getDouble(17)
                stock.ref_cost = cursor.getDouble(18)
                stock.img_path = cursor.getString(19) ?: ""
                stock.stock_brand = cursor.getString(20) ?: ""
                stock.shelf = cursor.getString(21) ?: ""
                stock.is_service_item = cursor.getInt(22)

                // FOR FILTER SECTION BY CATALOG
                var result = 23
                // result tracks the index of the next optional column, moving past each one that
                // was selected.
                if(filterTypeSec == 2){
                    if(!cursor.isNull(result)) {
                        stock.name = cursor.getString(result) ?: ""
                    }
                    result++
                }

                // BAL_QTY / UOM RATE
                stock.bal_qty = stock.bal_qty / stock.rate

                // BAL_QTY IF VIEW LOCATION QTY
                if(viewLocationQty){
                    // The location balance replaces the converted value and is not divided by
                    // rate. A missing location row (from the LEFT JOIN) leaves it at 0.
                    stock.bal_qty = 0.0
                    if(!cursor.isNull(result)) {
                        stock.bal_qty = cursor.getDouble(result)
                    }
                    result++
                }

                // Sold qty defaults to 0 when not shown or null
                stock.iv_sold_qty = 0.0
                if (showSoldQty && !cursor.isNull(result)) {
                    stock.iv_sold_qty = cursor.getDouble(result)
                }
                list.add(stock)
            } while (cursor.moveToNext())
        }
        cursor.close()
        closeDataBase()

        return list

    }

    /**
     * bindValue is only used when isViewLocationQty is true, where it must supply the single
     * location value.
     */
    fun getVanSalesStkList(isViewLocationQty: Boolean, bindValue: Array<String>?): ArrayList<Stock> {

        var where = ""

        if(isViewLocationQty){
            where = "WHERE stkloc.location = ? "
        }

        val list = ArrayList<Stock>()
        openDatabase()
        val db = this.myDataBase
        // Both joins are INNER, so stock without a UOM row or a location row is left out.
        var query = "SELECT " +
                "stk.stock_code," +     //0
                "stk.description," +    //1
                "stk.bal_qty," +        //2
                "stkloc.bal_qty, " +    //3
                "uom.uom," +                    //4
                "stkloc.location,"  +   //5
                "stkloc.sold_qty " +    //6
                "FROM stock stk  " +
                "INNER JOIN stock_uom uom " +
                "on stk.company_id = uom.company_id " +
                "AND stk.stock_code = uom.stock_code " +
                "INNER JOIN stock_location_qty stkloc " +
                "on stkloc.stock_code = stk.stock_code " +
                "AND stkloc.uom = uom.uom " +
                where +
                "ORDER BY stk.stock_code"

        val cursor = if(isViewLocationQty){
            db!!.rawQuery(query, bindValue)
        } else {
            db!!.rawQuery(query, null)
        }

        if (cursor.moveToFirst()) {
            do {
                val stock = Stock()
                stock.stock_code = cursor.getString(0) ?: ""
                stock.description = cursor.getString(1) ?: ""

                // Column 2 is the overall stock balance and column 3 the balance at the joined
                // location. The location balance is used only when filtering by location.
                if(!isViewLocationQty){
                    stock.bal_qty = cursor.getDouble(2)
                } else {
                    stock.bal_qty = cursor.getDouble(3)
                }

                stock.uom = cursor.getString(4) ?: ""
                stock.location = cursor.getString(5) ?: ""
                stock.sold_qty = cursor.getDouble(6)

                list.add(stock)
            } while (cursor.moveToNext())
        }
        cursor.close()
        closeDataBase()

        return list
    }

    /**
     * Delegates to the four-argument overload with "" and false for the extra arguments.
     */
    fun getStockInfo(code: String, uom: String): Stock {
        return getStockInfo(code, uom, "", false)
    }
}
