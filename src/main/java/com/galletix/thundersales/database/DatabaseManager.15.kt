package com.galletix.thundersales.database

import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.os.Build
import android.util.Log
import com.galletix.thundersales.models.AppLabel
import com.galletix.thundersales.models.CheckIn
import com.galletix.thundersales.models.ReportHasModule
import com.galletix.thundersales.models.Stock
import com.galletix.thundersales.models.StockPriceTag
import com.galletix.thundersales.models.Trans
import com.galletix.thundersales.models.TransDtl
import java.text.SimpleDateFormat
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.Date

// This file shows one section of the DatabaseManager class: the queries and inserts
// that read and write report modules, stock price tags, app labels and check-ins.
// Members used here but declared elsewhere in the class:
//   fun openDatabase()
//   fun closeDataBase()
class DatabaseManager : SQLiteOpenHelper {
    private var myDataBase: SQLiteDatabase? = null
    private var compID: Int = 0

    /**
     * Only rows for the current compID are read, and of those only the six sub-modules named below
     * are returned. The name check runs in Kotlin, not in SQL, and is case-sensitive, so a
     * different spelling in the table drops the row.
     */
    fun getSomeReportHasModule(): ArrayList<ReportHasModule> {
        var arrTemp = ArrayList<ReportHasModule>()
        openDatabase()
        var cursor: Cursor? = myDataBase!!.rawQuery(
            "SELECT * FROM report_has_module WHERE company_id = $compID",
            null
        )
        // An empty result skips the loop and returns an empty list.
        if (cursor!!.moveToFirst()) {
            do {
                var objCls = ReportHasModule()
                // Column indexes follow the table's column order: section, sub_module, udf,
                // company_id. A NULL text column becomes "".
                objCls.section = cursor.getString(0) ?: ""
                objCls.sub_module = cursor.getString(1) ?: ""
                objCls.udf = cursor.getString(2) ?: ""
                objCls.company_id = cursor.getInt(3)

                if (objCls.sub_module.equals("Sales Enquiry")
                    || objCls.sub_module.equals("Aging")
                    || objCls.sub_module.equals("Sales Invoice Report")
                    || objCls.sub_module.equals("Outstanding SO Report")
                    || objCls.sub_module.equals("Credit Note Report")
                    || objCls.sub_module.equals("Collection Report")
                ) {
                    arrTemp.add(objCls)
                }
            } while (cursor.moveToNext())
        }
        cursor!!.close()
        closeDataBase()
        return arrTemp
    }

    fun insertIntoStockPriceTag(
        tempList: ArrayList<StockPriceTag>
    ): Boolean {
        openDatabase()
        // The whole list is inserted in one transaction, so the batch is committed once instead of
        // row by row. insert() reports a failed row as -1 rather than throwing. That result is not
        // checked, so the remaining rows still commit.
        myDataBase!!.beginTransaction()
        var size = tempList.size
        for (i in 0 until size) {
            var objTemp = tempList[i]
            var item = ContentValues()
            item.put("id", objTemp.id)
            item.put("company_id", objTemp.company_id)
            item.put("stock_code", objTemp.stock_code)
            item.put("cust_code", objTemp.cust_code)
            item.put("seq", objTemp.seq)
            item.put("price_tag", objTemp.price_tag)
            item.put("uom", objTemp.uom)
            item.put("quantity", objTemp.quantity)
            item.put("ref_price", objTemp.ref_price)
            item.put("discount", objTemp.discount)
            item.put("valid_from", objTemp.valid_from)
            item.put("valid_to", objTemp.valid_to)
            item.put("sync_count", objTemp.sync_count)
            item.put("created_type", objTemp.created_type)
            myDataBase!!.insert("stock_price_tag", null, item)
        }
        myDataBase!!.setTransactionSuccessful()
        myDataBase!!.endTransaction()
        closeDataBase()
        // Returns true whenever the loop finishes, whatever the individual insert results were.
        return true
    }

    fun getStockPriceTag(trans: Trans, dtl: TransDtl, type: Int): ArrayList<StockPriceTag> {
        var strCurrDate = ""
        val dateFormat = "yyyy-MM-dd"
        // java.time needs API 26 (O). Older devices use SimpleDateFormat. Both give the device's
        // local date in the same pattern the stored dates use.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val formatter =
                DateTimeFormatter.ofPattern(dateFormat)
            strCurrDate = LocalDateTime.now().format(formatter)
        } else {
            var date = Date()
            val sdf = SimpleDateFormat(dateFormat)
            strCurrDate = sdf.format(date)
        }

