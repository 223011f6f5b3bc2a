package com.galletix.thundersales.database

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.os.Build
import com.galletix.thundersales.models.StockLocation
import com.galletix.thundersales.models.StockLocationQty
import com.galletix.thundersales.models.StockPackage
import com.galletix.thundersales.models.StockPackageAddTInfo
import com.galletix.thundersales.models.StockPackageDtl
import com.galletix.thundersales.models.TempCustomerAddTInfo
import com.galletix.thundersales.models.UserSetting
import java.text.SimpleDateFormat
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.Date

/**
 * Each public method calls openDatabase() before its work and closeDataBase() before returning,
 * closing any cursor first.
 */
class DatabaseManager(val con: Context, DB_NAME: String?, version: Int) : SQLiteOpenHelper(
    con, DB_NAME, null, version) {
    /**
     * Dereferenced with !! after openDatabase(), so a null here throws NullPointerException.
     */
    private var myDataBase: SQLiteDatabase? = null
    /**
     * Interpolated into the SQL as the company filter of most reads; writes and
     * getStockLocationQty use the company_id passed in instead.
     */
    private var compID = 0

    fun getAllStockPackage(bindValue: Array<String>?): ArrayList<StockPackage> {
        val temp: ArrayList<StockPackage> = ArrayList()
        openDatabase()
        // The left join keeps packages without an info row, which the NULL clause below matches; a
        // package with several matching info rows is returned once per row. totalItem counts its
        // detail lines and is 0 when there are none.
        var strSQL = "SELECT h.company_id, h.package_code,h. description, h.description2, h.description3, h.net_total," +
                "(SELECT COUNT (package_code) FROM stock_package_detail d WHERE d.package_code = h.package_code " +
                "AND d.company_id = h.company_id) as totalItem FROM stock_package h " +
                "LEFT JOIN stock_package_addt_info i ON h.company_id = i.company_id AND h.package_code = i.package_code " +
                "WHERE h.company_id = $compID AND h.is_active = 1 "
        var curDate = ""
        // LocalDateTime needs API 26; older devices format the same local date with
        // SimpleDateFormat.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val c = LocalDateTime.now()
            val df = DateTimeFormatter.ofPattern("yyyy-MM-dd")
            curDate = c.format(df)
        } else {
            val c = Date()
            val df = SimpleDateFormat("yyyy-MM-dd")
            curDate = df.format(c)
        }
        // Packages valid today, or with an open or missing date range
        strSQL += "AND (i.start_date <= '$curDate' AND i.end_date >= '$curDate' " +
                "OR i.start_date <= '$curDate' AND i.end_date = '' " +
                "OR i.start_date = '' AND i.end_date >= '$curDate' " +
                "OR i.start_date = '' AND i.end_date = '' " +
                "OR i.start_date IS NULL AND i.end_date IS NULL)"
        // A null bindValue lists every valid package; otherwise its single value selects one
        // package code.
        if (bindValue != null)
            strSQL += " AND h.package_code = ?"
        val cursor: Cursor = myDataBase!!.rawQuery(strSQL, bindValue)
        if (cursor.moveToFirst()) {
            do {
                val tempSt = StockPackage()
                tempSt.company_id = cursor.getInt(0)
                tempSt.package_code = cursor.getString(1)
                tempSt.description = cursor.getString(2)
                tempSt.description2 = cursor.getString(3)
                tempSt.description3 = cursor.getString(4)
                tempSt.net_total = cursor.getDouble(5)
                // Both totals start from the stored net_total, so ori_net_total keeps the value
                // read here.
                tempSt.ori_net_total = cursor.getDouble(5)
                tempSt.total_item = cursor.getInt(6)
                temp.add(tempSt)
            } while (cursor.moveToNext())
        }
        cursor.close()
        closeDataBase()
        return temp
    }

    fun insertIntoStockPackageDtl(tempList: ArrayList<StockPackageDtl>): Boolean {
        openDatabase()
        // All rows are inserted in one transaction; insert() reports a failed row as -1 without
        // throwing, so the rest are still committed and true is returned. An empty list commits
        // nothing and also returns true.
        myDataBase!!.beginTransaction()
        for (i in 0 until tempList.size) {
            val inventtory = tempList[i]
            val cValue = ContentValues()
            cValue.put("company_id", inventtory.company_id)
            cValue.put("package_code", inventtory.package_code)
            cValue.put("seq", inventtory.seq)
            cValue.put("stock_code", inventtory.stock_code)
            cValue.put("description", inventtory.description)
            cValue.put("description2", inventtory.description2)
            cValue.put("description3", inventtory.description3)
            cValue.put("uom", inventtory.uom)
            cValue.put("qty", inventtory.qty)
            cValue.put("ref_price", inventtory.ref_price)
            cValue.put("ref_cost", inventtory.ref_cost)
            cValue.put("disc_pattern", inventtory.disc_pattern)
            cValue.put("amount", inventtory.amount)
            cValue.put("stock_location", inventtory.stock_location)
            cValue.put("foc", inventtory.foc)
            myDataBase!!.insert("stock_package_detail", null, cValue)
        }
        myDataBase!!.setTransactionSuccessful()
        myDataBase!!.endTransaction()
        closeDataBase()
        return true
    }

    fun getStockPackageDtl(bindValue: Array<String>?, uSetting: UserSetting, uLocation: String): ArrayList<StockPackageDtl> {
        val temp: ArrayList<StockPackageDtl> = ArrayList()
        openDatabase()
        // Column 16 exists only in the location variant, so the read at index 16 must stay under
        // the same isViewLocationQty check.
        var strSQL = if (uSetting.isViewLocationQty) {
            "SELECT DISTINCT s.company_id, s.package_code, s.seq, s.stock_code, s.description, " +
                    "s.description2, s.description3, s.uom, s.qty, s.ref_price, s.ref_cost, s.disc_pattern, s.amount, s.foc, " +
                    "stk.bal_qty, uom.rate , stkloc.bal_qty "
        } else {
            "SELECT DISTINCT s.company_id, s.package_code, s.seq, s.stock_code, s.description, " +
                    "s.description2, s.description3, s.uom, s.qty, s.ref_price, s.ref_cost, s.disc_pattern, s.amount, s.foc, " +
                    "stk.bal_qty, uom.rate "
        }
        // Inner joins drop any detail line whose stock or stock_uom row is missing.
        strSQL += "FROM stock_package_detail s " +
                "INNER JOIN stock stk ON s.stock_code = stk.stock_code AND s.company_id = stk.company_id " +
                "INNER JOIN stock_uom uom ON s.company_id = uom.company_id AND s.stock_code = uom.stock_code AND s.uom = uom.uom "
        var args = bindValue
        if (uSetting.isViewLocationQty) {
            strSQL += "LEFT JOIN stock_location_qty stkloc ON stkloc.company_id = uom.company_id " +
                    "AND stkloc.stock_code = uom.stock_code AND stkloc.uom = uom.uom "
            // With an empty location the join matches every location of the item, so one detail
            // line can come back once per location; DISTINCT folds only rows equal in every
            // column.
            if (uLocation.isNotEmpty()) {
                strSQL += "AND stkloc.location = ? "
                // The location placeholder comes before the package code one
                args = arrayOf(uLocation) + (bindValue ?: emptyArray())
            }
        }
        // This placeholder takes the package code, so bindValue must hold exactly that one value.
        strSQL += "WHERE s.company_id = $compID AND s.package_code = ? ORDER BY s.seq "

        val cursor: Cursor = myDataBase!!.rawQuery(strSQL, args)
        if (cursor.moveToFirst()) {
            do {
                val tempSt = StockPackageDtl()
                tempSt.company_id = cursor.getInt(0)
                tempSt.package_code = cursor.getString(1)
                tempSt.seq = cursor.getInt(2)
                tempSt.stock_code = cursor.getString(3)
                tempSt.description = cursor.getString(4)
                tempSt.description2 = cursor.getString(5)
                tempSt.description3 = cursor.getString(6)
                tempSt.uom = cursor.getString(7)
                tempSt.qty = cursor.getDouble(8)
                tempSt.ref_price = cursor.getDouble(9)
                tempSt.ref_cost = cursor.getDouble(10)
                tempSt.disc_pattern = cursor.getString(11)
                tempSt.amount = cursor.getDouble(12)
                tempSt.foc = cursor.getInt(13)
                // Takes the image with seq 1 for this stock item and company.
                tempSt.img_path = getStringFromTable("img_path", "stock_img",
                    "WHERE stock_code = ? AND company_id = ? AND seq = ? LIMIT 1",
                    arrayOf(tempSt.stock_code, tempSt.company_id.toString(), "1"))
                // A line with zero or negative qty is marked as type 2 only when package item
                // quantities may be edited.
                if (uSetting.isEditPackageItemQty && tempSt.qty <= 0) {
                    tempSt.type = 2
                }
                // Converts the stock balance into the package's UOM by dividing by its rate, e.g.
                // bal_qty 24 with rate 12 gives 2.0; a rate of 0 yields Infinity or NaN rather
                // than an exception.
                tempSt.balQty = cursor.getDouble(14).div(cursor.getDouble(15))
                // With location quantities on, the converted value is replaced by the location
                // row's bal_qty, which is not divided by the rate; no matching location row leaves
                // 0.0.
                if (uSetting.isViewLocationQty) {
                    tempSt.balQty = 0.0
                    if (!cursor.isNull(16))
                        tempSt.balQty = cursor.getDouble(16)
                }
                temp.add(tempSt)
            } while (cursor.moveToNext())
        }
        cursor.close()
        closeDataBase()
        return temp
    }

    fun insertIntoStockPackageAddTInfo(tempList: ArrayList<StockPackageAddTInfo>): Boolean {
        openDatabase()
        myDataBase!!.beginTransaction()
        for (i in 0 until tempList.size) {
            val inventtory = tempList[i]
            val cValue = ContentValues()
            cValue.put("id", inventtory.id)
            cValue.put("package_code", inventtory.package_code)
            cValue.put("company_id", inventtory.company_id)
            cValue.put("start_date", inventtory.start_date)
            cValue.put("end_date", inventtory.end_date)
            cValue.put("updated_date", inventtory.updated_date)
            myDataBase!!.insert("stock_package_addt_info", null, cValue)
        }
        myDataBase!!.setTransactionSuccessful()
        myDataBase!!.endTransaction()
        closeDataBase()
        return true
    }

    fun insertIntoStockLocationQty(tempList: ArrayList<StockLocationQty>): Boolean {
        openDatabase()
        myDataBase!!.beginTransaction()
        for (i in 0 until tempList.size) {
            val item = tempList[i]
            val  cValue = getStkLocationCValue(item)
            myDataBase!!.insert("stock_location_qty", null, cValue)
        }
        myDataBase!!.setTransactionSuccessful()
        myDataBase!!.endTransaction()
        closeDataBase()
        return true
    }

    fun updateStockLocationQty(temp: StockLocationQty): Boolean {
        openDatabase()
        myDataBase!!.beginTransaction()
        val cValue = ContentValues()
        cValue.put("bal_qty", temp.bal_qty)
        cValue.put("outstanding_qty", temp.outstanding_qty)
        cValue.put("updated_at", temp.updated_at)
        // Rows are keyed by company, stock code, UOM and location; if none match, nothing changes
        // and true is still returned.
        myDataBase!!.update("stock_location_qty", cValue,
            "company_id = ? AND stock_code = ? AND uom = ? AND location = ?",
            arrayOf(temp.company_id.toString(), temp.stock_code,temp.uom, temp.location))
        myDataBase!!.setTransactionSuccessful()
        myDataBase!!.endTransaction()
        closeDataBase()
        return true
    }

    /**
     * whr must carry one ? per entry of whrValue, in the same order.
     */
    fun updateStockLocationQty(cValue: ContentValues, whr: String, whrValue: Array<String>): Boolean {
        openDatabase()
        myDataBase!!.beginTransaction()
        myDataBase!!.update("stock_location_qty", cValue, whr, whrValue)
        myDataBase!!.setTransactionSuccessful()
        myDataBase!!.endTransaction()
        closeDataBase()
        return true
    }

    fun insertIntoStockLocationQty(temp: StockLocationQty): Boolean {
        openDatabase()
        myDataBase!!.beginTransaction()
        val cValue = getStkLocationCValue(temp)
        myDataBase!!.insert("stock_location_qty", null, cValue)
        myDataBase!!.setTransactionSuccessful()
        myDataBase!!.endTransaction()
        closeDataBase()
        return true
    }

    /**
     * outstanding_qty is not set here, so inserted rows get the column's default for it.
     */
    private fun getStkLocationCValue(temp: StockLocationQty): ContentValues {
        val cValue = ContentValues()
        cValue.put("company_id", temp.company_id)
        cValue.put("stock_code", temp.stock_code)
        cValue.put("location", temp.location)
        cValue.put("bal_qty", temp.bal_qty)
        cValue.put("updated_at", temp.updated_at)
        cValue.put("uom", temp.uom)
        return cValue
    }

    fun getAllStockLocationQty(whereQuery: String, bindValue: Array<String>?): ArrayList<StockLocationQty> {
        val temp: ArrayList<StockLocationQty> = ArrayList()
        openDatabase()
        // whereQuery is pasted after the company filter, so it must be empty or start with AND,
        // e.g. "AND stock_code = ?", with its placeholders matching bindValue.
        val cursor: Cursor = myDataBase!!.rawQuery("SELECT company_id, stock_code, location, bal_qty, uom, updated_at " +
                "FROM stock_location_qty WHERE company_id = $compID $whereQuery ORDER BY location ASC", bindValue)
        if (cursor.moveToFirst()) {
            do {
                val tempSt = StockLocationQty()
                tempSt.company_id = cursor.getInt(0)
                tempSt.stock_code = cursor.getString(1)
                tempSt.location = cursor.getString(2)
                tempSt.bal_qty = cursor.getDouble(3)
                tempSt.uom = cursor.getString(4)
                tempSt.updated_at = cursor.getString(5)
                temp.add(tempSt)
            } while (cursor.moveToNext())
        }
        cursor.close()
        closeDataBase()
        return temp
    }

    fun getStockLocationQty(bindValue: Array<String>?): StockLocationQty {
        val tempSt = StockLocationQty()
        openDatabase()
        // bindValue supplies company_id, stock_code, location and uom in that order. With no match
        // the defaults of a new StockLocationQty are returned; with several, the last row wins.
        val cursor: Cursor = myDataBase!!.rawQuery("SELECT company_id, stock_code, location, bal_qty, uom, updated_at" +
                ",outstanding_qty FROM stock_location_qty " +
                "WHERE company_id = ? AND stock_code = ? AND location = ? AND uom = ?", bindValue)
        if (cursor.moveToFirst()) {
            do {
                tempSt.company_id = cursor.getInt(0)
                tempSt.stock_code = cursor.getString(1)
                tempSt.location = cursor.getString(2)
                tempSt.bal_qty = cursor.getDouble(3)
                tempSt.uom = cursor.getString(4)
                tempSt.updated_at = cursor.getString(5)
                tempSt.outstanding_qty = cursor.getDouble(6)
            } while (cursor.moveToNext())
        }
        cursor.close()
        closeDataBase()
        return tempSt
    }

    fun insertIntoStockLocation(tempList: ArrayList<StockLocation>): Boolean {
        openDatabase()
        myDataBase!!.beginTransaction()
        for (i in 0 until tempList.size) {
            val inventtory = tempList[i]
            val cValue = ContentValues()
            cValue.put("id", inventtory.id)
            cValue.put("company_id", inventtory.company_id)
            cValue.put("location_code", inventtory.location_code)
            cValue.put("description", inventtory.description)
            cValue.put("is_active", inventtory.is_active)
            myDataBase!!.insert("stock_location", null, cValue)
        }
        myDataBase!!.setTransactionSuccessful()
        myDataBase!!.endTransaction()
        closeDataBase()
        return true
    }

    fun getAllStockLocation(): ArrayList<StockLocation> {
        val temp: ArrayList<StockLocation> = ArrayList()
        openDatabase()
        // Only location_code and description are filled; other fields keep their defaults.
        val cursor: Cursor = myDataBase!!.rawQuery("SELECT location_code,description FROM stock_location WHERE company_id = $compID AND is_active = 1 ORDER BY location_code ASC", null)
        if (cursor.moveToFirst()) {
            do {
                val tempSt = StockLocation()
                tempSt.location_code = cursor.getString(0)
                tempSt.description = cursor.getString(1)
                temp.add(tempSt)
            } while (cursor.moveToNext())
        }
        cursor.close()
        closeDataBase()
        return temp
    }

    fun insertIntoTempCustomerAddTInfo(temp: TempCustomerAddTInfo): Long {
        openDatabase()
        myDataBase!!.beginTransaction()
        val cValue = ContentValues()
        cValue.put("company_id", temp.company_id)
        cValue.put("cust_code", temp.cust_code)
        cValue.put("cust_img", temp.cust_img)
        cValue.put("coordinate_x", temp.coordinate_x)
        cValue.put("coordinate_y", temp.coordinate_y)
        cValue.put("created_at", temp.created_at)
        cValue.put("created_by", temp.created_by)
        cValue.put("updated_at", temp.updated_at)
        cValue.put("updated_by", temp.updated_by)
        cValue.put("sync_at", temp.sync_at)
        cValue.put("is_sync", temp.is_sync)
        // Returns the new row id, or -1 if the insert failed; id is not put, so the table assigns
        // it.
        val rowID = myDataBase!!.insert("temp_customer_addt_info", null, cValue)
        myDataBase!!.setTransactionSuccessful()
        myDataBase!!.endTransaction()
        closeDataBase()
        return rowID
    }

    fun getTempCustAddTInfo(bindValue: Array<String>?): TempCustomerAddTInfo {
        val tempSt = TempCustomerAddTInfo()
        openDatabase()
        // SELECT * is read by position, so the table's column order must stay id, company_id,
        // cust_code, cust_img, coordinate_x, coordinate_y, created_at, created_by, updated_at,
        // updated_by, sync_at, is_sync. No match gives defaults and several give the last row.
        val cursor: Cursor = myDataBase!!.rawQuery("SELECT * FROM temp_customer_addt_info WHERE company_id=$compID AND " +
                "cust_code=? ",bindValue)
        if (cursor.moveToFirst()) {
            do {
                tempSt.id = cursor.getInt(0)
                tempSt.company_id = cursor.getInt(1)
                tempSt.cust_code = cursor.getString(2)
                tempSt.cust_img = cursor.getString(3)
                tempSt.coordinate_x = cursor.getString(4)
                tempSt.coordinate_y = cursor.getString(5)
                tempSt.created_at = cursor.getString(6)
                tempSt.created_by = cursor.getInt(7)
                tempSt.updated_at = cursor.getString(8) //updated_at
                tempSt.updated_by = cursor.getInt(9) //updated_by
                tempSt.sync_at = cursor.getString(10) //sync_at
                tempSt.is_sync = cursor.getInt(11) //is_sync
            } while (cursor.moveToNext())
        }
        cursor.close()
        closeDataBase()
        return tempSt
    }
}
