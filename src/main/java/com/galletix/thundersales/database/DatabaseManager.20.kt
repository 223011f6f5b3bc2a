package com.galletix.thundersales.database

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.util.Log
import com.galletix.thundersales.models.Driver
import com.galletix.thundersales.models.NewCustomer
import com.galletix.thundersales.models.ParentInfo
import com.galletix.thundersales.models.StockPage
import com.galletix.thundersales.models.StockPageGroup
import com.galletix.thundersales.models.StockPageItem
import java.util.ArrayList

/**
 * Each method calls openDatabase before using myDataBase and closeDataBase before returning.
 * Queries are scoped to compID, and catalogID narrows stock pages only when it is above zero.
 */
class DatabaseManager(context:Context, name:String, factory: SQLiteDatabase.CursorFactory?, version:Int) : SQLiteOpenHelper(context, name, factory, version) {
    private var myDataBase: SQLiteDatabase? = null
    private var compID: Int = 0
    private var catalogID: Int = 0

    /**
     * All rows go in under one transaction, so there is a single commit for the batch.
     * SQLiteDatabase.insert returns -1 instead of throwing on a failed row, for example a
     * duplicate id. That row is skipped and the rest are still committed. The result is always
     * true, including for an empty list.
     */
    fun insertIntoDriver(tempList: ArrayList<Driver>): Boolean {
        openDatabase()
        myDataBase!!.beginTransaction()

        var ivalues: ContentValues
        var temp: Driver
        var l = 0
        val z = tempList.size
        while (l < z) {
            temp = tempList.get(l)
            ivalues = ContentValues()
            ivalues.put("id", temp.id)
            ivalues.put("company_id", temp.company_id)
            ivalues.put("name", temp.name)
            ivalues.put("created_at", temp.created_at)
            ivalues.put("updated_at", temp.updated_at)
            myDataBase!!.insert("driver", null, ivalues)
            l++
        }
        myDataBase!!.setTransactionSuccessful()
        myDataBase!!.endTransaction()
        closeDataBase()
        return true
    }

    fun getAllDriver(): ArrayList<Driver> {
        val tempList = ArrayList<Driver>()
        openDatabase()

        // compID is interpolated into the query, so only drivers of the current company are
        // returned. Columns are read by position.
        val cu = myDataBase!!.rawQuery("SELECT * FROM driver WHERE company_id = $compID", null)
        if (cu.moveToFirst()) {
            do {
                val d = Driver()
                d.id = cu.getInt(0)
                d.company_id = cu.getInt(1)
                d.name = cu.getString(2)
                d.created_at = cu.getString(3)
                d.updated_at = cu.getString(4)

                tempList.add(d)
            } while (cu.moveToNext())
        }
        cu.close()
        closeDataBase()
        return tempList
    }

    /**
     * Like the other bulk inserts, failed rows are skipped without stopping the batch, and true is
     * returned regardless.
     */
    fun insertIntoParentInfo(tempList: ArrayList<ParentInfo>): Boolean {
        openDatabase()
        myDataBase!!.beginTransaction()

        var ivalues: ContentValues
        var temp: ParentInfo
        var l = 0
        val z = tempList.size
        while (l < z) {
            temp = tempList.get(l)
            ivalues = ContentValues()
            ivalues.put("id", temp.id)
            ivalues.put("name", temp.name)
            ivalues.put("parent_id", temp.parent_id)
            ivalues.put("company_id", temp.company_id)
            myDataBase!!.insert("parent_info", null, ivalues)
            l++
        }
        myDataBase!!.setTransactionSuccessful()
        myDataBase!!.endTransaction()
        closeDataBase()
        return true
    }

    /**
     * whrSql is pasted between the table name and ORDER BY, so it must be empty or a full clause
     * starting with WHERE.
     */
    fun getAllParentInfo(whrSql:String): ArrayList<ParentInfo> {
        val tempList = ArrayList<ParentInfo>()
        openDatabase()

        var query = "SELECT * FROM parent_info" +
                " "+whrSql+" ORDER BY id ASC"
        Log.d("dbtrace", query)
        val cu = myDataBase!!.rawQuery(query, null)
        if (cu.moveToFirst()) {
            do {
                val d = ParentInfo()
                // Values are read by position from SELECT *, so they depend on the table's column
                // order.
                d.id = cu.getInt(0)
                d.name = cu.getString(1) ?: ""
                d.company_id = cu.getInt(2)
                d.parent_id = cu.getInt(3)

                tempList.add(d)
            } while (cu.moveToNext())
        }
        cu.close()
        closeDataBase()
        return tempList
    }