        var arrTemp = ArrayList<StockPriceTag>()
        openDatabase()
        var sql: String = ""
        var params: Array<String>? = null
        if (type == 0) {
            // Dates are stored as "yyyy-MM-dd" text, so the <= and >= comparisons order them by
            // string. That works only because months and days are zero-padded: "-09-30" sorts
            // before "-10-01". An empty valid_from or valid_to means no bound on that side, and a
            // row with both empty is always valid.
            sql =
                "SELECT pt.* FROM stock_price_tag pt INNER JOIN stock s ON pt.stock_code = s.stock_code AND pt.company_id = s.company_id " +
                        "WHERE pt.company_id = ? AND pt.cust_code = ? AND pt.stock_code = ? AND pt.uom = ? " +
                        "AND (pt.valid_from <= ? AND pt.valid_to >= ? OR pt.valid_from <= ? AND pt.valid_to = '' OR pt.valid_from = '' AND pt.valid_to >= ? OR pt.valid_from = '' AND pt.valid_to = '') " +
                        "ORDER BY pt.quantity DESC"
            // The order must match the ? placeholders: company, customer code, stock code, UOM,
            // then today's date once for each of the four date slots.
            params = arrayOf(
                "${trans.company_id}",
                trans.cust_code,
                dtl.stock_code,
                dtl.uom,
                strCurrDate,
                strCurrDate,
                strCurrDate,
                strCurrDate
            )
        } else {
            // Any type other than 0 matches the customer's price tag instead of the customer code.
            // The date rules and ordering are the same.
            sql =
                "SELECT pt.* FROM stock_price_tag pt INNER JOIN stock s ON pt.stock_code = s.stock_code AND pt.company_id = s.company_id " +
                        "WHERE pt.company_id = ? AND pt.price_tag = ? AND pt.stock_code = ? AND pt.uom = ? " +
                        "AND (pt.valid_from <= ? AND pt.valid_to >= ? OR pt.valid_from <= ? AND pt.valid_to = '' OR pt.valid_from = '' AND pt.valid_to >= ? OR pt.valid_from = '' AND pt.valid_to = '') " +
                        "ORDER BY pt.quantity DESC"
            params = arrayOf(
                "${trans.company_id}",
                trans.cust_price_tag,
                dtl.stock_code,
                dtl.uom,
                strCurrDate,
                strCurrDate,
                strCurrDate,
                strCurrDate,
            )
        }
        Log.d("devuser", sql)
        var cursor: Cursor? = myDataBase!!.rawQuery(sql, params)
        if (cursor!!.moveToFirst()) {
            do {
                var objCls = StockPriceTag()
                // "pt.*" is read by position, so these indexes depend on the stock_price_tag
                // column order. A NULL text column becomes "". A NULL number reads as 0.
                objCls.id = cursor.getLong(0)
                objCls.company_id = cursor.getInt(1)
                objCls.stock_code = cursor.getString(2) ?: ""
                objCls.cust_code = cursor.getString(3) ?: ""
                objCls.seq = cursor.getInt(4)
                objCls.price_tag = cursor.getString(5) ?: ""
                objCls.uom = cursor.getString(6) ?: ""
                objCls.quantity = cursor.getDouble(7)
                objCls.ref_price = cursor.getDouble(8)
                objCls.discount = cursor.getString(9) ?: ""
                objCls.valid_from = cursor.getString(10) ?: ""
                objCls.valid_to = cursor.getString(11) ?: ""
                objCls.sync_count = cursor.getInt(12)
                objCls.created_type = cursor.getString(13) ?: ""
                arrTemp.add(objCls)
            } while (cursor.moveToNext())
        }
        cursor!!.close()
        closeDataBase()
        return arrTemp
    }

    /**
     * Same lookup as getStockPriceTag, but the stock code and UOM come from a Stock instead of a
     * transaction line.
     */
    fun getStockPriceTagForList(trans: Trans, stk: Stock, type: Int): ArrayList<StockPriceTag> {
        var strCurrDate = ""
        val dateFormat = "yyyy-MM-dd"
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val formatter =
                DateTimeFormatter.ofPattern(dateFormat)
            strCurrDate = LocalDateTime.now().format(formatter)
        } else {
            var date = Date()
            val sdf = SimpleDateFormat(dateFormat)
            strCurrDate = sdf.format(date)
        }
        var arrTemp = ArrayList<StockPriceTag>()
        openDatabase()
        var sql: String = ""
        var params: Array<String>? = null
        if (type == 0) {
            sql =
                "SELECT pt.* FROM stock_price_tag pt INNER JOIN stock s ON pt.stock_code = s.stock_code AND pt.company_id = s.company_id " +
                        "WHERE pt.company_id = ? AND pt.cust_code = ? AND pt.stock_code = ? AND pt.uom = ? " +
                        "AND (pt.valid_from <= ? AND pt.valid_to >= ? OR pt.valid_from <= ? AND pt.valid_to = '' OR pt.valid_from = '' AND pt.valid_to >= ? OR pt.valid_from = '' AND pt.valid_to = '') " +
                        "ORDER BY pt.quantity DESC"
            params = arrayOf(
                "${trans.company_id}",
                trans.cust_code,
                stk.stock_code,
                stk.uom,
                strCurrDate,
                strCurrDate,
                strCurrDate,
                strCurrDate
            )
        } else {
            sql =
                "SELECT pt.* FROM stock_price_tag pt INNER JOIN stock s ON pt.stock_code = s.stock_code AND pt.company_id = s.company_id " +
                        "WHERE pt.company_id = ? AND pt.price_tag = ? AND pt.stock_code = ? AND pt.uom = ? " +
                        "AND (pt.valid_from <= ? AND pt.valid_to >= ? OR pt.valid_from <= ? AND pt.valid_to = '' OR pt.valid_from = '' AND pt.valid_to >= ? OR pt.valid_from = '' AND pt.valid_to = '') " +
                        "ORDER BY pt.quantity DESC"
            params = arrayOf(
                "${trans.company_id}",
                trans.cust_price_tag,
                stk.stock_code,
                stk.uom,
                strCurrDate,
                strCurrDate,
                strCurrDate,
                strCurrDate,
            )
        }
        var cursor: Cursor? = myDataBase!!.rawQuery(sql, params)
        if (cursor!!.moveToFirst()) {
            do {
                var objCls = StockPriceTag()
                objCls.id = cursor.getLong(0)
                objCls.company_id = cursor.getInt(1)
                objCls.stock_code = cursor.getString(2) ?: ""
                objCls.cust_code = cursor.getString(3) ?: ""
                objCls.seq = cursor.getInt(4)
                objCls.price_tag = cursor.getString(5) ?: ""
                objCls.uom = cursor.getString(6) ?: ""
                objCls.quantity = cursor.getDouble(7)
                objCls.ref_price = cursor.getDouble(8)
                objCls.discount = cursor.getString(9) ?: ""
                objCls.valid_from = cursor.getString(10) ?: ""
                objCls.valid_to = cursor.getString(11) ?: ""
                objCls.sync_count = cursor.getInt(12)
                objCls.created_type = cursor.getString(13) ?: ""
                arrTemp.add(objCls)
            } while (cursor.moveToNext())
        }
        cursor!!.close()
        closeDataBase()
        return arrTemp
    }

    fun insertIntoAppLabel(
        tempList: ArrayList<AppLabel>
    ): Boolean {
        openDatabase()
        myDataBase!!.beginTransaction()
        var size = tempList.size
        for (i in 0 until size) {
            var objTemp = tempList[i]
            var item = ContentValues()
            item.put("id", objTemp.id)
            item.put("label", objTemp.label)
            item.put("caption", objTemp.caption)
            myDataBase!!.insert("app_label", null, item)
        }

        myDataBase!!.setTransactionSuccessful()
        myDataBase!!.endTransaction()
        closeDataBase()
        return true
    }

    fun getAllAppLabel(): ArrayList<AppLabel> {
        var arrTemp = ArrayList<AppLabel>()
        openDatabase()
        // Labels come back in ascending id order. label and caption are read without a ""
        // fallback, unlike the other readers.
        var sql = "SELECT * FROM app_label ORDER BY id ASC"
        var cursor: Cursor? = myDataBase!!.rawQuery(sql, null)
        if (cursor!!.moveToFirst()) {
            do {
                var objCls = AppLabel()
                objCls.id = cursor.getInt(0)
                objCls.label = cursor.getString(1)
                objCls.caption = cursor.getString(2)

                arrTemp.add(objCls)
            } while (cursor.moveToNext())
        }
        cursor!!.close()
        closeDataBase()
        return arrTemp
    }

    /**
     * No id is put, so the value returned is the row ID SQLite assigns, or -1 if the insert fails.
     */
    fun insertIntoCheckin(c: CheckIn): Long {
        openDatabase()
        myDataBase!!.beginTransaction()

        var item = ContentValues()
        item.put("trans_no", c.trans_no)
        item.put("trans_status_id", c.trans_status_id)
        item.put("coordinate_x", c.coordinate_x)
        item.put("coordinate_y", c.coordinate_y)
        item.put("checkin_address", c.checkin_address)
        item.put("thoroughfare", c.thoroughfare)
        item.put("checkout_coordinate_x", c.checkout_coordinate_x)
        item.put("checkout_coordinate_y", c.checkout_coordinate_y)
        item.put("checkout_address", c.checkout_address)
        item.put("checkout_thoroughfare", c.checkout_thoroughfare)
        item.put("checkout_date", c.checkout_date)
        item.put("type", c.type)
        item.put("checkin_date", c.checkin_date)
        item.put("agent", c.agent)
        item.put("company_id", c.company_id)
        item.put("cust_code", c.cust_code)
        item.put("cust_name", c.cust_name)
        item.put("trans_type", c.trans_type)
        item.put("image", c.image)
        item.put("remark1", c.remark1)
        item.put("remark2", c.remark2)
        item.put("remark3", c.remark3)
        item.put("app_version", c.app_version)
        item.put("is_new_cust", c.is_new_cust)
        item.put("memo", c.memo)
        var return_id = myDataBase!!.insert("temp_checkin", null, item)

        myDataBase!!.setTransactionSuccessful()
        myDataBase!!.endTransaction()
        closeDataBase()
        return return_id
    }

    fun getAllCheckin(
        table: String,
        whereSql: String,
        checkinID: Long,
        orderBy: String,
        bindValue: Array<String>?
    ): ArrayList<CheckIn> {
        var arrTemp = ArrayList<CheckIn>()
        openDatabase()
        // whereSql is appended right after the company filter, so it must start with its own "AND
        // ...". Its ? placeholders are bound from bindValue. orderBy must carry its own "ORDER BY"
        // keyword, or be empty.
        var sql = "SELECT * FROM $table WHERE company_id = ${compID} $whereSql"
        // A checkinID of 0 or less means no id filter, so every matching row is returned.
        if (checkinID > 0) {
            sql += " AND id = $checkinID"
        }
        sql += " $orderBy"

        var cursor: Cursor? = myDataBase!!.rawQuery(sql, bindValue)
        if (cursor!!.moveToFirst()) {
            do {
                var objCls = CheckIn()
                // These indexes follow the table's column order, not the insert order. The
                // checkout columns sit at 21–25, after memo, and checkout_date comes before
                // checkout_thoroughfare.
                objCls.id = cursor.getLong(0)
                objCls.trans_no = cursor.getString(1)
                objCls.trans_status_id = cursor.getInt(2)
                objCls.coordinate_x = cursor.getDouble(3)
                objCls.coordinate_y = cursor.getDouble(4)
                objCls.checkin_address = cursor.getString(5)
                objCls.thoroughfare = cursor.getString(6)
                objCls.type = cursor.getString(7)
                objCls.checkin_date = cursor.getString(8)
                objCls.agent = cursor.getString(9)
                objCls.company_id = cursor.getInt(10)
                objCls.cust_code = cursor.getString(11)
                objCls.cust_name = cursor.getString(12)
                objCls.trans_type = cursor.getInt(13)
                objCls.image = cursor.getString(14)
                objCls.remark1 = cursor.getString(15)
                objCls.remark2 = cursor.getString(16)
                objCls.remark3 = cursor.getString(17)
                objCls.app_version = cursor.getString(18)
                objCls.is_new_cust = cursor.getInt(19)
                objCls.memo = cursor.getString(20)
                objCls.checkout_coordinate_x = cursor.getDouble(21)
                objCls.checkout_coordinate_y = cursor.getDouble(22)
                objCls.checkout_address = cursor.getString(23)
                objCls.checkout_date = cursor.getString(24)
                objCls.checkout_thoroughfare = cursor.getString(25)
                arrTemp.add(objCls)
            } while (cursor.moveToNext())
        }
        cursor!!.close()
        closeDataBase()
        return arrTemp
    }

    fun updateSomeCheckin(ci: CheckIn, ciID: Long): Boolean {
        var item = ContentValues()
        // ci.id is written into the id column while the row is found by ciID. Passing two
        // different values therefore gives the row a new id.
        item.put("id", ci.id)
        item.put("coordinate_x", ci.coordinate_x)
        item.put("coordinate_y", ci.coordinate_y)
        item.put("checkin_address", ci.checkin_address)
        item.put("thoroughfare", ci.thoroughfare)
        item.put("checkout_coordinate_x", ci.checkout_coordinate_x)
        item.put("checkout_coordinate_y", ci.checkout_coordinate_y)
        item.put("checkout_address", ci.checkout_address)
        item.put("checkout_thoroughfare", ci.checkout_thoroughfare)
        item.put("checkout_date", ci.checkout_date)
        item.put("image", ci.image)
        item.put("type", ci.type)
        item.put("remark1", ci.remark1)
        item.put("remark2", ci.remark2)
        item.put("remark3", ci.remark3)

        openDatabase()
        //Get No. of Rows Affected
        var idx = myDataBase!!.update("temp_checkin", item, "id = ?", arrayOf(ciID.toString()))
        closeDataBase()
        return (idx != -1)
    }
}