    /**
     * If no row matches, a default ParentInfo is returned; if several match, the last one in id
     * order wins.
     */
    fun getSingleParentInfo(pID:Int): ParentInfo {
        val finalParentInfo = ParentInfo()
        openDatabase()

        var query = "SELECT * FROM parent_info" +
                " WHERE id = "+pID+" ORDER BY id ASC"
        Log.d("dbtrace", query)
        val cu = myDataBase!!.rawQuery(query, null)
        if (cu.moveToFirst()) {
            do {
                finalParentInfo.id = cu.getInt(0)
                finalParentInfo.name = cu.getString(1) ?: ""
                finalParentInfo.parent_id = cu.getInt(2)
                finalParentInfo.company_id = cu.getInt(3)
            } while (cu.moveToNext())
        }
        cu.close()
        closeDataBase()
        return finalParentInfo
    }

    /**
     * imgPath is stored in the image_path column. Rows that fail to insert are skipped while the
     * rest commit.
     */
    fun insertIntoStockPage(tempList: ArrayList<StockPage>): Boolean {
        openDatabase()
        myDataBase!!.beginTransaction()

        var ivalues: ContentValues
        var temp: StockPage
        var l = 0
        val z = tempList.size
        while (l < z) {
            temp = tempList[l]
            ivalues = ContentValues()
            ivalues.put("id", temp.id)
            ivalues.put("company_id", temp.company_id)
            ivalues.put("parent_id", temp.parent_id)
            ivalues.put("name", temp.name)
            ivalues.put("seq", temp.seq)
            ivalues.put("image_path", temp.imgPath)
            myDataBase!!.insert("stock_page", null, ivalues)
            l++
        }
        myDataBase!!.setTransactionSuccessful()
        myDataBase!!.endTransaction()
        closeDataBase()
        return true
    }

    /**
     * Rows that fail to insert are skipped while the rest commit, and true is always returned.
     */
    fun insertIntoStockPageGroup(tempList: ArrayList<StockPageGroup>): Boolean {
        openDatabase()
        myDataBase!!.beginTransaction()

        var ivalues: ContentValues
        var temp: StockPageGroup
        var l = 0
        val z = tempList.size
        while (l < z) {
            temp = tempList.get(l)
            ivalues = ContentValues()
            ivalues.put("id", temp.id)
            ivalues.put("name", temp.name)
            ivalues.put("seq", temp.seq)
            ivalues.put("page_id", temp.page_id)
            ivalues.put("type", temp.type)
            myDataBase!!.insert("stock_page_group", null, ivalues)
            l++
        }
        myDataBase!!.setTransactionSuccessful()
        myDataBase!!.endTransaction()
        closeDataBase()
        return true
    }

    /**
     * spg.name goes to stock_group and the joined page name goes to name. Rows come in group seq
     * order.
     */
    fun getStockPageGroup(pageID: Int): ArrayList<StockPageGroup> {
        val tempList = ArrayList<StockPageGroup>()
        openDatabase()
        var query = "SELECT spg.id,spg.name,spg.seq,spg.page_id,spg.type,sp.name FROM " +
                "stock_page_group spg INNER JOIN stock_page sp WHERE sp.id = spg.page_id" +
                " AND spg.page_id = $pageID ORDER BY spg.seq"
        Log.d("dbtrace", query)
        val cu = myDataBase!!.rawQuery(query, null)
        if (cu.moveToFirst()) {
            do {
                val d = StockPageGroup()
                d.id = cu.getInt(0)
                d.stock_group = cu.getString(1) ?: ""
                d.seq = cu.getInt(2)
                d.page_id = cu.getInt(3)
                d.type = cu.getInt(4)
                d.name = cu.getString(5) ?: ""

                tempList.add(d)
            } while (cu.moveToNext())
        }
        cu.close()
        closeDataBase()
        return tempList
    }

    /**
     * filterBy picks the row shape. 0 gives one row per stock page with its parent_info name in
     * description and parent_id set. Any other value gives one row per group of each page, with
     * the group name in stock_group and the group seq in seq.
     */
    fun getAllStockPageGroup(filterBy: Int): ArrayList<StockPageGroup> {
        val tempList = ArrayList<StockPageGroup>()
        openDatabase()

        var query = ""
        // A catalogID of zero or less means every parent of the company; above zero keeps only
        // pages whose parent_id equals it.
        if (catalogID > 0) {
            // Both joins are INNER, so a page with no matching parent_info row (filterBy 0) or
            // with no groups (other values) is left out.
            query = if (filterBy == 0) {
                "SELECT sp.id, sp.name, sp.seq, pi.name, sp.image_path" +
                        ", sp.parent_id FROM stock_page sp" +
                        " INNER JOIN parent_info pi on pi.id = sp.parent_id" +
                        " WHERE sp.company_id = $compID AND sp.parent_id = $catalogID" +
                        " ORDER BY sp.parent_id, sp.seq, sp.id"
            } else {
                "SELECT sp.id, sp.name, spg.name, spg.seq, sp.image_path" +
                        " FROM stock_page sp" +
                        " INNER JOIN stock_page_group spg ON sp.id = spg.page_id" +
                        " WHERE sp.company_id = $compID AND sp.parent_id = $catalogID" +
                        " ORDER BY sp.parent_id, sp.seq, spg.seq, sp.id"
            }
        } else {
            query = if (filterBy == 0) {
                "SELECT sp.id, sp.name, sp.seq, pi.name, sp.image_path" +
                        ", sp.parent_id FROM stock_page sp" +
                        " INNER JOIN parent_info pi on pi.id = sp.parent_id" +
                        " WHERE sp.company_id = $compID ORDER BY sp.parent_id, sp.seq, sp.id"
            } else {
                "SELECT sp.id, sp.name, spg.name, spg.seq, sp.image_path" +
                        " FROM stock_page sp INNER JOIN stock_page_group spg ON sp.id = spg.page_id" +
                        " WHERE sp.company_id = $compID ORDER BY sp.parent_id, sp.seq, spg.seq, sp.id"
            }
        }
        Log.d("dbtrace", query)
        val cu = myDataBase!!.rawQuery(query, null)

        if (cu.moveToFirst()) {
            do {
                val d = StockPageGroup()
                // Column indexes here must follow the SELECT list of the branch chosen above; the
                // two lists order name, seq and image_path differently.
                if (filterBy == 0) {
                    d.id = cu.getInt(0)
                    d.name = cu.getString(1) ?: ""
                    d.seq = cu.getInt(2)
                    d.description = cu.getString(3) ?: ""
                    d.imgPath = cu.getString(4) ?: ""
                    d.parent_id = cu.getInt(5)
                } else {
                    d.id = cu.getInt(0)
                    d.name = cu.getString(1) ?: ""
                    d.stock_group = cu.getString(2) ?: ""
                    d.seq = cu.getInt(3)
                    d.imgPath = cu.getString(4) ?: ""
                }
                tempList.add(d)
            } while (cu.moveToNext())
        }
        cu.close()
        closeDataBase()
        return tempList
    }

    /**
     * Rows that fail to insert are skipped while the rest commit, and true is always returned.
     */
    fun insertIntoStockPageItem(tempList: ArrayList<StockPageItem>): Boolean {
        openDatabase()
        myDataBase!!.beginTransaction()

        var ivalues: ContentValues
        var temp: StockPageItem
        var l = 0
        val z = tempList.size
        while (l < z) {
            temp = tempList.get(l)
            ivalues = ContentValues()
            ivalues.put("id", temp.id)
            ivalues.put("stock_code", temp.stock_code)
            ivalues.put("group_id", temp.group_id)
            ivalues.put("seq", temp.seq)
            myDataBase!!.insert("stock_page_item", null, ivalues)
            l++
        }
        myDataBase!!.setTransactionSuccessful()
        myDataBase!!.endTransaction()
        closeDataBase()
        return true
    }

    /**
     * Returns the new row id from insert, or -1 when the row could not be stored.
     */
    fun insertIntoNewCust(cust: NewCustomer): Long {
        openDatabase()
        myDataBase!!.beginTransaction()

        val ivalues = ContentValues()
        ivalues.put("cust_id", cust.cust_id)
        ivalues.put("company_id", cust.company_id)
        ivalues.put("temp_cust_code", cust.temp_cust_code)
        ivalues.put("cust_code", cust.cust_code)
        ivalues.put("cust_name", cust.cust_name)
        ivalues.put("cust_name2", cust.cust_name2)
        ivalues.put("cust_type", cust.cust_type)
        ivalues.put("register_no", cust.register_no)
        ivalues.put("area", cust.area)
        ivalues.put("agent", cust.agent)
        ivalues.put("email", cust.email)
        ivalues.put("currency_code", cust.currency_code)
        ivalues.put("credit_terms", cust.credit_terms)
        ivalues.put("credit_limit", cust.credit_limit)
        ivalues.put("outstanding", cust.outstanding)
        ivalues.put("overdue_limit", cust.overdue_limit)
        ivalues.put("overdue", cust.overdue)
        ivalues.put("price_tag", cust.price_tag)
        ivalues.put("discount_percent", cust.discount_percent)
        ivalues.put("rounding_method", cust.rounding_method)
        ivalues.put("web_url", cust.web_url)
        ivalues.put("tax_code", cust.tax_code)
        ivalues.put("tax_rate", cust.tax_rate)
        ivalues.put("tax_register_no", cust.tax_register_no)
        ivalues.put("tax_type", cust.tax_type)
        ivalues.put("is_tax_registered", cust.is_tax_registered)
        ivalues.put("is_exceed", cust.is_exceed)
        ivalues.put("is_active", cust.is_active)
        ivalues.put("created_type", cust.created_type)
        ivalues.put("created_at", cust.created_at)
        ivalues.put("created_by", cust.created_by)
        ivalues.put("updated_at", cust.updated_at)
        ivalues.put("updated_by", cust.updated_by)
        ivalues.put("deleted_at", cust.deleted_at)
        ivalues.put("deleted_by", cust.deleted_by)
        ivalues.put("parent_id", cust.parent_id)
        ivalues.put("sync_status", cust.sync_status)
        val returnCheck = myDataBase!!.insert("new_customer", null, ivalues)
        myDataBase!!.setTransactionSuccessful()
        myDataBase!!.endTransaction()
        closeDataBase()
        return returnCheck
    }

    /**
     * The sort code is read from the "MyPref" preferences, and 0 applies when it is unset. No
     * extra filter or bind values are passed.
     */
    fun getNewCustListWithSorting(context: Context): ArrayList<NewCustomer> {
        val sh = context.getSharedPreferences("MyPref", Context.MODE_PRIVATE)
        val sortingNo = sh.getInt("appPrefCustomerSorting", 0)
        val sql: String
        // 1: name descending, 2: code ascending, 3: code descending, otherwise name ascending
        when (sortingNo) {
            1 -> sql = "ORDER BY cust_name DESC"
            2 -> sql = "ORDER BY cust_code ASC"
            3 -> sql = "ORDER BY cust_code DESC"
            else -> sql = "ORDER BY cust_name ASC"
        }
        // The ORDER BY text goes in the sorting slot, after the empty filter.
        var custList = getAllNewCust(sql, "", arrayOf())
        return custList
    }

    /**
     * whrSql is placed right after "WHERE company_id = compID", so it must be empty or start with
     * AND. Its ? placeholders are bound in order from bindValue. For example, with compID 3, "AND
     * area = ?" and ["North"], the query runs as "... WHERE company_id = 3 AND area = ? ORDER BY
     * cust_name ASC".
     */
    fun getAllNewCust(sorting: String, whrSql: String, bindValue: Array<String>?): ArrayList<NewCustomer> {
        val tempList = ArrayList<NewCustomer>()
        openDatabase()

        val cu = myDataBase!!.rawQuery("SELECT * FROM new_customer WHERE company_id = $compID $whrSql $sorting", bindValue)
        if (cu.moveToFirst()) {
            do {
                val d = NewCustomer()
                // Fields are read by position from SELECT *, so this list must match the table's
                // column order, with the row id at 0 and cust_id at 1.
                d.id = cu.getLong(0)
                d.cust_id = cu.getLong(1)
                d.company_id = cu.getInt(2)
                d.temp_cust_code = cu.getString(3)
                d.cust_code = cu.getString(4)
                d.cust_name = cu.getString(5)
                d.cust_name2 = cu.getString(6)
                d.cust_type = cu.getString(7)
                d.register_no = cu.getString(8)
                d.area = cu.getString(9)
                d.agent = cu.getString(10)
                d.email = cu.getString(11)
                d.currency_code = cu.getString(12)
                d.credit_terms = cu.getString(13)
                d.credit_limit = cu.getDouble(14)
                d.outstanding = cu.getDouble(15)
                d.overdue_limit = cu.getDouble(16)
                d.overdue = cu.getDouble(17)
                d.price_tag = cu.getString(18)
                d.discount_percent = cu.getString(19)
                d.rounding_method = cu.getInt(20)
                d.web_url = cu.getString(21)
                d.tax_code = cu.getString(22)
                d.tax_rate = cu.getString(23)
                d.tax_register_no = cu.getString(24)
                d.tax_type = cu.getString(25)
                d.is_tax_registered = cu.getInt(26)
                d.is_exceed = cu.getInt(27)
                d.is_active = cu.getInt(28)
                d.created_type = cu.getInt(29)
                d.created_at = cu.getString(30)
                d.created_by = cu.getString(31)
                d.updated_at = cu.getString(32)
                d.updated_by = cu.getString(33)
                d.deleted_at = cu.getString(34)
                d.deleted_by = cu.getString(35)
                d.parent_id = cu.getInt(36)
                d.sync_status = cu.getInt(37)

                // the last billing ('B') branch address in Seq order is kept
                var newCustomerInfoList = getNewCustomerAddress("WHERE company_id = ${d.company_id} AND cust_id = ${d.cust_id} AND branch_type = 'B'", "ORDER BY Seq ASC")
                for (newCustomerInfo in newCustomerInfoList) {
                    d.address1 = newCustomerInfo.address1
                    d.address2 = newCustomerInfo.address2
                    d.address3 = newCustomerInfo.address3
                    d.address4 = newCustomerInfo.address4
                }
                tempList.add(d)
            } while (cu.moveToNext())
        }
        cu.close()
        closeDataBase()
        return tempList
    }
}
